/*
 * Builds two context-menu actions for the layout editor, one for editing a sub node and one for
 * choosing an alternative page root, and acts as the controller that updates them. Each action is
 * created on first request and cached in a static field. It carries a node filter under a shared
 * property key and gets a SubNodeController attached. The IDE then calls update, which asks
 * SubNodeUtils whether the current layout view offers the menu. The answer goes into the action's
 * show-hide and toolbar properties, and the fly-out submenu is built once.
 */
package oracle.jdevimpl.webapp.editor.subnodes;

import javax.swing.JMenu;

import oracle.bali.share.nls.StringUtils;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuManager;
import oracle.jdeveloper.JDeveloperMenuConstants;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.WebAppEditor;

import org.w3c.dom.Node;

public class SubNodeController implements Controller
{
  /**
   * Property keys stored on the actions: the first holds the node filter, and the second is set to
   * TRUE only on the alternative-root action.
   */
  static final String SUBNODE_EDIT_NODE_FILTER = "ve.edit.subnode.filter";
  static final String SUBNODE_EDIT_SET_ROOT_FLAG = "ve.edit.subnode.setroot";
   
  /**
   * Cached action instances; each stays null until its getter first runs and is then reused by
   * every later call.
   */
  private static IdeAction s_SubNodeEditAction;
  private static IdeAction s_AltPageRootEditAction;
  
  public static IdeAction getSubNodeEditAction()
  {
    // Only the first call builds the action, so the filter and the controller are attached once
    // per action.
    if (s_SubNodeEditAction == null)
    {
        //////////////////////////////////////////////////////////////////////
        // SubNode Edit Action
        int subNodeEditCmdID = Ide.findOrCreateCmdID("ve.edit.subnode");
        // The same resource string is passed as the label and as the source of the mnemonic key
        // code, so both follow that text.
        s_SubNodeEditAction = EditorKeys.getAction(
                                    subNodeEditCmdID, 
                                    VisualArb.getString(48),
                                    StringUtils.getMnemonicKeyCode(
                                      VisualArb.getString(48)),
                                    null,
                                    -1,
                                    null,
                                    true,
                                    null,
                                    null);
        
        s_SubNodeEditAction.setMenuWeight(JDeveloperMenuConstants.WEIGHT_DESIGN_FACETS);
        
        //  Node filter for determining whether an action is enabled when a source node is right clicked.
        s_SubNodeEditAction.putValueDirectly(SubNodeController.SUBNODE_EDIT_NODE_FILTER, 
                new LayoutViewNodeFilter()
                {
                    // Filter consulted for a right-clicked source node; it asks the view's
                    // metadata resolver and returns 1 when the node is sub-node editable,
                    // otherwise 2.
                    @Override
                    public short acceptNode(Node sourceNode)
                    {
                        WebAppMetadataResolver resolver = getView().getWebAppMetadataResolver();
                        short showStatus = 2;
                        
                        if (resolver.isSubNodeEditable(sourceNode) )
                        {
                            showStatus = 1;
                        }

                        return showStatus;
                    }
                });

         
        // SubNodeController has no fields, so a fresh instance per action carries no shared state.
        s_SubNodeEditAction.addController(new SubNodeController());
    }
    return s_SubNodeEditAction;
  }
  
