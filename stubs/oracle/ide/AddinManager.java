// Stand-in for the host IDE's platform core (oracle.ide); not the host's code.
package oracle.ide;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the one instance of each add-in class. An add-in asked for before the host loaded it is
 * made and initialized then.
 */
public final class AddinManager
{
    private static final AddinManager INSTANCE = new AddinManager();

    private final Map<Class<?>, Addin> _addins = new LinkedHashMap<Class<?>, Addin>();

    private AddinManager()
    {
    }

    public static AddinManager getAddinManager()
    {
        return INSTANCE;
    }

    /** The add-in of that class, made and initialized on first request; null if it cannot be made. */
    public Addin getAddin(Class<?> addinClass)
    {
        Addin addin;
        synchronized (_addins)
        {
            addin = _addins.get(addinClass);
            if (addin != null)
            {
                return addin;
            }
            try
            {
                addin = (Addin)addinClass.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                return null;
            }
            _addins.put(addinClass, addin);
        }
        addin.initialize();
        return addin;
    }

    /** Loads the add-ins in the given order, as the host does at start-up. */
    public void loadAddins(Class<?>... addinClasses)
    {
        for (Class<?> c : addinClasses)
        {
            getAddin(c);
        }
    }
}
