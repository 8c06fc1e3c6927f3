package oracle.jdevimpl.webapp.view;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.EditingFixture;
import oracle.jdevimpl.webapp.view.box.Box;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * Box scrolling (Alt+arrows, the scroll command controller) walks up from the caret's
 * node and scrolls the first box whose content does not all show.
 */
public class DisplayManagerTest
{
  /**
   * One editor is opened for the whole class and shared by its tests, so a test sees the scroll
   * and caret state the earlier ones left.
   */
  private static AbstractWebAppEditor s_editor;

  @BeforeClass
  public static void open() throws Exception
  {
    s_editor = EditingFixture.open("long.html");
  }

  @AfterClass
  public static void close() throws Exception
  {
    PageFixture.close(s_editor);
  }

  @Test
  public void boxScrollingPassesOverChildrenWithoutBoxesAndLeavesBoxesThatShowAll() throws Exception
  {
    // the body's children include the white space between its paragraphs, which makes no box
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // The start node is the first text child of the second paragraph, so the walk up meets
        // body, whose children include text nodes without boxes.
        Node text = EditingFixture.model(s_editor).getDocument().getElementsByTagName("p").item(1).getFirstChild();
        s_editor.getEditor().getViewManager().doScroll(text, 3);
        s_editor.getEditor().getViewManager().doScroll(text, 2);
        return null;
      }
    });
    // Every html, body and p box must still be at scroll 0, because their content all shows and
    // neither call may scroll them.
    for (String element : new String[] { "html", "body", "p" })
      for (Box box : PageFixture.boxes(s_editor, element))
        assertEquals(element, 0, box.getScrollY());
  }
}
