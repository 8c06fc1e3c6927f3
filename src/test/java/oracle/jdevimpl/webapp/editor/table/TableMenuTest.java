/*
 * Opens one copied page for the whole class and puts the caret in its first cell with a click. It
 * then works the Editor menu on the event thread: it opens the menu so the table items are added,
 * finds the items by the actions they perform and clicks Insert Column After. Finally it reads the
 * model's markup to check that an empty cell was added to each row.
 */
package oracle.jdevimpl.webapp.editor.table;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.util.concurrent.Callable;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import oracle.ide.Ide;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.html.table.TableIdeController;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The table submenu the dynamic menu provider puts into the editor's menu changes the
 * table the caret is in.
 */
public class TableMenuTest
{
  private static AbstractWebAppEditor s_editor;

  @BeforeClass
  public static void open() throws Exception
  {
    s_editor = PageFixture.open(PageFixture.copyPages("tables-forms.html", "blue.png"));
  }

  @AfterClass
  public static void close() throws Exception
  {
    PageFixture.close(s_editor);
  }

  @Test
  public void insertsAColumnAfterTheCaretsCell() throws Exception
  {
    // The click lands four pixels right and six down from the first cell's corner, inside cell a,
    // so one cell holds the caret.
    Point a = DesignViewInput.origin(PageFixture.boxes(s_editor, "td").get(0));
    DesignViewInput.click(s_editor, a.x + 4, a.y + 6, 0);

    boolean[] enabled = PageFixture.onEdt(new Callable<boolean[]>()
    {
      public boolean[] call()
      {
        JMenu menu = editorMenu();
        menu.setSelected(true);   // the main window fills it from the dynamic menu providers
        JMenuItem insert = DesignViewInput.findItem(menu, TableIdeController.InsertColumnAfterAction);
        JMenuItem merge = DesignViewInput.findItem(menu, TableIdeController.MergeCellsAction);
        // Both states are read before the click, while the caret is still in a single cell.
        boolean[] states = { insert.isEnabled(), merge.isEnabled() };
        insert.doClick();
        menu.setSelected(false);
        return states;
      }
    });
    assertTrue(enabled[0]);
    assertFalse("one cell cannot be merged", enabled[1]);
    String markup = DesignViewInput.markup(s_editor);
    assertTrue(markup, markup.contains("<td id=\"a\">A1</td><td></td><td id=\"b\">B1</td>"));
    assertTrue(markup, markup.contains("<td id=\"c\">A2</td><td></td><td id=\"d\">B2</td>"));
  }

  /**
   * Looks up the menu bar's menu whose text is Editor. If there is none, the test fails with an
   * AssertionError instead of a null pointer.
   */
  private static JMenu editorMenu()
  {
    JMenuBar bar = Ide.getMenubar().getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++)
    {
      if ("Editor".equals(bar.getMenu(i).getText()))
        return bar.getMenu(i);
    }
    throw new AssertionError("no Editor menu");
  }
}
