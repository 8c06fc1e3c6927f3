package oracle.jdevimpl.webapp.jsp;

import oracle.jdevimpl.webapp.common.WebAppXmlModel;

/**
 * The XML model of a JSP page, page fragment or tag file. The JSP editor's GUI and view factories
 * and its editor customizers are keyed on this class.
 */
public class JspXmlModel
  extends WebAppXmlModel
{
}
