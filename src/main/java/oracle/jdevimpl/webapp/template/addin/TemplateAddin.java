package oracle.jdevimpl.webapp.template.addin;

import oracle.ide.Addin;
import oracle.ide.model.NodeFactory;
import oracle.jdevimpl.webapp.template.HtmlTemplateSourceNode;

/**
 * The HTML template document type: registers the node class of HTML templates (.dwt) and names it
 * for the template editor.
 */
public final class TemplateAddin
  implements Addin
{
  public TemplateAddin()
  {
  }

  public void initialize()
  {
    // Files ending in .dwt open as HtmlTemplateSourceNode, and that class is what makes them
    // template nodes.
    NodeFactory.registerSuffix(".dwt", HtmlTemplateSourceNode.class);
  }

  public static Class[] getHtmlTemplateSourceNodeClasses()
  {
    return new Class[] { HtmlTemplateSourceNode.class };
  }
}
