/*
 * Routes IDE commands to the actions of the XML GUI that is active for the current view. When that
 * GUI does not take a command, it falls back to the web-app editor's toolbar controller. The
 * static block creates the delete-previous command, and initActionMappings maps XML action names
 * to IDE command IDs with their context-menu placement. handleEvent and update share one pattern:
 * in a hosted XML view they try the XML side first and ask the toolbar controller only on a false
 * result. getXmlGuiIfActive accepts a hosted GUI only when it is owned by the very view the IDE
 * has current.
 */
package oracle.jdevimpl.webapp.controller;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.JDevViewHostedGui;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.gui.jdev.XmlController;
import oracle.bali.xml.gui.jdev.XmlGuiHostedJDevView;
import oracle.bali.xml.model.XmlUsage;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuConstants;
import oracle.ide.view.View;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.common.addins.SelectContainerSupport;
import oracle.jdevimpl.webapp.editor.WebAppEditor;

public class IdeController extends XmlController
{
  public static final String EXPAND_SELECTION_UP_CMD = "expand-selection-up";
  public static final String EXPAND_SELECTION_DOWN_CMD = "expand-selection-down";
  public static final String EXPAND_SELECTION_LEFT_CMD = "expand-selection-left";
  public static final String EXPAND_SELECTION_RIGHT_CMD = "expand-selection-right";
  public static final String SELECT_CONTAINER_CMD = "select-container";

  /*
   * These are definitions for context-menu items
   */
  static final int IDE_DEL_PREV_CMD_ID = Ide.findOrCreateCmdID("ve-delete-previous");;
  /**
   * Reuses the select-container command ID held by SelectContainerSupport, so both register
   * against one IDE command.
   */
  static final int IDE_SEL_CONT_CMD_ID;
  
