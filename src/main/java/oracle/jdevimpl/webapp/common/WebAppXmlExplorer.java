package oracle.jdevimpl.webapp.common;

import oracle.bali.xml.gui.jdev.XmlExplorer;

/**
 * Structure explorer of web documents; the add-ins register a subclass per document type with
 * the explorer manager, which shows the document's element tree.
 */
public class WebAppXmlExplorer extends XmlExplorer
{
  /**
   * This adds no state or behaviour of its own to XmlExplorer.
   */
  public WebAppXmlExplorer()
  {
  }
}
