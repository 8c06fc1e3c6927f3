package oracle.jdevimpl.webapp.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import oracle.ide.controller.CommandProcessor;
import oracle.ide.controls.MenuToolButton;
import oracle.ide.model.Project;
import oracle.jdeveloper.layout.designer.layer.DesignerLayer;
import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.Gui;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.jsp.taglibraries.WebProjects;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Element;

import org.junit.After;
import org.junit.Test;

/**
 * Job 37: a JSF component hidden from its action button is left out of the design view only
 * (its tag stays as it is), can be undone, stays hidden when the page is opened again, and shows
 * again with Show Hidden Components of the toolbar's Show menu.
 */
public class ShowHideTest
{
  private static final String PAGE =
    "<%@ taglib uri=\"http://java.sun.com/jsf/core\" prefix=\"f\"%>" +
    "<%@ taglib uri=\"http://java.sun.com/jsf/html\" prefix=\"h\"%><html><body><f:view>" +
    "<p><h:outputText value=\"One\"/> <h:outputText value=\"Two\"/></p></f:view></body></html>";

  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void aHiddenComponentLeavesTheViewUndoablyUntilAllAreShown() throws Exception
  {
    File page = jsfPage(PAGE);
    _editor = DesignTimeFixture.open(page);
    assertEquals("One Two", DesignTimeFixture.viewText(_editor));

    select(_editor, "h:outputText", 1);
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        AbstractButton hide = (AbstractButton)Gui.command(contextActions(_editor), "ve.dynamicui.hide");
        assertFalse(hide.isSelected());
        hide.doClick();
        return null;
      }
    });
    assertEquals("One ", DesignTimeFixture.awaitText(_editor, "One "));
    assertFalse("the tag is left as it is", PageFixture.onEdt(new Callable<Boolean>()
    {
      public Boolean call()
      {
        return ((Element)_editor.getLayoutView().getBaseModel().getDocument()
          .getElementsByTagName("h:outputText").item(1)).hasAttribute("rendered");
      }
    }));

    CommandProcessor.getInstance().undo();
    assertEquals("One Two", DesignTimeFixture.awaitText(_editor, "One Two"));
    CommandProcessor.getInstance().redo();
    assertEquals("One ", DesignTimeFixture.awaitText(_editor, "One "));

    PageFixture.close(_editor);
    _editor = DesignTimeFixture.open(page);
    assertEquals("hidden in the design-time cache", "One ", DesignTimeFixture.viewText(_editor));
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        showMenu(_editor, "ViewShowSupport.SHOW_NON_RENDERED_COMPONENTS_CMD_ID").doClick();
        return null;
      }
    });
    assertEquals("One Two", DesignTimeFixture.awaitText(_editor, "One Two"));
  }

  /** A page of a new web project with the FacesServlet and MyFaces as its library. */
  static File jsfPage(String text) throws Exception
  {
    Project project = DesignTimeFixture.project(
      "WEB-INF/web.xml",
      "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\"><servlet>" +
      "<servlet-name>Faces</servlet-name><servlet-class>javax.faces.webapp.FacesServlet</servlet-class>" +
      "</servlet><servlet-mapping><servlet-name>Faces</servlet-name><url-pattern>/faces/*</url-pattern>" +
      "</servlet-mapping></web-app>",
      "page.jsp", text);
    WebProjects.addLibrary(project, "JSF", WebProjects.JSF);
    return DesignTimeFixture.file(project, "page.jsp");
  }

  /** Selects the page's element of that name at that index, as a click on it does. */
  static void select(final AbstractWebAppEditor editor, final String name, final int index)
    throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        XmlDomUtils.setSelection(editor.getLayoutView(),
                                 editor.getLayoutView().getDocument().getElementsByTagName(name).item(index));
        return null;
      }
    });
  }

  /**
   * Clicks the action button the design view shows by the selected component and gives the menu
   * it opens. Call on the event thread.
   */
  static JPopupMenu contextActions(AbstractWebAppEditor editor)
  {
    LayerMouseRegion button = null;
    for (DesignerLayer layer : ((XmlGuiEditor)editor.getEditor()).getLayerManager().getLayers())
    {
      if ("design.contextual-actions".equals(layer.getId()) && layer.getActiveRegions().length > 0)
        button = layer.getActiveRegions()[0];
    }
    if (button == null)
      throw new AssertionError("no action button by the selection");
    JComponent view = PageFixture.displayManager(editor).getRenderComponent();
    Rectangle r = button.getBounds();
    for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
    {
      view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
                                        id == MouseEvent.MOUSE_CLICKED ? 0 : MouseEvent.BUTTON1_DOWN_MASK,
                                        r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
    }
    for (MenuElement element : MenuSelectionManager.defaultManager().getSelectedPath())
    {
      if (element instanceof JPopupMenu)
        return (JPopupMenu)element;
    }
    throw new AssertionError("the action button opened no menu");
  }

  /** Opens the Show menu of the design toolbar and gives its item of the command. */
  static AbstractButton showMenu(AbstractWebAppEditor editor, String cmdName)
  {
    for (MenuToolButton button : Gui.find((Container)editor.getToolbar(), MenuToolButton.class))
    {
      button.doClick();
      AbstractButton item = Gui.command(button.getPopupMenu(), cmdName);
      if (item != null)
        return item;
    }
    throw new AssertionError("no " + cmdName + " in the toolbar's menus");
  }
}
