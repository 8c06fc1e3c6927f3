// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.javatools.data.HashStructure;
import oracle.javatools.data.PropertyStorage;

/**
 * A project: a node whose settings are kept in a settings tree, with properties that live only
 * for the session. Listeners registered by data key are told when a project's settings under
 * that key change.
 */
public class Project extends Node implements PropertyStorage
{
    private static final Map<String, List<ProjectChangeListener>> _changeListeners =
        new HashMap<String, List<ProjectChangeListener>>();

    private final HashStructure _properties = HashStructure.newInstance();
    private final Map<Object, Object> _transientProperties = new HashMap<Object, Object>();

    public Project()
    {
    }

    public Project(URL url)
    {
        super(url);
    }

    /** The project's settings. */
    public HashStructure getProperties()
    {
        return _properties;
    }

    /** Properties kept for the session only. */
    public Map<Object, Object> getTransientProperties()
    {
        return _transientProperties;
    }

    public static void addProjectChangeListener(String dataKey, ProjectChangeListener l)
    {
        synchronized (_changeListeners)
        {
            List<ProjectChangeListener> list = _changeListeners.get(dataKey);
            if (list == null)
            {
                list = new ArrayList<ProjectChangeListener>();
                _changeListeners.put(dataKey, list);
            }
            list.add(l);
        }
    }

    public static void removeProjectChangeListener(String dataKey, ProjectChangeListener l)
    {
        synchronized (_changeListeners)
        {
            List<ProjectChangeListener> list = _changeListeners.get(dataKey);
            if (list != null)
            {
                list.remove(l);
            }
        }
    }

    /** Tells the listeners of that data key that this project's settings under it changed. */
    public void fireProjectPropertiesChanged(String dataKey)
    {
        List<ProjectChangeListener> list;
        synchronized (_changeListeners)
        {
            List<ProjectChangeListener> registered = _changeListeners.get(dataKey);
            list = registered == null ? new ArrayList<ProjectChangeListener>()
                                      : new ArrayList<ProjectChangeListener>(registered);
        }
        ProjectChangeEvent event = new ProjectChangeEvent(this, dataKey);
        for (ProjectChangeListener l : list)
        {
            l.projectPropertiesChanged(event);
        }
    }
}
