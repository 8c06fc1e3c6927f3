package oracle.jdevimpl.webapp.jsp;

import oracle.jdeveloper.model.JspSourceNode;

/**
 * The node of a JSP page fragment (.jspf, .jsff): a part of a page that other pages include. The
 * visual editor renders it wrapped, since it is not a whole page.
 */
public class JspFragmentSourceNode
  extends JspSourceNode
{
  /**
   * JspAddin registers this class for .jspf and .jsff and lists it among the visual editor's node
   * classes.
   */
  public JspFragmentSourceNode()
  {
    super();
  }
}
