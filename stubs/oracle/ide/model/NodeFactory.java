// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one node per URL. A node is made by the class registered for the URL's suffix, or as a
 * text node.
 */
public final class NodeFactory
{
    private static final Map<String, Node> _nodes = new HashMap<String, Node>();
    private static final Map<String, Class<? extends Node>> _suffixes = new HashMap<String, Class<? extends Node>>();

    static
    {
        // the host's XML add-in makes XML files (faces-config.xml, web.xml) XML source nodes
        _suffixes.put(".xml", oracle.bali.xml.addin.XMLSourceNode.class);
    }

    private NodeFactory()
    {
    }

    /** The node already made for that URL, or null. */
    public static Node find(URL url)
    {
        if (url == null)
        {
            return null;
        }
        synchronized (_nodes)
        {
            return _nodes.get(url.toExternalForm());
        }
    }

    /**
     * The node for that URL, made if there is none yet.
     * @throws InstantiationException, IllegalAccessException when the node class registered for
     *   the URL's suffix cannot be made
     */
    public static Node findOrCreate(URL url) throws InstantiationException, IllegalAccessException
    {
        if (url == null)
        {
            return null;
        }
        synchronized (_nodes)
        {
            Node node = _nodes.get(url.toExternalForm());
            if (node == null)
            {
                node = create(url);
                _nodes.put(url.toExternalForm(), node);
            }
            return node;
        }
    }

    /** Adds a node made elsewhere (a project), so it is found by its URL. */
    public static void register(Node node)
    {
        if (node.getURL() != null)
        {
            synchronized (_nodes)
            {
                _nodes.put(node.getURL().toExternalForm(), node);
            }
        }
    }

    /** Registers the node class made for URLs whose file name ends in that suffix (e.g. ".html"). */
    public static void registerSuffix(String suffix, Class<? extends Node> nodeClass)
    {
        synchronized (_nodes)
        {
            _suffixes.put(suffix.toLowerCase(), nodeClass);
        }
    }

    private static Node create(URL url) throws InstantiationException, IllegalAccessException
    {
        String path = url.getPath().toLowerCase();
        Class<? extends Node> nodeClass = null;
        int dot = path.lastIndexOf('.');
        if (dot >= 0)
        {
            nodeClass = _suffixes.get(path.substring(dot));
        }
        if (nodeClass != null)
        {
            Node node;
            try
            {
                node = nodeClass.getDeclaredConstructor().newInstance();
            }
            catch (NoSuchMethodException e)
            {
                throw new InstantiationException(nodeClass.getName() + " has no public no-argument constructor");
            }
            catch (java.lang.reflect.InvocationTargetException e)
            {
                throw (InstantiationException)new InstantiationException(nodeClass.getName()).initCause(e.getCause());
            }
            node.setURL(url);
            return node;
        }
        return new TextNode(url);
    }
}
