// Stand-in for the host IDE's platform core (oracle.ide); not the host's code.
package oracle.ide;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.view.View;

/**
 * Where an action happens: the view, workspace, project and node, the selection and the event,
 * plus named properties.
 */
public class Context
{
    private View _view;
    private Workspace _workspace;
    private Project _project;
    private Node _node;
    private Element _element;
    private Element[] _selection;
    private EventObject _event;
    private final Map<String, Object> _properties = new HashMap<String, Object>();

    public Context()
    {
    }

    /** A copy of another context (an empty one for null). */
    public Context(Context other)
    {
        if (other != null)
        {
            _view = other._view;
            _workspace = other._workspace;
            _project = other._project;
            _node = other._node;
            _element = other._element;
            _selection = other._selection;
            _event = other._event;
            _properties.putAll(other._properties);
        }
    }

    /** A context on a node, in the active workspace and project. */
    public Context(Node node)
    {
        _node = node;
        _workspace = Ide.getActiveWorkspace();
        _project = Ide.getActiveProject();
    }

    public View getView()
    {
        return _view;
    }

    public void setView(View view)
    {
        _view = view;
    }

    public Workspace getWorkspace()
    {
        return _workspace;
    }

    public void setWorkspace(Workspace workspace)
    {
        _workspace = workspace;
    }

    public Project getProject()
    {
        return _project;
    }

    public void setProject(Project project)
    {
        _project = project;
    }

    public Node getNode()
    {
        return _node;
    }

    public void setNode(Node node)
    {
        _node = node;
    }

    /** The element the action is on: the one set, else the first selected, else the node. */
    public Element getElement()
    {
        if (_element != null)
        {
            return _element;
        }
        if (_selection != null && _selection.length > 0)
        {
            return _selection[0];
        }
        return _node;
    }

    public void setElement(Element element)
    {
        _element = element;
    }

    public Element[] getSelection()
    {
        return _selection == null ? new Element[0] : _selection.clone();
    }

    public void setSelection(Element[] selection)
    {
        _selection = selection == null ? null : selection.clone();
    }

    public EventObject getEvent()
    {
        return _event;
    }

    public void setEvent(EventObject event)
    {
        _event = event;
    }

    public Object getProperty(String name)
    {
        return _properties.get(name);
    }

    public Object getProperty(String name, Object defaultValue)
    {
        Object value = _properties.get(name);
        return value != null ? value : defaultValue;
    }

    public void setProperty(String name, Object value)
    {
        if (value == null)
        {
            _properties.remove(name);
        }
        else
        {
            _properties.put(name, value);
        }
    }
}
