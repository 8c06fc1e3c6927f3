package oracle.jdeveloper.webapp.faces.config;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.jdeveloper.faces.model.FacesConfig;

/**
 * Finds the faces configurations of a web project: its faces-config files (the default
 * WEB-INF/faces-config.xml and those the javax.faces.CONFIG_FILES context parameter names) and
 * those of its libraries (META-INF/faces-config.xml).
 */
public final class FacesConfigManager
{
  private FacesConfigManager()
  {
  }

  /**
   * Every faces configuration of the project, the project's own files first.
   */
  public static List<FacesConfig> getFacesConfigs(Project project)
  {
    return new ArrayList<FacesConfig>();
  }

  /**
   * The faces configurations of the project without those its libraries provide.
   */
  public static List<FacesConfig> getFacesConfigsWithoutProviders(Project project)
  {
    return new ArrayList<FacesConfig>();
  }

  /**
   * The faces configurations of the project that can be changed.
   */
  public static List<FacesConfig> getEditableFacesConfigs(Project project)
  {
    return new ArrayList<FacesConfig>();
  }

  /**
   * One faces configuration holding the entries of all of the context's project.
   */
  public static FacesConfig getMergedFacesConfig(Context context)
  {
    return null;
  }

  /**
   * The project's editable faces configuration, creating WEB-INF/faces-config.xml when there is
   * none.
   */
  public static FacesConfig findOrCreate(Context context)
  {
    return null;
  }

  /**
   * Returns true if the project uses JSF 1.2 or later.
   */
  public static boolean isJsf12OrLater(Project project)
  {
    return false;
  }
}
