// Stand-in for the host IDE's settings (oracle.ide.config); not the host's code.
package oracle.ide.config;

import oracle.javatools.data.HashStructure;
import oracle.javatools.data.PropertyStorage;

/** The user's preferences: one settings tree for the session. */
public class Preferences implements PropertyStorage
{
    private static final Preferences INSTANCE = new Preferences();

    private final HashStructure _properties = HashStructure.newInstance();

    public static Preferences getPreferences()
    {
        return INSTANCE;
    }

    public HashStructure getProperties()
    {
        return _properties;
    }
}
