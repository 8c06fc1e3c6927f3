// Stand-in for the host IDE's settings migration (oracle.ide.migration); not the host's code.
package oracle.ide.migration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import oracle.ide.config.Preferences;
import oracle.javatools.data.HashStructure;

/**
 * Copies an extension's settings from an older installation into the current preferences. An
 * older installation keeps its preferences in "preferences.xml" (java.util.Properties XML) in its
 * settings directory, one entry per value, named "settingKey/name".
 */
public class ExtensionMigrator
{
    public static final String PREFERENCES_FILE = "preferences.xml";

    /** The setting keys (sub-structures of the preferences) this extension owns. */
    protected List getSettingKeys()
    {
        return Collections.EMPTY_LIST;
    }

    protected String getExtensionID()
    {
        return null;
    }

    /**
     * Copies this extension's settings from the source directory's preferences; answers the
     * problems met (none: an empty array).
     */
    public String[] migrate(File sourceDir, File destDir)
    {
        File prefs = new File(sourceDir, PREFERENCES_FILE);
        if (!prefs.isFile())
        {
            return new String[0];
        }
        return copyPreferenceObjectsAsIs(prefs, destDir, getSettingKeys(), getExtensionID());
    }

    /**
     * Copies the values under each setting key from the preferences file into the current
     * preferences, as they are; answers the problems met.
     */
    protected String[] copyPreferenceObjectsAsIs(File source, File dest, List settingKeys, String extensionID)
    {
        List<String> errors = new ArrayList<String>();
        Properties old = new Properties();
        try
        {
            InputStream in = new FileInputStream(source);
            try
            {
                old.loadFromXML(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            errors.add("Cannot read " + source + ": " + e.getMessage());
            return errors.toArray(new String[errors.size()]);
        }
        HashStructure root = Preferences.getPreferences().getProperties();
        for (Object k : settingKeys)
        {
            String prefix = k + "/";
            HashStructure target = root.getOrCreateHashStructure(k.toString());
            for (String name : old.stringPropertyNames())
            {
                if (name.startsWith(prefix))
                {
                    target.put(name.substring(prefix.length()), old.getProperty(name));
                }
            }
        }
        return errors.toArray(new String[errors.size()]);
    }
}
