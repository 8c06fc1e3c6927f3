package oracle.jdevimpl.webapp.jsp.taglibraries;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import oracle.ide.model.Project;
import oracle.jdeveloper.model.JProjectLibraries;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;

/**
 * Small web projects for the tag library tests: the libraries a JSF, JSTL or Struts project has
 * (the jars of the served implementations on the test class path holding the named classes), and
 * a JSF project with a managed bean and a bundle.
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

  /**
   * A page of a new web project with the FacesServlet, a managed bean "hello" (greeting "Hi
   * there", items "x1" and "y2"), a bundle demo.msgs (title "Bundle Title") and MyFaces as its
   * library.
   */
  public static File jsfPage(String body) throws Exception
  {
    // "classes" lies outside WEB-INF, so the bean is found only through the project's own output,
    // not through WEB-INF/classes.
    Project project = jsfProject(body, "classes");
    WebProjects.addLibrary(project, "JSF", WebProjects.JSF);
    return DesignTimeFixture.file(project, "page.jsp");
  }

  /**
   * That project without libraries, its bean compiled into that folder of it.
   */
  public static Project jsfProject(String body, String classesFolder) throws Exception
  {
    Project project = DesignTimeFixture.project(
      "WEB-INF/web.xml", WEB_XML, "WEB-INF/faces-config.xml", FACES_CONFIG,
      "src/demo/msgs.properties", "title=Bundle Title\n",
      "page.jsp", TAGLIBS + "<html><body>" + body + "</body></html>");
    // The bean's greeting starts as "unset", and faces-config sets it to "Hi there". A rendered
    // "Hi there" therefore shows that the managed property was applied.
    DesignTimeFixture.compile(project, classesFolder, "demo.Hello",
      "package demo; public class Hello { private String greeting = \"unset\";" +
      " public String getGreeting() { return greeting; }" +
      " public void setGreeting(String g) { greeting = g; }" +
      " public java.util.List<String> getItems() { return java.util.Arrays.asList(\"x1\", \"y2\"); } }");
    return project;
  }

  private static final String WEB_XML =
    "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\"><servlet>" +
    "<servlet-name>Faces</servlet-name><servlet-class>javax.faces.webapp.FacesServlet</servlet-class>" +
    "</servlet><servlet-mapping><servlet-name>Faces</servlet-name><url-pattern>/faces/*</url-pattern>" +
    "</servlet-mapping></web-app>";

  /**
   * Request scope: the bean is made anew for each design-time request.
   */
  private static final String FACES_CONFIG =
    "<faces-config xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"1.2\"><managed-bean>" +
    "<managed-bean-name>hello</managed-bean-name><managed-bean-class>demo.Hello</managed-bean-class>" +
    "<managed-bean-scope>request</managed-bean-scope><managed-property><property-name>greeting" +
    "</property-name><value>Hi there</value></managed-property></managed-bean></faces-config>";

  private static final String TAGLIBS =
    "<%@ taglib uri=\"http://java.sun.com/jsf/core\" prefix=\"f\"%>" +
    "<%@ taglib uri=\"http://java.sun.com/jsf/html\" prefix=\"h\"%>";

  /** Adds a library to the project of the jars that hold those classes. */
  public static void addLibrary(Project project, String name, String... classNames) throws Exception
  {
    // One library holds every distinct jar. Classes that share a jar add it only once.
    List<URL> jars = _jars(classNames);
    JProjectLibraries.getInstance(project).addLibrary(name, jars.toArray(new URL[jars.size()]));
  }

  /** Copies the jars that hold those classes into the project's WEB-INF/lib. */
  public static void copyToWebInfLib(Project project, String... classNames) throws Exception
  {
    for (URL jar : _jars(classNames))
    {
      // The location must be a file: URL, or the File constructor throws.
      File source = new File(jar.toURI());
      // The target keeps the source jar's file name, for example WEB-INF/lib/x.jar for a source
      // named x.jar.
      File target = DesignTimeFixture.file(project, "WEB-INF/lib/" + source.getName());
      // WEB-INF/lib may not exist yet. Files.copy throws if the target already exists, so copying
      // into the same project twice fails.
      target.getParentFile().mkdirs();
      Files.copy(source.toPath(), target.toPath());
    }
  }

  private static List<URL> _jars(String... classNames) throws Exception
  {
    List<URL> jars = new ArrayList<URL>();
    for (String className : classNames)
    {
      // Class.forName loads and initializes the class and throws if it is not on the test class
      // path. A class with a null code source, such as one from the bootstrap loader, makes this
      // throw NullPointerException.
      URL jar = Class.forName(className).getProtectionDomain().getCodeSource().getLocation();
      // The JSF and JSTL lists share class names, and several classes may share a jar, so each
      // location is kept once, in first-seen order.
      if (!jars.contains(jar))
        jars.add(jar);
    }
    return jars;
  }
}
