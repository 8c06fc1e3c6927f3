package oracle.jdevimpl.webapp.html;

import oracle.jdevimpl.webapp.common.WebAppXmlModel;

/**
 * The XML model of an HTML or XHTML page. HTML is read by the tolerant HTML parser; XHTML, which
 * is XML, by the XML parser.
 */
public class HtmlXmlModel extends WebAppXmlModel
{
  public HtmlXmlModel()
  {
    // Defines no behaviour of its own; everything comes from WebAppXmlModel.
    super();
  }
}
