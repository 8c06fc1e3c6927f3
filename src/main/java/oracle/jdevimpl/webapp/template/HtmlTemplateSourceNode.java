package oracle.jdevimpl.webapp.template;

import oracle.jdevimpl.webapp.html.HtmlSourceNode;

/**
 * The node of an HTML template (.dwt): an HTML page with editable regions.
 */
public class HtmlTemplateSourceNode
  extends HtmlSourceNode
  implements TemplateNode
{
  /**
   * Implementing TemplateNode is what marks this node as a template; the constructor adds nothing.
   */
  public HtmlTemplateSourceNode()
  {
    super();
  }
}
