package oracle.jdevimpl.webapp.html;

/**
 * Scans HTML markup and reports it to a document handler, as the host's XML scanner does for XML.
 */
public class HtmlDocumentScanner
{
}
