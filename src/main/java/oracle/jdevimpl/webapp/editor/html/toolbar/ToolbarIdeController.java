/*
 * Connects a web-app editor's design toolbar to the IDE action system. It installs a DesignToolbar
 * through the ToolbarManager and wraps the IdeActions of each registered ToolbarItemProvider in
 * editor-local actions that use this object as their controller. It then sends action events and
 * enable-state refreshes to those providers. Listeners on the view document (end of load or edit)
 * and on the XML model (selection, cursor and some attribute changes) trigger refreshes, which run
 * checkCommands on the Swing event thread. The toolbar's action array and the local actions left
 * off the toolbar are cached in fields that removeToolbar and deinstall reset, so a later toolbar
 * rebuilds them.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import oracle.bali.xml.dom.changes.AttrAddedChange;
import oracle.bali.xml.dom.changes.AttrRemovedChange;
import oracle.bali.xml.dom.changes.AttrValueChange;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.DomChangeHandler;
import oracle.bali.xml.dom.changes.NodeInsertedChange;
import oracle.bali.xml.dom.changes.NodeRemovedChange;
import oracle.bali.xml.dom.changes.NodeValueChange;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.gui.GuiXmlContextUtils;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlModelListener;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.ToolbarManager;
import oracle.ide.controls.Toolbar;
import oracle.ide.keyboard.KeyStrokeMap;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.ToolbarItemManager;
import oracle.jdevimpl.webapp.editor.ToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.extensions.ReloadButtonExtension;
import oracle.jdevimpl.webapp.editor.toolbar.DesignToolbar;
import oracle.jdevimpl.webapp.model.events.DocumentAdapter;
import oracle.jdevimpl.webapp.model.events.DocumentListener;
import oracle.jdevimpl.webapp.model.events.EditEvent;
import oracle.jdevimpl.webapp.model.events.LoadEvent;
import oracle.jdevimpl.webapp.template.TemplateUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * ToolbarIdeController controls handling of the HTML editor toolbar commands
 *
 */
public class ToolbarIdeController implements Controller, ToolbarItemManager {
 
  /**
   * Null when no toolbar is installed; createToolbar builds one only in that case.
   */
  private DesignToolbar _toolbar;
  private WebAppEditor _webappEditor;
  /**
   * installNewToolbar installs the toolbar under this id as well, unless the id is null or equals
   * "Designer.Toolbar".
   */
  private String _toolbarId;
 
  /**
   * Registers the listeners but installs no toolbar; getGUI or createToolbar builds one on demand.
   */
  public ToolbarIdeController(WebAppEditor view, String toolbarId) {
    this(view, toolbarId, null);
  }

  /**
   * The field initializers for _mXmlModelListener and _mToolbarItemProviders run before this body,
   * so both are ready when the listener is registered and when a toolbar passed in here is
   * installed.
   */
  public ToolbarIdeController(WebAppEditor view, String toolbarId, DesignToolbar toolbar) {
    _webappEditor = view;
    _toolbarId = toolbarId;
    // listen to view document changes
    _webappEditor.getEditor().getViewDocument().addDocumentListener(getViewDocumentListener());

    // listen to model changes
    _webappEditor.getCurrentXmlGui().addModelListener(_mXmlModelListener);
    // check to see if we got a toolbar - if so, install it
    if (toolbar != null) {
      installNewToolbar(toolbar);
    }
  }
 
  public void deinstall(WebAppEditor view) {
    // The model listener is removed only when a gui is found for the editor's context and usage.
    XmlGui currentXmlGui = GuiXmlContextUtils.getGui(_webappEditor.getXmlContext(), 
                                                     _webappEditor.getXmlUsage(), 
                                                     false);
    
    if (currentXmlGui != null) {
      _webappEditor.getCurrentXmlGui().removeModelListener(_mXmlModelListener);
    }
    if (_webappEditor.getEditor().getViewDocument() != null) {
      _webappEditor.getEditor().getViewDocument().removeDocumentListener(getViewDocumentListener());
    }
    // Must run while _webappEditor is still set, because removeToolbar calls release on the
    // editor's toolbar items provider.
    removeToolbar();
    _webappEditor = null;
    // A later getViewDocumentListener call would create a fresh listener because this cache is
    // cleared.
    _mViewDocListener = null;
    if (_mLActions != null) {
      _mLActions.clear();
    }
    _mLActions = null;
    _mActions = null;
  }
 
