/*
 * Adapts a DesignMenuProvider to the dynamic menu provider interface, building menu items against
 * the IDE menubar and returning them as a collection.
 */
package oracle.jdevimpl.webapp.editor;

import java.util.Arrays;
import java.util.Collection;

import javax.swing.JComponent;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.jdevimpl.webapp.common.DynamicMenuListenerManager;

public class DynamicMenuItemsProviderAdapter implements DynamicMenuListenerManager.DynamicMenuItemsProvider {
  private DesignMenuProvider dmProvider=null;
  
  public DynamicMenuItemsProviderAdapter(DesignMenuProvider dmProvider) {
    this.dmProvider = dmProvider;
  }
  
  public Collection gatherDynamicActions(WebAppEditor e, Context cx) {
    // The IDE menubar serves as the MenuManager for every call.
    JComponent[] menuItems= dmProvider.buildMenu(Ide.getMenubar(),e,cx);
    // Arrays.asList gives a fixed-size list backed by the returned array.
    return Arrays.asList(menuItems);
  }
}
