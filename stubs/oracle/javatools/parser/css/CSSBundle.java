// Stand-in for the host IDE's CSS parser messages (oracle.javatools.parser.css); not the host's code.
package oracle.javatools.parser.css;

import java.util.ListResourceBundle;

/**
 * Messages of the CSS parser, by key; {0} is the offending name.
 */
public class CSSBundle extends ListResourceBundle
{
    protected Object[][] getContents()
    {
        return new Object[][]
        {
            { "MSG_UNKNOWN_PSEUDO_CLASS", "Unknown pseudo-class: {0}" },
            { "MSG_UNKNOWN_PSEUDO_ELEMENT", "Unknown pseudo-element: {0}" },
            { "MSG_UNKNOWN_FUNCTION", "Unknown function: {0}" },
        };
    }
}
