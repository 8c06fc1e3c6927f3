// Stand-in for the host IDE's web browser launcher (oracle.ide.webbrowser); not the host's code.
package oracle.ide.webbrowser;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

/** Opens URLs in the desktop's browser. */
public class BrowserRunner
{
    private static final BrowserRunner INSTANCE = new BrowserRunner();

    public static BrowserRunner getBrowserRunner()
    {
        return INSTANCE;
    }

    /** Asks the desktop's browser to open the URL (the browser and options are the default ones). */
    public void runBrowserOnURLV2(URL url, Object browser, Object options) throws IOException
    {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        {
            throw new IOException("No browser to open " + url);
        }
        try
        {
            Desktop.getDesktop().browse(url.toURI());
        }
        catch (URISyntaxException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }
}
