// Stand-in for the host IDE's actions and menus (oracle.ide.controller); not the host's code.
package oracle.ide.controller;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ide.menu.ItemFactory;
import javax.ide.view.GUIPanel;

import oracle.ide.controls.Toolbar;
import oracle.ide.view.View;

/**
 * Keeps the toolbars the views install, by toolbar id. Item factories registered for an item path
 * (the host reads these from the extension manifests) add their item to the toolbars installed
 * that the path names: the factory is asked for the item's path within the toolbar.
 */
public class ToolbarManager
{
    private static final ToolbarManager INSTANCE = new ToolbarManager();

    private final Map<String, Toolbar> _toolbars = new HashMap<String, Toolbar>();
    private final List<String> _itemPaths = new ArrayList<String>();
    private final List<ItemFactory> _itemFactories = new ArrayList<ItemFactory>();

    public static ToolbarManager getToolbarManager()
    {
        return INSTANCE;
    }

    /**
     * Registers a factory for the item at that path: of one toolbar when the path starts with its
     * id (e.g. "Designer.Html.Toolbar/Page/refresh"), of every toolbar when it starts with "/".
     */
    public synchronized void registerItemFactory(String itemPath, ItemFactory factory)
    {
        _itemPaths.add(itemPath);
        _itemFactories.add(factory);
    }

    public void installToolbar(String id, Toolbar toolbar, View view)
    {
        List<String> paths;
        List<ItemFactory> factories;
        synchronized (this)
        {
            _toolbars.put(id, toolbar);
            paths = new ArrayList<String>(_itemPaths);
            factories = new ArrayList<ItemFactory>(_itemFactories);
        }
        for (int i = 0; i < paths.size(); i++)
        {
            String path = paths.get(i).startsWith("/") ? id + paths.get(i) : paths.get(i);
            if (!path.startsWith(id + "/"))
            {
                continue;
            }
            Object item = factories.get(i).createItem(path);
            Object gui = item instanceof GUIPanel ? ((GUIPanel)item).getGUI() : item;
            if (gui instanceof Component)
            {
                toolbar.add((Component)gui);
            }
        }
    }

    public synchronized Toolbar getToolbar(String id)
    {
        return _toolbars.get(id);
    }
}
