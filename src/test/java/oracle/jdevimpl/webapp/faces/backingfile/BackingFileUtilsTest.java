package oracle.jdevimpl.webapp.faces.backingfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Context;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.jdeveloper.faces.model.FacesConfig;
import oracle.jdeveloper.faces.model.managedBean.ManagedBean;
import oracle.jdeveloper.model.JspSourceNode;
import oracle.jdeveloper.webapp.faces.config.FacesConfigManager;
import oracle.jdevimpl.webapp.faces.config.FacesConfigUtils;
import oracle.jdevimpl.webapp.jsp.JspAddin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Turning auto-binding on names the backing bean in the page and marks the managed bean as bound
 * to the page (in the faces-config file); turning it off removes both.
 */
public class BackingFileUtilsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void autoBindingMarksThePageAndTheManagedBean() throws Exception
  {
    File root = tmp.newFolder("web");
    new File(root, "WEB-INF").mkdirs();
    File facesConfigFile = new File(root, "WEB-INF/faces-config.xml");
    _write(facesConfigFile,
           "<faces-config xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"1.2\"><managed-bean>" +
           "<managed-bean-name>backing_page</managed-bean-name><managed-bean-class>b.Page</managed-bean-class>" +
           "<managed-bean-scope>request</managed-bean-scope></managed-bean></faces-config>");
    File page = new File(root, "page.jsp");
    _write(page, "<html><body><p>Page</p></body></html>");
    Project project = new Project(new File(root, "web.jpr").toURI().toURL());
    NodeFactory.register(project);
    new JspAddin().initialize();
    Node node = NodeFactory.findOrCreate(page.toURI().toURL());
    Context context = new Context(node);
    context.setProject(project);
    JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);

    assertNull(BackingFileUtils.getAutoBindingBackingBeanNamePreferEditableRegion(xmlContext));
    BackingFileUtils.setAutoBindingBackingBeanName(xmlContext, "backing_page");
    String[] nameHolder = new String[1];
    assertEquals("b.Page", BackingFileUtils.findAutoBindingBackingSourceClassPreferEditableRegion(xmlContext, nameHolder));
    assertEquals("backing_page", nameHolder[0]);

    FacesConfig facesConfig = FacesConfigManager.getEditableFacesConfigs(project).get(0);
    ManagedBean bean = FacesConfigUtils.getManagedBeanByName(facesConfig, "backing_page");
    facesConfig.startTransaction("bind");
    BackingFileUtils.bindManagedBeanToJspSourceNode(bean, project, (JspSourceNode)node);
    facesConfig.commitTransaction();
    assertTrue(BackingFileUtils.isManagedBeanBound(bean));
    assertTrue(new String(Files.readAllBytes(facesConfigFile.toPath()), "UTF-8").indexOf("/page.jsp") > 0);

    assertEquals("backing_page", BackingFileUtils.removeAutoBindingBackingBeanName(xmlContext));
    assertNull(BackingFileUtils.getAutoBindingBackingBeanNamePreferEditableRegion(xmlContext));
    facesConfig.startTransaction("clear");
    BackingFileUtils.clearManagedBeanBound(bean);
    facesConfig.commitTransaction();
    assertFalse(BackingFileUtils.isManagedBeanBound(bean));
  }

  private static void _write(File file, String text) throws IOException
  {
    OutputStream out = new FileOutputStream(file);
    try
    {
      out.write(text.getBytes("UTF-8"));
    }
    finally
    {
      out.close();
    }
  }
}
