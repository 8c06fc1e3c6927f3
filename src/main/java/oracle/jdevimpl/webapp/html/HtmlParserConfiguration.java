package oracle.jdevimpl.webapp.html;

import oracle.bali.xml.gui.jdev.JDevXmlContext;

/**
 * How HTML documents of a context are parsed.
 */
public class HtmlParserConfiguration
{
  public HtmlParserConfiguration(JDevXmlContext xmlContext)
  {
    _xmlContext = xmlContext;
  }

  protected JDevXmlContext getXmlContext()
  {
    return _xmlContext;
  }

  private final JDevXmlContext _xmlContext;
}
