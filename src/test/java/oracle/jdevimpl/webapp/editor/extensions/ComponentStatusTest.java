package oracle.jdevimpl.webapp.editor.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import oracle.ide.model.Project;
import oracle.javatools.status.Issue;
import oracle.jdeveloper.layout.designer.layer.DesignerLayer;
import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.Gui;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.design.DesignTimeWebAppClassLoader;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.jsp.taglibraries.WebProjects;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.junit.After;
import org.junit.Test;

/**
 * A component whose tag failed at design time carries an error marker telling why, and
 * the selected component an action button; the Show menu's Errors and Context Actions items take
 * them off the view and put them back; they are in its Component Status submenu.
 */
public class ComponentStatusTest
{
  /** u:broken writes a greeting, then fails. */
  public static class BrokenTag extends SimpleTagSupport
  {
    public void doTag() throws JspException, IOException
    {
      // Output is written before the exception, so the tag produces content and still fails; the
      // marker's tooltip must name u:broken.
      getJspContext().getOut().write("<b>Broken</b>");
      throw new JspException("cannot finish");
    }
  }

  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void errorMarkersAndActionButtonsFollowTheShowMenu() throws Exception
  {
    _editor = DesignTimeFixture.open(_page());
    _selectOutputText();
    // The failing u:broken gives the marker, and the selected h:outputText gives the action
    // button.
    _await(true, true);
    String tip = PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        return _region("design.node-status").getToolTipText();
      }
    });
    assertTrue(tip, tip.contains("u:broken"));
    // the Show menu's submenu of the markers, labelled with its mnemonic
    JMenu status = PageFixture.onEdt(new Callable<JMenu>()
    {
      public JMenu call()
      {
        // The Errors item is found through the Show menu; its popup's invoker is the submenu.
        // Hiding the menu's parent closes the popup that was opened to reach it.
        AbstractButton errors = Gui.showMenu(_editor, "ViewShowSupport.SHOW_ERROR_CMD_ID");
        JMenu menu = (JMenu)((JPopupMenu)errors.getParent()).getInvoker();
        menu.getParent().setVisible(false);
        return menu;
      }
    });
    assertEquals("Component Status", status.getText());
    assertEquals(KeyEvent.VK_S, status.getMnemonic());

    // Both items are toggled off, and both the marker and the button must go.
    _click("ViewShowSupport.SHOW_ERROR_CMD_ID");
    _click("ViewShowSupport.SHOW_CONTEXT_ACTION_CMD_ID");
    _await(false, false);

    // A second click on each item turns them back on.
    _click("ViewShowSupport.SHOW_ERROR_CMD_ID");
    _click("ViewShowSupport.SHOW_CONTEXT_ACTION_CMD_ID");
    _await(true, true);
  }

  /** The page's model keeps its selection when the page is closed; reopened, it has its button. */
  @Test
  public void theSelectionKeptOnReopeningHasItsActionButton() throws Exception
  {
    File page = _page();
    _editor = DesignTimeFixture.open(page);
    _selectOutputText();
    _await(true, true);
    PageFixture.close(_editor);
    _editor = DesignTimeFixture.open(page);
    // Nothing is selected after reopening; the button comes only from the selection the model
    // kept.
    _await(true, true);
  }

  /** A tag that makes no box of its own (c:set) has no marker drawn at the view's corner. */
  @Test
  public void aFailingTagWithoutABoxHasNoMarkerAtTheCorner() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "page.jsp", "<%@ taglib uri=\"http://java.sun.com/jsp/jstl/core\" prefix=\"c\"%><html><body>" +
                  "<p>Text <c:set target=\"${pageContext.request}\" property=\"nope\" value=\"1\"/></p></body></html>");
    WebProjects.addLibrary(project, "JSTL", WebProjects.JSTL);
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    // The issue is reported asynchronously, so this waits for it before checking for a marker.
    Gui.await("the c:set's issue", new Callable<Boolean>()
    {
      public Boolean call()
      {
        List<Issue> issues = _editor.getLayoutView().getDesignTimeIssues();
        return issues != null && !issues.isEmpty();
      }
    });
    // Layout and paint come first, so a missing region means no marker rather than one not yet
    // drawn.
    PageFixture.waitForLayout(_editor);
    PageFixture.paint(_editor);
    assertNull(PageFixture.onEdt(new Callable<LayerMouseRegion>()
    {
      public LayerMouseRegion call()
      {
        return _region("design.node-status");
      }
    }));
  }

  /** A JSF page of a new project with a paragraph of output text and one of a failing tag. */
  private static File _page() throws Exception
  {
    // Lets the design-time class loader load BrokenTag, named as tag-class in the TLD below.
    DesignTimeWebAppClassLoader.registerClassToLoad(BrokenTag.class.getName());
    Project project = DesignTimeFixture.project(
      "WEB-INF/u.tld", "<?xml version=\"1.0\"?>\n" +
      "<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.1\">\n" +
      "  <tlib-version>1.0</tlib-version><short-name>u</short-name><uri>http://example.com/u</uri>\n" +
      "  <tag><name>broken</name><tag-class>" + BrokenTag.class.getName() + "</tag-class>\n" +
      "    <body-content>empty</body-content></tag>\n" +
      "</taglib>\n",
      "page.jsp", "<%@ taglib prefix=\"u\" uri=\"http://example.com/u\"%>" +
                  "<%@ taglib uri=\"http://java.sun.com/jsf/core\" prefix=\"f\"%>" +
                  "<%@ taglib uri=\"http://java.sun.com/jsf/html\" prefix=\"h\"%><html><body><f:view>" +
                  "<p><h:outputText value=\"One\"/></p><p><u:broken/></p></f:view></body></html>");
    // The f: and h: tags need the JSF library in the project.
    WebProjects.addLibrary(project, "JSF", WebProjects.JSF);
    return DesignTimeFixture.file(project, "page.jsp");
  }

  private void _selectOutputText() throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        XmlDomUtils.setSelection(_editor.getLayoutView(), _editor.getLayoutView().getDocument()
                                 .getElementsByTagName("h:outputText").item(0));
        return null;
      }
    });
  }

  /**
   * Waits until the error marker is drawn or not (red pixels in the window) and the action button
   * is placed or not.
   */
  private void _await(final boolean marker, final boolean button) throws Exception
  {
    Gui.await("marker drawn " + marker + ", action button " + button, new Callable<Boolean>()
    {
      public Boolean call() throws Exception
      {
        // Any red pixel counts as the marker, so nothing else in the window may be red.
        return (Gui.pixels(Color.RED) > 0) == marker &&
               (_region("design.contextual-actions") != null) == button;
      }
    });
  }

  /** The first region the layer of that id shows, or null. */
  private LayerMouseRegion _region(final String layerId)
  {
    for (DesignerLayer layer : ((XmlGuiEditor)_editor.getEditor()).getLayerManager().getLayers())
    {
      // A disabled layer, or one with no active regions, counts as showing nothing.
      if (layerId.equals(layer.getId()) && layer.isEnabled() && layer.getActiveRegions().length > 0)
        return layer.getActiveRegions()[0];
    }
    return null;
  }

  private static void _click(final String cmdName) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        Gui.menuItem("Editor", cmdName).doClick();
        return null;
      }
    });
  }

}
