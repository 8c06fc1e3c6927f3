package oracle.jdevimpl.webapp.editor.jsp;

import java.io.File;

import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.jsp.taglibraries.WebProjects;

/**
 * JSF pages of a new web project with the FacesServlet, MyFaces as its library and a managed
 * bean "hello" whose greeting is "Hi".
 */
final class JsfPages
{
  /**
   * This class is only a holder of static helpers and has no instances.
   */
  private JsfPages()
  {
  }

  /** The page (in the active project) whose f:view holds the body. */
  static File page(String body) throws Exception
  {
    Project project = DesignTimeFixture.project(
      "WEB-INF/web.xml",
      "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\"><servlet>" +
      "<servlet-name>Faces</servlet-name><servlet-class>javax.faces.webapp.FacesServlet</servlet-class>" +
      "</servlet><servlet-mapping><servlet-name>Faces</servlet-name><url-pattern>/faces/*</url-pattern>" +
      "</servlet-mapping></web-app>",
      "WEB-INF/faces-config.xml",
      "<faces-config xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"1.2\"><managed-bean>" +
      "<managed-bean-name>hello</managed-bean-name><managed-bean-class>demo.Hello</managed-bean-class>" +
      "<managed-bean-scope>request</managed-bean-scope></managed-bean></faces-config>",
      "page.jsp", "<%@ taglib uri=\"http://java.sun.com/jsf/core\" prefix=\"f\"%>" +
                  "<%@ taglib uri=\"http://java.sun.com/jsf/html\" prefix=\"h\"%><html><body><f:view>" +
                  body + "</f:view></body></html>");
    // demo.Hello is compiled so that #{hello.greeting} has the value "Hi" at design time.
    DesignTimeFixture.compile(project, "demo.Hello",
      "package demo; public class Hello { public String getGreeting() { return \"Hi\"; } }");
    // The f: and h: tags come from the JSF library.
    WebProjects.addLibrary(project, "JSF", WebProjects.JSF);
    return DesignTimeFixture.file(project, "page.jsp");
  }
}
