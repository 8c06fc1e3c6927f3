/*
 * Each test opens a fresh editor on editing.html with its linked files through EditingFixture, and
 * close() closes it afterwards. The tests move or double-click the mouse at points that
 * EditingFixture.at finds in the page. They then read the result from the IDE status bar, the
 * design component's tooltip, the visible dialogs or the editor manager's current editor. Each of
 * these reads is wrapped in a Callable passed to PageFixture.onEdt, whose result comes back to the
 * test.
 */
package oracle.jdevimpl.webapp.editor.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.JComponent;

import oracle.ide.Ide;
import oracle.ide.editor.EditorManager;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.EditingFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A link's href and an image's src show in the status bar under the mouse, the link's
 * tooltip is its href; a double-click where no word is (on an image) opens the page the image
 * links to, or else the property inspector on the element.
 */
public class RolloverTooltipDoubleClickTest
{
  /**
   * The editor under test. A test that needs another page reassigns it, so close() disposes of
   * whichever editor is open at the end.
   */
  private AbstractWebAppEditor _editor;

  @Before
  public void open() throws Exception
  {
    _editor = EditingFixture.open("editing.html", "blue.png", "next.html");
  }

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void rolloverShowsReferencesAndTheLinkHasItsHrefAsTooltip() throws Exception
  {
    // The link's point is kept because the tooltip check below builds its mouse event at the same
    // coordinates.
    Point link = EditingFixture.at(_editor, "a", 0, 0.5);
    EditingFixture.move(_editor, link);
    assertEquals("next.html", status());
    EditingFixture.move(_editor, EditingFixture.at(_editor, "img", 0, 0.5));
    assertEquals("blue.png", status());
    EditingFixture.move(_editor, EditingFixture.at(_editor, "h1", 0, 0.9));
    // Over the heading, which has neither href nor src, the status text is expected to be cleared;
    // trim() lets text made only of white space pass too.
    assertEquals("", status().trim());

    // A MOUSE_MOVED event with no modifiers and a click count of 0. It is never dispatched, only
    // handed to getToolTipText to ask for the tooltip at the link's point.
    final MouseEvent over = new MouseEvent(EditingFixture.component(_editor), MouseEvent.MOUSE_MOVED,
                                           0, 0, link.x, link.y, 0, false);
    assertEquals("next.html", PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        return ((JComponent)EditingFixture.component(_editor)).getToolTipText(over);
      }
    }));
  }

  @Test
  public void doubleClickOnAnImageOpensTheLinkedPageOrTheInspector() throws Exception
  {
    // The default page is closed first, and _editor is reassigned so that close() disposes of
    // images.html.
    PageFixture.close(_editor);
    _editor = EditingFixture.open("images.html", "blue.png", "next.html");
    // an image between words
    EditingFixture.click(_editor, EditingFixture.at(_editor, "img", 0, 0.5), 2);
    // The title of the Property Inspector ends in " - img", which shows that the double-click on
    // the unlinked image inspected the img element.
    assertTrue("inspector on the image", inspectorTitle().endsWith(" - img"));

    // the link holds the other image only
    EditingFixture.click(_editor, EditingFixture.at(_editor, "a", 0, 0.5), 2);
    // After the double-click on the linked image, the current editor must be a different one whose
    // URL path ends in /next.html.
    Object current = PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        return EditorManager.getEditorManager().getCurrentEditor();
      }
    });
    assertNotSame(_editor, current);
    assertTrue(((AbstractWebAppEditor)current).getXmlContext().getURL().getPath().endsWith("/next.html"));
    // This editor is not _editor, so close() would leave it open; it is closed here.
    PageFixture.close((AbstractWebAppEditor)current);
  }

  private static String status() throws Exception
  {
    return PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        return Ide.getStatusBar().getText();
      }
    });
  }

  /**
   * Returns the title of the first visible dialog whose title starts with "Property Inspector", or
   * "" when none is showing, so the endsWith check fails its assertion instead of throwing.
   */
  private static String inspectorTitle() throws Exception
  {
    return PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        for (Window w : Window.getWindows())
        {
          if (w.isVisible() && w instanceof Dialog && ((Dialog)w).getTitle().startsWith("Property Inspector"))
            return ((Dialog)w).getTitle();
        }
        return "";
      }
    });
  }
}
