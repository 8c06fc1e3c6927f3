// Stand-in for the host IDE's utilities (oracle.ide.util); not the host's code.
package oracle.ide.util;

import java.nio.charset.Charset;

import javax.swing.JFrame;

import oracle.ide.Ide;

/** IDE-wide helpers: the encoding and the main window. */
public final class IdeUtil
{
    private IdeUtil()
    {
    }

    /** The Java name of the encoding files are read and written in (the platform's). */
    public static String getIdeEncoding()
    {
        return Charset.defaultCharset().name();
    }

    /** The IANA name of that encoding. */
    public static String getIdeIanaEncoding()
    {
        return Charset.defaultCharset().name();
    }

    public static JFrame getMainWindow()
    {
        return Ide.getMainWindow();
    }
}
