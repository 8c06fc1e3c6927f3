// Stand-in for the host IDE's URL file system (oracle.ide.net); not the host's code.
package oracle.ide.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The file operations of one URL protocol. This base works on file: URLs through java.io.File
 * and on other URLs through their connections (read-only); helpers for other protocols override
 * what they serve.
 */
public class URLFileSystemHelper
{
    public URLFileSystemHelper()
    {
    }

    /** The local file of a file: URL, or null. */
    protected static File toFile(URL url)
    {
        if (url == null || !"file".equals(url.getProtocol()))
        {
            return null;
        }
        try
        {
            return new File(url.toURI());
        }
        catch (URISyntaxException | IllegalArgumentException e)
        {
            return new File(url.getPath());
        }
    }

    public InputStream openInputStream(URL url) throws IOException
    {
        return url.openStream();
    }

    public OutputStream openOutputStream(URL url) throws IOException
    {
        File f = toFile(url);
        if (f != null)
        {
            return new FileOutputStream(f);
        }
        URLConnection c = url.openConnection();
        c.setDoOutput(true);
        return c.getOutputStream();
    }

    public boolean exists(URL url)
    {
        File f = toFile(url);
        if (f != null)
        {
            return f.exists();
        }
        try
        {
            InputStream in = openInputStream(url);
            in.close();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public boolean canRead(URL url)
    {
        File f = toFile(url);
        return f != null ? f.canRead() : exists(url);
    }

    public boolean canWrite(URL url)
    {
        File f = toFile(url);
        return f != null && (f.exists() ? f.canWrite() : f.getParentFile() != null && f.getParentFile().canWrite());
    }

    public boolean canCreate(URL url)
    {
        return canWrite(url);
    }

    public boolean canDelete(URL url)
    {
        File f = toFile(url);
        return f != null && f.exists() && f.getParentFile() != null && f.getParentFile().canWrite();
    }

    public boolean isReadOnly(URL url)
    {
        return !canWrite(url);
    }

    public boolean isRegularFile(URL url)
    {
        File f = toFile(url);
        return f != null ? f.isFile() : exists(url);
    }

    public boolean isDirectory(URL url)
    {
        File f = toFile(url);
        return f != null && f.isDirectory();
    }

    public boolean isValid(URL url)
    {
        return url != null;
    }

    public long lastModified(URL url)
    {
        File f = toFile(url);
        if (f != null)
        {
            return f.lastModified();
        }
        try
        {
            return url.openConnection().getLastModified();
        }
        catch (IOException e)
        {
            return 0L;
        }
    }
}
