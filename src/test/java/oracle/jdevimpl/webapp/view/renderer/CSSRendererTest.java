/*
 * Opens long.html once for the class in an editing fixture and checks the design view's painting.
 * One test counts black pixels in the first paragraph's box three times: with the caret only,
 * after Shift+End selects, when the count must exceed three times the first, and after Left
 * collapses the selection, when it must return exactly to the first count. This shows the
 * selection's paint is cleared. The other test fills a white image through InvertColorComposite
 * and expects black.
 */
package oracle.jdevimpl.webapp.view.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.EditingFixture;
import oracle.jdevimpl.webapp.view.box.Box;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The renderer repaints only the boxes a change touched, and what was painted there
 * before goes.
 */
public class CSSRendererTest
{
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
  public void aSelectionThatCollapsesIsNoLongerPainted() throws Exception
  {
    Box p = PageFixture.boxes(s_editor, "p").get(0);
    EditingFixture.click(s_editor, EditingFixture.at(s_editor, "p", 0, 0.0), 1);
    // Black pixels with only text and the caret.
    int unselected = blackPixels(p);
    EditingFixture.key(s_editor, KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK);
    int selected = blackPixels(p);
    // A selection paints many more black pixels, more than three times as many.
    assertTrue(selected + " black pixels selected, " + unselected + " not", selected > 3 * unselected);

    // Left collapses the selection, leaving just the caret.
    EditingFixture.key(s_editor, KeyEvent.VK_LEFT, 0);
    // the text and a caret again, as before the selection
    assertEquals(unselected, blackPixels(p), p.getHeight());
  }

  @Test
  public void invertingARgbImageTurnsWhiteBlack()
  {
    BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 4, 4);
    g.setComposite(new InvertColorComposite());
    g.fillRect(0, 0, 4, 4);
    g.dispose();
    // The inverted white pixel is black, compared without alpha.
    assertEquals(0, image.getRGB(1, 1) & 0xffffff);
  }

  /** The black pixels of the box in the design view painted into an image. */
  private static int blackPixels(final Box box) throws Exception
  {
    // Paints the whole design component on the event thread into an image of its size.
    BufferedImage image = PageFixture.onEdt(new Callable<BufferedImage>()
    {
      public BufferedImage call()
      {
        Component c = EditingFixture.component(s_editor);
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        c.paint(g);
        g.dispose();
        return image;
      }
    });
    // The box's absolute origin is used directly as pixel coordinates in the component image.
    Point o = box.getAbsOrigin(new Point());
    int black = 0;
    // Each pure black pixel inside the box's rectangle is counted, with alpha masked off.
    for (int x = o.x; x < o.x + box.getWidth(); x++)
      for (int y = o.y; y < o.y + box.getHeight(); y++)
        if ((image.getRGB(x, y) & 0xffffff) == 0)
          black++;
    return black;
  }
}
