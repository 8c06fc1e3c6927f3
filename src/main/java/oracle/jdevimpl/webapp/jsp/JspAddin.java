package oracle.jdevimpl.webapp.jsp;

import oracle.ide.Addin;
import oracle.ide.model.NodeFactory;
import oracle.jdeveloper.model.JspSourceNode;
import oracle.jdevimpl.webapp.jsp.tag.JspTagFragmentSourceNode;
import oracle.jdevimpl.webapp.jsp.tag.JspTagSourceNode;
import oracle.jdevimpl.webapp.jsp.tag.JspTagXSourceNode;

/**
 * The JSP document type: registers the node classes of JSP pages (.jsp, .jspx), page fragments
 * (.jspf, .jsff) and tag files (.tag, .tagx, .tagf), and names them for the JSP editors.
 */
public final class JspAddin
  implements Addin
{
  public JspAddin()
  {
  }

  public void initialize()
  {
    // .jsp and .jspx share one node class; fragments and tag files each have their own.
    NodeFactory.registerSuffix(".jsp", JspSourceNode.class);
    NodeFactory.registerSuffix(".jspx", JspSourceNode.class);
    NodeFactory.registerSuffix(".jspf", JspFragmentSourceNode.class);
    NodeFactory.registerSuffix(".jsff", JspFragmentSourceNode.class);
    NodeFactory.registerSuffix(".tag", JspTagSourceNode.class);
    NodeFactory.registerSuffix(".tagx", JspTagXSourceNode.class);
    NodeFactory.registerSuffix(".tagf", JspTagFragmentSourceNode.class);
  }

  /**
   * @return the node classes the JSP visual editor opens
   */
  public static Class[] getJspSourceNodeClasses()
  {
    // Keep this list in step with the classes registered in initialize(). A new array is returned
    // on each call.
    return new Class[] { JspSourceNode.class, JspFragmentSourceNode.class,
                         JspTagSourceNode.class, JspTagXSourceNode.class,
                         JspTagFragmentSourceNode.class };
  }
}
