// Stand-in for the host IDE's CSS tokenizer helpers (oracle.javatools.parser.css); not the host's code.
package oracle.javatools.parser.css;

/**
 * Character classes of the CSS grammar.
 */
public final class TokenizerUtil
{
    private TokenizerUtil()
    {
    }

    /** White space as CSS defines it: space, tab, line feed, carriage return, form feed. */
    public static boolean isCSSSpace(char c)
    {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }
}
