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
 * (the host reads these from the extension manifests) add their item to each toolbar installed:
 * the factory is asked for the toolbar id followed by that path.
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

    /** Registers a factory for the item at that path of every toolbar (e.g. "/Page/refresh"). */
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
            Object item = factories.get(i).createItem(id + paths.get(i));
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
