/*
 * Drives the Page Properties dialog of an open JSF page and checks the result in two places: the
 * backing bean name read back from the editor's XML context, and the text of faces-config.xml on
 * disk. Each test builds a project from inline files, compiles a bean class into it, and opens
 * page.jsp in an editor. The editor is held in a field so the @After method can close it. The test
 * then clicks through the dialog on the event dispatch thread. Results that OK produces are
 * awaited by polling _pageBean, and clicks that raise a modal message are posted with invokeLater
 * so the test thread stays free to wait for that message.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.pageproperties;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.Gui;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.faces.backingfile.BackingFileUtils;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Turning auto-binding on in a JSF page's Page Properties names the backing bean in the
 * page and marks the managed bean as the page's in the faces configuration; one undo takes both
 * back and one redo makes both again. A page that is bound shows so in the dialog; turning it off
 * clears both marks, and a bean whose class the project lacks is refused.
 */
public class AutoBindingPagePropertiesTest
{
  /**
   * Editor opened by the running test; it stays null until a test opens one, so close skips it
   * when a test fails before that point.
   */
  private AbstractWebAppEditor _editor;

  /**
   * Runs after each test, pass or fail, so no editor is left open for the next test.
   */
  @After
  public void close() throws Exception
  {
    if (_editor != null)
      PageFixture.close(_editor);
  }

