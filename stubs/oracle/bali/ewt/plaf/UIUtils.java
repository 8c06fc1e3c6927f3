// Stand-in for the host IDE's look-and-feel helpers (oracle.bali.ewt.plaf); not the host's code.
package oracle.bali.ewt.plaf;

import java.awt.Component;
import java.awt.Graphics;

/**
 * Painting helpers.
 */
public final class UIUtils
{
    private UIUtils()
    {
    }

    /** Fills the component's area with its background colour when it is opaque. */
    public static void fillBackground(Graphics g, Component c)
    {
        if (c.isOpaque() && c.getBackground() != null)
        {
            g.setColor(c.getBackground());
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
        }
    }
}
