// Stand-in for the host IDE's drawing helpers (oracle.bali.ewt.graphics); not the host's code.
package oracle.bali.ewt.graphics;

import java.awt.Graphics;

/**
 * Text drawing helpers.
 */
public final class GraphicUtils
{
    private GraphicUtils()
    {
    }

    public static void drawString(Graphics g, String text, int x, int y)
    {
        if (text != null)
            g.drawString(text, x, y);
    }

    public static void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y)
    {
        if (chars != null && length > 0)
            g.drawChars(chars, offset, length, x, y);
    }
}
