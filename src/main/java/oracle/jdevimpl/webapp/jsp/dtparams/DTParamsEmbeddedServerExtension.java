package oracle.jdevimpl.webapp.jsp.dtparams;

import java.net.URL;

import oracle.ide.model.Project;

/**
 * Lets the embedded server run a page with its design-time request parameters: the query string
 * to add to the page's URL.
 */
public class DTParamsEmbeddedServerExtension
{
  public DTParamsEmbeddedServerExtension()
  {
  }

  /**
   * The query string of the page's parameters, or null.
   */
  public String getQueryString(Project project, URL pageURL)
  {
    // Delegates to the shared manager, so the embedded server reads the same stored parameters the
    // page properties edit.
    return DTParamsManager.getDTParamsManager().getQueryString(project, pageURL);
  }
}
