// Stand-in for the host IDE's libraries (oracle.jdeveloper.library); not the host's code.
package oracle.jdeveloper.library;

import oracle.ide.net.URLPath;

/**
 * A named library: its class path (jars and directories).
 */
public class JLibrary
{
    private final String _name;
    private final URLPath _classPath;

    public JLibrary(String name, URLPath classPath)
    {
        _name = name;
        _classPath = classPath;
    }

    public String getName()
    {
        return _name;
    }

    /** The class path, or null when the library has none. */
    public URLPath getClassPath()
    {
        return _classPath;
    }

    @Override
    public String toString()
    {
        return _name;
    }
}
