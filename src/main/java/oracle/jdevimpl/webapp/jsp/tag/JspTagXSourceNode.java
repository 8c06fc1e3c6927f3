package oracle.jdevimpl.webapp.jsp.tag;

import oracle.jdeveloper.model.JspSourceNode;

/**
 * The node of a JSP tag file in XML syntax (.tagx).
 */
public class JspTagXSourceNode
  extends JspSourceNode
{
  public JspTagXSourceNode()
  {
    // Adds nothing to JspSourceNode; the subclass only gives .tagx files their own node type.
    super();
  }
}
