// Stand-in for the host IDE's URL file system (oracle.ide.net); not the host's code.
package oracle.ide.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;

/**
 * Makes URLs, with the stream handlers added to the URL file system for protocols the JDK does
 * not know. Answers null for text that is no URL.
 */
public final class URLFactory
{
    private URLFactory()
    {
    }

    public static URL newFileURL(File file)
    {
        try
        {
            return file.getAbsoluteFile().toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    public static URL newFileURL(String path)
    {
        return path == null ? null : newFileURL(new File(path));
    }

    /** The URL written in the spec (a host that was put in brackets by a replace is taken out). */
    public static URL newURL(String spec)
    {
        if (spec == null)
        {
            return null;
        }
        if (spec.startsWith("[") && spec.endsWith("]") && spec.indexOf('/') > 0)
        {
            spec = spec.substring(1, spec.length() - 1);
        }
        int colon = spec.indexOf(':');
        URLStreamHandler handler = colon > 0 ? URLFileSystem.getHandler(spec.substring(0, colon)) : null;
        try
        {
            return new URL(null, spec, handler);
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    /** The spec resolved against the base URL. */
    public static URL newURL(URL base, String spec)
    {
        try
        {
            return new URL(base, spec);
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    /** The spec resolved against the base URL's text. */
    public static URL newURL(String base, String spec)
    {
        URL baseURL = newURL(base);
        return baseURL == null ? null : newURL(baseURL, spec);
    }

    /** The URL of an entry of a jar file ("jar:...!/entry"; the jar's root for no entry). */
    public static URL newJarURL(URL jarFile, String entry)
    {
        String e = entry == null ? "" : entry.startsWith("/") ? entry.substring(1) : entry;
        return newURL("jar:" + jarFile.toExternalForm() + "!/" + e);
    }

    /** An IDE URL over another: its protocol is the IDE protocol, a dot and the URL's protocol. */
    public static URL newIdeURL(String ideProtocol, URL url)
    {
        return replaceProtocolPart(url, ideProtocol + "." + url.getProtocol());
    }

    public static URL replaceProtocolPart(URL url, String protocol)
    {
        return make(protocol, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
    }

    public static URL replaceHostPart(URL url, String host)
    {
        return make(url.getProtocol(), host, url.getPort(), url.getPath(), url.getQuery(), url.getRef());
    }

    public static URL replacePathPart(URL url, String path)
    {
        return make(url.getProtocol(), url.getHost(), url.getPort(), path, url.getQuery(), url.getRef());
    }

    public static URL replaceRefPart(URL url, String ref)
    {
        return make(url.getProtocol(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), ref);
    }

    private static URL make(String protocol, String host, int port, String path, String query, String ref)
    {
        StringBuilder file = new StringBuilder(path == null ? "" : path);
        if (query != null)
        {
            file.append('?').append(query);
        }
        if (ref != null)
        {
            file.append('#').append(ref);
        }
        try
        {
            return new URL(protocol, host, port, file.toString(), URLFileSystem.getHandler(protocol));
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }
}
