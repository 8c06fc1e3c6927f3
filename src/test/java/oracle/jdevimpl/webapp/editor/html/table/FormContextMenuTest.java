/*
 * Before each test, tables-forms.html is copied with blue.png and opened, and after each test it
 * is closed. Most tests right-click inside the form through rightClickInFormAndFind, which opens
 * the editor's context menu and returns the enabled item for one FormIdeController action. That
 * item is then clicked through click(), which also hides the popup. The results are read back from
 * the design view's selection, its markup, or typing that follows.
 */
package oracle.jdevimpl.webapp.editor.html.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import oracle.ide.editor.EditorManager;
import oracle.ide.controller.IdeAction;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.EditingFixture;
import oracle.jdevimpl.webapp.editor.html.FormIdeController;
import oracle.jdevimpl.webapp.editor.table.DesignViewInput;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The form submenu of the editor's context menu selects the form the mouse is in, sets
 * its method and removes it, keeping its content.
 */
public class FormContextMenuTest
{
  /**
   * Static so that the static helpers can reach it, yet it is reassigned before each test and
   * closed after each one.
   */
  private static AbstractWebAppEditor s_editor;

  @Before
  public void open() throws Exception
  {
    s_editor = PageFixture.open(PageFixture.copyPages("tables-forms.html", "blue.png"));
  }

  @After
  public void close() throws Exception
  {
    PageFixture.close(s_editor);
  }

  @Test
  public void selectsTheFormSetsItsMethodAndRemovesIt() throws Exception
  {
    click(rightClickInFormAndFind(FormIdeController.FormSelectAction));
    // Selecting the form leaves the form element first in the selection.
    assertEquals("form", DesignViewInput.selection(s_editor).get(0).getNodeName());

    JMenuItem post = rightClickInFormAndFind(FormIdeController.FormMethodPostAction);
    // Before the change, the method items show Get checked and Post unchecked.
    assertFalse(post.isSelected());
    assertTrue(DesignViewInput.findItem(popup(), FormIdeController.FormMethodGetAction).isSelected());
    click(post);
    assertTrue(DesignViewInput.markup(s_editor).contains("method=\"post\""));

    click(rightClickInFormAndFind(FormIdeController.FormRemoveAction));
    String markup = DesignViewInput.markup(s_editor);
    assertFalse(markup, markup.contains("<form"));
    // The form tag is gone, but the paragraph it held remains with its input.
    assertTrue(markup, markup.contains("<p id=\"inside\">Name <input"));
  }

  /** The caret in the form's text stays there: the text was only moved out of the form. */
  @Test
  public void removeFormKeepsTheCaretInItsText() throws Exception
  {
    click(rightClickInFormAndFind(FormIdeController.FormRemoveAction));
    // No click comes between the removal and the typing, and the X must appear directly before
    // "Name".
    EditingFixture.type(s_editor, "X");
    assertTrue(DesignViewInput.markup(s_editor).contains("<p id=\"inside\">XName <input"));
  }

  /** The selected form removed: the selection no longer holds it, and keys act again. */
  @Test
  public void removeFormDropsTheSelectedForm() throws Exception
  {
    click(rightClickInFormAndFind(FormIdeController.FormSelectAction));
    click(rightClickInFormAndFind(FormIdeController.FormRemoveAction));
    assertFalse(DesignViewInput.selection(s_editor).get(0).getNodeName().equals("form"));
    EditingFixture.type(s_editor, "X");
    assertTrue(DesignViewInput.markup(s_editor).contains("X"));
  }

  /** Nodes in the form and out of it selected (the one in the form first): no form menu. */
  @Test
  public void noFormMenuForASelectionReachingOutOfTheForm() throws Exception
  {
    // The input lies in the form and the div outside it. A plain click on the input, then a
    // Ctrl-click on the div, builds a two-node selection in that order.
    Point input = DesignViewInput.origin(PageFixture.boxes(s_editor, "input").get(0));
    Point box = DesignViewInput.origin(PageFixture.boxes(s_editor, "div").get(0));
    DesignViewInput.click(s_editor, input.x + 5, input.y + 5, 0);
    DesignViewInput.click(s_editor, box.x + 5, box.y + 5, InputEvent.CTRL_DOWN_MASK);
    assertEquals(2, DesignViewInput.selection(s_editor).size());
    // The right-click is a button-3 press with the flag true, then a release with it false, as in
    // rightClickInFormAndFind, made over the div.
    DesignViewInput.mouse(s_editor, MouseEvent.MOUSE_PRESSED, box.x + 5, box.y + 5,
                          InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3, true);
    DesignViewInput.mouse(s_editor, MouseEvent.MOUSE_RELEASED, box.x + 5, box.y + 5, 0,
                          MouseEvent.BUTTON3, false);
    // findItem gives null when the menu holds no item for the action. The popup is hidden by hand
    // because no item is clicked.
    assertNull(DesignViewInput.findItem(popup(), FormIdeController.FormRemoveAction));
    popup().setVisible(false);
  }

  private static JMenuItem rightClickInFormAndFind(IdeAction action) throws Exception
  {
    // A point 5 and 6 pixels inside the second p's box, which the tests treat as lying in the
    // form.
    Point p = DesignViewInput.origin(PageFixture.boxes(s_editor, "p").get(1));
    DesignViewInput.mouse(s_editor, MouseEvent.MOUSE_PRESSED, p.x + 5, p.y + 6,
                          InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3, true);
    DesignViewInput.mouse(s_editor, MouseEvent.MOUSE_RELEASED, p.x + 5, p.y + 6, 0,
                          MouseEvent.BUTTON3, false);
    // The Callable does nothing; it is run through onEdt only to wait, so the menu is searched
    // after it returns.
    PageFixture.onEdt(new Callable<Object>()   // the menu shows after the event
    {
      public Object call()
      {
        return null;
      }
    });
    JMenuItem item = DesignViewInput.findItem(popup(), action);
    // The item must exist and be enabled; otherwise the test fails here instead of clicking
    // nothing.
    assertTrue(item != null && item.isEnabled());
    return item;
  }

  private static JPopupMenu popup()
  {
    return EditorManager.getEditorManager().getContextMenu().getGUI();
  }

  private static void click(final JMenuItem item) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // doClick runs the item's action. The popup is then hidden so the next right-click starts
        // from a closed menu.
        item.doClick();
        popup().setVisible(false);
        return null;
      }
    });
  }
}
