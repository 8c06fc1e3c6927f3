// Stand-in for the host IDE's URL file system (oracle.ide.net); not the host's code.
package oracle.ide.net;

import java.net.URL;

/** Jar and archive URLs. */
public final class JarUtil
{
    private JarUtil()
    {
    }

    public static boolean isJarURL(URL url)
    {
        return url != null && "jar".equals(url.getProtocol());
    }

    /** Whether the path names an archive (.jar or .zip). */
    public static boolean isArchive(String path)
    {
        String p = path == null ? "" : path.toLowerCase();
        return p.endsWith(".jar") || p.endsWith(".zip");
    }

    /** The archive's URL of a jar URL ("jar:file:/a.jar!/x" gives file:/a.jar). */
    public static URL getJarFileURL(URL jarURL)
    {
        String spec = jarURL.getPath();
        int bang = spec.indexOf("!/");
        return URLFactory.newURL(bang < 0 ? spec : spec.substring(0, bang));
    }

    /** The entry name of a jar URL ("x" for "jar:file:/a.jar!/x"), or null. */
    public static String getJarEntry(URL jarURL)
    {
        String spec = jarURL.getPath();
        int bang = spec.indexOf("!/");
        return bang < 0 ? null : spec.substring(bang + 2);
    }
}
