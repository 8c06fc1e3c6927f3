package oracle.jdevimpl.webapp.template;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.InvisibleElementsOptions;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.view.box.Box;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * In a template made from a template, opened as the start opens it, the areas outside
 * the editable regions are shaded; a click beside a template comment leaves the caret in the
 * comment's parent; the pointer over a locked area shows the arrow.
 */
public class TemplateEditorExtensionTest
{
  private static final int WHITE = 0xffffff;
  /** White under the read-only shade: black at 35% over it. */
  private static final int SHADED = 0xa6a6a6;

  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void lockedAreasAreShadedAndTheEditableRegionIsNot() throws Exception
  {
    _editor = PageFixture.open(PageFixture.copyPages("nested.dwt"));
    BufferedImage image = paint();
    // h1 "Site banner", then the paragraphs "Locked text", "Editable text" (the region), "Locked footer"
    assertEquals(SHADED, colourBeside(image, PageFixture.boxes(_editor, "h1").get(0)));
    assertEquals(SHADED, colourBeside(image, PageFixture.boxes(_editor, "p").get(0)));
    // The editable region shows 0xffffcc, neither white nor the shade.
    assertEquals(0xffffcc, colourBeside(image, PageFixture.boxes(_editor, "p").get(1)));
    assertEquals(SHADED, colourBeside(image, PageFixture.boxes(_editor, "p").get(2)));
  }

  @Test
  public void aTemplateNotMadeFromATemplateIsNotShaded() throws Exception
  {
    _editor = PageFixture.open(PageFixture.copyPages("site.dwt"));
    assertEquals(WHITE, colourBeside(paint(), PageFixture.boxes(_editor, "h1").get(0)));
  }

  @Test
  public void aRegionWrittenOnLinesOfItsOwnAddsNoBlankLines() throws Exception
  {
    File page = PageFixture.copyPages("nested.dwt");
    _editor = PageFixture.open(page);
    // The third paragraph's origin with the markup as written, to compare with the spaced copy.
    Point oneLine = PageFixture.boxes(_editor, "p").get(2).getAbsOrigin(new Point());
    PageFixture.close(_editor);
    // the same page with each tag and comment on a line of its own
    File spaced = new File(page.getParentFile(), "spaced.dwt");
    String text = new String(Files.readAllBytes(page.toPath()), "UTF-8");
    // Every pair of adjacent tags or comments gets a line break and two spaces between them.
    Files.write(spaced.toPath(), text.replace("><", ">\n  <").getBytes("UTF-8"));
    _editor = PageFixture.open(spaced);
    // The same origin means the added white space made no box and no line.
    assertEquals(oneLine, PageFixture.boxes(_editor, "p").get(2).getAbsOrigin(new Point()));
  }

  @Test
  public void aClickBesideATemplateCommentPutsTheCaretInItsParent() throws Exception
  {
    // Comments take room in the view only where they show (as icons of invisible elements).
    InvisibleElementsOptions options = InvisibleElementsOptions.getOptions();
    // The options are global: they are changed only while the page opens, where the layout reads
    // them, and restored even if opening fails.
    boolean showInvisible = options.getShowInvisibleHtmlElements(), showComments = options.getShowComments();
    options.setShowInvisibleHtmlElements(true);
    options.setShowComments(true);
    try
    {
      _editor = PageFixture.open(PageFixture.copyPages("nested.dwt"));
    }
    finally
    {
      options.setShowInvisibleHtmlElements(showInvisible);
      options.setShowComments(showComments);
    }
    // Above the banner lies only the body's first child, the InstanceBegin comment's icon.
    final Component c = (Component)_editor.getEditor().getComponent();
    DomPosition caret = PageFixture.onEdt(new Callable<DomPosition>()
    {
      public DomPosition call()
      {
        long when = System.currentTimeMillis();
        // (300, 5) lies 5 px from the top, above the banner; press and release carry one time and
        // click count 1, as a single click.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, when, MouseEvent.BUTTON1_DOWN_MASK,
                                       300, 5, 1, false, MouseEvent.BUTTON1));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, when, 0, 300, 5, 1, false,
                                       MouseEvent.BUTTON1));
        return _editor.getLayoutView().getSelection().getCursorLocation();
      }
    });
    // The caret is inside the body element itself, not at the comment.
    assertEquals(Node.ELEMENT_NODE, caret.getTargetNode().getNodeType());
    assertEquals("body", caret.getTargetNode().getNodeName());
    assertEquals(true, caret.isInside());
  }

  @Test
  public void thePointerOverALockedAreaShowsTheArrowAndLeavingItClearsIt() throws Exception
  {
    _editor = PageFixture.open(PageFixture.copyPages("nested.dwt"));
    final Component c = (Component)_editor.getEditor().getComponent();
    final Point locked = beside(PageFixture.boxes(_editor, "h1").get(0));
    final Point editable = beside(PageFixture.boxes(_editor, "p").get(1));
    Object[] seen = PageFixture.onEdt(new Callable<Object[]>()
    {
      public Object[] call()
      {
        // The component under the locked point is taken before any move, since the cursor is set
        // on that deepest component.
        Component view = SwingUtilities.getDeepestComponentAt(c, locked.x, locked.y);
        move(c, editable);
        // A crosshair set over the editable area is replaced by the arrow over the locked one;
        // moving back must unset it, so isCursorSet is false.
        view.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        move(c, locked);
        Cursor overLocked = view.getCursor();
        move(c, editable);
        return new Object[] { overLocked.getType(), view.isCursorSet() };
      }
    });
    assertEquals(Cursor.DEFAULT_CURSOR, seen[0]);
    assertFalse((Boolean)seen[1]);
  }

  private static void move(Component c, Point p)
  {
    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, p.x, p.y, 0, false));
  }

  private BufferedImage paint() throws Exception
  {
    return PageFixture.onEdt(new Callable<BufferedImage>()
    {
      public BufferedImage call()
      {
        Component c = (Component)_editor.getEditor().getComponent();
        // An RGB image of the component's size: no alpha, and white only where the component
        // paints it.
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        c.paint(g);
        g.dispose();
        return image;
      }
    });
  }

  /** The colour right of the box's text, half way down the box. */
  private static int colourBeside(BufferedImage image, Box box)
  {
    Point p = beside(box);
    // The mask drops the alpha byte that getRGB sets.
    return image.getRGB(p.x, p.y) & 0xffffff;
  }

  private static Point beside(Box box)
  {
    Point origin = box.getAbsOrigin(new Point());
    // 400 px right of the box's origin, past its text, and half way down it.
    return new Point(origin.x + 400, origin.y + box.getHeight() / 2);
  }
}
