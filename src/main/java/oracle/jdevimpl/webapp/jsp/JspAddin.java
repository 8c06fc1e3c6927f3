package oracle.jdevimpl.webapp.jsp;

import oracle.jdeveloper.model.JspSourceNode;
import oracle.jdevimpl.webapp.jsp.tag.JspTagFragmentSourceNode;
import oracle.jdevimpl.webapp.jsp.tag.JspTagSourceNode;
import oracle.jdevimpl.webapp.jsp.tag.JspTagXSourceNode;

/**
 * Names the node classes of JSP documents: pages, page fragments and tag files.
 */
public final class JspAddin
{
  private JspAddin()
  {
  }

  /**
   * @return the node classes the JSP visual editor opens
   */
  public static Class[] getJspSourceNodeClasses()
  {
    return new Class[] { JspSourceNode.class, JspFragmentSourceNode.class,
                         JspTagSourceNode.class, JspTagXSourceNode.class,
                         JspTagFragmentSourceNode.class };
  }
}
