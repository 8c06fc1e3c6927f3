/*
 * Adds two designer actions to the show-in-designer support: one resets every design-time
 * show/hide attribute of the layout view, and one hides the selected components. Each action's
 * controller enables it in update only when the context view is a WebAppEditor that already has a
 * layout view. In handleEvent it finds the LayoutXmlView through the XML context, does the work
 * under that view's read lock, and then invokes a ShowHideUndoRedoCommand through the
 * CommandProcessor so the change can be undone. The actions exist in the IDE only after initialize
 * has been called.
 */
package oracle.jdevimpl.webapp.editor;

import java.util.Map;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.Selection;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Command;
import oracle.ide.controller.CommandProcessor;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.view.View;
import oracle.jdeveloper.webapp.XMLSourceNodeDelegateIdentifierUtils;
import oracle.jdeveloper.webapp.XMLSourceNodeDelegateIdentifiers;
import oracle.jdeveloper.webapp.designer.ShowInDesignerSupport;
import oracle.jdevimpl.webapp.common.ShowHideContextualActionProvider;
import oracle.jdevimpl.webapp.common.ShowHideUndoRedoCommand;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.common.action.EditorKeys;

import org.w3c.dom.Node;

public class ShowHideExtension {

    /**
     * Menu section of the show/hide actions.
     */
    public static final Float DYNAMICUI_EXTENSION_SECTION = 3F;
    
    /**
    * This ID can be used for a Command
    * that needs care of enable/disable the show unrendered command
    */
    public static final int SHOW_NON_RENDERED_COMPONENTS_CMD_ID =
                    Ide.findOrCreateCmdID("ViewShowSupport.SHOW_NON_RENDERED_COMPONENTS_CMD_ID");


    /**
     * Command id looked up by name, like the one above; it identifies both the hide action and the
     * undo/redo command created after hiding.
     */
    public static final int HIDE_SELECTED_COMPONENTS_CMD_ID =
                    Ide.findOrCreateCmdID("ViewShowSupport.HIDE_SELECTED_COMPONENTS_CMD_ID");


    /**
     * Builds both actions through their factory methods and passes each to the
     * ShowInDesignerSupport singleton's addAction.
     */
    public void initialize()
    {
        ShowInDesignerSupport viewShowSupport = ShowInDesignerSupport.getInstance();

        viewShowSupport.addAction(createShowNonRenderedComponentsAction());
        viewShowSupport.addAction(createHideSelectedComponentsAction());
    }

    private static IdeAction createShowNonRenderedComponentsAction()
    {
        // The label and shortcut come from VisualArb resource indexes 27 and 28; string 27 is also
        // the name of the undo command registered in registerUndoRedoCommandForClearSettings.
        IdeAction action = EditorKeys.getAction(SHOW_NON_RENDERED_COMPONENTS_CMD_ID,
                                                VisualArb.getString(27),
                                                VisualArb.getInteger(28) /*shortcut*/,
                                                VisualArb.getInstance(),
                                                -1 /*smallicon*/,
                                                null /*largeicon*/,
                                                true /*toolbar*/,
                                                null /*accel*/,
                                                null /*subtype*/);

        // Both actions use DYNAMICUI_EXTENSION_SECTION, so they share one menu section.
        action.putValueDirectly("toolbar-enabled", Boolean.TRUE);
        action.putValueDirectly("menu-section-id", DYNAMICUI_EXTENSION_SECTION);

        action.addController(new Controller() {

              public boolean update(IdeAction action, Context context) {
                  View view = context != null ? context.getView() : null;
                  // show-hide-cmd-enabled records only whether the context node is a JSP or
                  // Facelet source; it is stored apart from setEnabled, which depends on the
                  // layout view alone.
                  if (XMLSourceNodeDelegateIdentifierUtils.isNode(context.getNode(), context,
                              XMLSourceNodeDelegateIdentifiers.JSP_AND_FACELET_IDENTIFIERS)) {
                      action.putValueDirectly("show-hide-cmd-enabled", Boolean.TRUE);
                  } else {
                      action.putValueDirectly("show-hide-cmd-enabled", Boolean.FALSE);
                  }

                  // support upgrade scenario where layout editor may not exist
                  // (lazy initialization)
                  if (view instanceof WebAppEditor)
                  {
                    if ((((WebAppEditor)view).getLayoutView() == null)){
                      action.setEnabled(false);
                      return true;
                    }
                  } else {
                      action.setEnabled(false);
                      return true;
                  }
                  // After the early returns lView is not null, so enable is decided by
                  // isDesignTimeAttrsSet alone: a layout view with no design-time attributes set
                  // leaves nothing to reset and disables the action.
                  LayoutXmlView lView = null;
                  if (view instanceof WebAppEditor) {
                      lView = ((WebAppEditor)view).getLayoutView();
                  }
                  boolean enable = lView != null;
                  if ((lView != null) && (!lView.isDesignTimeAttrsSet())) {
                      enable = false;
                  }
                  action.setEnabled(enable);
                return true;
              }

            /*
            * On invoking the show command
            * - It is checked that xmlContext is not null
            * - All design time attributes of the layout view are reset
            * - Registers Undo Redo Command
            */
            public boolean handleEvent(IdeAction action, Context context) {
                // The active view is used if it is a LayoutXmlView; otherwise the layout editor
                // view is fetched by key. It returns false only when there is no XML context or
                // active view, and true even when no layout view is found.
                JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);
                if (xmlContext != null && xmlContext.getActiveView() != null) {
                    LayoutXmlView lView = null;
                    if (xmlContext.getActiveView() instanceof LayoutXmlView) {
                        lView = (LayoutXmlView) xmlContext.getActiveView();
                    } else {
                        lView = (LayoutXmlView) xmlContext.getView(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
                    }
                    if (lView != null) {
                        try {
                            lView.acquireReadLock();
                            // resetAllDesignTimeAttrs returns a map from each node to its
                            // attribute names and values; that map becomes the undo command's
                            // data.
                            Map<Node, Map<String, String>> copyAttrMap =
                                    lView.resetAllDesignTimeAttrs();
                            registerUndoRedoCommandForClearSettings(context, copyAttrMap);
                        } finally {
                            lView.releaseReadLock();
                        }
                    }
                    return true;
                }
                return false;
            }
        }
        );
        return action;
    }

