// Stand-in for the host IDE's web.xml model (oracle.jdeveloper.xml.j2ee.war); not the host's code.
package oracle.jdeveloper.xml.j2ee.war;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.ide.model.Project;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Document;

/**
 * The node of a project's deployment descriptor, WEB-INF/web.xml under the project's web root.
 * Its web application is read with the JDK's parser, again whenever the text changed.
 */
public class WebAppNode extends XMLSourceNode
{
    private static final Map<String, WebAppNode> s_nodes = new HashMap<String, WebAppNode>();

    private WebApp _webApp;
    private long _readStamp = -1;

    public WebAppNode()
    {
        super();
    }

    public WebAppNode(URL url)
    {
        this();
        setURL(url);
    }

    /**
     * The web.xml node of the project (one node per file), or null when the project's web root
     * has no WEB-INF/web.xml.
     */
    public static WebAppNode findInElement(Project project)
    {
        if (project == null)
            return null;
        URL root = J2eeSettings.getInstance(project).getHtmlRootDirectory();
        if (root == null)
            return null;
        URL url;
        try
        {
            url = new URL(root.toExternalForm().endsWith("/") ? root : new URL(root.toExternalForm() + "/"),
                          "WEB-INF/web.xml");
        }
        catch (MalformedURLException e)
        {
            return null;
        }
        if (!exists(url))
            return null;
        synchronized (s_nodes)
        {
            WebAppNode node = s_nodes.get(url.toExternalForm());
            if (node == null)
            {
                node = new WebAppNode(url);
                s_nodes.put(url.toExternalForm(), node);
            }
            return node;
        }
    }

    /**
     * The web application web.xml describes, or null when the node has no file. While the node is
     * open its text (as edited) is read, else the file; either is read again once it changed.
     */
    public synchronized WebApp getWebApp() throws IOException
    {
        URL url = getURL();
        if (url == null)
            return null;
        boolean open = isOpen();
        long stamp = open ? -2 - acquireTextBuffer().getChangeId() : lastModified(url);
        if (_webApp == null || stamp != _readStamp)
        {
            Document doc = open ? XmlElements.parse(getText(), url) : XmlElements.parse(url);
            _webApp = new WebApp(doc);
            _readStamp = stamp;
        }
        return _webApp;
    }

    private static boolean exists(URL url)
    {
        if ("file".equals(url.getProtocol()))
        {
            try
            {
                return new File(url.toURI()).isFile();
            }
            catch (URISyntaxException | IllegalArgumentException e)
            {
                return false;
            }
        }
        try
        {
            url.openStream().close();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private static long lastModified(URL url)
    {
        try
        {
            if ("file".equals(url.getProtocol()))
                return new File(url.toURI()).lastModified();
            URLConnection c = url.openConnection();
            return c.getLastModified();
        }
        catch (Exception e)
        {
            return 0;
        }
    }
}