  public static IdeAction getAlternativePageRootEditAction()
  {
    if (s_AltPageRootEditAction == null)
    {
        //////////////////////////////////////////////////////////////////////
        // Page Root Edit Action
        int altPageRootEditCmdID = Ide.findOrCreateCmdID("ve.edit.alternativeroot");
        // Built the same way as the sub-node action, but it also gets SUBNODE_EDIT_SET_ROOT_FLAG
        // and its filter uses a different resolver check.
        s_AltPageRootEditAction = EditorKeys.getAction(
                                          altPageRootEditCmdID, 
                                          VisualArb.getString(49),
                                          StringUtils.getMnemonicKeyCode(
                                            VisualArb.getString(49)),
                                          null,
                                          -1,
                                          null,
                                          true,
                                          null,
                                          null);
        
        s_AltPageRootEditAction.setMenuWeight(JDeveloperMenuConstants.WEIGHT_DESIGN_FACETS);
        
        s_AltPageRootEditAction.putValueDirectly(SubNodeController.SUBNODE_EDIT_SET_ROOT_FLAG, Boolean.TRUE);
        
        //  Node filter for determining whether an action is enabled when a source node is right clicked.
        s_AltPageRootEditAction.putValueDirectly(SubNodeController.SUBNODE_EDIT_NODE_FILTER, 
                new LayoutViewNodeFilter()
                {
                    // Same 1-or-2 result as the sub-node filter, but the test is whether the node
                    // could become a display root.
                    @Override
                    public short acceptNode(Node sourceNode)
                    {
                        WebAppMetadataResolver resolver = getView().getWebAppMetadataResolver();
                        short showStatus = 2;
                        
                        if (resolver.isPotentialDisplayRoot(sourceNode))
                        {
                            showStatus = 1;
                        }

                        return showStatus;
                    }
                });

        
        s_AltPageRootEditAction.addController(new SubNodeController());
    }
    return s_AltPageRootEditAction;
  }
  
  /**
   * SubNode actions are not handled here.
   *
   * @param subMenuAction   The SubNode IDEAction.
   * @param context         The current editor context
   * @return         always false, so the event is passed on
   */
  @Override
  public boolean handleEvent(IdeAction subMenuAction, Context context)
  {
      return false;
  }


  /**
   *  This method updates all SubNode Action related menus      
   *  
   * @param subMenuAction   The SubNode IDEAction.
   * @param context         The current editor context
   * @return returns true always
   */
  @Override
  public boolean update(IdeAction subMenuAction, Context context)
  {
      // enable never changes, so the action is always left enabled; only the show-hide and toolbar
      // properties vary with the view.
      boolean enable = true;
      JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);

      // With no XML context or no LayoutXmlView, both properties keep whatever values an earlier
      // update stored.
      if ( xmlContext != null ) 
      {
          XmlView xmlview = xmlContext.getView(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
          LayoutXmlView view = null;
          
          if (xmlview instanceof LayoutXmlView)
              view =  (LayoutXmlView)xmlview;
          
          if (view != null)
          {
              // SubNodeUtils.updateMenu decides whether the current view offers this action; false
              // hides the command from the show-hide menu and the toolbar.
              if (!SubNodeUtils.updateMenu(view, subMenuAction))
              {
                  subMenuAction.putValueDirectly("show-hide-cmd-enabled", Boolean.FALSE);
                  subMenuAction.putValueDirectly("toolbar-enabled", Boolean.FALSE);
              }
              else
              {
                  // On a true result the submenu is built first (only once) and then the command
                  // is marked enabled.
                  setSubmenuProperty(Ide.getMenubar(), subMenuAction);
                
                  subMenuAction.putValueDirectly("show-hide-cmd-enabled", Boolean.TRUE);
                  subMenuAction.putValueDirectly("toolbar-enabled", Boolean.TRUE);
              }
          }
      }
      subMenuAction.setEnabled(enable);
      
      return true;
  }

  /**
   * Creates the fly-out submenu only when none is stored on the action yet, so later updates reuse
   * the same JMenu.
   */
  private void setSubmenuProperty(MenuManager mgr, IdeAction subMenuAction)
  {
      //  Initialize the sub-menu used in the fly-out
      if (subMenuAction.getValue("show-hide-submenu-component") == null)
      {
          JMenu subNodeEditingSubMenu = SubNodeUtils.createSubmenu(mgr, subMenuAction);
          subMenuAction.putValueDirectly("show-hide-submenu-component", subNodeEditingSubMenu);
      }
  }
}