  /**
   * The first call builds and installs a toolbar; later calls return the same instance until
   * removeToolbar runs.
   */
  public Toolbar getGUI() {
    return createToolbar();
  }

  /**
   * Shows or hides the toolbar
   * @param show
   */
  public void setToolbarVisible(boolean show) {
    if (show) {
      createToolbar();
    }
    else {
      // Hiding disposes the toolbar completely, so showing it again builds a new DesignToolbar and
      // wraps the provider actions again.
      removeToolbar();
    }
  }

  public boolean isToolbarVisible() {
    return _toolbar!= null && _toolbar.isVisible();
  }


  public void registerToolbarItemProvider(ToolbarItemProvider itemProvider) {
    // Duplicates are skipped using the list's equals check. Without a toolbar the provider is only
    // stored, and installNewToolbar wraps its actions later.
    if (!_mToolbarItemProviders.contains(itemProvider)) {
      _mToolbarItemProviders.add(itemProvider);
      // if there's already a toolbar installed wrap the IdeActions
      // provided by the ToolbarItemProvider and add the provided actions
      // to the toolbar
      if (_toolbar != null) {
        KeyStrokeMap ksMap = EditorKeys.getKeyStrokeMap();
        _handleAToolbarItemProvider(itemProvider, ksMap);
      }
    }
  }


  public void unregisterToolbarItemProvider(ToolbarItemProvider itemProvider) {
    // The provider is disposed before it leaves the list. Actions it already placed stay on the
    // current toolbar and in _mLActions.
    itemProvider.dispose();
    _mToolbarItemProviders.remove(itemProvider);
  }
  // ---------------------------------------------------------------------------
  //  Private Implementation
  // ---------------------------------------------------------------------------

  // Private / Protected
  private Toolbar installNewToolbar(DesignToolbar newToolbar) {
    // register with the editor's toolbar items provider
    _webappEditor.getEditor().getToolbarItemsProvider().init(this);

    // Set before providers are handled, because _handleAToolbarItemProvider adds actions to
    // _toolbar.
    _toolbar  = newToolbar;
    KeyStrokeMap keyMap = EditorKeys.getKeyStrokeMap();
    // The editor is the active one for ReloadButtonExtension only while the toolbars install; the
    // finally block clears it even if installation throws.
    ReloadButtonExtension.setActiveEditor(_webappEditor);
    try {
      // install main toolbar
      ToolbarManager.getToolbarManager()
        .installToolbar("Designer.Toolbar", _toolbar, _webappEditor);
      // install custom toolbar
      if (_toolbarId != null && !"Designer.Toolbar".equals(_toolbarId)) {
        ToolbarManager.getToolbarManager().installToolbar(_toolbarId, _toolbar, _webappEditor);
      }
    }
    finally {
      ReloadButtonExtension.setActiveEditor(null);
    }
    // deal with additional providers of toolbar items
    int size = _mToolbarItemProviders.size();
    // When no keystroke map is available, no provider actions are wrapped or added.
    if (keyMap != null) {
      for (int i = 0; i < size; i++) {
        ToolbarItemProvider itemProvider = _mToolbarItemProviders.get(i);
        _handleAToolbarItemProvider(itemProvider, keyMap);
      }
    }

    // fix up tooltips to include keyboard accelerators
    Action[] actions = _toolbar.getActions();
    if (actions != null) {
      for (Action action : actions) {
        if (action instanceof IdeAction) {
          IdeAction ideAction = (IdeAction)action;
          // Only local actions have their tooltip rewritten to include the accelerator from the
          // keystroke map.
          if (ideAction.isLocalAction()) {
            ideAction.putValueDirectly("ShortDescription", 
                                       EditorKeys.getNameWithAccelerator(ideAction, keyMap));
          }
        }
      }
    }
    return _toolbar;
  }

