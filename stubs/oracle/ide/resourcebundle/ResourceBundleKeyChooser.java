// Stand-in for the host IDE's resource bundle support (oracle.ide.resourcebundle); not the host's code.
package oracle.ide.resourcebundle;

import java.awt.Component;
import java.util.Set;

import javax.swing.JOptionPane;

import oracle.ide.model.Project;
import oracle.javatools.resourcebundle.ResourceBundleManager;
import oracle.javatools.resourcebundle.ResourceBundleWrapper;

/**
 * Picks the bundle key for a text: an existing key whose value is the text, or a new one the user
 * names.
 */
public final class ResourceBundleKeyChooser
{
    private ResourceBundleKeyChooser()
    {
    }

    /**
     * Asks the user for the key of the text in the bundle (an existing key with that value is
     * offered); the new entry is added. Null when cancelled.
     */
    public static ResourceBundleKey showChooserDialog(Project project, Component parent,
                                                      NodeResourceBundle bundle, String description,
                                                      String text)
    {
        Set<String> keys = bundle.findKeysByText(text);
        String proposal = keys.isEmpty() ? toKey(text) : keys.iterator().next();
        String key = (String)JOptionPane.showInputDialog(parent, "Key for \"" + text + "\":", "Resource Key",
                                                         JOptionPane.QUESTION_MESSAGE, null, null, proposal);
        if (key == null || key.trim().isEmpty())
        {
            return null;
        }
        key = key.trim();
        if (!keys.contains(key))
        {
            bundle.updateEntry(key, text, description);
        }
        return new ResourceBundleKey(bundle.getBundleId(), key);
    }

    /**
     * The key of the text in the project's bundle of that id: an existing key with that value, or a
     * new entry made from the text. Null when the project has no such bundle.
     */
    public static ResourceBundleKey findOrCreateKey(Project project, Component parent, String bundleId,
                                                    String description, String text)
    {
        ResourceBundleManager manager = ResourceBundleManager.getResourceBundleManager();
        ResourceBundleWrapper bundle = manager instanceof ResourceBundleManagerDT
            ? ((ResourceBundleManagerDT)manager).getBundle(project, bundleId, false) : null;
        if (bundle == null)
        {
            return null;
        }
        Set<String> keys = bundle.findKeysByText(text);
        if (!keys.isEmpty())
        {
            return new ResourceBundleKey(bundleId, keys.iterator().next());
        }
        String key = toKey(text);
        bundle.updateEntry(key, text, description);
        return new ResourceBundleKey(bundleId, key);
    }

    /** A key made from the text: its letters and digits in upper case, words joined by "_". */
    private static String toKey(String text)
    {
        String key = text.trim().toUpperCase().replaceAll("[^A-Z0-9]+", "_").replaceAll("^_|_$", "");
        return key.isEmpty() ? "KEY" : key;
    }
}
