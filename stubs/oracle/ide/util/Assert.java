// Stand-in for the host IDE's utilities (oracle.ide.util); not the host's code.
package oracle.ide.util;

/** Diagnostic output, printed when the "ide.debug" system property is true. */
public final class Assert
{
    private static final boolean DEBUG = Boolean.getBoolean("ide.debug");

    private Assert()
    {
    }

    public static void println(String message)
    {
        if (DEBUG)
        {
            System.err.println(message);
        }
    }

    /** Prints the message when the condition holds. */
    public static void println(boolean condition, String message)
    {
        if (condition)
        {
            println(message);
        }
    }

    public static void printStackTrace(Throwable t)
    {
        if (DEBUG)
        {
            t.printStackTrace();
        }
    }
}
