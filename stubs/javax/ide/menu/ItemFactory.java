// Stand-in for the host IDE's menu API (javax.ide.menu); not the host's code.
package javax.ide.menu;

/**
 * Makes the GUI items of menus and toolbars. Asked with the path of an item, it answers the item
 * (a GUIPanel for a toolbar item) or null for paths it does not make.
 */
public abstract class ItemFactory
{
    public abstract Object createItem(String path);
}
