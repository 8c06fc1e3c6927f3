/*
 * A design-time HtmlParserConfiguration that only hands its JDevXmlContext to the superclass and
 * adds no behaviour of its own.
 */
package oracle.jdevimpl.webapp.design;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.jdevimpl.webapp.html.HtmlParserConfiguration;

public class DesignTimeHtmlParserConfiguration extends HtmlParserConfiguration
{
  public DesignTimeHtmlParserConfiguration(JDevXmlContext xmlContext)
  {
    super(xmlContext);
  }
}
