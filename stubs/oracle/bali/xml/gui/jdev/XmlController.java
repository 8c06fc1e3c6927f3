// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.jdev;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuConstants;
import oracle.ide.editor.EditorManager;
import oracle.ide.view.View;

/**
 * Routes IDE actions to the actions of the XML GUI of one usage: each IDE command id is mapped
 * to the name of a view action; when the IDE view of the action's context hosts a GUI of the
 * usage, the IDE action runs (and is enabled like) that GUI's action. Mappings made with a
 * context-menu section also put the IDE action into the editors' context menu.
 */
public class XmlController implements Controller
{
  /** The context-menu section of the insertion actions. */
  public static final float SECTION_INSERTION_CTXT_MENU = 3.0f;

  public XmlController(XmlUsage usage, Class<? extends XmlGui> guiClass)
  {
    _usage = usage;
    _guiClass = guiClass;
  }

  public XmlUsage getXmlUsage()
  {
    return _usage;
  }

  /** The controller registered for the usage, or null. */
  public static XmlController getXmlController(XmlUsage usage)
  {
    synchronized (_sControllers)
    {
      return _sControllers.get(usage);
    }
  }

  /** Registers the controller for its usage and puts its actions into the context menu. */
  public static void registerXmlController(XmlController controller, ContextMenu contextMenu)
  {
    synchronized (_sControllers)
    {
      _sControllers.put(controller.getXmlUsage(), controller);
    }
    controller.ensureActionMappings();
    if (contextMenu != null)
      contextMenu.addContextMenuListener(controller._menuListener);
  }

  /**
   * Subclasses register their action mappings here. The host's edit commands run the view's
   * undo, redo, cut, copy, paste, delete ("clear") and select-all actions; cut and copy also go
   * into the context menu.
   */
  protected void initActionMappings()
  {
    registerActionMapping("undo", Ide.UNDO_CMD_ID);
    registerActionMapping("redo", Ide.REDO_CMD_ID);
    registerActionMapping("cut", Ide.CUT_CMD_ID, MenuConstants.SECTION_EDIT_CTXT_MENU,
                          MenuConstants.decrement(MenuConstants.decrement(MenuConstants.WEIGHT_EDIT_DELETE)));
    registerActionMapping("copy", Ide.COPY_CMD_ID, MenuConstants.SECTION_EDIT_CTXT_MENU,
                          MenuConstants.decrement(MenuConstants.WEIGHT_EDIT_DELETE));
    registerActionMapping("paste", Ide.PASTE_CMD_ID);
    registerActionMapping("clear", Ide.DELETE_CMD_ID);
    registerActionMapping("select_all", Ide.SELECT_ALL_CMD_ID);
  }

  public void registerActionMapping(String actionName, int ideCmdId)
  {
    registerActionMapping(actionName, ideCmdId, Float.NaN, Float.NaN);
  }

  /** Maps the IDE command to the view action; a section (not NaN) puts it in the context menu. */
  public void registerActionMapping(String actionName, int ideCmdId, float section, float weight)
  {
    _mappings.put(ideCmdId, new Mapping(actionName, section, weight));
    IdeAction ideAction = IdeAction.find(ideCmdId);
    if (ideAction == null)
      ideAction = IdeAction.get(ideCmdId, null, null); // labelled by the GUI's action on update
    ideAction.removeController(this);
    ideAction.addController(this);
  }

  /** The GUI's action that the IDE action is mapped to, or null. */
  protected Action getXmlActionForIdeAction(XmlGui gui, IdeAction ideAction)
  {
    Mapping mapping = _mappings.get(ideAction.getCommandId());
    return (mapping == null || gui == null) ? null : gui.getAction(mapping.actionName);
  }

  /** The IDE view of the context (the current editor if the context has none). */
  protected View getJDevView(Context ideContext)
  {
    View view = (ideContext == null) ? null : ideContext.getView();
    return (view != null) ? view : EditorManager.getEditorManager().getCurrentEditor();
  }

  /** The GUI of this controller's usage that the context's view hosts, or null. */
  protected XmlGui getXmlGuiIfActive(Context ideContext)
  {
    View view = getJDevView(ideContext);
    if (!(view instanceof XmlGuiHostedJDevView))
      return null;
    XmlGui gui = ((XmlGuiHostedJDevView)view).getCurrentXmlGui();
    if (gui == null || (_guiClass != null && !_guiClass.isInstance(gui)))
      return null;
    XmlView xmlView = gui.getView();
    if (xmlView != null && xmlView.getUsage() != null && !xmlView.getUsage().equals(_usage))
      return null;
    return gui;
  }

  public boolean handleEvent(IdeAction ideAction, Context ideContext)
  {
    XmlGui gui = getXmlGuiIfActive(ideContext);
    Action action = getXmlActionForIdeAction(gui, ideAction);
    if (action == null || !action.isEnabled())
      return false;
    ActionEvent event = (ideContext != null && ideContext.getEvent() instanceof ActionEvent) ?
      (ActionEvent)ideContext.getEvent() :
      new ActionEvent(this, ideAction.getCommandId(), "");
    action.actionPerformed(event);
    return true;
  }

  public boolean update(IdeAction ideAction, Context ideContext)
  {
    XmlGui gui = getXmlGuiIfActive(ideContext);
    Action action = getXmlActionForIdeAction(gui, ideAction);
    if (action == null)
      return false;
    ideAction.setEnabled(action.isEnabled());
    if (ideAction.getValue(Action.NAME) == null)
    {
      ideAction.putValue(Action.NAME, action.getValue(Action.NAME));
      ideAction.putValue(Action.MNEMONIC_KEY, action.getValue(Action.MNEMONIC_KEY));
    }
    return true;
  }

  private void ensureActionMappings()
  {
    if (_mappingsInitialized)
      return;
    _mappingsInitialized = true;
    initActionMappings();
  }

  private final ContextMenuListener _menuListener = new ContextMenuListener()
  {
    public void menuWillShow(ContextMenu popup)
    {
      Context context = popup.getContext();
      if (getXmlGuiIfActive(context) == null)
        return;
      for (Map.Entry<Integer, Mapping> entry : _mappings.entrySet())
      {
        Mapping mapping = entry.getValue();
        if (Float.isNaN(mapping.section))
          continue;
        IdeAction ideAction = IdeAction.find(entry.getKey().intValue());
        if (ideAction == null || !update(ideAction, context))
          continue;
        popup.add(popup.createMenuItem(ideAction, mapping.weight), mapping.section);
      }
    }

    public void menuWillHide(ContextMenu popup)
    {
    }

    public boolean handleDefaultAction(Context context)
    {
      return false;
    }
  };

  private static class Mapping
  {
    Mapping(String actionName, float section, float weight)
    {
      this.actionName = actionName;
      this.section = section;
      this.weight = weight;
    }

    final String actionName;
    final float section;
    final float weight;
  }

  private static final Map<XmlUsage, XmlController> _sControllers =
    new HashMap<XmlUsage, XmlController>();

  private final XmlUsage _usage;
  private final Class<? extends XmlGui> _guiClass;
  private final Map<Integer, Mapping> _mappings = new LinkedHashMap<Integer, Mapping>();
  private boolean _mappingsInitialized;
}
