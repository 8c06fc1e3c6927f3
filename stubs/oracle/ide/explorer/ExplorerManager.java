// Stand-in for the host IDE's structure explorer (oracle.ide.explorer); not the host's code.
package oracle.ide.explorer;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/** Keeps the structure explorer registered for each node class. */
public class ExplorerManager
{
    private static final ExplorerManager INSTANCE = new ExplorerManager();

    private final Map<Class<?>, Class<?>> _explorers = new HashMap<Class<?>, Class<?>>();

    public static ExplorerManager getExplorerManager()
    {
        return INSTANCE;
    }

    public synchronized void register(Class nodeClass, Class explorerClass, Class editorClass,
                                      String title, Icon icon)
    {
        _explorers.put(nodeClass, explorerClass);
    }

    /** The explorer class registered for the node class or its nearest superclass, or null. */
    public synchronized Class<?> getExplorerClass(Class<?> nodeClass)
    {
        for (Class<?> c = nodeClass; c != null; c = c.getSuperclass())
        {
            if (_explorers.containsKey(c))
            {
                return _explorers.get(c);
            }
        }
        return null;
    }
}
