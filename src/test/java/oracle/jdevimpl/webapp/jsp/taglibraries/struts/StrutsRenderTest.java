/*
 * Builds a project with a web.xml that maps the Struts ActionServlet to *.do, a struts-config with
 * a DynaActionForm whose name property starts as Bob, and a message bundle. It then adds the
 * Struts library and opens page.jsp in the design editor. The test checks the visible text of the
 * design view and the input box that html:text produces. The editor is kept in a field so the
 * @After method closes it whether the test passes or fails.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.struts;

import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.jsp.taglibraries.WebProjects;
import oracle.jdevimpl.webapp.view.box.Box;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * In a project with a struts-config, Struts tags run through the action servlet at
 * design time: bean:message shows the application's message, html:form and its fields render
 * with the form bean's values.
 */
public class StrutsRenderTest
{
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    if (_editor != null)
      PageFixture.close(_editor);
  }

  @Test
  public void strutsTagsRenderWithAStrutsConfig() throws Exception
  {
    // The action /page uses nameForm and forwards to page.jsp, which ties the form on the page to
    // the form bean; message-resources names demo.msgs, which is placed under classes/demo.
    Project project = DesignTimeFixture.project(
      "WEB-INF/web.xml",
      "<web-app xmlns=\"http://java.sun.com/xml/ns/j2ee\" version=\"2.4\"><servlet><servlet-name>action" +
      "</servlet-name><servlet-class>org.apache.struts.action.ActionServlet</servlet-class>" +
      "<load-on-startup>1</load-on-startup></servlet><servlet-mapping><servlet-name>action</servlet-name>" +
      "<url-pattern>*.do</url-pattern></servlet-mapping></web-app>",
      "WEB-INF/struts-config.xml",
      "<struts-config><form-beans><form-bean name=\"nameForm\" type=\"org.apache.struts.action.DynaActionForm\">" +
      "<form-property name=\"name\" type=\"java.lang.String\" initial=\"Bob\"/></form-bean></form-beans>" +
      "<action-mappings><action path=\"/page\" name=\"nameForm\" forward=\"/page.jsp\"/></action-mappings>" +
      "<message-resources parameter=\"demo.msgs\"/></struts-config>",
      "classes/demo/msgs.properties", "title=Struts Title\n",
      "page.jsp", "<%@ taglib uri=\"http://struts.apache.org/tags-html\" prefix=\"html\"%>" +
                  "<%@ taglib uri=\"http://struts.apache.org/tags-bean\" prefix=\"bean\"%><html><body>" +
                  "<p><bean:message key=\"title\"/></p><html:form action=\"/page\"><html:text property=\"name\"/>" +
                  "</html:form></body></html>");
    WebProjects.addLibrary(project, "Struts", WebProjects.STRUTS);
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));

    // The view's text is just the bean:message string; the form's text field adds no text of its
    // own.
    assertEquals("Struts Title", DesignTimeFixture.viewText(_editor).trim());
    // The first input box in the view maps back to the html:text tag in the source, and its value
    // attribute carries the form bean's initial value.
    Box field = PageFixture.boxes(_editor, "input").get(0);
    assertEquals("html:text", field.getContent().getSourceNode().getNodeName());
    assertEquals("Bob", field.getContent().getAttributeValue("value"));
  }
}
