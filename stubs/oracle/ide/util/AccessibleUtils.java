// Stand-in for the host IDE's utilities (oracle.ide.util); not the host's code.
package oracle.ide.util;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;

/** Accessibility helpers. */
public final class AccessibleUtils
{
    private AccessibleUtils()
    {
    }

    /** Sets the accessible name of the component (only if it has none, unless forced). */
    public static void updateAccessibleName(Accessible component, String name, boolean force)
    {
        AccessibleContext ac = component == null ? null : component.getAccessibleContext();
        if (ac != null && (force || ac.getAccessibleName() == null))
        {
            ac.setAccessibleName(name);
        }
    }
}