  @Test
  public void autoBindingOnMarksPageAndBeanInOneUndoableStep() throws Exception
  {
    // One managed bean, backing_page of class demo.Page, without any marker description yet, and a
    // page that names no backing bean.
    Project project = DesignTimeFixture.project(
      "WEB-INF/faces-config.xml",
      "<faces-config xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"1.2\"><managed-bean>" +
      "<managed-bean-name>backing_page</managed-bean-name><managed-bean-class>demo.Page</managed-bean-class>" +
      "<managed-bean-scope>request</managed-bean-scope></managed-bean></faces-config>",
      "page.jsp", "<%@ taglib uri=\"http://java.sun.com/jsf/html\" prefix=\"h\"%>" +
                  "<html><body><h:outputText value=\"x\"/></body></html>");
    // Compiling demo.Page puts the bean's class into the project, which the dialog requires; the
    // second test shows that a bean whose class is absent is refused.
    DesignTimeFixture.compile(project, "demo.Page", "package demo; public class Page { }");
    final File facesConfig = DesignTimeFixture.file(project, "WEB-INF/faces-config.xml");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));

    final JEWTDialog dialog = _openPageProperties();
    // Swing components are touched only on the event dispatch thread; onEdt runs the block there
    // and hands back its result, null here.
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        AutoBindingPanel panel = Gui.find(dialog, AutoBindingPanel.class).get(0);
        // Components are found by their names rather than by position in the panel.
        _named(panel, JCheckBox.class, "auto-binding-panel#auto-bind-checkbox").setSelected(true);
        JComboBox beans = _named(panel, JComboBox.class, "auto-binding-panel#managed-beans-combobox");
        // faces-config defines a single managed bean, so the combo box holds exactly one entry.
        assertEquals(1, beans.getItemCount());
        beans.setSelectedIndex(0);
        Gui.button(dialog, "OK").doClick();
        return null;
      }
    });
    // Applying the dialog may finish after doClick returns, so the bean name is polled: up to 100
    // tries 50 ms apart, about 5 seconds, before the asserts run.
    for (int i = 0; i < 100 && _pageBean() == null; i++)
      Thread.sleep(50);

    assertEquals("backing_page", _pageBean());
    // The bean's entry in faces-config.xml carries the marker followed by the page path, here "
    // /page.jsp".
    assertTrue(_text(facesConfig).contains(BackingFileUtils.BEAN_MARKER + " /page.jsp"));

    // A single undo must remove both the page's bean name and the marker in faces-config, which
    // shows that both edits form one undoable step.
    DesignTimeFixture.perform(_editor, "undo");
    assertNull(_pageBean());
    assertFalse(_text(facesConfig).contains(BackingFileUtils.BEAN_MARKER));

    // A single redo must bring both marks back together.
    DesignTimeFixture.perform(_editor, "redo");
    assertEquals("backing_page", _pageBean());
    assertTrue(_text(facesConfig).contains(BackingFileUtils.BEAN_MARKER + " /page.jsp"));
  }

  @Test
  public void boundPageTurnedOffLosesBothMarksAndABeanWithoutItsClassIsRefused() throws Exception
  {
    // The page starts out bound: the bean's description holds the marker with /page.jsp, and the
    // page holds a comment with the page marker naming backing_page. A second bean, ghost, names
    // class demo.Ghost, which is never compiled.
    Project project = DesignTimeFixture.project(
      "WEB-INF/faces-config.xml",
      "<faces-config xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"1.2\"><managed-bean>" +
      "<description>" + BackingFileUtils.BEAN_MARKER + " /page.jsp</description>" +
      "<managed-bean-name>backing_page</managed-bean-name><managed-bean-class>demo.Page</managed-bean-class>" +
      "<managed-bean-scope>request</managed-bean-scope></managed-bean><managed-bean>" +
      "<managed-bean-name>ghost</managed-bean-name><managed-bean-class>demo.Ghost</managed-bean-class>" +
      "<managed-bean-scope>request</managed-bean-scope></managed-bean></faces-config>",
      "page.jsp", "<%@ taglib uri=\"http://java.sun.com/jsf/html\" prefix=\"h\"%><html><!-- " +
                  BackingFileUtils.PAGE_MARKER + " backing_page --><body><h:outputText value=\"x\"/></body></html>");
    DesignTimeFixture.compile(project, "demo.Page", "package demo; public class Page { }");
    File facesConfig = DesignTimeFixture.file(project, "WEB-INF/faces-config.xml");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));

    final JEWTDialog dialog = _openPageProperties();
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        AutoBindingPanel panel = Gui.find(dialog, AutoBindingPanel.class).get(0);
        // The dialog reads the existing binding, so the checkbox starts selected and the panel
        // reports backing_page.
        assertTrue(_named(panel, JCheckBox.class, "auto-binding-panel#auto-bind-checkbox").isSelected());
        JComboBox beans = _named(panel, JComboBox.class, "auto-binding-panel#managed-beans-combobox");
        assertEquals("backing_page", panel.getManagedBeanName());
        // Index 1 selects ghost, as the refusal message below confirms.
        beans.setSelectedIndex(1);
        return null;
      }
    });
    // OK is posted with invokeLater rather than run through onEdt, because the refusal opens a
    // modal message inside doClick and that call does not return until the message is dismissed;
    // the test thread must stay free to wait for it.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        Gui.button(dialog, "OK").doClick();
      }
    });
    // Waits for the message window that the refused OK raises.
    final JOptionPane message = Gui.awaitMessage();
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        assertEquals("The class demo.Ghost of managed bean ghost cannot be found in the project.",
                     message.getMessage());
        // After the message is dismissed the Page Properties dialog is still open, so the next
        // block can find its panel again.
        Gui.button(message, "OK").doClick();
        return null;
      }
    });
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        AutoBindingPanel panel = Gui.find(dialog, AutoBindingPanel.class).get(0);
        // Clearing the checkbox and pressing OK unbinds the page.
        _named(panel, JCheckBox.class, "auto-binding-panel#auto-bind-checkbox").setSelected(false);
        Gui.button(dialog, "OK").doClick();
        return null;
      }
    });
    // The reverse of the earlier poll: waits up to about 5 seconds for the bean name to disappear.
    for (int i = 0; i < 100 && _pageBean() != null; i++)
      Thread.sleep(50);

    assertNull(_pageBean());
    // Unbinding also removes the marker from faces-config.xml.
    assertFalse(_text(facesConfig).contains(BackingFileUtils.BEAN_MARKER));
  }

  /** Runs Page Properties from the Editor menu and waits for its dialog. */
  private static JEWTDialog _openPageProperties() throws Exception
  {
    // The menu click is posted rather than run here, so the test thread can wait for the dialog
    // window instead of the click.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        Gui.menuItem("Editor", "ve.common.page-properties").doClick();
      }
    });
    return Gui.awaitWindow(JEWTDialog.class);
  }

  /**
   * Reads the auto-binding backing bean name from the editor's XML context on the event thread; it
   * is null when the page names none, which the polling loops and the undo check rely on.
   */
  private String _pageBean() throws Exception
  {
    return PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        return BackingFileUtils.getAutoBindingBackingBeanNamePreferEditableRegion(
          (JDevXmlContext)_editor.getXmlContext());
      }
    });
  }

  /**
   * Reads the whole file from disk as UTF-8 on each call, so every assert sees the file's current
   * contents.
   */
  private static String _text(File file) throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  /**
   * Returns the first component of the given type in the panel whose name equals name, and throws
   * AssertionError, failing the test, when none matches. A component with a null name never
   * matches, because equals is called on the sought name.
   */
  private static <T extends Component> T _named(AutoBindingPanel panel, Class<T> type, String name)
  {
    for (T c : Gui.find(panel, type))
    {
      if (name.equals(c.getName()))
        return c;
    }
    throw new AssertionError("no " + name);
  }
}
