package oracle.jdeveloper.webapp.design;

import oracle.ide.model.Project;

/**
 * Decides per project whether the visual editor also looks for the page's resources (style
 * sheets, images) on the web application's class path when they are not found under the HTML
 * root.
 */
public interface LoadResourcesFromClassLoaderFeatureEnabler
{
  /**
   * Asked per project; true lets the visual editor fall back to the class path.
   */
  public boolean isFeatureEnabled(Project project);
}