  /**
   * Wraps each provider IdeAction in a local action bound to the editor, sets its tooltip and
   * marks it as controlled here, then lets the provider place the array on the toolbar. Local
   * actions that are not found on the toolbar by identity go into _mLActions, so getLocalAction
   * and checkCommands still reach them. For example, if a provider gives three actions and adds
   * two to the toolbar, one is appended.
   */
  private void _handleAToolbarItemProvider(ToolbarItemProvider toolbarItemProvider, 
                                          KeyStrokeMap keyMap) {
    // get the IdeActions, wrap these in local actions and add these
    // local actions to the toolbar
    IdeAction[] actions = toolbarItemProvider.getIdeActions();
    int len = actions.length;
    IdeAction[] lActions = new IdeAction[len];
    for (int j = 0; j < len; j++) {
      IdeAction action = actions[j];
      // Each editor gets its own local copy; the global action passed to handleEvent is mapped
      // back to this copy by command id.
      lActions[j] = action.newLocalAction(_webappEditor);
    
      lActions[j].putValueDirectly("ShortDescription", 
                                   EditorKeys.getNameWithAccelerator(action, keyMap));
      addThisAsController(lActions[j]);
    }
    // add the provider's actions to the toolbar
    toolbarItemProvider.addActions(lActions, _toolbar);

    // keep track of the local actions that did not end up on the toolbar
    Action tActions[] = _toolbar.getActions();
    // The comparison is by reference, so an equal but distinct action on the toolbar does not
    // count as found.
    for (int i = lActions.length - 1; i >= 0; i--) {
      boolean bFound = false;
      Action lAction = lActions[i];
      for (int j = tActions.length - 1; j >= 0; j--) {
        if (tActions[j] == lAction) {
          bFound = true;
          break;
        }
      }
      if (!bFound) {
        if (_mLActions == null) {
          _mLActions = new ArrayList<Action>();
        }
        // Prevents duplicates when the same local action is checked more than once.
        if (!_mLActions.contains(lAction)) {
          _mLActions.add(lAction);
        }
      }
    }
  }
 
  public Toolbar createToolbar() {
    if (_toolbar == null) {
      installNewToolbar(new DesignToolbar ());
    }
    return _toolbar;
  }
 
  public void removeToolbar() {
    if (null != _toolbar) {
      // Pairs with the init call in installNewToolbar.
      _webappEditor.getEditor().getToolbarItemsProvider().release(this);
      // The providers are released before the toolbar is disposed. The cached _mActions and
      // _mLActions are cleared so a new toolbar rebuilds them.
      _toolbar.dispose();
      _toolbar = null;
      _mActions = null;
      _mLActions = null;
    }
  }
 
