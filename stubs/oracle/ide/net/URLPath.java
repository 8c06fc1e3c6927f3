// Stand-in for the host IDE's URL file system (oracle.ide.net); not the host's code.
package oracle.ide.net;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** An ordered list of URLs, such as a class path. */
public class URLPath
{
    private final List<URL> _entries = new ArrayList<URL>();

    public URLPath()
    {
    }

    /** Adds the URL at the end unless it is there already. */
    public void add(URL url)
    {
        for (URL u : _entries)
        {
            if (URLFileSystem.equals(u, url))
            {
                return;
            }
        }
        _entries.add(url);
    }

    public void remove(URL url)
    {
        for (int i = _entries.size() - 1; i >= 0; i--)
        {
            if (URLFileSystem.equals(_entries.get(i), url))
            {
                _entries.remove(i);
            }
        }
    }

    public List<URL> asList()
    {
        return new ArrayList<URL>(_entries);
    }

}
