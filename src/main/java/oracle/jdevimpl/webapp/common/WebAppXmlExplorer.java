package oracle.jdevimpl.webapp.common;

/**
 * Structure explorer of web documents; the add-ins register a subclass per document type with
 * the explorer manager, which shows the document's element tree.
 */
public class WebAppXmlExplorer
{
  public WebAppXmlExplorer()
  {
  }
}
