// Stand-in for the host IDE's resource bundle support (oracle.ide.resourcebundle); not the host's code.
package oracle.ide.resourcebundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import oracle.ide.model.Project;
import oracle.javatools.resourcebundle.ResourceBundleManager;
import oracle.javatools.resourcebundle.ResourceBundleWrapper;

/**
 * Opens the resource bundles of projects: the properties file of the bundle's id (its base name)
 * in the project's source path or output directory, read into a wrapper whose edits are written
 * back to the file.
 */
public class ResourceBundleManagerDT extends ResourceBundleManager
{
    public ResourceBundleManagerDT()
    {
    }

    /** The project's bundle of that id, or null; with create, a new file in its source path. */
    public ResourceBundleWrapper getBundle(Project project, String bundleId, boolean create)
    {
        List<URL> urls = ResourceBundleUtils.findExistingBundles(project, bundleId);
        if (urls != null)
            return getBundle(urls.get(0), bundleId);
        URL created = create ? ResourceBundleUtils.newBundleURL(project, bundleId) : null;
        return created != null ? new PropertiesBundle(created, bundleId) : null;
    }

    /** The bundle of that id in the file at the URL, or null. */
    public ResourceBundleWrapper getBundle(URL bundleURL, String bundleId)
    {
        return bundleURL != null ? new PropertiesBundle(bundleURL, bundleId) : null;
    }

    public void releaseBundle(ResourceBundleWrapper bundle)
    {
    }

    /** A bundle's properties file, read when opened and written back on each edit. */
    private static final class PropertiesBundle extends NodeResourceBundle
    {
        private final URL _url;
        private final String _id;
        private final Properties _entries = new Properties();

        PropertiesBundle(URL url, String id)
        {
            _url = url;
            _id = id;
            try (InputStream in = url.openStream())
            {
                _entries.load(in);
            }
            catch (IOException e)
            {
                // a new or unreadable file: no entries yet
            }
        }

        public String getBundleId()
        {
            return _id;
        }

        public Set<String> keySet()
        {
            return _entries.stringPropertyNames();
        }

        public String getString(String key)
        {
            return _entries.getProperty(key);
        }

        public void updateEntry(String key, String value, String description)
        {
            _entries.setProperty(key, value);
            File file = new File(_url.getPath());
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file))
            {
                _entries.store(out, null);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        public Set<String> findKeysByText(String text)
        {
            Set<String> keys = new HashSet<String>();
            for (String key : keySet())
            {
                if (_entries.getProperty(key).equals(text))
                    keys.add(key);
            }
            return keys;
        }
    }
}
