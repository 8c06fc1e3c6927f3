// Stand-in for the host IDE's resource bundle support (oracle.ide.resourcebundle); not the host's code.
package oracle.ide.resourcebundle;

import oracle.javatools.resourcebundle.ResourceBundleWrapper;

/** A resource bundle kept in a file of the project. */
public abstract class NodeResourceBundle implements ResourceBundleWrapper
{
    /** Adds an entry; false if the key is there already. */
    public boolean addEntry(String key, String value, String description)
    {
        if (keySet().contains(key))
        {
            return false;
        }
        updateEntry(key, value, description);
        return true;
    }
}
