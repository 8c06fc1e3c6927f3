// Stand-in for the host IDE's URL file system (oracle.ide.net); not the host's code.
package oracle.ide.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A helper for an IDE protocol whose URLs stand for other URLs: every operation works on the
 * real URL that getRealURL gives.
 */
public class IdeURLFileSystemHelper extends URLFileSystemHelper
{
    public IdeURLFileSystemHelper()
    {
    }

    /** The URL this IDE URL stands for (the URL itself here). */
    protected URL getRealURL(URL url)
    {
        return url;
    }

    @Override
    public InputStream openInputStream(URL url) throws IOException
    {
        return URLFileSystem.openInputStream(getRealURL(url));
    }

    @Override
    public OutputStream openOutputStream(URL url) throws IOException
    {
        return URLFileSystem.openOutputStream(getRealURL(url));
    }

    @Override
    public boolean exists(URL url)
    {
        return URLFileSystem.exists(getRealURL(url));
    }

    @Override
    public boolean canRead(URL url)
    {
        return URLFileSystem.canRead(getRealURL(url));
    }

    @Override
    public boolean canWrite(URL url)
    {
        return URLFileSystem.helperFor(getRealURL(url)).canWrite(getRealURL(url));
    }

    @Override
    public boolean isRegularFile(URL url)
    {
        return URLFileSystem.isRegularFile(getRealURL(url));
    }

    @Override
    public long lastModified(URL url)
    {
        return URLFileSystem.lastModified(getRealURL(url));
    }
}
