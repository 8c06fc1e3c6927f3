/*
 * Adds a select-container item to the editors' dynamic menus. A static block creates the action
 * for the command ID when the class loads. initialize then registers a provider with the shared
 * DynamicMenuListenerManager. Each time the manager asks, the provider looks the action up and
 * wraps it in a new menu item.
 */
package oracle.jdevimpl.webapp.common.addins;

import java.util.Collection;
import java.util.Collections;

import javax.swing.JMenuItem;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.Menubar;
import oracle.ide.controls.ToggleAction;
import oracle.jdevimpl.webapp.common.DynamicMenuListenerManager;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.editor.WebAppEditor;

public class SelectContainerSupport
{
  public static final int IDE_SEL_CONT_CMD_ID = 
    Ide.findOrCreateCmdID("select-container");

  /**
   * Runs once on class load, so the action is created before any instance can look it up with
   * IdeAction.find.
   */
  static
  {
    // create actions for select-container menu item
    {
      String label =
        VisualArb.getString(178);
      Integer mnemonic = Integer.valueOf('O');
      EditorKeys.getAction(IDE_SEL_CONT_CMD_ID, label, mnemonic, null,
                           -1, null, true, null, null);
    }
  }

  public void initialize() 
  {
    // register our provider of dynamic menu items
    DynamicMenuListenerManager mgr = 
      DynamicMenuListenerManager.getInstance();
    mgr.addProvider(m_DynamicMenuItemsProvider);
  }

  private boolean handleDefaultAction(Context context) 
  {
    return false;
  }

  /**
   * An inner class, so the manager's callback reaches the outer instance's gatherDynamicActions.
   */
  private class DynamicMenuItemsProvider
    implements DynamicMenuListenerManager.DynamicMenuItemsProvider 
  {
    public Collection gatherDynamicActions(WebAppEditor editor, Context ctx) 
    {
      return SelectContainerSupport.this.gatherDynamicActions(editor, ctx);
    }
  }
  
  private Collection gatherDynamicActions(WebAppEditor editor, 
                                          Context context)
  {
    JMenuItem selectContainerItem = null;
    IdeAction selectContainerAction = IdeAction.find(IDE_SEL_CONT_CMD_ID);
    
    // Only a ToggleAction yields an item. If the lookup returns null or another action type, an
    // empty list is returned.
    if (selectContainerAction instanceof ToggleAction) 
    {
      Menubar mgr = Ide.getMenubar();
      selectContainerItem = mgr.createMenuItem(selectContainerAction, 0.0f);
    }
    
    if (selectContainerItem != null) 
    {
      return Collections.singletonList(selectContainerItem);
    }
    
    return Collections.EMPTY_LIST;
  }

  /**
   * Created once per instance, so each initialize call on that instance registers this same
   * provider object.
   */
  private DynamicMenuItemsProvider m_DynamicMenuItemsProvider = 
    new DynamicMenuItemsProvider();
}
