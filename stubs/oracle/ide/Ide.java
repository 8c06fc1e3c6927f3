// Stand-in for the host IDE's platform core (oracle.ide); not the host's code.
package oracle.ide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ActionMap;
import javax.swing.JLabel;

import oracle.ide.config.IdeSettings;
import oracle.ide.controller.Menubar;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

/**
 * The IDE's static entry point: the main window, the settings, the design-time cache, the command
 * ids and the action map.
 */
public final class Ide
{
    private static IdeMainWindow _mainWindow;
    private static final IdeSettings _settings = new IdeSettings();
    private static final DTCache _dtCache = new DTCache();
    private static final ActionMap _actionMap = new ActionMap();
    private static final Map<String, Integer> _cmdIds = new HashMap<String, Integer>();
    private static final List<String> _cmdNames = new ArrayList<String>();
    private static final List<IdeListener> _listeners = new ArrayList<IdeListener>();
    private static Workspace _activeWorkspace;
    private static Project _defaultProject;

    private Ide()
    {
    }

    /** The main window, made (not shown) on first use. */
    public static synchronized IdeMainWindow getMainWindow()
    {
        if (_mainWindow == null)
        {
            _mainWindow = new IdeMainWindow();
        }
        return _mainWindow;
    }

    public static Menubar getMenubar()
    {
        return getMainWindow().getMenubar();
    }

    public static JLabel getStatusBar()
    {
        return getMainWindow().getStatusBar();
    }

    public static IdeSettings getSettings()
    {
        return _settings;
    }

    /** The design-time cache: values put in it are kept for the session. */
    public static DTCache getDTCache()
    {
        return _dtCache;
    }

    public static ActionMap getIdeActionMap()
    {
        return _actionMap;
    }

    /** One stable id per command name; ids start at 1. */
    public static synchronized int findOrCreateCmdID(String name)
    {
        Integer id = _cmdIds.get(name);
        if (id == null)
        {
            _cmdNames.add(name);
            id = Integer.valueOf(_cmdNames.size());
            _cmdIds.put(name, id);
        }
        return id.intValue();
    }

    /** The name a command id was made for, or null. */
    public static synchronized String findCmdName(int id)
    {
        return (id >= 1 && id <= _cmdNames.size()) ? _cmdNames.get(id - 1) : null;
    }

    public static synchronized Workspace getActiveWorkspace()
    {
        if (_activeWorkspace == null)
        {
            _activeWorkspace = new Workspace();
        }
        return _activeWorkspace;
    }

    public static synchronized void setActiveWorkspace(Workspace workspace)
    {
        _activeWorkspace = workspace;
    }

    public static synchronized Project getDefaultProject()
    {
        if (_defaultProject == null)
        {
            _defaultProject = new Project();
        }
        return _defaultProject;
    }

    public static void addIdeListener(IdeListener listener)
    {
        synchronized (_listeners)
        {
            _listeners.add(listener);
        }
    }

    public static void removeIdeListener(IdeListener listener)
    {
        synchronized (_listeners)
        {
            _listeners.remove(listener);
        }
    }

    /** Tells the listeners that every add-in has been initialized (the host's start calls it). */
    public static void fireAddinsLoaded()
    {
        IdeEvent event = new IdeEvent(getMainWindow());
        for (IdeListener l : listeners())
        {
            l.addinsLoaded(event);
        }
    }

    /** Tells the listeners that the main window is open (the host's start calls it). */
    public static void fireMainWindowOpened()
    {
        IdeEvent event = new IdeEvent(getMainWindow());
        for (IdeListener l : listeners())
        {
            l.mainWindowOpened(event);
        }
    }

    /** Tells the listeners that the main window is closing. */
    public static void fireMainWindowClosing()
    {
        IdeEvent event = new IdeEvent(getMainWindow());
        for (IdeListener l : listeners())
        {
            l.mainWindowClosing(event);
        }
    }

    private static List<IdeListener> listeners()
    {
        synchronized (_listeners)
        {
            return new ArrayList<IdeListener>(_listeners);
        }
    }
}
