package oracle.jdevimpl.webapp.editor;

import javax.swing.JComponent;

import oracle.ide.Context;
import oracle.ide.controller.MenuManager;

/**
 * Interface which must be implemented to get access to the 
 * design view's menu. 
 */
public interface DesignMenuProvider {
  /**
   * Returns the menu items for the design view's context menu.
  */
  public JComponent[] buildMenu(MenuManager menuManager, WebAppEditor editor, Context cx);
  
  /**
   * Called to release anything buildMenu created.
   */
  public void disposeDesignMenu();
}
