/*
 * Provides the web-app restart action as the reload action, only for the JSP designer toolbar,
 * giving it a fixed menu weight.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuConstants;
import oracle.jdevimpl.webapp.editor.extensions.ReloadButtonExtension;

class RestartWebAppActionProvider implements ReloadButtonExtension.ReloadActionProvider
{
  private static float MENU_WEIGHT = MenuConstants.increment(1.0F);
  
  RestartWebAppActionProvider(IdeAction bounceWebAppAction)
  {
    m_BounceWebAppAction = bounceWebAppAction;
    // The weight is stored directly on the shared action, so it affects every place the action
    // appears.
    m_BounceWebAppAction.putValueDirectly("menu-weight", MENU_WEIGHT);
  }
  
  @Override
  public IdeAction getReloadAction(String toolbarID)
  {
    // Other toolbars get null and so no reload action from this provider.
    if ("Designer.Jsp.Toolbar".equals(toolbarID))
      return m_BounceWebAppAction;
    
    return null;
  }
  
  private final IdeAction m_BounceWebAppAction;
}
