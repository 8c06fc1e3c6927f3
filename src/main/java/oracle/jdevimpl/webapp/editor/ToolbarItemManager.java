/*
 * Lets a caller register or unregister toolbar item providers with some manager.
 */
package oracle.jdevimpl.webapp.editor;

public interface ToolbarItemManager
{
    public void registerToolbarItemProvider(ToolbarItemProvider toolbarItemProvider);

    public void unregisterToolbarItemProvider(ToolbarItemProvider toolbarItemProvider);
}
