package oracle.jdevimpl.webapp.common.html;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Image helpers: icons and cursors from image URLs.
 */
public final class ImageUtils
{
  private ImageUtils()
  {
  }

  /**
   * @return the icon of the image, or null for a null URL
   */
  public static ImageIcon createImageIcon(URL imageURL)
  {
    return (imageURL != null) ? new ImageIcon(imageURL) : null;
  }

  /**
   * Makes a cursor of an image.
   * @param imageURL the image
   * @param hotSpot the point of the image the cursor points with
   * @param name the cursor's name
   * @return the cursor; the default cursor when the image is missing or the platform has no
   *   custom cursors
   */
  public static Cursor createCustomCursor(URL imageURL, Point hotSpot, String name)
  {
    if (imageURL == null)
      return Cursor.getDefaultCursor();
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    // ImageIcon waits for the image to load, so its width and height can be asked for here.
    Image image = new ImageIcon(imageURL).getImage();
    Dimension best = toolkit.getBestCursorSize(image.getWidth(null), image.getHeight(null));
    // A best size of 0 by 0 means the platform has no custom cursors.
    if (best.width == 0 || best.height == 0)
      return Cursor.getDefaultCursor();
    // The hot spot must lie inside the cursor, so (40,5) with a 32 by 32 best size gives (31,5).
    // hotSpot must not be null here.
    Point hot = new Point(Math.min(hotSpot.x, best.width - 1), Math.min(hotSpot.y, best.height - 1));
    return toolkit.createCustomCursor(image, hot, name);
  }
}
