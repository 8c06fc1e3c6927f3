// Stand-in for the host IDE's accessibility support (oracle.ide.natives.accessibility); not the host's code.
package oracle.ide.natives.accessibility;

import java.awt.Toolkit;

/** Whether the desktop runs in high-contrast mode (as the toolkit reports it). */
public final class HighContrast
{
    private HighContrast()
    {
    }

    public static boolean isHighContrastModeEnabled()
    {
        try
        {
            Object on = Toolkit.getDefaultToolkit().getDesktopProperty("win.highContrast.on");
            return Boolean.TRUE.equals(on);
        }
        catch (RuntimeException | Error e)
        {
            return false;
        }
    }
}