  static {
    // The command ID comes from the field initializer, which runs before this block, so it exists
    // when the editor action and key binding are set up here.
    String name = VisualArb.getString(179);
    EditorKeys.getAction(IDE_DEL_PREV_CMD_ID, name);
    // Backspace, the accelerator of the view's "delete_previous" action, runs the command
    EditorKeys.bind(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), IDE_DEL_PREV_CMD_ID);
    IDE_SEL_CONT_CMD_ID = SelectContainerSupport.IDE_SEL_CONT_CMD_ID;
  }

  public IdeController(XmlUsage xmlUsage)
  {
    super(xmlUsage, null);
  }

  @Override
  protected void initActionMappings()
  {
    // init the list of StandardActions as reasonable defaults
    super.initActionMappings();

    // Each call ties an XML action name to an IDE command ID and gives the context-menu section
    // and the weight at which the command is placed.
    registerActionMapping("select_all", 22,
                          MenuConstants.SECTION_EDIT_CTXT_MENU,
                          MenuConstants.WEIGHT_EDIT_SELECT_ALL);
    
    // re-map select all?
    registerActionMapping("select_all", 22,
                          MenuConstants.SECTION_EDIT_CTXT_MENU,
                          MenuConstants.WEIGHT_EDIT_SELECT_ALL);

    // re-map standard select container for the IDE
    registerActionMapping(SELECT_CONTAINER_CMD, IDE_SEL_CONT_CMD_ID,
                          MenuConstants.decrement(SECTION_INSERTION_CTXT_MENU),
                          1.0f);
    
    // register action for 'delete_previous' command
    registerActionMapping("delete_previous", IDE_DEL_PREV_CMD_ID,
                          MenuConstants.SECTION_EDIT_CTXT_MENU,
                          MenuConstants.WEIGHT_EDIT_DELETE);


    // register paste command
    registerActionMapping("webapp_paste", 19,
                          MenuConstants.SECTION_EDIT_CTXT_MENU, MenuConstants.WEIGHT_EDIT_PASTE);
  }
    
  /**
   * Returns true when some handler ran the command. In a hosted XML view, an unhandled command
   * goes on to the WebAppEditor's toolbar controller, and the result is false if the view is not a
   * WebAppEditor. In any other context only the XML action is tried.
   */
  public boolean handleEvent(final IdeAction ideAction, Context ideContext)
  {
    oracle.ide.controller.Controller tbController = getToolbarController(ideContext);     
    if (isJdevXmlContext(ideContext))
    {
      if(!_handleEvent(ideAction, ideContext))
        return tbController == null ? false : tbController.handleEvent(ideAction, ideContext);
      else
        return true;
    }
    
    return _handleEvent(ideAction, ideContext);
  }
  
  /**
   * Runs the XML action mapped to the IDE action in the active GUI only when that action exists
   * and is enabled. A disabled action leaves the command unhandled, so handleEvent may pass it on.
   */
  private boolean _handleEvent(final IdeAction ideAction, Context ideContext)
  {
    boolean handled = false;
    XmlGui gui = getXmlGuiIfActive(ideContext);
    
    if (gui != null)
    {
      Action action = getXmlActionForIdeAction(gui, ideAction);
      
      if (action != null && action.isEnabled())
      {
        // check if we can use the original event if available
        ActionEvent event = null;
        if (ideContext.getEvent() instanceof ActionEvent)
          event = (ActionEvent)ideContext.getEvent();
        
        // otherwise create a new event with this controller as source
        event = event == null ? new ActionEvent(this, ideAction.getCommandId(), "" ) : event;
        // A synthetic event carries the IDE command ID as its event ID and an empty command
        // string.
        action.actionPerformed(event);
        handled = true;
      }
    }
    return handled;
  }

  @Override
  public boolean update(IdeAction action, Context ideContext)
  {
    oracle.ide.controller.Controller tbController = getToolbarController(ideContext);
    if (isJdevXmlContext(ideContext))
    {
      if(!super.update(action, ideContext))
         return tbController == null ? false : tbController.update(action, ideContext);
      else
        return true;
    }
    return super.update(action, ideContext);
  }
  
  /**
   * Determines whether the specified <code>Context</code> has a corresponding, 
   * active, <code>XmlGui</code>, and if so, returns the corresponding
   * <code>XmlGui</code>. 
   * @see oracle.bali.xml.gui.jdev.XmlController#getXmlGuiIfActive(oracle.ide.Context)
   * @param ideContext
   * @return an instance of <code>oracle.bali.xml.gui.XmlGui</code> that corresponds
   * to the selected view in the IDE; otherwise null. 
   */
  @Override
  protected XmlGui getXmlGuiIfActive(Context ideContext) {
    XmlGui activeGui = null;
    
    // first attempt to get the current view in Jdev
    View ideView = getJDevView(ideContext);
    
    // perhaps we are hosted?
    if (ideView instanceof XmlGuiHostedJDevView) {
      XmlGuiHostedJDevView xmlView = (XmlGuiHostedJDevView)ideView;
      XmlGui ownersGui = xmlView.getCurrentXmlGui();
      
      if (ownersGui != null) {
        JDevXmlContext context = (JDevXmlContext)ownersGui.getGuiContext();
        
        // check gui, gui context, hosted gui and matching usage
        if (context != null) {
          // A hosted GUI is taken only if the context's active GUI is a JDevViewHostedGui whose
          // owning view is the same object as the IDE's current view, and it is also the context's
          // GUI for this controller's usage. Any failed check leaves activeGui null and falls
          // through to the inherited lookup.
          XmlGui owningGui = context.getActiveGui();
          if (owningGui instanceof JDevViewHostedGui) {
            JDevViewHostedGui jdevHosted = (JDevViewHostedGui)owningGui;
            View oView= jdevHosted.getOwningJDevView();
            if (oView == ideView) {
              XmlGui owningXmlGui = context.getGui(getXmlUsage());
              if (owningXmlGui == owningGui) {
                activeGui = owningGui;
              }
            }
          }
        }
      }
    }

    if (activeGui != null) {
      return activeGui;
    }
    else {
    
    // fall back case 
     activeGui =  super.getXmlGuiIfActive (ideContext);     
    }
    return activeGui;
  }
  
  /**
   * True only when the current view hosts XML GUIs and has one at the moment. Unlike
   * getXmlGuiIfActive, it checks neither the owning view nor the usage.
   */
  protected boolean isJdevXmlContext(Context context) {
    // first attempt to get the current view in Jdev
    View ideView = getJDevView(context);
    
    // perhaps we are hosted?
    boolean isjdevxmlcontext = false;
    if (ideView instanceof XmlGuiHostedJDevView) {
      XmlGuiHostedJDevView xmlView = (XmlGuiHostedJDevView)ideView;
      XmlGui ownerGui = xmlView.getCurrentXmlGui();
      isjdevxmlcontext = ownerGui != null ? true: false;
      
    }
    return isjdevxmlcontext;
  }
  
  /**
   * Resolves the editor from context.getView rather than getJDevView, and returns null for a null
   * context or for a view that is not a WebAppEditor.
   */
  private static WebAppEditor getEditor(Context context){
    if (context != null) {
      return getEditor(context.getView());
    }
    return null;
  }
  
  private static WebAppEditor getEditor(View view){
    if ((view != null) && (view instanceof WebAppEditor)) {
      return (WebAppEditor) view;
    }
    return null;
  }
  
  /**
   * Null when there is no WebAppEditor, in which case handleEvent and update return false.
   */
  private static oracle.ide.controller.Controller getToolbarController(Context context)
  {
    oracle.ide.controller.Controller ctrl = null;
    WebAppEditor editor = getEditor(context);
    if (editor != null)
      ctrl = editor.getToolbarController();
    return ctrl;
  }
}
