/*
 * Tests hiding components in the design view of a JSF page. Each test opens the two-value page
 * that jsfPage builds and hides a component through a context action, the toolbar's Show menu or
 * while editing in place. Each then checks that the view's text loses that value. Undo and redo go
 * through the command processor or the Ctrl+Z and Ctrl+Y keys, and must bring the value back and
 * take it away again. Every test keeps its editor in _editor, so the @After method closes
 * whichever editor is open last, including one reopened partway through a test.
 */
package oracle.jdevimpl.webapp.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.Callable;

import oracle.bali.xml.model.XmlModel;
import oracle.ide.controller.CommandProcessor;
import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.Gui;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.jsp.AttributeInlineEditor;
import oracle.jdevimpl.webapp.jsp.taglibraries.WebProjects;
import org.w3c.dom.Element;

import org.junit.After;
import org.junit.Test;

/**
 * A JSF component hidden from its action button is left out of the design view only
 * (its tag stays as it is), can be undone, stays hidden when the page is opened again, and shows
 * again with Show Hidden Components of the toolbar's Show menu. Hide Selected Components of that
 * menu is offered for components that can be hidden, Show Hidden Components while one is.
 */
public class ShowHideTest
{
  /**
   * Two h:outputText tags in one paragraph, with a space between them. With both shown the view
   * reads "One Two", with the second hidden "One ", and with the first hidden " Two". The tests
   * pick one by tag name and index, 0 or 1.
   */
  private static final String PAGE =
    "<%@ taglib uri=\"http://java.sun.com/jsf/core\" prefix=\"f\"%>" +
    "<%@ taglib uri=\"http://java.sun.com/jsf/html\" prefix=\"h\"%><html><body><f:view>" +
    "<p><h:outputText value=\"One\"/> <h:outputText value=\"Two\"/></p></f:view></body></html>";

  /**
   * Reassigned when a test reopens the page, so close gets the editor that is open at the end.
   */
  private AbstractWebAppEditor _editor;

