package oracle.jdevimpl.webapp.html;

import oracle.jdevimpl.webapp.common.WebAppXmlModel;

/**
 * The XML model of an HTML or XHTML page.
 */
public class HtmlXmlModel extends WebAppXmlModel
{
}
