// Stand-in for the host IDE's resource-bundle wrapper (oracle.javatools.resourcebundle); not the host's code.
package oracle.javatools.resourcebundle;

import java.util.Set;

/**
 * A project's resource bundle opened for reading and editing: its id (base name), keys and values.
 */
public interface ResourceBundleWrapper
{
    String getBundleId();

    Set<String> keySet();

    String getString(String key);

    /** Sets (or adds) the value of the key, with an optional description. */
    void updateEntry(String key, String value, String description);

    /** The keys whose value is the given text. */
    Set<String> findKeysByText(String text);
}
