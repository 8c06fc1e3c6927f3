package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.pageproperties;

import oracle.ide.Context;
import oracle.jdevimpl.webapp.common.pageproperties.PagePropertiesContribution;
import oracle.jdevimpl.webapp.common.pageproperties.PagePropertiesContributor;

/**
 * Contributor for "Markup Tags" -- "Auto Component Binding"
 */
public class AutoBindingPagePropertiesContributor
  extends PagePropertiesContributor
{
  /**
   * Default constructor
   */
  public AutoBindingPagePropertiesContributor()
  {
  }

  

  /**
   * Create a contribution for the page properties dialog for the
   * context.
   * @param context the context we are working in (e.g., the VFS file)
   * @return the contribution for this type of file, or null for no contribution
   */
  @Override
  public PagePropertiesContribution createContextContribution(Context context)
  {
    // Returns null for pages without Faces tags, so no tab is added for them.
    if (AutoBindingPagePropertiesContribution.supported(context))
    {
      return new AutoBindingPagePropertiesContribution(context);
    }
    else
    {
      return null;
    }
  }
  
}
