// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import oracle.ide.net.URLFileSystem;

/**
 * A document of the IDE, known by its URL. Opening, saving and reverting go through the URL file
 * system; observers and node listeners are told of each step.
 */
public class Node implements Element, Subject
{
    private URL _url;
    private boolean _open;
    private final List<Observer> _observers = new ArrayList<Observer>();
    private final List<NodeListener> _nodeListeners = new ArrayList<NodeListener>();

    public Node()
    {
    }

    public Node(URL url)
    {
        _url = url;
    }

    public URL getURL()
    {
        return _url;
    }

    public void setURL(URL url)
    {
        URL old = _url;
        _url = url;
        if (old != null && !old.equals(url))
        {
            notifyObservers(this, new UpdateMessage(UpdateMessage.OBJECT_RENAMED, this));
            for (NodeListener l : nodeListeners())
            {
                l.nodeRenamed(new NodeEvent(this));
            }
        }
    }

    public Object getData()
    {
        return this;
    }

    /** The file name of the URL. */
    public String getShortLabel()
    {
        return _url == null ? "" : URLFileSystem.getFileName(_url);
    }

    /** The path of the URL. */
    public String getLongLabel()
    {
        return _url == null ? "" : URLFileSystem.getPlatformPathName(_url);
    }

    public String getToolTipText()
    {
        return getLongLabel();
    }

    public Icon getIcon()
    {
        return null;
    }

    public boolean isOpen()
    {
        return _open;
    }

    /** Loads the document; observers get OBJECT_OPENED. */
    public void open() throws IOException
    {
        if (!_open)
        {
            openImpl();
            _open = true;
            notifyObservers(this, new UpdateMessage(UpdateMessage.OBJECT_OPENED, this));
            for (NodeListener l : nodeListeners())
            {
                l.nodeOpened(new NodeEvent(this));
            }
        }
    }

    /** Drops the loaded document; observers get OBJECT_CLOSING, then OBJECT_CLOSED. */
    public void close() throws IOException
    {
        if (_open)
        {
            notifyObservers(this, new UpdateMessage(UpdateMessage.OBJECT_CLOSING, this));
            closeImpl();
            _open = false;
            notifyObservers(this, new UpdateMessage(UpdateMessage.OBJECT_CLOSED, this));
            for (NodeListener l : nodeListeners())
            {
                l.nodeClosed(new NodeEvent(this));
            }
        }
    }

    /** Writes the document back to its URL. */
    public void save() throws IOException
    {
        if (_open && _url != null)
        {
            OutputStream out = URLFileSystem.openOutputStream(_url);
            try
            {
                saveImpl(out);
            }
            finally
            {
                out.close();
            }
            for (NodeListener l : nodeListeners())
            {
                l.nodeSaved(new NodeEvent(this));
            }
        }
    }

    /** Reloads the document from its URL; observers get OBJECT_RELOADED. */
    public void revert() throws IOException
    {
        if (_open)
        {
            closeImpl();
            openImpl();
            notifyObservers(this, new UpdateMessage(UpdateMessage.OBJECT_RELOADED, this));
        }
    }

    /** Loads the content; a plain node keeps none. */
    protected void openImpl() throws IOException
    {
    }

    protected void closeImpl() throws IOException
    {
    }

    /** Writes the content; a plain node has none. */
    protected void saveImpl(OutputStream out) throws IOException
    {
    }

    public InputStream getInputStream() throws IOException
    {
        return URLFileSystem.openInputStream(_url);
    }

    public long getTimestamp()
    {
        return _url == null ? 0L : URLFileSystem.lastModified(_url);
    }

    public void attach(Observer observer)
    {
        synchronized (_observers)
        {
            if (!_observers.contains(observer))
            {
                _observers.add(observer);
            }
        }
    }

    public void detach(Observer observer)
    {
        synchronized (_observers)
        {
            _observers.remove(observer);
        }
    }

    public void notifyObservers(Object observed, UpdateMessage change)
    {
        List<Observer> copy;
        synchronized (_observers)
        {
            copy = new ArrayList<Observer>(_observers);
        }
        for (Observer o : copy)
        {
            o.update(observed, change);
        }
    }

    public void addNodeListener(NodeListener l)
    {
        synchronized (_nodeListeners)
        {
            _nodeListeners.add(l);
        }
    }

    public void removeNodeListener(NodeListener l)
    {
        synchronized (_nodeListeners)
        {
            _nodeListeners.remove(l);
        }
    }

    private List<NodeListener> nodeListeners()
    {
        synchronized (_nodeListeners)
        {
            return new ArrayList<NodeListener>(_nodeListeners);
        }
    }

    @Override
    public String toString()
    {
        return getShortLabel();
    }
}
