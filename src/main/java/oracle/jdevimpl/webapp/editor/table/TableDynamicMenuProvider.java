/*
 * Registers a provider with the shared dynamic menu manager; each time the editor gathers dynamic
 * menu items, it returns the table submenu built from the IDE menubar.
 */
package oracle.jdevimpl.webapp.editor.table;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JMenu;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.jdevimpl.webapp.common.DynamicMenuListenerManager;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.html.table.TableIdeController;

/**
 * Contributes the table submenu to the editor's dynamic menus.
 */
public class TableDynamicMenuProvider 
  implements DynamicMenuListenerManager.DynamicMenuItemsProvider
{

  /**
   * Default constructor.
   */
  public TableDynamicMenuProvider()
  {
    super();
  }

  public static void initializeDynamicMenuProvider()
  {
    DynamicMenuListenerManager.getInstance().addProvider(new TableDynamicMenuProvider());
  }
  
  /**
   * Contributes the table submenu dynamically.
   */
  @Override
  public Collection gatherDynamicActions(WebAppEditor editor, Context context)
  {
    // A fresh submenu is built on every call; the editor and context arguments are not consulted,
    // so every editor gets the same menu.
    JMenu tableSubMenu = TableIdeController.buildMenu(Ide.getMenubar(), false);
    // Capacity one, since the result only ever holds the single submenu.
    ArrayList table = new ArrayList(1);
    table.add(tableSubMenu);
    return table;
  }
}