    /**
     * Built the same way as the show action, but it uses resource indexes 29 and 30 and its update
     * also inspects the selection.
     */
    private static IdeAction createHideSelectedComponentsAction()
    {
        IdeAction action = EditorKeys.getAction(HIDE_SELECTED_COMPONENTS_CMD_ID,
                                                VisualArb.getString(29),
                                                VisualArb.getInteger(30) /*shortcut*/,
                                                VisualArb.getInstance(),
                                                -1 /*smallicon*/,
                                                null /*largeicon*/,
                                                true /*toolbar*/,
                                                null /*accel*/,
                                                null /*subtype*/);

        action.putValueDirectly("toolbar-enabled", Boolean.TRUE);
        action.putValueDirectly("menu-section-id", DYNAMICUI_EXTENSION_SECTION);

        action.addController(new Controller() {

              public boolean update(IdeAction action, Context context) {
                  View view = context != null ? context.getView() : null;
                  if (XMLSourceNodeDelegateIdentifierUtils.isNode(context.getNode(), context,
                              XMLSourceNodeDelegateIdentifiers.JSP_AND_FACELET_IDENTIFIERS)) {
                      action.putValueDirectly("show-hide-cmd-enabled", Boolean.TRUE);
                  } else {
                      action.putValueDirectly("show-hide-cmd-enabled", Boolean.FALSE);
                  }
                  
                  // support upgrade scenario where layout editor may not exist
                  // (lazy initialization)
                  if (view instanceof WebAppEditor)
                  {
                    if ((((WebAppEditor)view).getLayoutView() == null)){
                      action.setEnabled(false);
                      return true;
                    }
                  } else {
                      action.setEnabled(false);
                      return true;
                  }
                                    
                              
                  LayoutXmlView lView = null;
                  if (view instanceof WebAppEditor) {
                      lView = ((WebAppEditor)view).getLayoutView();
                  } 
                  boolean enable = lView != null;
                  if (lView != null) {  
                      try {
                          lView.acquireReadLock();
                          // check whether component has show/hide attribute and is visible
                          Selection selection = lView.getSelection();
                          // A first guess from the selection's shape. Example: the caret sits
                          // inside one selected element, so the count is 1 and the cursor is not
                          // null; enable becomes false, then becomes true again because the
                          // selection contains the cursor's container node. A range selection that
                          // fails none of the four tests skips this block and sets enable to true.
                          if((selection.isEmpty()) ||
                              ((selection.getSelectedNodesCount() == 1) &&
                                 (selection.getCursorLocation() != null)) ||
                                 (!selection.hasRangeSelection()) || 
                                 selection.getSelectedNodesArray().length == 0){
                              enable = false;
                              DomPosition pos = selection.getCursorLocation();
                              if(pos != null) {
                                  Node firstNode = selection.getFirstSelectedNode();
                                  if (firstNode != null &&
                                      selection.contains(pos.getContainerNode())) {
                                      enable = true;
                                  }
                              }
                          }
                          else if(selection.hasRangeSelection())
                             enable = true;
                          // Selected nodes with a show/hide attribute for which hiding is allowed
                          // override the guess above. A value that is missing or not "false" means
                          // the node is still shown, so the loop enables the action and stops; a
                          // "false" value disables it and the loop goes on. Example: the first
                          // node has "false" and the second has none, so the result is false and
                          // then true, and the action ends enabled. Nodes without an attribute
                          // name leave enable unchanged.
                          WebAppMetadataResolver res = lView.getWebAppMetadataResolver();
                          Node nodes[] = selection.getSelectedNodesArray();
                          if ((nodes!=null) &&  (nodes.length>0)) {
                              for(Node node : nodes){
                                  XmlKey key = res.getNodeXmlKey(node);
                                  String attrName = res.getShowHideAttributeName(node,key);
                                  if(attrName!=null) {
                                      String attr = lView.getDesignTimeAttrValue(node, attrName);
                                      if(res.isShowHideAllowed(node,key)){
                                            if((attr == null) || (!attr.equals("false"))){
                                                enable = true;
                                                break;
                                            } else {
                                                enable = false;
                                            }
                                      }
                                  }
                              }
                          }
                      } finally {
                          lView.releaseReadLock();
                      }    
                  }
                  action.setEnabled(enable);
                  return true;
              }

            /*
            * On handling hide selected component
            * - Get Selected nodes
            * - Hide these selected components
            * - Register Undo Command
            */
            public boolean handleEvent(IdeAction action, Context context) {
                JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);
                if (xmlContext != null && xmlContext.getActiveView() != null) {
                    LayoutXmlView lView = null;
                    if (xmlContext.getActiveView() instanceof LayoutXmlView) {
                        lView = (LayoutXmlView) xmlContext.getActiveView();
                    } else {
                        lView = (LayoutXmlView) xmlContext.getView(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
                    }
                    if (lView != null) {
                        Node[] nodes = null;

                        // The read lock is held while the components are hidden and the selected
                        // nodes are read. The undo command is registered only after the lock is
                        // released, and it uses the node array captured here.
                        lView.acquireReadLock();
                        try {
                            // Hide Selected Components
                            ShowHideContextualActionProvider.hideSelectedComponents(lView);
                            nodes = lView.getSelection().getSelectedNodesArray();
                        } finally {
                            lView.releaseReadLock();
                        }

                        // Register a undo/redo command
                        ShowHideExtension.registerUndoRedoCommandForHidingComponents(context,
                                                                                     nodes);
                    }
                    // Returns true even when no layout view was found, the same as the show
                    // action's handler.
                    return true;
                }
                return false;
            }
        }
        );
        return action;
     }