  /**
   * Runs after each test, even a failing one, so no editor stays open into the next test.
   */
  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void aHiddenComponentLeavesTheViewUndoablyUntilAllAreShown() throws Exception
  {
    // The file is kept so the same page can be opened again after closing, to check that the
    // hidden state outlives the editor.
    File page = jsfPage(PAGE);
    _editor = DesignTimeFixture.open(page);
    assertEquals("One Two", DesignTimeFixture.viewText(_editor));

    // Index 1 picks the second outputText, the one showing Two.
    Gui.select(_editor, "h:outputText", 1);
    Gui.chooseContextAction(_editor, "ve.dynamicui.hide");
    assertEquals("One ", DesignTimeFixture.awaitText(_editor, "One "));
    // Hiding leaves the markup alone: the second outputText does not get a rendered attribute. The
    // model's DOM is read through PageFixture.onEdt.
    assertFalse("the tag is left as it is", PageFixture.onEdt(new Callable<Boolean>()
    {
      public Boolean call()
      {
        return ((Element)_editor.getLayoutView().getBaseModel().getDocument()
          .getElementsByTagName("h:outputText").item(1)).hasAttribute("rendered");
      }
    }));

    // Undo and redo go through the global command processor here; the next test uses key presses
    // instead.
    CommandProcessor.getInstance().undo();
    assertEquals("One Two", DesignTimeFixture.awaitText(_editor, "One Two"));
    CommandProcessor.getInstance().redo();
    assertEquals("One ", DesignTimeFixture.awaitText(_editor, "One "));

    // Closing and reopening the same file still shows only "One ", so the hidden state is kept
    // apart from the page text.
    PageFixture.close(_editor);
    _editor = DesignTimeFixture.open(page);
    assertEquals("hidden in the design-time cache", "One ", DesignTimeFixture.viewText(_editor));
    // The Show menu item is clicked inside an onEdt call, like every other menu access in these
    // tests.
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        Gui.showMenu(_editor, "ViewShowSupport.SHOW_NON_RENDERED_COMPONENTS_CMD_ID").doClick();
        return null;
      }
    });
    assertEquals("One Two", DesignTimeFixture.awaitText(_editor, "One Two"));
  }

  @Test
  public void ctrlZAndCtrlYTakeBackAndRedoAHideMadeAfterAnEdit() throws Exception
  {
    // The base model and the paragraph are fetched once; p is read again after the undo to see
    // what survived it.
    _editor = DesignTimeFixture.open(jsfPage(PAGE));
    final XmlModel model = _editor.getLayoutView().getBaseModel();
    final Element p = (Element)model.getDocument().getElementsByTagName("p").item(0);
    // An edit committed in its own transaction before the hide, so the undo history holds two
    // steps and one Ctrl+Z must take back only the later one.
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call() throws Exception
      {
        model.startTransaction("Edit");
        p.setAttribute("title", "edited");
        model.commitTransaction();
        return null;
      }
    });
    Gui.select(_editor, "h:outputText", 1);
    Gui.chooseContextAction(_editor, "ve.dynamicui.hide");
    assertEquals("One ", DesignTimeFixture.awaitText(_editor, "One "));

    EditingFixture.key(_editor, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
    assertEquals("One Two", DesignTimeFixture.awaitText(_editor, "One Two"));
    // The title set before the hide is still there, so the Ctrl+Z took back exactly one step.
    assertEquals("the edit before stays", "edited", p.getAttribute("title"));
    EditingFixture.key(_editor, KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK);
    assertEquals("One ", DesignTimeFixture.awaitText(_editor, "One "));
    // shown again, as the page's later tests open it (the hidden state is kept by its path)
    EditingFixture.key(_editor, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
    assertEquals("One Two", DesignTimeFixture.awaitText(_editor, "One Two"));
  }

  @Test
  public void hideSelectedHidesTheComponentWhoseValueAClickStartedEditingInPlace() throws Exception
  {
    _editor = DesignTimeFixture.open(jsfPage(PAGE));
    // the first click brings the focus to the view, the one after it starts editing in place
    for (int i = 0; i < 2; i++)
      EditingFixture.click(_editor, EditingFixture.at(_editor, "span", 1, 0.5), 1);
    // Waits until the inline editor reports that it has started. Otherwise the menu click could
    // run before in-place editing begins and test a plain selection instead.
    Gui.await("the value is edited in place", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return AttributeInlineEditor.hasInlineEditingStarted(_editor.getLayoutView());
      }
    });
    // Hide Selected is run while the value is being edited in place. The view must lose the second
    // value, the one whose span was clicked.
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        Gui.showMenu(_editor, "ViewShowSupport.HIDE_SELECTED_COMPONENTS_CMD_ID").doClick();
        return null;
      }
    });
    assertEquals("One ", DesignTimeFixture.awaitText(_editor, "One "));
    EditingFixture.key(_editor, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
    assertEquals("One Two", DesignTimeFixture.awaitText(_editor, "One Two"));
  }

  @Test
  public void hideSelectedIsOfferedForHideableComponentsAndShowAllOnceOneIsHidden()
    throws Exception
  {
    _editor = DesignTimeFixture.open(jsfPage(PAGE));
    // Before any hide, Show Hidden Components is disabled.
    assertFalse("nothing hidden yet", _enabled("ViewShowSupport.SHOW_NON_RENDERED_COMPONENTS_CMD_ID"));
    // With a plain paragraph selected, Hide Selected stays disabled.
    Gui.select(_editor, "p", 0);
    assertFalse("a paragraph cannot be hidden", _enabled("ViewShowSupport.HIDE_SELECTED_COMPONENTS_CMD_ID"));

    Gui.select(_editor, "h:outputText", 0);
    assertTrue("a component can be hidden", _enabled("ViewShowSupport.HIDE_SELECTED_COMPONENTS_CMD_ID"));
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        Gui.showMenu(_editor, "ViewShowSupport.HIDE_SELECTED_COMPONENTS_CMD_ID").doClick();
        return null;
      }
    });
    // Hiding the first outputText leaves the space and the second value.
    assertEquals(" Two", DesignTimeFixture.awaitText(_editor, " Two"));
    assertTrue("one is hidden", _enabled("ViewShowSupport.SHOW_NON_RENDERED_COMPONENTS_CMD_ID"));
    // After the undo nothing is hidden, so Show Hidden Components is disabled again.
    EditingFixture.key(_editor, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
    assertEquals("One Two", DesignTimeFixture.awaitText(_editor, "One Two"));
    assertFalse("none is hidden after Ctrl+Z", _enabled("ViewShowSupport.SHOW_NON_RENDERED_COMPONENTS_CMD_ID"));
  }

  /** Whether the toolbar's Show menu offers the command enabled. */
  private boolean _enabled(final String cmdName) throws Exception
  {
    return PageFixture.onEdt(new Callable<Boolean>()
    {
      public Boolean call()
      {
        return Gui.showMenu(_editor, cmdName).isEnabled();
      }
    });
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
}
