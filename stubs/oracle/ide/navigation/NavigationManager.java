// Stand-in for the host IDE's navigation history (oracle.ide.navigation); not the host's code.
package oracle.ide.navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorListener;
import oracle.ide.editor.EditorManager;

/**
 * The navigation history: the points gone to, with back and forward.
 */
public class NavigationManager
{
    private static final NavigationManager INSTANCE = new NavigationManager();

    private final Map<Class<?>, Class<?>> _editorPoints = new HashMap<Class<?>, Class<?>>();
    private final List<DefaultNavigationPoint> _history = new ArrayList<DefaultNavigationPoint>();
    private int _current = -1;

    /** As an editor opens, records a point of the kind registered for its class: the editor as opened. */
    private NavigationManager()
    {
        EditorManager.getEditorManager().addEditorListener(new EditorListener()
        {
            public void editorOpened(Editor editor)
            {
                Class<?> pointClass = null;
                for (Class<?> c = editor.getClass(); c != null && pointClass == null; c = c.getSuperclass())
                {
                    pointClass = _editorPoints.get(c);
                }
                if (pointClass == null)
                {
                    return;
                }
                try
                {
                    DefaultNavigationPoint point = (DefaultNavigationPoint)pointClass.getDeclaredConstructor().newInstance();
                    point.setContext(editor.getContext());
                    point.viewClass = editor.getClass();
                    point.viewID = editor.getId();
                    navigateTo(point, false);
                }
                catch (Exception e)
                {
                    throw new IllegalStateException("Cannot record " + pointClass.getName(), e);
                }
            }

            public void editorActivated(Editor editor) {}

            public void editorDeactivated(Editor editor) {}

            public void editorClosed(Editor editor) {}
        });
    }

    public static NavigationManager getNavigationManager()
    {
        return INSTANCE;
    }

    /** Registers the kind of navigation point the editors of that class make. */
    public synchronized void registerEditorNavigationPoint(Class pointClass, Class editorClass)
    {
        _editorPoints.put(editorClass, pointClass);
    }

    /**
     * Records the point as the newest (dropping the forward points); goes to it first when asked.
     */
    public void navigateTo(DefaultNavigationPoint point, boolean renavigate) throws Exception
    {
        synchronized (this)
        {
            while (_history.size() > _current + 1)
            {
                _history.remove(_history.size() - 1);
            }
            _history.add(point);
            _current = _history.size() - 1;
            point.setManager(this);
        }
        if (renavigate)
        {
            point.renavigate();
        }
    }

    /** Goes to the point before the current one; false if there is none. */
    public boolean back() throws Exception
    {
        DefaultNavigationPoint point;
        synchronized (this)
        {
            if (_current <= 0)
            {
                return false;
            }
            point = _history.get(--_current);
        }
        point.renavigate();
        return true;
    }

    /** Goes to the point after the current one; false if there is none. */
    public boolean forward() throws Exception
    {
        DefaultNavigationPoint point;
        synchronized (this)
        {
            if (_current >= _history.size() - 1)
            {
                return false;
            }
            point = _history.get(++_current);
        }
        point.renavigate();
        return true;
    }

    synchronized void expired(DefaultNavigationPoint point)
    {
        int i = _history.indexOf(point);
        if (i >= 0)
        {
            _history.remove(i);
            if (_current >= i)
            {
                _current--;
            }
        }
    }
}
