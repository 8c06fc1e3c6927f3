// Stand-in for the host IDE's shared icons (oracle.javatools.icons); not the host's code.
package oracle.javatools.icons;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The shared icons by file name. The host's images are absent: every name answers a blank 16x16
 * placeholder.
 */
public final class OracleIcons
{
    private static final Map<String, Icon> s_icons = new HashMap<String, Icon>();

    private OracleIcons()
    {
    }

    public static synchronized Icon getIcon(String name)
    {
        Icon icon = s_icons.get(name);
        if (icon == null)
        {
            icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
            s_icons.put(name, icon);
        }
        return icon;
    }
}
