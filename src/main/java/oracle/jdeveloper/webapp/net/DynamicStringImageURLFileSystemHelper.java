package oracle.jdeveloper.webapp.net;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Makes images that show a string, such as the placeholder of an empty facet that shows the
 * facet's display name.
 */
public final class DynamicStringImageURLFileSystemHelper
{
  private DynamicStringImageURLFileSystemHelper()
  {
  }

  /**
   * Draws the text in a framed box.
   * @param text the text shown
   * @param textParams how the text is drawn: "bold", "italic" and a point size, separated by
   *   semicolons or commas; null for the defaults
   * @return the image
   */
  public static BufferedImage getImage(String text, String textParams)
  {
    int style = Font.PLAIN;
    int size = 11;
    if (textParams != null)
    {
      // Unknown parameters are ignored, and a later size overrides an earlier one. For example,
      // "bold; 14" gives a bold 14-point font.
      for (String param : textParams.split("[;,]"))
      {
        String p = param.trim().toLowerCase();
        if (p.equals("bold"))
          style |= Font.BOLD;
        else if (p.equals("italic"))
          style |= Font.ITALIC;
        else if (p.matches("[0-9]+"))
          size = Integer.parseInt(p);
      }
    }
    Font font = new Font(Font.SANS_SERIF, style, size);
    // A 1x1 scratch image supplies a Graphics2D only to measure the text before the real size is
    // known.
    BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    Graphics2D sg = scratch.createGraphics();
    FontMetrics fm = sg.getFontMetrics(font);
    sg.dispose();
    String s = (text != null) ? text : "";
    // With PAD 3, text 40 pixels wide gives a 46-pixel-wide image. Empty or null text still gives
    // 6.
    int width = Math.max(fm.stringWidth(s) + 2 * PAD, 2 * PAD);
    int height = fm.getHeight() + 2 * PAD;
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                       RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setColor(new Color(245, 245, 245));
    g.fillRect(0, 0, width, height);
    g.setColor(Color.GRAY);
    // Minus one so the frame's right and bottom lines fall inside the image.
    g.drawRect(0, 0, width - 1, height - 1);
    g.setFont(font);
    g.setColor(Color.DARK_GRAY);
    // drawString takes the baseline, so the ascent is added to put the text's top at PAD.
    g.drawString(s, PAD, PAD + fm.getAscent());
    g.dispose();
    return image;
  }

  private static final int PAD = 3;
}
