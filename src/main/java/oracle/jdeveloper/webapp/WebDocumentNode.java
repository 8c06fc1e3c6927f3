package oracle.jdeveloper.webapp;

/**
 * A web document node (HTML, XHTML, JSP, ...). Its XML context creation can be paused while an
 * editor prepares to open it.
 */
public abstract class WebDocumentNode extends DelegatingXMLSourceNode
{
}
