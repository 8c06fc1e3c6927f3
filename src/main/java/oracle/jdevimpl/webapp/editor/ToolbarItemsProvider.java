/*
 * Keeps an ordered, duplicate-free list of toolbar item providers and hands each one to a
 * ToolbarItemManager: registered on init, unregistered on release. The list is created lazily on
 * the first add and dropped by dispose, so each method checks for a null list first.
 */
package oracle.jdevimpl.webapp.editor;

import java.util.ArrayList;
import java.util.List;

public class ToolbarItemsProvider
{
    /**
     * Duplicates are found through contains, which uses equals, so adding an equal provider twice
     * keeps only one entry.
     */
    public void addToolbarItemProvider(ToolbarItemProvider toolbarItemProvider)
    {
        if (_providerList == null)
        {
            _providerList = new ArrayList();
        }

        if (!_providerList.contains(toolbarItemProvider))
        {
            _providerList.add(toolbarItemProvider);
        }
    }

    public void removeToolbarItemProvider(ToolbarItemProvider toolbarItemProvider)
    {
        if (_providerList != null)
        {
            _providerList.remove(toolbarItemProvider);
        }
    }

    
    /**
     * Registers in insertion order. Does nothing before the first add or after dispose.
     */
    public void init(ToolbarItemManager toolbarItemManager)
    {
        if (_providerList != null)
        {
            for (int i = 0; i < _providerList.size(); i++)
            {
                toolbarItemManager.registerToolbarItemProvider((ToolbarItemProvider) _providerList.get(i));
            }
        }
    }
    
    public void release(ToolbarItemManager toolbarItemManager)
    {
        if (_providerList != null)
        {
            for (int i = 0; i < _providerList.size(); i++)
            {
                toolbarItemManager.unregisterToolbarItemProvider((ToolbarItemProvider) _providerList
                        .get(i));
            }
        }
    }

    /**
     * After dispose, a later add starts a fresh list.
     */
    public void dispose()
    {
        if (_providerList != null)
        {
            _providerList.clear();
        }

        _providerList = null;
    }

    /**
     * Raw list, so entries are cast back to ToolbarItemProvider before being passed on.
     */
    private List _providerList;
}
