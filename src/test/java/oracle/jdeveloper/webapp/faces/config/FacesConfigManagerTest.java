/*
 * Builds small web roots in a temporary folder, writes web.xml and faces configuration files into
 * them, and creates a project whose file sits beside them. The first test checks that the default
 * config and the one named in web.xml are both found, in that order. It also checks that merging
 * them exposes each file's managed bean, and that version 1.2 counts as JSF 1.2 or later. The
 * second test starts with no configuration and checks that findOrCreate writes
 * WEB-INF/faces-config.xml, which then counts as editable.
 */
package oracle.jdeveloper.webapp.faces.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.jdeveloper.faces.model.FacesConfig;
import oracle.jdevimpl.webapp.faces.config.FacesConfigUtils;
import oracle.jdevimpl.webapp.faces.config.modelimpl.AbstractFacesConfigImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The faces configurations of a project are its WEB-INF/faces-config.xml and the files its
 * web.xml names in javax.faces.CONFIG_FILES; merged, they hold the managed beans of all of them.
 * Without any, one is created on demand.
 */
public class FacesConfigManagerTest
{
  /**
   * Each test gets a fresh folder that is deleted afterwards, so files written by one test never
   * reach the other.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void configFilesOfTheProjectAreReadAndMerged() throws Exception
  {
    File root = tmp.newFolder("web");
    new File(root, "WEB-INF").mkdirs();
    // The context parameter names one extra config by a path from the web root, which is why
    // more.xml is also written under WEB-INF.
    _write(new File(root, "WEB-INF/web.xml"),
           "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\"><context-param>" +
           "<param-name>javax.faces.CONFIG_FILES</param-name><param-value>/WEB-INF/more.xml</param-value>" +
           "</context-param></web-app>");
    _write(new File(root, "WEB-INF/faces-config.xml"), _config("one", "a.One"));
    _write(new File(root, "WEB-INF/more.xml"), _config("two", "a.Two"));
    // The .jpr file is never written; the project is built from its URL alone.
    Project project = new Project(new File(root, "web.jpr").toURI().toURL());

    List<FacesConfig> configs = FacesConfigManager.getFacesConfigs(project);
    // Order matters here: index 0 is faces-config.xml and index 1 is the file from web.xml, which
    // is identified by the end of its owning URL.
    assertEquals(2, configs.size());
    assertTrue(configs.get(0) instanceof AbstractFacesConfigImpl);
    assertTrue(((AbstractFacesConfigImpl)configs.get(1)).getOwningUrl().toExternalForm().endsWith("WEB-INF/more.xml"));

    Context context = new Context();
    context.setProject(project);
    FacesConfig merged = FacesConfigManager.getMergedFacesConfig(context);
    assertEquals("a.One", FacesConfigUtils.getManagedBeanByName(merged, "one").getManagedBeanClass());
    assertEquals("a.Two", FacesConfigUtils.getManagedBeanByName(merged, "two").getManagedBeanClass());
    // A bean name that appears in neither file gives null rather than an exception.
    assertNull(FacesConfigUtils.getManagedBeanByName(merged, "three"));
    // Both written configs declare version 1.2, and the check passes on that.
    assertTrue(FacesConfigManager.isJsf12OrLater(project));
  }

  @Test
  public void findOrCreateMakesTheDefaultConfigFile() throws Exception
  {
    File root = tmp.newFolder("empty");
    Project project = new Project(new File(root, "empty.jpr").toURI().toURL());
    Context context = new Context();
    context.setProject(project);

    // The empty root starts with no editable config, so the count going from 0 to 1 shows that the
    // new file is picked up.
    assertTrue(FacesConfigManager.getEditableFacesConfigs(project).isEmpty());
    FacesConfig config = FacesConfigManager.findOrCreate(context);
    assertNotNull(config);
    assertTrue(new File(root, "WEB-INF/faces-config.xml").isFile());
    assertEquals(1, FacesConfigManager.getEditableFacesConfigs(project).size());
  }

  private static String _config(String name, String className)
  {
    // Each config holds one request-scoped managed bean. For example, _config("one", "a.One")
    // gives a bean named one of class a.One.
    return "<faces-config xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"1.2\"><managed-bean>" +
           "<managed-bean-name>" + name + "</managed-bean-name>" +
           "<managed-bean-class>" + className + "</managed-bean-class>" +
           "<managed-bean-scope>request</managed-bean-scope></managed-bean></faces-config>";
  }

  private static void _write(File file, String text) throws IOException
  {
    OutputStream out = new FileOutputStream(file);
    try
    {
      // The text is encoded as UTF-8, which XML assumes when no encoding is declared, as here.
      out.write(text.getBytes("UTF-8"));
    }
    finally
    {
      // Closed in finally so that a failed write still releases the file.
      out.close();
    }
  }
}
