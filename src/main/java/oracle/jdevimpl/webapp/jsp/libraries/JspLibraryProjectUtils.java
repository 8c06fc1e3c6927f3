package oracle.jdevimpl.webapp.jsp.libraries;

import oracle.ide.model.Project;
import oracle.jdeveloper.jsp.libraries.JspLibrary;

/**
 * Finds the JSP tag libraries of a project.
 */
public final class JspLibraryProjectUtils
{
  private JspLibraryProjectUtils()
  {
  }

  /**
   * Returns the tag library of the project with the URI, or null when the project has none.
   */
  public static JspLibrary findLibraryFromURI(String uri, Project project)
  {
    // getManager creates the manager on first use and returns null only for a null project.
    LocalJspLibraryManager manager = LocalJspLibraryManager.getManager(project);
    return manager == null ? null : manager.findLibrary(uri);
  }
}
