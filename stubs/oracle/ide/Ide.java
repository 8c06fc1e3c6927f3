// Stand-in for the host IDE's platform core (oracle.ide); not the host's code.
package oracle.ide;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ActionMap;
import javax.swing.JLabel;

import oracle.ide.config.IdeSettings;
import oracle.ide.controller.Menubar;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFactory;

/**
 * The IDE's static entry point: the main window, the settings, the design-time cache, the command
 * ids and the action map.
 */
public final class Ide
{
    private static IdeMainWindow _mainWindow;
    private static final Menubar _menubar = new Menubar();
    private static final JLabel _statusBar = new JLabel(" ");
    private static final IdeSettings _settings = new IdeSettings();
    private static final DTCache _dtCache = new DTCache();
    private static final ActionMap _actionMap = new ActionMap();
    private static final Map<String, Integer> _cmdIds = new HashMap<String, Integer>();
    private static final List<String> _cmdNames = new ArrayList<String>();
    private static final List<IdeListener> _listeners = new ArrayList<IdeListener>();
    private static Workspace _activeWorkspace;
    private static Project _defaultProject;
    private static Project _activeProject;

    /**
     * The host's own edit commands. The add-ins use the ids of paste (19) and select all (22) as
     * constants; the others are this stand-in's choice. Ids below {@link #FIRST_ADDIN_CMD_ID} are
     * the host's, so the add-ins' named commands never take them.
     */
    public static final int UNDO_CMD_ID = 91;
    public static final int REDO_CMD_ID = 92;
    public static final int CUT_CMD_ID = 93;
    public static final int COPY_CMD_ID = 94;
    public static final int PASTE_CMD_ID = 19;
    public static final int DELETE_CMD_ID = 95;
    public static final int SELECT_ALL_CMD_ID = 22;
    private static final int FIRST_ADDIN_CMD_ID = 100;

    static
    {
        for (int id = 1; id < FIRST_ADDIN_CMD_ID; id++)
        {
            _cmdNames.add(null);
        }
        String[] names = { "undo", "redo", "cut", "copy", "paste", "delete", "select-all" };
        int[] ids = { UNDO_CMD_ID, REDO_CMD_ID, CUT_CMD_ID, COPY_CMD_ID, PASTE_CMD_ID, DELETE_CMD_ID,
                      SELECT_ALL_CMD_ID };
        for (int i = 0; i < names.length; i++)
        {
            _cmdNames.set(ids[i] - 1, names[i]);
            _cmdIds.put(names[i], Integer.valueOf(ids[i]));
        }
    }

    private Ide()
    {
    }

    /** The main window, made (not shown) on first use; null when there is no display. */
    public static synchronized IdeMainWindow getMainWindow()
    {
        if (_mainWindow == null && !GraphicsEnvironment.isHeadless())
        {
            _mainWindow = new IdeMainWindow();
        }
        return _mainWindow;
    }

    /** The main window's menu bar (there even before the window is made). */
    public static Menubar getMenubar()
    {
        return _menubar;
    }

    /** The main window's status line (there even before the window is made). */
    public static JLabel getStatusBar()
    {
        return _statusBar;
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

    /** One stable id per command name; the add-ins' names get ids from 100 on. */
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

    /** The default project: its settings are the defaults of new projects. */
    public static synchronized Project getDefaultProject()
    {
        if (_defaultProject == null)
        {
            _defaultProject = new Project(URLFactory.newFileURL(
                new File(System.getProperty("user.dir"), "default.jpr")));
            NodeFactory.register(_defaultProject);
        }
        return _defaultProject;
    }

    /** The project the user works in (the default project until one is set). */
    public static synchronized Project getActiveProject()
    {
        return _activeProject != null ? _activeProject : getDefaultProject();
    }

    /** Makes the project the active one; it can then be found by its URL. */
    public static synchronized void setActiveProject(Project project)
    {
        _activeProject = project;
        if (project != null)
        {
            NodeFactory.register(project);
        }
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
        IdeEvent event = new IdeEvent(eventSource());
        for (IdeListener l : listeners())
        {
            l.addinsLoaded(event);
        }
    }

    /** Tells the listeners that the main window is open. */
    static void fireMainWindowOpened()
    {
        IdeEvent event = new IdeEvent(eventSource());
        for (IdeListener l : listeners())
        {
            l.mainWindowOpened(event);
        }
    }

    /** Tells the listeners that the main window is closing. */
    static void fireMainWindowClosing()
    {
        IdeEvent event = new IdeEvent(eventSource());
        for (IdeListener l : listeners())
        {
            l.mainWindowClosing(event);
        }
    }

    /** The main window, or the IDE itself when there is none. */
    private static Object eventSource()
    {
        Object window = getMainWindow();
        return window != null ? window : Ide.class;
    }

    private static List<IdeListener> listeners()
    {
        synchronized (_listeners)
        {
            return new ArrayList<IdeListener>(_listeners);
        }
    }
}
