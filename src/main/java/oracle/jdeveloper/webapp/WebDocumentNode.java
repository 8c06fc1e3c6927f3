package oracle.jdeveloper.webapp;

import java.net.URL;

/**
 * A web document node (HTML, XHTML, JSP, ...). An editor that is about to open it can pause the
 * creation of its XML context (see {@code pauseXmlContextCreation}) and ask for the context with
 * a task to run once it exists.
 */
public abstract class WebDocumentNode extends DelegatingXMLSourceNode
{
  protected WebDocumentNode()
  {
    super();
  }

  /**
   * Both constructors only pass through; subclasses give their type identifiers through
   * getIdentifiers.
   */
  protected WebDocumentNode(URL url)
  {
    super(url);
  }
}