    /**
     * A ShowHideUndoRedoCommand is created and registered with the Command
     * Processor.
     * @param context
     * @param nodes
     */
    private static void registerUndoRedoCommandForHidingComponents(final Context context,
                                                                   final Node[] nodes) {
        // The command uses the hide command id and label 29, and its data is the node array
        // captured by the handler. An exception from invoke is caught and dropped, so it never
        // reaches the action handler.
        Command command =
            new ShowHideUndoRedoCommand(HIDE_SELECTED_COMPONENTS_CMD_ID,
                                        VisualArb.getString(29));
        command.setContext(context);
        command.setData(nodes);

        // Register the command with the command processor
        try {
            CommandProcessor.getInstance().invoke(command);
        } catch (Exception ignored) {
        }
    }

    /**
     * A ShowHideUndoRedoCommand is created and registered with the Command
     * Processor.
     * @param context
     * @param map
     */
    private static void registerUndoRedoCommandForClearSettings(final Context context,
                                                                Map<Node, Map<String,
                                                                String>> map) {

        // The same as for hiding, but the command uses the show command id and label 27, and its
        // data is the node-to-attributes map from resetAllDesignTimeAttrs.
        Command command =
            new ShowHideUndoRedoCommand(SHOW_NON_RENDERED_COMPONENTS_CMD_ID,
                                        VisualArb.getString(27));
        command.setContext(context);
        command.setData(map); 

        // Register the command with the command processor
        try {
            CommandProcessor.getInstance().invoke(command);
        } catch (Exception ignored) {
        }
    }
}
