// Stand-in for the host IDE's XML parser helpers (oracle.xml.util.XMLUtil); not the host's code.
package oracle.xml.util;

/**
 * Qualified-name helpers.
 */
public final class XMLUtil
{
    private XMLUtil()
    {
    }

    /** The prefix of "p:name", or null when the name has none. */
    public static String getPrefix(String qualifiedName)
    {
        if (qualifiedName == null)
            return null;
        int colon = qualifiedName.indexOf(':');
        return colon > 0 ? qualifiedName.substring(0, colon) : null;
    }

    /** The part of "p:name" after the colon, or the whole name when it has no prefix. */
    public static String getLocalName(String qualifiedName)
    {
        if (qualifiedName == null)
            return null;
        return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
    }
}
