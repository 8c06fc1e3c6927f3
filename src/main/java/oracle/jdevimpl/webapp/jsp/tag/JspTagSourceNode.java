package oracle.jdevimpl.webapp.jsp.tag;

import oracle.jdeveloper.model.JspSourceNode;

/**
 * The node of a JSP tag file in standard syntax (.tag).
 */
public class JspTagSourceNode
  extends JspSourceNode
{
  public JspTagSourceNode()
  {
    // Adds nothing to JspSourceNode; the subclass only gives .tag files their own node type.
    super();
  }
}