  /**
   * Updates the toolbar actions, deferring to the event dispatch thread
   * when requested or when called from another thread
   */
  public void updateToolbar(boolean force) {
    // Both a forced call and a call from another thread post a task that calls
    // updateToolbar(false), which then runs checkCommands directly on the event thread. A forced
    // call made on the event thread therefore still waits until the current event finishes.
    if (force || !SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            updateToolbar(false);
          }
        });
    }
    else {
      checkCommands(_webappEditor);
    }
  }

  private void addThisAsController(IdeAction ideAction) {
    // The marker makes update() return true at once for these actions, since the providers refresh
    // them in checkCommands.
    ideAction.addController(this);
    ideAction.putValueDirectly(IS_TOOLBAR_LOCAL_ACTION, Boolean.TRUE);
  }
  /**
   * Implement Controller
   * lookup for the local action and then delegate to providers
   *
   * @param ideAction
   * @param context
   * @return
   */
  public boolean handleEvent(final IdeAction ideAction, Context context) {
    // After deinstall the event is consumed without doing anything.
    if (_webappEditor == null) {
      return true;
    }
    
    int cmdId = ideAction.getCommandId();
    // retrieve local action
    IdeAction action =
      ideAction.isLocalAction() ? ideAction : getLocalAction(cmdId);
    // no matching local action
    if (action == null) {
      return false;
    }
    Editor editor = _webappEditor.getEditor();
    // A disabled action is consumed without reaching any provider.
    if (!action.isEnabled()) {
      return true;
    }
    // deal with internal actions 
    XmlView xmlView = _webappEditor.getLayoutView();
    // ranges of the current selection
    DomRange[] ranges = TransformationUtil.getDomRangesFromSelection(xmlView.getSelection());
    int sz = _mToolbarItemProviders.size();   
    for (int i = 0; i < sz; i++) {
      ToolbarItemProvider itemProvider = _mToolbarItemProviders.get(i);
      // canHandleAction gets the original action, not the local one. The first provider that
      // handles it without throwing ends the search with true.
      if (itemProvider.canHandleAction(ideAction)) {
        try {
          itemProvider.trackUsage(_webappEditor, ideAction, action);
          // The read lock is held only while the document is fetched; handleAction runs without
          // it.
          xmlView.acquireReadLock();
          Document doc = xmlView.getDocument();
          xmlView.releaseReadLock();
          itemProvider.handleAction(context, 
                                    _webappEditor.getEditor(), 
                                    doc, 
                                    ideAction, 
                                    action, 
                                    ranges);
        }
        catch (Exception ex) {
          // fall out silently and let the next provider try
          continue;
        }
        return true;
      }
    }

    // False when no provider handled the action, letting other controllers try.
    return false;
  }
  /**
   * Implementation of Controller.  Used for syncing local actions with the
   * state of the matching toolbar action.
   *
   * @param ideAction
   * @param context
   * @return
   */
  public boolean update(IdeAction ideAction, Context context) {
    // toolbar local actions are updated through the item providers
    if (ideAction.getValue(IS_TOOLBAR_LOCAL_ACTION) != null) {
      // Marked toolbar-local actions report as handled, since checkCommands refreshes them through
      // the providers.
      return true;
    }
    if (ideAction.isLocalAction()) {
      IdeAction theAction = getLocalAction(ideAction.getCommandId());
      // Another local action with the same command id copies its enabled flag and state from the
      // local action found here. The identity check stops an action from copying itself.
      if (theAction != null && theAction != ideAction) {
        ideAction.setEnabled(theAction.isEnabled());
        boolean state = theAction.getState();
        ideAction.setState(state);
        return true;
      }
    }
    return false;
  }
 
  private boolean shouldUpdateToolbar(WebAppEditor webAppEditor) {
    // The toolbar is refreshed only when the editor is non-null and currently shown.
    if (null != webAppEditor && ((AbstractWebAppEditor)webAppEditor).isEditorShown()) {
      return true;
    }
    return false;
  }

  /**
   * Updates toolbar according to what is located in the text and layout
   * @param oracleHtmlEditor
   */
  public void checkCommands(WebAppEditor oracleHtmlEditor) {
    // The parameter is used only for the shown check; the views come from _webappEditor.
    if (!shouldUpdateToolbar(oracleHtmlEditor)) {
      return;
    }
    XmlView xmlView = _webappEditor.getLayoutView();
    DomRange [] ranges = TransformationUtil.getDomRangesFromSelection(xmlView.getSelection());

    // update the IdeActions wrapped by toolbar, if one is installed
    Action[] actions = getActions();
    // getActions returns null when no toolbar is installed, so only off-toolbar local actions
    // would be refreshed.
    if (actions != null) {
      updateToolbar(xmlView, actions, ranges);
    }
    // update the local actions not on the toolbar
    if (_mLActions != null) {
      updateToolbar(xmlView, 
                    _mLActions.toArray(new IdeAction[_mLActions.size()]), 
                    ranges);
    }
  }

  private void updateToolbar(XmlView xmlView, Action[] actions, DomRange[] ranges) {  
    // Computed before this method's read lock; _mutableCheck takes and releases its own read lock.
    boolean readOnlySelection = !_webappEditor.getEditor().isEditable() || !_mutableCheck(xmlView);
    xmlView.acquireReadLock();
    try {
      Editor editor = _webappEditor.getEditor();
      for (Action action : actions) {
        if (action instanceof IdeAction) {
          IdeAction ideAction = (IdeAction)action;
          // enable current action from itemProvider.
          for (ToolbarItemProvider itemProvider : _mToolbarItemProviders) {
            if (itemProvider.canUpdateAction(ideAction)) {
              itemProvider.updateAction(editor, xmlView, ideAction, ranges, readOnlySelection);
              // If a component is stored under "UserData", its enabled flag is kept in step with
              // the action's.
              JComponent comp = (JComponent)ideAction.getValue("UserData");
              if (comp != null) {
                comp.setEnabled(ideAction.isEnabled());
              }
            }
          }
        }
      }
    }
    finally {
      xmlView.releaseReadLock();
    }
  }

  // Tests whether the current selection is mutable.
  // If any of the selected ranges cross immutable nodes
  // then the selection is treated as read-only.
  private static boolean _mutableCheck(XmlView xmlView) {
    XmlMetadataResolver resolver = xmlView.getXmlMetadataResolver();
    xmlView.acquireReadLock();
    try {
      Selection sel = xmlView.getSelection();
      if (!sel.isEmpty()) {

        // may be a caret based selection (not range selected)
        Iterator it = sel.getSelectedNodes();
        // A single selected node, such as a caret position, is mutable exactly when the resolver
        // does not mark it immutable.
        if (sel.getSelectedNodesCount() == 1) {
          if (resolver.isImmutable((Node)it.next()))
            return false;
          return true;
        }

        // range based selection
        DomRange[] ranges = TransformationUtil.getDomRangesFromSelection(sel);
        // One immutable range makes the whole selection read-only.
        for (int i=0; i < ranges.length; i++) {
          if (!_isRangeMutable(resolver, ranges[i])) {
            return false;
          }
        }
      }
      // An empty selection counts as mutable.
      return true;
    }
    finally {
      xmlView.releaseReadLock();
    }
  }

  // first in toolbar stack, then in local actions stack
  private IdeAction getLocalAction(int cmdId) {
    // Toolbar actions are scanned from last to first, so if two share a command id the later one
    // wins. Then _mLActions is scanned in insertion order; null means no match.
    Action [] actions = getActions();
    if (actions != null) {
      for (int i = actions.length - 1; i >= 0; i--) {
        Action action = actions[i];
        if (action instanceof IdeAction) {
          if (((IdeAction)action).getCommandId() == cmdId) {
            return (IdeAction)action;
          }
        }
      }
    }
    if (_mLActions != null) {
      Iterator<Action> iter = _mLActions.iterator();
      while (iter.hasNext()) {
        Action action = iter.next();
        if (action instanceof IdeAction) {
          if (((IdeAction)action).getCommandId() == cmdId) {
            return (IdeAction)action;
          }
        }
      }
    }
    return null;
  }

  /**
   * The toolbar's action array is cached on first use. removeToolbar and deinstall clear it.
   */
  private Action [] getActions() {
    // The cache is filled only while a toolbar exists and stays null until then.
    if (_mActions == null && null != _toolbar) {
      _mActions = _toolbar.getActions();
    }
    return _mActions;
  }
  // ---------------------------------------------------------------------------
  //  Private Variables
  // --------------------------------------------------------------------------- 
  private Action []                _mActions = null;
  /**
   * Local actions that a provider did not place on the toolbar; null until the first one is
   * recorded.
   */
  private ArrayList<Action>        _mLActions = null;
  private DomChangeHandler         _mDomChangeHandler;
  private DocumentListener         _mViewDocListener;
  /**
   * Package-visible and created at construction, unlike the lazily created handler and document
   * listener.
   */
  XmlModelListener                 _mXmlModelListener = new ToolbarXmlModelListener();
  private ArrayList<ToolbarItemProvider> _mToolbarItemProviders;
  /**
   * Property key that marks provider actions wrapped by this controller.
   */
  private static final String         IS_TOOLBAR_LOCAL_ACTION =
   "ToolbarIdeController.localAction";

  // ---------------------------------------------------------------------------
  //  Initializers
  // --------------------------------------------------------------------------- 
  { _mToolbarItemProviders = new ArrayList<ToolbarItemProvider>(); }

  /**
   * Test if range is mutable
   */
  private static boolean _isRangeMutable (XmlMetadataResolver resolver, DomRange r) {

    // Reduces the range to a start node and an end node.
    TransformationUtil.TransformationRange tr = TransformationUtil.getTransformationRangeFromDomRange(r);
    Node sn = tr.getStartNode(), ed = tr.getEndNode();
    if (sn == ed) {
      return !resolver.isImmutable(sn);
    }
    // If the lowest common ancestor is mutable, the whole range is treated as mutable.
    Node ca = DomUtils.lowestCommonAncestor(sn, ed);
    if (!resolver.isImmutable(ca))
      return true;
    // Otherwise the range passes only if both ends sit in the same template editable region.
    // Walking up from the start node, each level's preceding siblings are searched for a
    // region-begin comment, and a hit at a higher level overwrites the name found lower down.
    String ername=null;
    for (Node ch=sn;  ch !=null && ch != ca; ch = ch.getParentNode()){
      for (Node prev = ch.getPreviousSibling(); prev!=null;prev=prev.getPreviousSibling()) {
        if (TemplateUtils.isTemplateEditableRegionBegin(prev)) {
          ername = TemplateUtils.getEditableRegionName(((Comment)prev).getData());
          break;
        } 
      }
    } 
    // The first level above the end node that has a region-end comment among its following
    // siblings decides. For example, begin "body" before the start and end "body" after the end
    // gives true, while mismatched or missing names give false.
    for (Node ch=ed; ch != null && ch!=ca; ch = ch.getParentNode()) {  
      for (Node next = ch.getNextSibling(); next != null; next = next.getNextSibling()) {
        if (TemplateUtils.isTemplateEditableRegionEnd(next)) {
          String ern = TemplateUtils.getEndEditableRegionName(((Comment)next).getData());
          // same editable region on both ends - still editable
          if (ern != null && ername != null && ern.equals(ername)){
            return true;
          }
          return false;
        }
      }
    }
    // False when no end marker is found before reaching the common ancestor.
    return false;
  }
  
  private DomChangeHandler getDomChangeHandler () { 
    // Created lazily and reused for every DOM change the model listener processes.
    if (_mDomChangeHandler == null) {
      _mDomChangeHandler = new BaseDomChangeHandlerImpl();
    }
    return _mDomChangeHandler;
  }

  
  private DocumentListener getViewDocumentListener ()
  { if (_mViewDocListener == null)
      _mViewDocListener = new InnerViewDocumentListener();
    return _mViewDocListener;
  }

  private class ToolbarXmlModelListener extends XmlModelAdapter {
    public void modelChanged(XmlModelEvent event) {
      if (!shouldUpdateToolbar(_webappEditor)) {
        return;
      }
      boolean updateToolbar = false;
      int changes = event.getChangeFlags();
      // Any flag in mask 0xc0 forces a full refresh; otherwise flag 0x20 lets the cursor and
      // selection property changes decide.
      if ((changes & 0xc0) != 0) {
        updateToolbar = true;
      }
      else if ((changes & 0x20) != 0) {
        if (event.containsPropertyChange("cursorLocation")) {
          updateToolbar = true;
          // if the only change is at the cursor location
          // don't update the toolbar
          int size = event.getBaseModelDomChanges().size();
          if (size == 1) {
            List domChangeList = event.getBaseModelDomChanges();
            DomChange change = (DomChange)domChangeList.get(0);
            Node nd = change.getNodeRef().getCorrespondingNode(event.getModel().getDocument());
            DomPosition d = (DomPosition)event.getCursorLocationPropertyChange().getNewValue();
            if (nd == null || d != null && d.getTargetNode() == nd) {
              updateToolbar = false;
            }
          }
        }
        else if (event.containsPropertyChange("rangeSelection") ||
                 event.containsPropertyChange("selectionCleared")){
          updateToolbar = true;
        }
      }
      if (updateToolbar) {
        updateToolbar(true);
      }
      else {
        // Without a full refresh, each base-model DOM change goes to the change handler, which
        // refreshes only the font actions.
        List domChangeList = event.getBaseModelDomChanges();
        int size = domChangeList.size();
        if (size > 0) {
          Iterator itor = domChangeList.iterator();
          while (itor.hasNext()) {
            DomChange change = (DomChange)itor.next();
            change.process(getDomChangeHandler());
          }
        }
      }
    }
  }

  /**
   * Attribute additions, removals and value changes can refresh a single action; node insertions,
   * removals and value changes are ignored.
   */
  private class BaseDomChangeHandlerImpl implements DomChangeHandler {
    public void handleAttrAddedChange(AttrAddedChange change) {
      Attr clone = change.getAddedAttributeClone();
      String attrName = clone.getName();
      _update(attrName);
    }
 
    public void handleAttrRemovedChange(AttrRemovedChange change) {
      Attr clone = change.getRemovedAttributeClone();
      String attrName = clone.getName();
      _update(attrName);
    }
 
    public void handleAttrValueChange(AttrValueChange change) {
      Attr clone = change.getChangedAttrClone();
      String attrName = clone.getName();
      _update(attrName);
    }
 
    public void handleNodeInsertedChange(NodeInsertedChange change) {
    }
 
    public void handleNodeRemovedChange(NodeRemovedChange change) {
    }
 
    public void handleNodeValueChange(NodeValueChange change) {
    }

    /**
     * The attribute name is compared case-insensitively: "face" maps to the font command and
     * "size" to the font size command. For example, a changed size attribute refreshes only the
     * font size action, through updateToolbar with a one-element array. Other names do nothing.
     */
    private void _update(String attrName) {
      int cmdId = -1;
      if (attrName.compareToIgnoreCase("face") == 0) { 
        cmdId = ToolbarIdeCommands.FONT_CMD_ID;
      }
      else if (attrName.compareToIgnoreCase("size") == 0) {
        cmdId = ToolbarIdeCommands.FONT_SIZE_CMD_ID;
      }
      if (cmdId != -1) {
        Action theAction = getLocalAction(cmdId);
        if (theAction != null) {
          XmlView xmlView = _webappEditor.getLayoutView();
          DomRange [] ranges = TransformationUtil.getDomRangesFromSelection(xmlView.getSelection());
          Action tactions[] = {theAction};
          updateToolbar(xmlView, tactions, ranges);
        }
      }
    }  
  }
  
  /**
   * Update the toolbar at the end of a load (a design-time render rebuilds the view by a load)
   * @param evt
   */
  protected void viewLoadPerformed (LoadEvent evt) {
    // Only the end of a load triggers a deferred refresh.
    if (evt.isEndLoad()) {
      updateToolbar(true);
    }
  }
  
  /**
   * Update the toolbar (if necessary)
   * @param editEvent
   */
  protected void viewEditPerformed (EditEvent editEvent) {
    // Only the end of an edit triggers a deferred refresh.
    if (editEvent.isEndEdit()) {
      updateToolbar(true);
    }
  }
  
  /**
   * Forwards to the protected view methods, which subclasses can override.
   */
  private class InnerViewDocumentListener extends DocumentAdapter {
    public void loadPerformed (LoadEvent evt) {
      viewLoadPerformed(evt);
    }
    
    public void editPerformed (EditEvent editEvent) {
      viewEditPerformed(editEvent);
    }
  }
}
