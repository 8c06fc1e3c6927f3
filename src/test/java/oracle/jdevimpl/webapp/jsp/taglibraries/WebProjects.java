package oracle.jdevimpl.webapp.jsp.taglibraries;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oracle.ide.model.Project;
import oracle.jdeveloper.model.JProjectLibraries;

/**
 * Gives the tests' web projects the libraries a JSF, JSTL or Struts project has: the jars (served
 * implementations on the test class path) holding the named classes.
 */
public final class WebProjects
{
  /** MyFaces 1.2 and what it needs at run time, JSTL among it. */
  public static final String[] JSF = {
    "javax.faces.component._ComponentUtils", "org.apache.myfaces.webapp.MyFacesServlet",
    "org.apache.commons.beanutils.BeanUtils", "org.apache.commons.collections.ArrayStack",
    "org.apache.commons.digester.Digester", "org.apache.commons.logging.Log",
    "org.apache.commons.discovery.DiscoveryException", "org.apache.commons.codec.binary.Base64",
    "javax.servlet.jsp.jstl.core.Config", "org.apache.taglibs.standard.Version"
  };

  /** The JSTL 1.1 API and the Apache standard tags. */
  public static final String[] JSTL = {
    "javax.servlet.jsp.jstl.core.Config", "org.apache.taglibs.standard.Version"
  };

  /** Struts 1.2 and what its tags need. */
  public static final String[] STRUTS = {
    "org.apache.struts.action.ActionServlet", "org.apache.commons.beanutils.BeanUtils",
    "org.apache.commons.collections.ArrayStack", "org.apache.commons.digester.Digester",
    "org.apache.commons.logging.Log", "org.apache.commons.validator.Validator",
    "org.apache.oro.text.regex.Pattern"
  };

  private WebProjects()
  {
  }

  /** Adds a library to the project of the jars that hold those classes. */
  public static void addLibrary(Project project, String name, String... classNames) throws Exception
  {
    List<URL> jars = new ArrayList<URL>();
    for (String className : classNames)
    {
      URL jar = Class.forName(className).getProtectionDomain().getCodeSource().getLocation();
      if (!jars.contains(jar))
        jars.add(jar);
    }
    JProjectLibraries.getInstance(project).addLibrary(name, jars.toArray(new URL[jars.size()]));
  }
}
