package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.view;

import java.io.File;

import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.jsp.taglibraries.WebProjects;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The design-time web application of a JSF project follows the project's faces configuration:
 * its resource bundles are read from the project's sources, and a change of a managed bean
 * restarts the application so the page shows the new value.
 */
public class JsfDesignTimeWebAppConfiguratorTest
{
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    if (_editor != null)
      PageFixture.close(_editor);
  }

  @Test
  public void applicationBundlesShowAndManagedBeanChangesRestartTheApplication() throws Exception
  {
    File page = WebProjects.jsfPage(
      "<f:view><p><h:outputText value=\"#{msgs.title}\"/></p><h:outputText value=\"#{hello.greeting}\"/></f:view>");
    File facesConfig = new File(page.getParentFile(), "WEB-INF/faces-config.xml");
    String config = new String(java.nio.file.Files.readAllBytes(facesConfig.toPath()), "UTF-8");
    // The bundle is spliced in ahead of the first managed-bean element. If the page's faces-config
    // has none, replace changes nothing and msgs.title stays unresolved.
    DesignTimeFixture.write(facesConfig, config.replace(
      "<managed-bean>", "<application><resource-bundle><base-name>demo.msgs</base-name><var>msgs</var>" +
      "</resource-bundle></application><managed-bean>"));
    _editor = DesignTimeFixture.open(page);
    assertEquals("Bundle TitleHi there", DesignTimeFixture.viewText(_editor).trim());

    // The pause gives the rewrite a modification time distinct from the first write's, even where
    // file timestamps are coarse.
    Thread.sleep(1000);
    DesignTimeFixture.write(facesConfig, new String(java.nio.file.Files.readAllBytes(facesConfig.toPath()),
                                                    "UTF-8").replace("Hi there", "Changed"));
    // awaitText waits for the restart. Reading viewText at once could still show the old greeting.
    assertEquals("Bundle TitleChanged", DesignTimeFixture.awaitText(_editor, "Bundle TitleChanged").trim());
  }
}
