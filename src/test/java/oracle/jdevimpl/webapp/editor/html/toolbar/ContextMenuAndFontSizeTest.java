/*
 * Tests that the design view's context menu can preview the page and shows labelled edit items
 * that are not toggles, and that the font size list applies a size and then shows it. Each test
 * gets a freshly opened page, closed again afterwards. Every step that touches Swing runs on the
 * event thread through ToolbarFixture.onEdt. The menu tests right-click the first paragraph first,
 * then walk the components of the editor manager's context menu.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oracle.ide.controller.IdeAction;
import oracle.ide.editor.EditorManager;
import oracle.ide.webbrowser.BrowserRunner;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Preview from the design view's context menu, that menu's item labels, and the font size
 * list.
 */
public class ContextMenuAndFontSizeTest
{
  /**
   * Set by open() before each test and passed to PageFixture.close after it.
   */
  private AbstractWebAppEditor _editor;

  @Before
  public void open() throws Exception
  {
    _editor = ToolbarFixture.open("toolbar.html");
  }

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void previewFromTheContextMenu() throws Exception
  {
    // The count of URLs already requested, so that only the request this test adds is checked,
    // whatever earlier tests asked for.
    int asked = BrowserRunner.getBrowserRunner().getRequestedURLs().size();
    rightClick();
    ToolbarFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // Items are matched by their action's command id, not their label; any matching item is
        // clicked.
        for (Component c : EditorManager.getEditorManager().getContextMenu().getGUI().getComponents())
        {
          if (c instanceof JMenuItem && ((JMenuItem)c).getAction() instanceof IdeAction &&
              ((IdeAction)((JMenuItem)c).getAction()).getCommandId() == ToolbarIdeCommands.PREVIEW_CMD_ID)
            ((JMenuItem)c).doClick();
        }
        return null;
      }
    });
    List<URL> requests = BrowserRunner.getBrowserRunner().getRequestedURLs();
    assertEquals(asked + 1, requests.size());
    // The added request sits at index asked and must be the page's own URL.
    assertEquals(_editor.getContext().getNode().getURL(), requests.get(asked));
  }

  /** The edit items show their labels and mnemonics; none of the items here is a toggle. */
  @Test
  public void theContextMenuItemsAreLabelledAndNoneIsACheckBox() throws Exception
  {
    rightClick();
    String items = ToolbarFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        // Starting with ";" and ending each item with ";" lets each expected entry match a whole
        // item, label and mnemonic, rather than part of a longer one.
        String s = ";";
        for (Component c : EditorManager.getEditorManager().getContextMenu().getGUI().getComponents())
        {
          // Submenus are skipped; a check box item gets the "[x]" mark that the last assertion
          // rejects.
          if (c instanceof JMenuItem && !(c instanceof JMenu))
            s += ((JMenuItem)c).getText() + "/" + (char)((JMenuItem)c).getMnemonic() +
                 (c instanceof JCheckBoxMenuItem ? "[x]" : "") + ";";
        }
        return s;
      }
    });
    // Delete Previous is matched by its label alone, so any mnemonic passes.
    for (String item : new String[] { ";Cut/T;", ";Copy/C;", ";Paste/P;", ";Select All/A;", ";Delete Previous/" })
      assertTrue(items, items.contains(item));
    assertFalse(items, items.contains("[x]"));
  }

  private void rightClick() throws Exception
  {
    ToolbarFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        JComponent view = PageFixture.displayManager(_editor).getRenderComponent();
        // The press lands 5 pixels right of and below the origin of the first "p" box, so it hits
        // that paragraph.
        Point at = PageFixture.boxes(_editor, "p").get(0).getAbsOrigin(new Point());
        // The event is marked as a popup trigger with button 3 held.
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                                          InputEvent.BUTTON3_DOWN_MASK, at.x + 5, at.y + 5, 1, true,
                                          MouseEvent.BUTTON3));
        return null;
      }
    });
  }

  @Test
  public void fontSizeFromItsList() throws Exception
  {
    // Offsets 0 to 5 of p1 cover "Plain", so the assertion expects the font element around exactly
    // that word.
    ToolbarFixture.select(_editor, "p1", 0, 5);
    ToolbarFixture.choose(_editor, ToolbarIdeCommands.FONT_SIZE_CMD_ID, 4);
    String body = ToolbarFixture.body(_editor);
    assertTrue(body, body.startsWith("<p id=\"p1\"><font size=\"4\">Plain</font> words"));
  }

  /** The font size list shows the size that the paragraphs of a selection were given. */
  @Test
  public void fontSizeListShowsTheSizeOverParagraphs() throws Exception
  {
    // The selection runs from the start of p1 to offset 5 of p2, crossing a paragraph boundary.
    ToolbarFixture.select(_editor, "p1", 0, "p2", 5);
    ToolbarFixture.choose(_editor, ToolbarIdeCommands.FONT_SIZE_CMD_ID, 4);
    assertEquals("4", ToolbarFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        return ((javax.swing.JComboBox)ToolbarFixture.component(_editor, ToolbarIdeCommands.FONT_SIZE_CMD_ID))
          .getSelectedItem();
      }
    }));
  }

  /** The font size list shows the size given to a selection ending in a list's second item. */
  @Test
  public void fontSizeListShowsTheSizeOverAListsItems() throws Exception
  {
    ToolbarFixture.select(_editor, "p3", 0, "l2", 1);
    ToolbarFixture.choose(_editor, ToolbarIdeCommands.FONT_SIZE_CMD_ID, 4);
    // The same range is selected again after the change, so the list is read for a new selection,
    // not the one the command left.
    ToolbarFixture.select(_editor, "p3", 0, "l2", 1);
    assertEquals("4", ToolbarFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        return ((javax.swing.JComboBox)ToolbarFixture.component(_editor, ToolbarIdeCommands.FONT_SIZE_CMD_ID))
          .getSelectedItem();
      }
    }));
  }
}
