// Stand-in for the host IDE's platform checks (oracle.javatools.util.PlatformUtils); not the host's code.
package oracle.javatools.util;

/**
 * Which operating system the program runs on, from the os.name system property.
 */
public final class PlatformUtils
{
    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    private PlatformUtils()
    {
    }

    public static boolean isWindows()
    {
        return OS.startsWith("windows");
    }

    public static boolean isMac()
    {
        return OS.startsWith("mac");
    }

    public static boolean isLinux()
    {
        return OS.startsWith("linux");
    }
}
