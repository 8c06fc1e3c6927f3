// Stand-in for the host IDE's web browser launcher (oracle.ide.webbrowser); not the host's code.
package oracle.ide.webbrowser;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Takes the requests to open URLs in a browser; it records them and starts no browser. */
public class BrowserRunner
{
    private static final BrowserRunner INSTANCE = new BrowserRunner();

    private final List<URL> _requests = new ArrayList<URL>();

    public static BrowserRunner getBrowserRunner()
    {
        return INSTANCE;
    }

    /** Records the request to open the URL (the browser and options are the default ones). */
    public void runBrowserOnURLV2(URL url, Object browser, Object options) throws IOException
    {
        synchronized (_requests)
        {
            _requests.add(url);
        }
    }

    /** The URLs asked for so far, oldest first. */
    public List<URL> getRequestedURLs()
    {
        synchronized (_requests)
        {
            return new ArrayList<URL>(_requests);
        }
    }
}
