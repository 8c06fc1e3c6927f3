// Stand-in for the host IDE's URL file system (oracle.ide.net); not the host's code.
package oracle.ide.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * File operations on URLs. Each protocol may have a registered helper; all others go to the
 * base helper (file: URLs through java.io.File). Stream handler factories added here serve the
 * protocols they know to java.net.URL.
 */
public final class URLFileSystem
{
    private static final URLFileSystemHelper DEFAULT_HELPER = new URLFileSystemHelper();
    private static final Map<String, URLFileSystemHelper> _helpers = new HashMap<String, URLFileSystemHelper>();
    private static final List<URLStreamHandlerFactory> _factories = new ArrayList<URLStreamHandlerFactory>();
    private static boolean _jvmFactoryInstalled;

    private URLFileSystem()
    {
    }

    public static void registerHelper(String protocol, URLFileSystemHelper helper)
    {
        synchronized (_helpers)
        {
            _helpers.put(protocol, helper);
        }
    }

    /**
     * The helper for the URL's protocol: the one registered for it, or for a protocol it extends
     * ("ide.css.preview.file" extends "ide.css.preview"); the base helper otherwise.
     */
    static URLFileSystemHelper helperFor(URL url)
    {
        String protocol = url.getProtocol();
        synchronized (_helpers)
        {
            while (true)
            {
                URLFileSystemHelper h = _helpers.get(protocol);
                if (h != null)
                {
                    return h;
                }
                int dot = protocol.lastIndexOf('.');
                if (dot < 0)
                {
                    return DEFAULT_HELPER;
                }
                protocol = protocol.substring(0, dot);
            }
        }
    }

    /** Adds a stream handler factory; java.net.URL asks it for the protocols it does not know. */
    public static void addURLStreamHandlerFactory(URLStreamHandlerFactory factory)
    {
        synchronized (_factories)
        {
            _factories.add(factory);
            if (!_jvmFactoryInstalled)
            {
                _jvmFactoryInstalled = true;
                try
                {
                    URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory()
                    {
                        public URLStreamHandler createURLStreamHandler(String protocol)
                        {
                            return getHandler(protocol);
                        }
                    });
                }
                catch (Error e)
                {
                    // another factory is installed already: URLs are made with getHandler below
                }
            }
        }
    }

    /** The handler the added factories give for the protocol, or null (the JDK's own). */
    static URLStreamHandler getHandler(String protocol)
    {
        List<URLStreamHandlerFactory> factories;
        synchronized (_factories)
        {
            factories = new ArrayList<URLStreamHandlerFactory>(_factories);
        }
        for (URLStreamHandlerFactory f : factories)
        {
            URLStreamHandler h = f.createURLStreamHandler(protocol);
            if (h != null)
            {
                return h;
            }
        }
        synchronized (_helpers)
        {
            for (String p = protocol; ; p = p.substring(0, p.lastIndexOf('.')))
            {
                if (_helpers.containsKey(p))
                {
                    return HELPER_HANDLER;
                }
                if (p.lastIndexOf('.') < 0)
                {
                    return null;
                }
            }
        }
    }

    /** Opens the URLs of protocols that only have a helper, through the helper. */
    private static final URLStreamHandler HELPER_HANDLER = new URLStreamHandler()
    {
        @Override
        protected URLConnection openConnection(final URL url)
        {
            return new URLConnection(url)
            {
                @Override
                public void connect()
                {
                    connected = true;
                }

                @Override
                public InputStream getInputStream() throws IOException
                {
                    return openInputStream(url);
                }

                @Override
                public OutputStream getOutputStream() throws IOException
                {
                    return openOutputStream(url);
                }
            };
        }
    };

    public static InputStream openInputStream(URL url) throws IOException
    {
        return helperFor(url).openInputStream(url);
    }

    public static OutputStream openOutputStream(URL url) throws IOException
    {
        return helperFor(url).openOutputStream(url);
    }

    public static boolean exists(URL url)
    {
        return url != null && helperFor(url).exists(url);
    }

    public static boolean canRead(URL url)
    {
        return url != null && helperFor(url).canRead(url);
    }

    public static boolean isRegularFile(URL url)
    {
        return url != null && helperFor(url).isRegularFile(url);
    }

    public static long lastModified(URL url)
    {
        return url == null ? 0L : helperFor(url).lastModified(url);
    }

    /** Whether the two URLs name the same resource (compared by their text, not by host lookups). */
    public static boolean equals(URL a, URL b)
    {
        if (a == null || b == null)
        {
            return a == b;
        }
        return a.toExternalForm().equals(b.toExternalForm());
    }

    /** Whether the URL lies below the base directory URL (or is it). */
    public static boolean isBaseURLFor(URL base, URL url)
    {
        if (base == null || url == null || !base.getProtocol().equals(url.getProtocol())
            || !String.valueOf(base.getHost()).equals(String.valueOf(url.getHost())))
        {
            return false;
        }
        String basePath = base.getPath();
        String path = url.getPath();
        if (path.equals(basePath))
        {
            return true;
        }
        if (!basePath.endsWith("/"))
        {
            basePath = basePath + "/";
        }
        return path.startsWith(basePath);
    }

    /** The last segment of the URL's path. */
    public static String getFileName(URL url)
    {
        String path = url.getPath();
        if (path.endsWith("/") && path.length() > 1)
        {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getPath(URL url)
    {
        return url.getPath();
    }

    /** The file name's suffix with its dot (".html"), or "". */
    public static String getSuffix(URL url)
    {
        String name = getFileName(url);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /** The local path of a file: URL; the URL's text for others. */
    public static String getPlatformPathName(URL url)
    {
        File f = URLFileSystemHelper.toFile(url);
        return f != null ? f.getPath() : url.toExternalForm();
    }

    /**
     * The URL relative to the base directory ("x/page.jsp" for .../web/x/page.jsp from .../web/),
     * going up with "../" where the URL is not below the base; the URL's whole text when the two
     * differ in protocol or host.
     */
    public static String toRelativeSpec(URL url, URL base)
    {
        if (!url.getProtocol().equals(base.getProtocol())
            || !String.valueOf(url.getHost()).equals(String.valueOf(base.getHost())))
        {
            return url.toExternalForm();
        }
        String path = url.getPath();
        String basePath = base.getPath();
        if (!basePath.endsWith("/"))
        {
            // a base directory written without its slash
            basePath = path.startsWith(basePath + "/") ? basePath + "/"
                                                       : basePath.substring(0, basePath.lastIndexOf('/') + 1);
        }
        StringBuilder up = new StringBuilder();
        while (!path.startsWith(basePath))
        {
            basePath = basePath.substring(0, basePath.lastIndexOf('/', basePath.length() - 2) + 1);
            up.append("../");
        }
        return up + path.substring(basePath.length());
    }
}
