// Stand-in for the host IDE's string helpers (oracle.javatools.util.StringUtil); not the host's code.
package oracle.javatools.util;

/**
 * String helpers.
 */
public final class StringUtil
{
    private StringUtil()
    {
    }

    /**
     * The label without its mnemonic marker: the first '&amp;' that is not doubled is dropped and
     * "&amp;&amp;" becomes "&amp;". For example "&amp;File" gives "File".
     */
    public static String stripMnemonic(String label)
    {
        if (label == null || label.indexOf('&') < 0)
            return label;
        StringBuilder sb = new StringBuilder(label.length());
        boolean stripped = false;
        for (int i = 0; i < label.length(); i++)
        {
            char c = label.charAt(i);
            if (c == '&' && i + 1 < label.length())
            {
                if (label.charAt(i + 1) == '&')
                {
                    sb.append('&');
                    i++;
                    continue;
                }
                if (!stripped)
                {
                    stripped = true;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
