/*
 * Adds the sub-node editing fly-out to a context menu when the layout view is shown and
 * SubNodeUtils allows it, and empties that fly-out when the menu closes. Each listener serves one
 * action and builds its submenu once. It keeps the submenu in a field and in the action's submenu
 * property.
 */
package oracle.jdevimpl.webapp.editor.subnodes;

import javax.swing.JMenu;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Context;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuManager;
import oracle.jdeveloper.JDeveloperMenuConstants;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.WebAppEditor;

public class SubNodeMenuListener implements ContextMenuListener
{
  private JMenu m_SubNodeEditingSubMenu;
  private IdeAction m_SubMenuAction;

  public SubNodeMenuListener(IdeAction subnode)
  {
      m_SubMenuAction = subnode;
  }

  public void menuWillShow(ContextMenu popup)
  {

      Context context = popup.getContext();

      // Any missing link from the context to the layout view leaves the menu unchanged.
      if (context == null)
      {
          return;
      }
  
      JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);
      if (xmlContext == null)
      {
          return;
      }
      
      LayoutXmlView view = (LayoutXmlView)xmlContext.getView(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
      if (view == null)
      {
          return;
      }
      
      // The submenu is added only while the view's GUI exists and is visible.
      if (view.getViewContext().isGuiCreated() &&
             view.getViewContext().getGui().isShown() )
      {
          
          if (SubNodeUtils.updateMenu(view, m_SubMenuAction))
          {
              popup.add(getSubmenu(popup), JDeveloperMenuConstants.SECTION_DYNAMIC_CTXT_MENU);
          }
      }
  }

  public void menuWillHide(ContextMenu contextMenu)
    {
          if (m_SubNodeEditingSubMenu != null)
          {
            // Only the items are removed; the JMenu itself is kept for the next show.
            m_SubNodeEditingSubMenu.removeAll();
          }
    }

    public boolean handleDefaultAction(Context context)
    {
      return false;
    }
    

  private JMenu getSubmenu(MenuManager mgr)
  {
      if (m_SubNodeEditingSubMenu == null)
      {
          // This listener checks its own field, not the action property, so its submenu replaces
          // any that the controller stored under the same key.
          m_SubNodeEditingSubMenu = SubNodeUtils.createSubmenu(mgr, m_SubMenuAction);
          m_SubMenuAction.putValueDirectly("show-hide-submenu-component", m_SubNodeEditingSubMenu);
      }

      return m_SubNodeEditingSubMenu;
  }
}
