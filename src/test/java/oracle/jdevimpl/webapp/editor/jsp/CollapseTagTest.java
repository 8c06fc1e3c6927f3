/*
 * Tests the expand/collapse icon of a tag from an unknown tag library. A synthetic mouse click at
 * the centre of the tag's first image takes its content out of the view text and brings it back.
 * Collapsing a nested tag must add no image. Each test opens its one-page project into the editor
 * field, which @After closes.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.JComponent;

import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.box.Box;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A tag shown as an icon with its content inside collapses and expands when its
 * expand/collapse icon is clicked.
 */
public class CollapseTagTest
{
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void clickingTheIconHidesAndShowsTheTagsContent() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "page.jsp", "<%@ taglib prefix=\"u\" uri=\"http://example.com/unknown\"%><html><body>" +
                  "A<u:box><p>inner</p></u:box>B</body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    // Each label is followed by a non-breaking space: "A", the label "box", U+00A0, the content
    // "inner", then "B".
    assertEquals("Abox\u00a0innerB", DesignTimeFixture.viewText(_editor));
    // The icon source is read after the click is dispatched. treeex.gif after the first click and
    // treecol.gif after the second tell the two states apart.
    assertTrue(_clickToggle("u:box").endsWith("treeex.gif"));

    // The collapsed text is awaited rather than read at once, since the view text changes only
    // when the page re-renders.
    assertEquals("Abox\u00a0B", DesignTimeFixture.awaitText(_editor, "Abox\u00a0B"));
    assertTrue(_clickToggle("u:box").endsWith("treecol.gif"));

    assertEquals("Abox\u00a0innerB", DesignTimeFixture.awaitText(_editor, "Abox\u00a0innerB"));
  }

  @Test
  public void aCollapsedTagInsideAnotherShowsItsLabelOnce() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "page.jsp", "<%@ taglib prefix=\"u\" uri=\"http://example.com/unknown\"%><html><body>" +
                  "A<u:outer><u:inner><p>I</p></u:inner></u:outer>B</body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    // The image count is taken before the toggle, so the check after it shows that collapsing the
    // inner tag adds no image.
    int images = _images();
    _clickToggle("u:inner");

    // Collapsed, the inner tag shows only its label. The text therefore reads outer's label and
    // inner's label, each followed by U+00A0, with no "I".
    assertEquals("Aouter\u00a0inner\u00a0B", DesignTimeFixture.awaitText(_editor, "Aouter\u00a0inner\u00a0B"));
    assertEquals(images, _images());
  }

  private int _images() throws Exception
  {
    return PageFixture.onEdt(new Callable<Integer>()
    {
      public Integer call()
      {
        return PageFixture.boxes(_editor, "img").size();
      }
    });
  }

  /**
   * Clicks the middle of the first image of the tag's view (its expand/collapse icon) with the
   * mouse and gives that image's source.
   */
  private String _clickToggle(final String tag) throws Exception
  {
    return PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        ONode icon = null;
        // The first img box whose content came from a node named like the tag is kept; the icon ==
        // null test stops later matches from replacing it.
        for (Box box : PageFixture.boxes(_editor, "img"))
          if (icon == null && tag.equals(box.getContent().getSourceNode().getNodeName()))
            icon = box.getContent();
        Rectangle r = PageFixture.displayManager(_editor).getBounds(icon);
        JComponent c = PageFixture.displayManager(_editor).getRenderComponent();
        // The click lands at the centre of the icon's bounds: bounds at (10, 20) sized 16 by 16
        // give (18, 28).
        int x = r.x + r.width / 2;
        int y = r.y + r.height / 2;
        long t = System.currentTimeMillis();
        // Move, press, release and click go out in that order at one point and time. Only the
        // press carries the button-1 down mask.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, t, 0, x, y, 0, false, 0));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK,
                                       x, y, 1, false, MouseEvent.BUTTON1));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, false,
                                       MouseEvent.BUTTON1));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, t, 0, x, y, 1, false,
                                       MouseEvent.BUTTON1));
        return icon.getAttributeValue("src");
      }
    });
  }
}
