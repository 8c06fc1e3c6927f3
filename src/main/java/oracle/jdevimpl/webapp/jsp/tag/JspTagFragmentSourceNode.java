package oracle.jdevimpl.webapp.jsp.tag;

import oracle.jdeveloper.model.JspSourceNode;

/**
 * The node of a fragment that tag files include (.tagf).
 */
public class JspTagFragmentSourceNode
  extends JspSourceNode
{
  public JspTagFragmentSourceNode()
  {
    // Adds nothing to JspSourceNode; the subclass only gives .tagf files their own node type.
    super();
  }
}
