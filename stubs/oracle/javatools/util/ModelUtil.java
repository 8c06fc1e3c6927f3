// Stand-in for the host IDE's model helpers (oracle.javatools.util.ModelUtil); not the host's code.
package oracle.javatools.util;

/**
 * Null-safe comparisons and emptiness checks.
 */
public final class ModelUtil
{
    private ModelUtil()
    {
    }

    /** True when both are null or a.equals(b). */
    public static boolean areEqual(Object a, Object b)
    {
        return a == b || (a != null && a.equals(b));
    }

    public static boolean areDifferent(Object a, Object b)
    {
        return !areEqual(a, b);
    }

    /** True for a string holding at least one character. */
    public static boolean hasLength(String s)
    {
        return s != null && s.length() > 0;
    }

    /** True for a string holding something other than white space. */
    public static boolean hasNonWhitespace(String s)
    {
        return s != null && s.trim().length() > 0;
    }
}
