// Stand-in for the host IDE's locale helpers (oracle.bali.share.nls); not the host's code.
package oracle.bali.share.nls;

import java.awt.Component;
import java.awt.IllegalComponentStateException;
import java.util.Locale;

/**
 * Locale helpers.
 */
public final class LocaleUtils
{
    private LocaleUtils()
    {
    }

    /** The component's locale, or the default locale when it has none yet. */
    public static Locale getDefaultableLocale(Component c)
    {
        if (c != null)
        {
            try
            {
                return c.getLocale();
            }
            catch (IllegalComponentStateException e)
            {
                // not in a hierarchy yet
            }
        }
        return Locale.getDefault();
    }
}
