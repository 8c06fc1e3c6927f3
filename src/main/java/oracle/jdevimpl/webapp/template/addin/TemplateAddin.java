package oracle.jdevimpl.webapp.template.addin;

import oracle.jdevimpl.webapp.template.HtmlTemplateSourceNode;

/**
 * Names the node classes of template documents.
 */
public final class TemplateAddin
{
  private TemplateAddin()
  {
  }

  public static Class[] getHtmlTemplateSourceNodeClasses()
  {
    return new Class[] { HtmlTemplateSourceNode.class };
  }
}
