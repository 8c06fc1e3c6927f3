package oracle.jdevimpl.webapp.template.wizards;

import oracle.ide.Context;

import org.w3c.dom.Document;

/**
 * Applies a template of the project to a page: the user picks a template, and the page becomes
 * the template's markup with the page's content placed in the template's editable regions.
 */
public class ApplyTemplateWizard
{
  public ApplyTemplateWizard(Context context, Document document, Class templateNodeClass)
  {
    _context = context;
    _document = document;
    _templateNodeClass = templateNodeClass;
  }

  /**
   * Runs the wizard; returns true if a template was applied.
   */
  public boolean invokeWizard()
  {
    return false;
  }

  private final Context _context;
  private final Document _document;
  private final Class _templateNodeClass;
}
