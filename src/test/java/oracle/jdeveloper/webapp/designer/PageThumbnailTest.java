/*
 * Tests the page thumbnail and component snapshot renderers on pages that are copied from test
 * resources and opened as IDE nodes. Each result is a future that the test waits on for up to
 * sixty seconds. It is then redrawn into an RGB image so its size and pixels can be checked. The
 * tests cover scaling a page into a bounding size, cropping a snapshot to one matched element,
 * getting null when nothing matches, and laying out each thumbnail at its own viewport without
 * changing the default.
 */
package oracle.jdeveloper.webapp.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;

import oracle.ide.Context;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.net.URLFactory;
import oracle.ideimpl.Launcher;
import oracle.jdevimpl.webapp.PageFixture;

import org.junit.Test;
import org.w3c.dom.traversal.NodeFilter;

/**
 * A page's thumbnail and a component's snapshot come back as images of the rendered page;
 * a snapshot of no component comes back as null.
 */
public class PageThumbnailTest
{
  @Test
  public void aPageThumbnailAndAComponentSnapshotAreRendered() throws Exception
  {
    Node node = pageNode("sample.html");

    // the page laid out 800 wide, scaled to a quarter in both directions
    BufferedImage thumbnail =
      rgb(PageThumbnail.getThumbnail(new Context(node), new Dimension(200, 300)).get(60, TimeUnit.SECONDS));
    // A page wider than the 200 by 300 bound's shape is scaled by its width, so the width is
    // exactly 200 and the height only has to stay within 300.
    assertEquals(200, thumbnail.getWidth());
    assertTrue(thumbnail.getHeight() <= 300);
    // The scanned region is x 0 to 99 and y 3 to 12, which covers page rows 12 to 52 at the
    // quarter scale.
    assertTrue("the red heading shows at the top", hasReddish(thumbnail, 0, 3, 100, 10));
    assertTrue("the rest of the page is not red", !hasReddish(thumbnail, 0, 15, 200, thumbnail.getHeight() - 15));

    BufferedImage table = rgb(ComponentSnapshot.getSnapshot(new Context(node), new NodeFilter()
    {
      public short acceptNode(org.w3c.dom.Node n)
      {
        return "table".equalsIgnoreCase(n.getNodeName()) ? FILTER_ACCEPT : FILTER_SKIP;
      }
    }).get(60, TimeUnit.SECONDS));
    // The snapshot is cropped to the matched table, so it is smaller than the page and its
    // top-left pixel lies on the table's black border.
    assertTrue("the table alone", table.getWidth() < 200 && table.getHeight() < 200);
    assertEquals("its border at the corner", Color.black.getRGB(), table.getRGB(0, 0));

    // a filter that matches no component gives no image, and nothing throws on the event thread
    final List<Throwable> thrown = new ArrayList<Throwable>();
    // This handler is installed before the snapshot that matches nothing, so anything that
    // snapshot throws on the event thread is recorded in thrown.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
    {
      public void uncaughtException(Thread t, Throwable e)
      {
        thrown.add(e);
      }
    });
    assertNull(ComponentSnapshot.getSnapshot(new Context(node), new NodeFilter()
    {
      public short acceptNode(org.w3c.dom.Node n)
      {
        return FILTER_SKIP;
      }
    }).get(60, TimeUnit.SECONDS));
    // An empty task that runs and is waited for on the event thread comes after any events already
    // queued, so work left there by the snapshot has finished before thrown is checked.
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        return null;
      }
    });
    assertEquals("[]", thrown.toString());
  }

  @Test
  public void aLongPageIsScaledToFitTheThumbnailSize() throws Exception
  {
    Node node = pageNode("long.html");
    BufferedImage thumbnail =
      rgb(PageThumbnail.getThumbnail(new Context(node), new Dimension(200, 300)).get(60, TimeUnit.SECONDS));
    // The long page is tall for the bound, so its height is the limit: it reaches 300 and the
    // width shrinks below 200.
    assertEquals(300, thumbnail.getHeight());
    assertTrue(thumbnail.getWidth() < 200);
  }

  @Test
  public void eachThumbnailIsLaidOutAtItsOwnViewport() throws Exception
  {
    Node node = pageNode("sample.html");
    // full size images: as wide as the page laid out in the viewport
    assertEquals(800, rgb(PageThumbnail.getThumbnail(new Context(node)).get(60, TimeUnit.SECONDS)).getWidth());
    // A null size with a 400 by 600 viewport gives a full-size image 400 wide. The next call, with
    // no viewport, gives 800 again, which shows the 400 did not stick.
    assertEquals(400, rgb(PageThumbnail.getThumbnail(new Context(node), null, new Dimension(400, 600))
                          .get(60, TimeUnit.SECONDS)).getWidth());
    assertEquals(800, rgb(PageThumbnail.getThumbnail(new Context(node)).get(60, TimeUnit.SECONDS)).getWidth());
  }

  private static BufferedImage rgb(Image image)
  {
    // ImageIcon waits until the image has loaded, so getWidth(null) and getHeight(null) do not
    // return -1 for a partly loaded image.
    image = new ImageIcon(image).getImage(); // loaded in full
    BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
    copy.getGraphics().drawImage(image, 0, 0, null);
    return copy;
  }

  private static boolean hasReddish(BufferedImage image, int x0, int y0, int w, int h)
  {
    for (int y = y0; y < y0 + h; y++)
      for (int x = x0; x < x0 + w; x++)
      {
        Color c = new Color(image.getRGB(x, y));
        // A pixel counts as reddish when its red is more than 60 above both its green and its
        // blue. For example, (200, 40, 40) counts and (200, 150, 40) does not.
        if (c.getRed() > c.getGreen() + 60 && c.getRed() > c.getBlue() + 60)
          return true;
      }
    return false;
  }

  /** The node of the page (copied beside blue.png) once the add-ins are loaded, as the start does. */
  private static Node pageNode(String name) throws Exception
  {
    File page = PageFixture.copyPages(name, "blue.png");
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        Launcher.loadAddins();
        return null;
      }
    });
    return NodeFactory.findOrCreate(URLFactory.newFileURL(page.getAbsolutePath()));
  }
}
