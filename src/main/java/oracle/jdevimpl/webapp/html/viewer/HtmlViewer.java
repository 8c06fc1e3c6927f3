package oracle.jdevimpl.webapp.html.viewer;

/**
 * Shows a page as a browser would.
 */
public class HtmlViewer
{
}
