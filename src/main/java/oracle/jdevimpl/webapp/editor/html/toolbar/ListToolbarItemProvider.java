/*
 * Numbered and bulleted lists are toggled over the selection. handleSelection reads the toggle
 * state of the clicked command to pick a ListTransformation or an UnListTransformation, sets it up
 * with the page's HTML namespace and the key of the list element for that command, and hands it to
 * handleTransformation. processUpdate keeps each toggle's checked state in step with the
 * selection. The generic List command is handled but does no work; it titles the submenu that
 * buildMenu fills with the two list commands.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuManager;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Toolbar and menu provider of the numbered and bulleted list commands. A command whose list
 * already holds the selection removes that list; otherwise it makes one.
 */
public class ListToolbarItemProvider extends BaseStyleToolbarItemProvider
{
  public ListToolbarItemProvider()
  {
    super();
  }

  public IdeAction[] getIdeActions()
  {
    // The order here fixes the menu order in buildMenu: numbered first, then bulleted.
    IdeAction[] actions = { ToolbarIdeCommands.numberListAction,
                            ToolbarIdeCommands.bulletListAction,
                            ToolbarIdeCommands.ListAction };
    return actions;
  }

  public void addActions(IdeAction[] actions, oracle.ide.controls.Toolbar toolbar)
  {
    // The generic List command only titles the menu; it gets no toolbar button. The list commands
    // are toggles: a click flips the state that handleSelection reads.
    for (IdeAction action : actions)
    {
      if (action.getCommandId() != ToolbarIdeCommands.LIST_CMD_ID)
        toolbar.addToggleButton(action);
    }
  }

  public boolean canHandleAction(IdeAction ideAction)
  {
    int cmdId = ideAction.getCommandId();
    return cmdId == ToolbarIdeCommands.NUMBER_LIST_CMD_ID ||
           cmdId == ToolbarIdeCommands.BULLET_LIST_CMD_ID ||
           cmdId == ToolbarIdeCommands.LIST_CMD_ID;
  }

  protected boolean canHandleSelection()
  {
    return true;
  }

  protected boolean canHandleNoSelection()
  {
    return false;
  }

  protected void handleSelection(Context context, XmlView xmlView, Document doc,
                                 IdeAction globalAction, IdeAction localAction,
                                 DomRange[] ranges)
    throws XmlCommitException
  {
    int cmdId = globalAction.getCommandId();
    // The generic List command only carries the submenu, so it never changes the document.
    if (cmdId == ToolbarIdeCommands.LIST_CMD_ID)
      return;

    String ns = XmlDomUtils.getHtmlNamespace(doc, xmlView.getContext());
    // The numbered command maps to the ol element and every other id maps to ul, so the key also
    // names which list kind to add or remove.
    XmlKey listKey = getListKey(ns, cmdId);

    // As for the alignment buttons: a local action has already flipped its state, so the state
    // tells what to do; a global action toggles the state it shows.
    boolean makeList;
    // For example, clicking the unchecked toolbar toggle flips its local state to true, so a list
    // is made. A global action whose state is true, because the selection is already in that list,
    // yields false, so the list is removed.
    if (globalAction.isLocalAction())
      makeList = localAction.getState();
    else
      makeList = !localAction.getState();

    TransformationManager txmManager = TransformationManager.getTransformationManager();
    Transformation trans;
    if (makeList)
    {
      ListTransformation lTrans = txmManager.getListTransformation();
      lTrans.setNamespace(ns);
      lTrans.setListMetaKey(listKey);
      trans = lTrans;
    }
    else
    {
      UnListTransformation uTrans = txmManager.getUnListTransformation();
      uTrans.setNamespace(ns);
      uTrans.setListMetaKey(listKey);
      trans = uTrans;
    }
    handleTransformation(trans, xmlView, doc, ranges);
  }

  protected void processUpdate(Editor editor, XmlView xmlView, IdeAction action,
                               DomRange[] ranges)
  {
    int cmdId = action.getCommandId();
    if (cmdId == ToolbarIdeCommands.LIST_CMD_ID)
      return;

    // The command shows checked when every visible range lies in a list of its kind.
    boolean inList = false;
    for (DomRange range : ranges)
    {
      if (!isVisible(editor, xmlView, range))
        continue;
      // The common ancestor is tested, so a range spanning two items of one list still counts as
      // being in that list.
      Node start = DomUtils.lowestCommonAncestor(range.getStart().getTargetNode(),
                                                 range.getEnd().getTargetNode());
      String ns = XmlDomUtils.getHtmlNamespace(start, xmlView.getContext());
      // The first visible range outside such a list ends the loop with false, whatever the other
      // ranges hold.
      if (!isInList(xmlView, start, getListKey(ns, cmdId)))
      {
        inList = false;
        break;
      }
      inList = true;
    }
    action.setState(inList);
  }

  protected void updateToDefault(IdeAction ideAction)
  {
    ideAction.setState(false);
  }

  public JComponent[] buildMenu(MenuManager mgr, WebAppEditor editor, Context context)
  {
    JMenu listMenu = mgr.createSubMenu(HtmlArb.getString(206),
                                       HtmlArb.getInteger(207), 320.0F);
    IdeAction listAction = ToolbarIdeCommands.ListAction.newLocalAction(editor);
    listAction.setEnabled(false);
    listMenu.setAction(listAction);

    // The two items get positions 1.0 and 1.1 inside the submenu.
    float menuPosition = 1.0F;
    for (IdeAction tAction : getIdeActions())
    {
      if (tAction.getCommandId() != ToolbarIdeCommands.LIST_CMD_ID)
      {
        JMenuItem tMenuItem = mgr.createMenuItem(tAction.newLocalAction(editor), menuPosition);
        mgr.add(tMenuItem, listMenu);
        menuPosition += .1F;
      }
    }
    return new JComponent[] { listMenu };
  }

  public void disposeDesignMenu()
  {
  }

  protected String getUsageValue(IdeAction ideAction, IdeAction localAction)
  {
    // The state is read after the toggle has flipped, so true means the click turned the list on.
    return localAction.getState() ? USAGE_ACTION_SELECTED : USAGE_ACTION_CLICKED;
  }

  private static XmlKey getListKey(String ns, int cmdId)
  {
    String name = (cmdId == ToolbarIdeCommands.NUMBER_LIST_CMD_ID) ?
                  HtmlMetadataKeys.OL_EL_NAME : HtmlMetadataKeys.UL_EL_NAME;
    return TransformationUtil.getXmlKey(ns, name);
  }

  /**
   * True when the node sits in a list item whose nearest list has the given key.
   */
  private static boolean isInList(XmlView xmlView, Node node, XmlKey listKey)
  {
    for (Node n = node; n != null; n = n.getParentNode())
    {
      // Text and other non-element nodes are skipped on the way up.
      if (n.getNodeType() != Node.ELEMENT_NODE)
        continue;
      // A node without a local name falls back to its node name. The comparison ignores case, so
      // OL and ol both match.
      String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
      if (HtmlMetadataKeys.OL_EL_NAME.equalsIgnoreCase(name) ||
          HtmlMetadataKeys.UL_EL_NAME.equalsIgnoreCase(name))
      {
        // Only the nearest list counts. A bulleted list nested in a numbered one gives false for
        // the numbered key, because the walk stops at the inner list.
        return listKey.equals(xmlView.getNodeXmlKey(n));
      }
    }
    return false;
  }
}
