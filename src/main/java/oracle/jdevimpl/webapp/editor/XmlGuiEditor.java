package oracle.jdevimpl.webapp.editor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.NodeFilterTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.JDevViewHostedGui;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.ide.model.Project;
import oracle.ide.view.View;
import oracle.javatools.icons.OracleIcons;
import oracle.jdeveloper.layout.designer.SnapshotXmlGui;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.controller.EditorController;
import oracle.jdevimpl.webapp.controller.XmlGuiEditorController;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.editor.jsp.action.BeginInlineEditingAction;
import oracle.jdevimpl.webapp.editor.subnodes.SubNodeInfo;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.ViewSelectionResolver;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.DomProxyViewDocument;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.css.html.HtmlCSSManager2;
import oracle.jdevimpl.webapp.model.css.html.ProjectHtmlCSSManager2;
import oracle.jdevimpl.webapp.model.events.DocumentAdapter;
import oracle.jdevimpl.webapp.model.events.EditEvent;
import oracle.jdevimpl.webapp.model.events.LoadEvent;
import oracle.jdevimpl.webapp.model.events.ONodeEvent;
import oracle.jdevimpl.webapp.template.TemplateUtils;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.util.NumberRange;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;
import oracle.jdevimpl.webapp.view.box.BoxAttributes;
import oracle.jdevimpl.webapp.view.box.BoxHelper;
import oracle.jdevimpl.webapp.view.renderer.RendererListener;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.traversal.NodeFilter;

public class XmlGuiEditor extends XmlGui implements Editor<JComponent>, SnapshotXmlGui<JComponent>, JDevViewHostedGui
{
  private OViewDocument _mViewDocument;
  private EditorController _mController;
   
  private EditorContext _mEditorContext;
  private ToolbarItemsProvider _mToolbarItemsProvider;
 
  private boolean _mEditable;

  private DisplayManager _mViewManager;

  private ViewSelectionResolver _mViewSelectionResolver;
  private boolean _mViewChangedWhileDisabled;
  private ViewDocumentAdapter _mShownNodeUpdater;

  // Helper for finding models from a point.
  private WebAppPointToModelFinder m_WebAppPointToModelFinder;

  // Layer manager generates layer information.
  private LayerManagerImpl m_LayerManager;
  
  private boolean _mEnabled;
  private boolean _mEnableStateChanging;

  private StaleFeedback _mStaleFeedback;
  private int _mWaitCursorDepth;
  private boolean _mWaitCursorShown;
  
  private ActionListener _mWaitCursorActionListener = new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      _showWaitCursor();
    }
  };
  private Timer _mWaitCursorTimer = new Timer(250, _mWaitCursorActionListener);

  private final LayoutXmlViewContext _mViewContext;
  private final WebAppEditorMetadataResolver _mMetadataResolver;

  private TreeTraversal _mVisibleTreeTraversal;

  private View _mOwningView;

  private ViewPropertyChangeListener _mViewPropertyChangeListener =
    new ViewPropertyChangeListener();

  private ViewSelectionListener _mSelectionListener = new ViewSelectionListener();

  private final boolean _mOutsideScrolling;

  public String toString()
      {
      String info;
      LayoutXmlViewContext context = getXmlViewContext ();
      if (context == null || context.getXmlContext() == null)
          {
          info = super.toString ();
          }
      else
          {
          info = "XmlGuiEditor for " +
                  (context.getXmlContext ()).getIdeDocument ().getShortLabel();
          }

      return (info);
    }

  public void setOwningJDevView(View view) {
    _mOwningView = view;
  }

  public View getOwningJDevView() {
    return _mOwningView;
  }

  public String getToolbarId() {
    return "Designer.Html.Toolbar";
  }
 
  public void updateUserStyleSheet(OCSSStyleSheet baseUserStyle) {
  }

  /**
   * Proprietary editor interface method extension.
   */
  public LayoutXmlViewContext getXmlViewContext() {
    return _mViewContext;
  }

  /**
   * Proprietary editor interface method extension.
   */
  public WebAppEditorMetadataResolver getEditorMetadataResolver()
  {
      return _mMetadataResolver;
  }  

  /**
   * Proprietary editor interface method extension.
   */
  public EditorContext getEditorContext() {
    return _mEditorContext;
  }

  /**
   * Proprietary interface method extension.
   */
  public OViewDocument getViewDocument() {
    return _mViewDocument;
  }

  /**
   * The controller is created on first use, with input enabled only if the view model is active
   * then.
   */
  public EditorController getController() {
    if (_mController == null) {
      _mController = createController();
    }
  
    return _mController;
  }

  public ToolbarItemsProvider getToolbarItemsProvider() {
    if (_mToolbarItemsProvider == null) {
      _mToolbarItemsProvider = new ToolbarItemsProvider();
    }

    return _mToolbarItemsProvider;
  }

  /**
   * Created lazily. The new CSS manager is attached only under the debug flag. The project may be
   * null when there is no XML context.
   */
  public DisplayManager getViewManager() {
    if (_mViewManager == null) {
      DisplayManager displayManager = new DisplayManager();
      
      displayManager.outsideScrolling(_mOutsideScrolling);
      displayManager.setViewDocument(getViewDocument());
      if(Debug.DEBUG_NEW_CSS_RESOLVER)
      {
        Project project = null;
        if(getXmlViewContext().getXmlContext() != null)
        {
          project = getXmlViewContext().getXmlContext().getProject();
        }
        displayManager.setCSSManager(
          ProjectHtmlCSSManager2.getProjectHtmlCSSManager(project));
      }
      displayManager.setViewSelectionResolver(_mViewSelectionResolver);
      displayManager.getRenderer().addRendererListener(_mStaleFeedback);

      _mViewManager = displayManager;
    }

    return _mViewManager;
  }

  public WebAppPointToModelFinder getPointToModelFinder() {
    return m_WebAppPointToModelFinder;
  }

  public LayerManagerImpl getLayerManager() {
    if (m_LayerManager == null) {
      m_LayerManager = new LayerManagerImpl(this);
    }

    return m_LayerManager;
  }

  public JComponent getComponent() {
    return (JComponent)  getViewManager().getComponentHandle().getMainComponent();
  }
  
   public boolean capture(Graphics g, Rectangle r) {
    return getViewManager().capture(g, r);
  }

  // -------

  public void setEditable(boolean val) {
    if (_mEditable == val) return;

    _mEditable = val;

    // fire status
    getEditorContext().firePropertyChange("editor-editable", !_mEditable, _mEditable);
  }

  public boolean isEditable() {
    // A read-only IDE document overrides the editable flag without changing it.
    return _mEditable && !getXmlViewContext().isIdeDocumentReadOnly();
  }

  /**
   * Sets whether this editor is enabled <i>and</i> reflects the enabled state
   * by activating/deactivating it's document's view document.
   *
   * @see #setEnabled(boolean,boolean)
   */
  public void setEnabled(boolean val) {
    setEnabled(val, true);
  }

  /**
   * Sets whether this editor is enabled.
   *
   * @param val Should editor be enabled.
   * @param updateViewDocState Whether to reflect editor enabled state by
   * activating/deactivating it's document's view document.
   */
  protected void setEnabled(boolean val, boolean updateViewDocState) {
    // Prevent re-entrant calls to setEnabled()
    if (_mEnableStateChanging) {
      // With the editor and view model in an inconsistent state...
      _mEnabled = val;

      return;
    }

    boolean prev = _mEnabled;

    // Repeated calls with the current state do nothing. The pre and post hooks run only on a real
    // change.
    if (prev == val) {
      return;
    }

    // save new enabled state
    _mEnabled = val;

    if (val) {
      handleEnabled(updateViewDocState);
    }
    else {
      handleDisabled(updateViewDocState);
    }
  }

  /**
   * Proprietary method for sub-classes of the editor.
   * DO NOT call this method if any of the operations called within
   * performs an action which may be operating on the view model or possibly
   * ressetting the control flags, i.e. calling setEnabled
   */
  protected void handleEnabled(boolean refreshView) {
      preEnable();

    if (refreshView && _mViewDocument != null) {
      _activateViewDocument();
    }

    postEnable(refreshView);
  }

  private void _enableUserInput(boolean val) {
    getViewManager().editorEnabled(val);
    getController().setEnabled(val);
  }

  private void _activateViewDocument() {
    // The forced-display decision must be captured before the finally block clears
    // _mViewChangedWhileDisabled.
    boolean forceDisplay = false;

    XmlView view = getView();
    view.acquireReadLock();
    try {
      if (!_mViewDocument.isActive()) {
        try {
          if (_mViewChangedWhileDisabled) {
            forceDisplay = true;
          }

          // A render started before the change is cancelled, so activation can rebuild from the
          // changed view model.
          if (_mViewChangedWhileDisabled && _mViewDocument.isRebuilding()
              && !DesignTimeEngine.getInstance().isRenderViewDocumentCancelled(_mViewDocument))
          {
              DesignTimeEngine.getInstance().cancelRenderViewDocument(_mViewDocument);
          }
          
          // The argument tells activation whether the view changed while inactive. The listener is
          // added only on this activation path, so handleDisabled can remove it.
          _mViewDocument.activate(_mViewChangedWhileDisabled);
          _mViewDocument.addDocumentListener(_mShownNodeUpdater);
        } finally {
          _mViewChangedWhileDisabled = false;
        }
      }
    } finally {
      view.releaseReadLock();
    }

    // Make sure the display is up-to-date if the view document is active.
    if (_mViewDocument.isActive() && _mViewDocument.isUpToDate()) {
      ONode nodeToShow = _mViewContext.getXmlView().getNodeToShow(_mViewDocument);

      if (forceDisplay || (nodeToShow != getViewManager().getShownContent())) {
        showContentImpl(nodeToShow);
      }
    }
  }
  
  /**
   * Proprietary method for sub-classes of the editor.
   * DO NOT call this method if any of the operations called within
   * performs an action which may be operating on the view model or possibly
   * ressetting the control flags, i.e. calling setEnabled
   */
  protected void handleDisabled(boolean dactivateViewDocument) {
      preDisable();

    if (dactivateViewDocument && _mViewDocument != null) {
      _mViewDocument.removeDocumentListener(_mShownNodeUpdater);

      if (_mViewDocument.isActive()) {
        _mViewDocument.deactivate();
      }
    }

    // Ensure the stale feedback indication is drawn.
    getViewManager().getComponentHandle().repaint();

    postDisable(dactivateViewDocument);
  }
  
  private void preEnable()
  {
      // The flag stays set until postEnable or postDisable settles the state. Anything that calls
      // setEnabled in between only updates _mEnabled.
      _mEnableStateChanging = true;
     handleProcessingInstructions();
  }
  
  private void postEnable(boolean handledViewModelActive)
  {
      // If a nested call disabled the editor during enabling, the disable path runs now instead of
      // finishing the enable. The flag stays set until that path clears it.
      boolean enable = isEnabled();
      if (!enable)
      {
          handleDisabled(handledViewModelActive);
      }
      else {
          _mEnableStateChanging = false;

          // User input is enabled only when the view model is also active and up to date, not
          // merely because the editor is enabled.
          _enableUserInput(isViewModelActive());
          getEditorContext().setState("editor-enabled", true);
          getEditorContext().setState("editor_disabled_cause", (String) null);
          updateViewModelActive(true);
        
      }
  }
  
  private void preDisable()
  {
      // Input is cut before any deactivation, so nothing can act on a view model that is going
      // away.
      _mEnableStateChanging = true;
      updateViewModelActive(true);
      _enableUserInput(false);
  }
  
  private void postDisable(boolean handledViewModelActive)
  {
      boolean enable = isEnabled();
      // This is the mirror of postEnable. A nested re-enable during disabling is honored here.
      if (enable) { // if enable status has changed, ensure the editor state for enable
          handleEnabled(handledViewModelActive);
      }
      else {
          _mEnableStateChanging = false;
          getEditorContext().setState("editor-enabled", false);
          updateViewModelActive(false);
      }      
  }

  public boolean isEnabled() {
    return _mEnabled;
  }

  public boolean isViewModelActive() {
      return isEnabled()
          && getViewDocument().isActive()
          && getViewDocument().isUpToDate();
  }
  
  /**
   * Proprietary method for sub-classes of the editor.
   * DO NOT call this method if any of the operations called within
   * performs an action which may be operating on the view model or possibly
   * ressetting the control flags, i.e. calling setEnabled
   */
  protected void handleInternalViewActivated() {
    // This does nothing when the cached "editor-view-model-active" state already matches the
    // current one. updateViewModelActive refreshes that state.
    boolean viewModeActive = isViewModelActive();
    boolean oldViewModeActive = _mEditorContext.getBooleanState("editor-view-model-active");
      
    if (oldViewModeActive == viewModeActive) {
      return;
    }

    boolean viewReady = getViewDocument().isActive() &&
                        getViewDocument().isUpToDate();

      // When setEnabled is in progress, the pre and post hooks own input and state updates. Only
      // the repaint below runs.
      if (!_mEnableStateChanging) {
        // the document was activated from elsewhere;
        // ensure display is in correct state
        if (viewReady) {
            boolean forceDisplay = _mViewChangedWhileDisabled;
            
            ONode nodeToShow = _mViewContext.getXmlView().getNodeToShow(_mViewDocument);
            if (forceDisplay || (nodeToShow != getViewManager().getShownContent())) {
              showContentImpl(nodeToShow);
            }
        }      
        // ensure editor code is in proper state
        _enableUserInput(viewModeActive);
        
        updateViewModelActive(true);
      }
      
    // ensure visual feedback 
      getViewManager().getRenderComponent().repaint();
   
  }
  
  /**
   * Proprietary method for sub-classes of the editor.
   * DO NOT call this method if any of the operations called within
   * performs an action which may be operating on the view model or possibly
   * ressetting the control flags, i.e. calling setEnabled
   */
  protected void handleViewUpToDate(boolean state) {
      
    // The wait cursor is raised when the document goes out of date and lowered when it becomes up
    // to date again. This keeps the depth balanced across the two notifications.
    if (!state) {
      showWaitCursor(true);
    }

    if (_mViewDocument.isActive()) {
      handleInternalViewActivated();
    }

    if (state) {
      hideWaitCursor(false);
    }

  }

  /**
   * Proprietary method for sub-classes of the editor.
   * DO NOT call this method if any of the operations called within
   * performs an action which may be operating on the view model or possibly
   * ressetting the control flags, i.e. calling setEnabled
   */
  protected void handleViewRebuilding(boolean isRebuilding) {

    // if the view document is (still) active then the editor should
    // know about the view model status
    if (_mViewDocument.isActive()) {
      handleInternalViewActivated();
    }
  }

  /**
   * Proprietary method for sub-classes of the editor.
   * DO NOT call this method if any of the operations called within
   * performs an action which may be operating on the view model or possibly
   * ressetting the control flags, i.e. calling setEnabled
   */
  protected void updateViewModelActive(boolean updateMouse) {
    // The state key caches the last reported value, so the cursor depth changes only on a real
    // transition. Each show is then matched by one hide.
    boolean isViewModelActive = isViewModelActive();
    boolean wasViewModelActive = _mEditorContext.getBooleanState("editor-view-model-active");

    if (wasViewModelActive == isViewModelActive) {
      return;
    }

    if (updateMouse) {
      if (!isViewModelActive) {
        showWaitCursor(true);
      }
      else {
        hideWaitCursor(true);
      }
    }

    _mEditorContext.setState("editor-view-model-active", isViewModelActive());
  }

  /**
   * Forces invalidation of the currently active view document.
   */
  public void invalidateViewDocument() {
    // Setting the flag forces the next activation to redisplay, even if the node to show is
    // unchanged.
    _mViewChangedWhileDisabled = true;

    if (getViewDocument() instanceof DomProxyViewDocument) {
      ((DomProxyViewDocument) getViewDocument()).invalidateViewDocument();
    }

    if (isEnabled() && isShown()) {
        getViewManager().getRenderComponent().repaint();
    }
  }

  public void updateShownContent(boolean forceReload) {
      updateShownContent(forceReload, false);
  }
  
  /**
   * onRefresh is passed to reloadResourcesDuringLayout for this one layout and is restored
   * afterwards.
   */
  private void updateShownContent(boolean forceReload, boolean onRefresh) {
    ONode nodeToShow = getNodeToShow();
    ONode displayedNode = getViewManager().getShownContent();

    // for the purposes of equality checking the view content must either
    // be a document node or be attached to a document node
    if (displayedNode != null && (displayedNode.getDocument() == null ||
                                displayedNode != displayedNode.getDocument() &&
                                displayedNode.getParent() == null))
    {
      displayedNode = null;
    }

    // explicitly test for the 2 objects
    if (forceReload || (nodeToShow != displayedNode)) {
      // make sure XmlGuiEditor will not initiate document activation
      // or deactivation
      boolean wasEnabled = isEnabled();

      // Passing false keeps this temporary disable from deactivating the view document. wasEnabled
      // is restored afterwards the same way.
      setEnabled(false, false);

      // save Scroll posn based on 'Current' posn
      getViewManager().getScroller().saveScrollPosition();

      // as the page has completely changed
      // we may need to do a complete refresh
      boolean oldv = getViewManager().reloadResourcesDuringLayout(onRefresh);
      
      showContentImpl(nodeToShow);

      getViewManager().reloadResourcesDuringLayout(oldv);

      // ensure nodes have the correct scroll posn and cause Repaint
      getViewManager().getScroller().resetScrollPosition();

      // put disabled state back the way we found it
      // make sure XmlGuiEditor will not initiate document activation
      // or deactivation
      setEnabled(wasEnabled, false);
    }
  }

  /**
   * Displays the specified view document content.
   *
   * @param content The view document content to show.
   */
  protected void showContentImpl(ONode content) {
    // A null node leaves the current display unchanged.
    if(content != null)
    {
    Node sourceNode = content.getSourceNode();
    SubNodeInfo subNodeInfo = _mViewContext.getXmlView().getSubNodeInfo();
    // Sub-node display that is not zoomed in draws over an image of the current page.
    boolean useCurrentPageForBackgroundImage = subNodeInfo != null &&
      subNodeInfo.getSubNode() == sourceNode &&
      !subNodeInfo.isZoomedIn();

    // keep the current page as background when showing a sub node that is not zoomed in
    getViewManager().setUseCurrentPageForBackgroundImage(useCurrentPageForBackgroundImage);
    getViewManager().showContent(content);
    }
  }

  // -------

  public void setCanStartDrag(boolean val) {
    getEditorContext().setState("editor-can-start-drag", val);
  }

  /**
   * Called by the various draggers to determine whether the editor allows
   * a drag to start on the mouse location...
   *
   * @return True if a drag can start on the mouse location.
   */
  public boolean getCanStartDrag() {
    // Append the indication that this drag operation takes place against a
    // valid designer state. Without this the user can alter/invalidate the
    // model while a drag (element draw) is in progress breaking things....
    boolean val = getEditorContext().getBooleanState("editor-can-start-drag");

    return isViewModelActive() && val;
  }

  public void setDragInProgress(boolean val) {
    getEditorContext().setState("editor-drag-started", val);
  }

  public boolean isDragInProgress() {
    return getEditorContext().getBooleanState("editor-drag-started");
  }

  // -------

  protected void handleShown() {
    getViewManager().setVisible(true);

    if (m_LayerManager != null) {
      m_LayerManager.designerHideShownChanged(true);
    }

    // The views wait cursor depth may have changed...
    updateCursor();
  }

  protected void handleHidden() {
    if (m_LayerManager != null) {
      m_LayerManager.designerHideShownChanged(false);
    }

    getViewManager().setVisible(false);
  }

  protected void handleViewAttached(XmlModelEvent event) {
    super.handleViewAttached(event);

    _mSelectionListener.updateViewSelectionState();
  }

  protected void handleModelInvalidateEvent(XmlModelEvent event) {
    super.handleModelInvalidateEvent(event);
  }

  protected void handleModelChangeEvent(XmlModelEvent event) {
      // the selection listener is cleared on dispose
      if (_mSelectionListener == null) {
          return;
      }
      
    super.handleModelChangeEvent(event);

    // Processing instructions are re-read on any document or structure change, so adding or
    // removing the user-style instruction takes effect.
    if (event.isDomDocumentChanged() || event.isDomStructureChanged()) {
        handleProcessingInstructions();
    }
    
    _mSelectionListener.modelChanged(event);

    // An inactive view document is not rebuilt here. The flag makes the next activation refresh
    // it.
    if (!_mViewDocument.isActive() && (event.isDomDocumentChanged() ||
      event.isDomTreeChanged()))
    {
      // invalidate, but do not activate, the view document if the view
      // model has changed; just set the flag so the display is
      // refreshed when the view document is next activated.
        _mViewChangedWhileDisabled = true;
    }
  }

  // ---
  public void dispose() {
    _mSelectionListener = null;

    // you need to deactivate editor before you can dismantle the underlying MVC
    if (isShown()) {
      // Disabling is done only while shown.
      setEnabled(false);
    }

    ((LayoutXmlView) getView()).
    removePropertyChangeListener(_mViewPropertyChangeListener);

    if (m_LayerManager != null) {
      m_LayerManager.release();
    }

    m_LayerManager = null;

    if (_mController != null) {
      _mController.destroy();
    }

    _mController = null;

    if (_mToolbarItemsProvider != null) {
      _mToolbarItemsProvider.dispose();
      _mToolbarItemsProvider = null;
    }

    if (_mViewManager != null) {
      _mViewManager.getRenderer().removeRendererListener(_mStaleFeedback);

      if(_mViewManager.getCSSManager() instanceof HtmlCSSManager2)
      {
          ((HtmlCSSManager2) _mViewManager.getCSSManager()).release();
      }
      
      _mViewManager.destroy();
    }

    _mViewManager = null;

    if (_mViewDocument != null) {
      _mViewDocument.removePropertyChangeListener(_mViewPropertyChangeListener);

      _mViewDocument.dispose();
    }

    _mViewDocument = null;
    _mVisibleTreeTraversal = null;
    _mOwningView = null;

    super.dispose();
  }

  /**
   * Creates the controller (event router) for this editor instance.
   * This method can be overridden in sub-classes to
   * customise the base controller class for the editor.
   *
   * @return EditorController instance to use with the editor instance.
   */
  protected EditorController createController() {
    EditorController controller = new XmlGuiEditorController(this);
    controller.setEnabled(isViewModelActive());
    return controller;
  }

  protected ViewSelectionResolver createSelectionResolver()
  {
      return new DefaultSelectionResolver();
  }

  /**
   * Returns null while the view is delivering events, because the displayed boxes may not yet
   * reflect the change.
   */
  public TreeTraversal getVisibleTreeTraversal() {
      if(getView().isDeliveringEvents())
        return null;
      return _mVisibleTreeTraversal;
  }

  /**
   * Counts as hidden before any view manager exists. An editable-region end marker is visible when
   * its start marker is displayed.
   */
  protected boolean isHidden(Node node) {
    if (_mViewManager == null) {
      return true;
    }

    boolean isDisplayed = _mViewManager.isSourceNodeDisplayed(node);

    if (!isDisplayed && TemplateUtils.isTemplateEditableRegionEnd(node)) {
      Node start = TemplateUtils.getEditableRegionStartNode(node);

      if (start != null) {
        isDisplayed = _mViewManager.isSourceNodeDisplayed(start);
      }
    }

    return !isDisplayed;
  }

  /**
   * @see #isHidden(Node)
   */
  protected Node getRootShownNode() {   
    ONode shownNode = _mViewManager == null ? null : _mViewManager.getShownContent();

    if (shownNode == null) {
      return null;
    }

    return shownNode.getSourceNode();
  }

  /**
   * Returns the view document node that should currently be shown.
   */
  private ONode getNodeToShow() {
    if (_mViewContext == null) {
      return null;
    }

    return _mViewContext.getXmlView().getNodeToShow(_mViewDocument);
   }

  /**
   * Returns null until the view manager exists and has a resolver. Otherwise it returns this
   * editor's own resolver.
   */
  protected ViewSelectionResolver getViewSelectionResolver()
  {
      ViewSelectionResolver viewSelectionResolver =
              _mViewManager == null ? null : _mViewManager.getViewSelectionResolver();
      if (viewSelectionResolver == null)
      {
          return null;
      }
      
      return _mViewSelectionResolver;
  }

  protected Action translateViewAction(Action oldAction)
  {
      if (oldAction != null &&
                "begin_inline_editing" == oldAction.getValue(Action.ACTION_COMMAND_KEY)) {
          if (_beginInlineEditingAction == null)
          {
              _beginInlineEditingAction = new BeginInlineEditingAction("Start Editing Component");
              _beginInlineEditingAction.setModel(getView());
          }
          _beginInlineEditingAction.setEnabled(true);

          return _beginInlineEditingAction;
      }

      return super.translateViewAction(oldAction);
  }

  private BeginInlineEditingAction _beginInlineEditingAction;

  /**
   * Proprietary editor interface method extension.
   * This method is provided to give an editor a change to
   * customise the metadata resolving engine for the editor.
   * See {@link WebAppEditorMetadataResolver#getCategory} method
   * for more details.
   */
  protected WebAppEditorMetadataResolver createMetadataResolver()
  {
      return new BaseWebAppEditorMetadataResolver<>(getXmlViewContext().getXmlView().getWebAppMetadataResolver());
  }

  // ---
  private static List<XmlGuiPositionFinderExtension> s_PositionFinderExtensions;

  /**
   * The registry is static and shared by all editors. It is created on first registration and may
   * hold duplicates.
   */
  public static void registerPositionFinderExtension (XmlGuiPositionFinderExtension extension) {
    if (s_PositionFinderExtensions == null) {
      s_PositionFinderExtensions = new LinkedList<XmlGuiPositionFinderExtension>();
    }
    s_PositionFinderExtensions.add(extension);
  }

  public static void unregisterPositionFinderExtension (XmlGuiPositionFinderExtension extension) {
    if (s_PositionFinderExtensions != null) {
      s_PositionFinderExtensions.remove(extension);
    }
  }
  
  /**
   * Never returns null. The live list is returned, not a copy.
   */
  public static List<XmlGuiPositionFinderExtension> getPositionFinderExtensions () {
    return 
       (s_PositionFinderExtensions != null) ?
       s_PositionFinderExtensions :
       Collections.<XmlGuiPositionFinderExtension>emptyList();
  }

  // ---
  private static ViewDocumentWrapper s_ViewDocumentWrapper;

  /**
   * Only one wrapper may be registered; the assert enforces this when assertions are on. It
   * applies to view documents created after registration.
   */
  public static void registerViewDocumentWrapper(ViewDocumentWrapper viewDocumentWrapper) {
    assert s_ViewDocumentWrapper == null;
    s_ViewDocumentWrapper = viewDocumentWrapper;
  }

  // ---
  public XmlGuiEditor (LayoutXmlView view, boolean outsideScrolling) {
    super(view);

    _mOutsideScrolling = outsideScrolling;

    _mEditorContext = new EditorContext();
    _mEditable = true;
    _mEditorContext.setState("editor-editable", _mEditable);
    _mEnabled = false;
    _mEditorContext.setState("editor-enabled", _mEnabled);
    _mViewChangedWhileDisabled = true;

    _mStaleFeedback = new StaleFeedback();

    _mViewSelectionResolver = createSelectionResolver();

    m_WebAppPointToModelFinder = new WebAppPointToModelFinder(this);

    _mViewContext = view.getViewContext();
    
    _mMetadataResolver = createMetadataResolver();

    // The layout document is created and wrapped under the view read lock.
    view.acquireReadLock();
    try {
      _mViewDocument = view.createLayoutDocument(this);

      if (s_ViewDocumentWrapper != null) {
        _mViewDocument = s_ViewDocumentWrapper.wrapViewDocument(
                            _mViewDocument);
      }
      // The target CSS version is set on the final document, after any wrapping.
      _mViewDocument.getStylesManager().setTargetCSSVersion("http://xmlns.oracle.com/jdev/webapp/css");
    } finally {
      view.releaseReadLock();
    }

    // sync containers
    _mEditorContext.setState("editor-can-start-drag", true);
    // These drag and view-model states start known, so the first boolean comparisons in
    // updateViewModelActive and getCanStartDrag have a defined baseline.
    _mEditorContext.setState("editor-drag-started", false);
    _mEditorContext.setState("editor-view-model-active", false);

      // The wait cursor depth starts above zero and is raised twice here. That makes the editor
      // start in a busy state, so updateCursor shows the wait cursor until matching hideWaitCursor
      // calls bring the depth back to zero.
      _mWaitCursorDepth++;
    // Listen for when we've been detached from the view
    view.addPropertyChangeListener(_mViewPropertyChangeListener);
    
    // Listen to have an up to date shown content
    _mViewDocument.addPropertyChangeListener(_mViewPropertyChangeListener);

      _mWaitCursorDepth++;

      // The timer fires at most once per start. It only delays showing the wait cursor, 250 ms
      // after showWaitCursor(true).
      _mWaitCursorTimer.setRepeats(false);

    // This adapter is registered with the view document only when it is activated.
    _mShownNodeUpdater = new ViewDocumentAdapter();

        NodeFilter visibleNodeFilter = new VisibleNodeFilter();
        DocumentTreeTraversal treeTraversal =
          new DocumentTreeTraversal()
          {
             // Rejected nodes report no parent, so walking upward never climbs past a node the
             // filter rejects.
             public Node getParentNode(Node node)
             {
                 return visibleNodeFilter.acceptNode(node) == NodeFilter.FILTER_REJECT ? null :
                                                                                    super.getParentNode(node);
             }
          };

        _mVisibleTreeTraversal = 
          new NodeFilterTreeTraversal(treeTraversal, NodeFilter.SHOW_ALL, visibleNodeFilter);
  }
  
  /**
   * User styles are enabled again on every pass. If the instruction is no longer present, they
   * stay enabled.
   */
  private void handleProcessingInstructions()
  {
      getView().acquireReadLock();
      try
      {
          Document doc = getView().getDocument();
          if( doc != null )
          {
              OCSSStyleSheet userStyle = getViewManager().getCSSManager().getUserStyle();
              if(userStyle != null)
              {
                userStyle.setDisabled(false);
              }
              Node child = doc.getFirstChild();
              while(child != null)
              {
                  // Only top-level processing instructions with this exact target are read. Each
                  // one is handled, so several may apply.
                  if(child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
                  {
                      ProcessingInstruction pi = (ProcessingInstruction) child;
                      String piTarget = pi.getTarget();
                      if("OracleJDeveloperWebDesigner".equals(piTarget))
                      {
                          handleProcessingInstruction(pi.getData());
                      }
                  }
                  child = child.getNextSibling();
              } 
          }
      }
      finally
      {
          getView().releaseReadLock();
      }
  }

  private void handleProcessingInstruction(String procInstData)
  {
      // The data must match exactly. Any other value is ignored.
      if("disable-user-styles".equals(procInstData))
      {
        OCSSStyleSheet userStyle = getViewManager().getCSSManager().getUserStyle();
        if(userStyle != null)
        {
          userStyle.setDisabled(true);
        }
      }      
  }

  private class VisibleNodeFilter implements NodeFilter
  {
    public short acceptNode(Node node) {

      // The document node is always accepted, so traversal has a root.
      if (node.getNodeType() == Node.DOCUMENT_NODE) {
        return NodeFilter.FILTER_ACCEPT;
      }

      if (isHidden(node)) {
        Node visibleRoot = getRootShownNode();

        if (visibleRoot == null) {
          return NodeFilter.FILTER_REJECT;
        }

        // Hidden nodes under the shown root are skipped, and their children can still be reached;
        // so are its hidden ancestors, so that the root can be reached. Other hidden nodes reject
        // their whole subtree.
        return DomUtils.isDescendant(node, visibleRoot) || DomUtils.isDescendant(visibleRoot, node)
               ? NodeFilter.FILTER_SKIP : NodeFilter.FILTER_REJECT;
      }

      return NodeFilter.FILTER_ACCEPT;
    }
  }

  // Keeps the displayed content up to date with edits and loads
  // of the view document.
  private class ViewDocumentAdapter extends DocumentAdapter {
    private boolean _mContentChanged;
    private boolean _mUpdateIfNecessary;

    public void editPerformed(EditEvent event) {
      // The decision to update is fixed at the start of each edit and holds until the next begin.
      if (event.isBeginEdit()) {
        _mUpdateIfNecessary = isViewModelActive();
      }

      if (_mUpdateIfNecessary) {
        switch (event.getEditType()) {
        // Edit type 0 disables the editor for the edit. Types 1 and 2 enable it. False means the
        // view document is neither activated nor deactivated.
        case 0:
          setEnabled(false, false);

          break;
        case 1:
        case 2:
          setEnabled(true, false);

          break;
        }
      }

      // Content changes made during an edit are collected. They are applied once at the end of the
      // edit, or discarded on cancel.
      if (event.isBeginEdit() || event.isCancelEdit()) {
        _mContentChanged = false;
      }
      else if (event.isEndEdit()) {
        // Check for position from current Node to "next one to display"
        if (_mContentChanged ||       
            getNodeToShow() != getViewManager().getShownContent()) {            
          _mContentChanged = false;

          updateDisplay(false);
        }

        // The editor is always re-enabled at end of edit, even when the display was not updated.
        setEnabled(true, false);
      }
    }

    public void loadPerformed(LoadEvent loadEvent) {
      if (loadEvent.isBeginLoad()) {
        // Load shows the wait cursor at once, with no delay. End and cancel each lower the depth
        // once.
        showWaitCursor(false);

        _mUpdateIfNecessary = isViewModelActive();
        _mContentChanged = true;
      }
      else if (loadEvent.isEndLoad()) {
        hideWaitCursor(true);

        _mContentChanged = false;
        _mUpdateIfNecessary = isViewModelActive();

        // The property may be absent. A missing value counts as not a refresh.
        Boolean onRefresh = (Boolean) getViewDocument().getProperties().getProperty("refresh-rebuild-load");
        
        updateDisplay(onRefresh != null?onRefresh:false);
      } else if (loadEvent.isCancelLoad()) {
          hideWaitCursor(true);

          _mContentChanged = false;
      }
    }

    public void contentChanged(ONodeEvent eventInfo) {
      // Once a change is pending, further events are not examined.
      if (_mContentChanged) {
        // no need to check
      }
      else {
        switch (eventInfo.getEventType()) {
        case 0: // insert

          ONode insertedNode = (ONode) eventInfo.getTargetContent();
          ONode nodeToShow = getNodeToShow();

          if (ModelQueryUtils.isAncestor(nodeToShow, insertedNode)) {
            _mContentChanged = true;
          }

          break;

        case 1: // replace

          boolean updateDisplay = false;

          insertedNode = (ONode) eventInfo.getTargetContent();
          nodeToShow = getNodeToShow();

          if (ModelQueryUtils.isAncestor(nodeToShow, insertedNode)) {
            updateDisplay = true;
          }

          ONode removedNode = eventInfo.getReplacedChild();
          ONode displayedNode = getViewManager().getShownContent();

          // Nothing shown, or the shown content lies under the replaced node, means the display
          // must be rebuilt.
          if (displayedNode == null ||
              ModelQueryUtils.isAncestor(displayedNode, removedNode)) {
            updateDisplay = true;
          }

          if (updateDisplay) {
            _mContentChanged = true;
          }

          break;
        case 2: // delete

          removedNode = (ONode) eventInfo.getTargetContent();
          displayedNode = getViewManager().getShownContent();

          // A delete outside the shown content is ignored.
          if (displayedNode != null &&
              !ModelQueryUtils.isAncestor(displayedNode, removedNode)) {
            break;
          }

          _mContentChanged = true;

          break;
        }
      }
      
      if (_mContentChanged)
      {
          // Inside an open edit, the update waits for the end-of-edit event.
          if( ! getViewDocument().isEditOpen() )
          {
              _mContentChanged = false;
              updateDisplay(false);
          }
      }       
    }

    /**
     * Runs immediately on the event dispatch thread, otherwise later on it. Content is shown only
     * if the document is still up to date when the runnable runs.
     */
    private void updateDisplay(final boolean onRefresh) {
      // editor already disposed
      if (_mViewManager == null) {
        return;
      }

      if (_mUpdateIfNecessary) {
        Runnable updateProcess = new Runnable() {
            public void run() {
                if (_mViewDocument != null && _mViewDocument.isUpToDate() ) {
                    updateShownContent(false, onRefresh);
                }
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
          updateProcess.run();
        }
        else {
          SwingUtilities.invokeLater(updateProcess);
        }
      }
    }     
  }

  private class ViewPropertyChangeListener implements PropertyChangeListener {
    public void propertyChange(final PropertyChangeEvent evt) {
      // Events from other threads are moved to the event dispatch thread. A queued event is
      // dropped if the editor was disposed before it ran.
      if (SwingUtilities.isEventDispatchThread()) {
        handleViewPropetyChange(evt);
      }
      else {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // ensure the "editor" has not been disposed since requesting a change
                if( _mViewDocument == null ) {
                 return;
                }

                 handleViewPropetyChange(evt);
            }
        });
      }
    }
  }

  protected void handleViewPropetyChange(PropertyChangeEvent evt) {
      if (evt.getSource() == _mViewDocument) {
          if ("active".equals(evt.getPropertyName())) {
              handleInternalViewActivated();
          }
          else if ("upToDate".equals(evt.getPropertyName())) {
              // Only Boolean.TRUE counts as up to date. A null value counts as out of date.
              handleViewUpToDate(Boolean.TRUE == evt.getNewValue());
          }
      }
      else if ("LayoutXmlViewDtAttributes".equals(evt.getPropertyName())) {
        // When a source node is given and the document is a DomProxyViewDocument, only that node
        // is updated. Otherwise the whole document is rebuilt.
        Node invalidEventNode =
            evt.getNewValue() instanceof Node ? (Node) evt.getNewValue() : null;
        OViewDocument viewDoc = getViewDocument();

        if (viewDoc.isActive()) {
          if (invalidEventNode != null && viewDoc instanceof DomProxyViewDocument) {
            ((DomProxyViewDocument) viewDoc).handleSourceChanged(invalidEventNode);
          }
          else {
            viewDoc.rebuild();
          }
        }
        else {
          // if the view document is currently not active then there is no
          // reason to activate it just to do the 'rebuild'
          // just invalidate it and it will get rebuilt when it is necessary
          invalidateViewDocument();
        }
      }
      else if ("SubNode".equals(evt.getPropertyName())) {
        if (getViewDocument().isActive()) {
          SubNodeInfo nsInfo = (SubNodeInfo) evt.getNewValue();

          // A SubNode value with no sub-node means sub-node display has ended, so the whole
          // document is rebuilt.
          if (nsInfo != null && nsInfo.getSubNode() == null) {
            getViewDocument().rebuild();
          }
          else {
            ONode onode = getNodeToShow();
            ONode shownNode = getViewManager().getShownContent();
            if (onode != null && onode != shownNode) {
              // Switching the shown node happens only while the view model is usable.
              if (isViewModelActive()) {
                showContentImpl(onode);
              }
            }
          }
        }
        else {
          // if the view document is currently not active then there is no
          // reason to activate it just to do the 'rebuild',
          // just invalidate it and it will get rebuilt when it is necessary
          // to show something
          invalidateViewDocument();
        }
      }
  }

  private class ViewSelectionListener extends XmlModelAdapter {
    private Node rangeSelectionRoot;
    private Node selectedNode;

    public void modelChanged(XmlModelEvent event) {
      if (event.isSelectionOrRangeSelectionChanged() || event.isSelectionCleared() ||
      event.getCursorLocationPropertyChange() != null || event.isDomTreeChanged()) {
        updateViewSelectionState();
      }
    }

    private void updateViewSelectionState() {
      final XmlView view = getView();

      XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection(view.getSelection());

      // Repainting once before and once after the update clears the old selection highlight and
      // draws the new one.
      forceViewNodeRepaint(true);

      // A plain cursor or node selection has no range root. A range, or an empty selection, uses
      // the common ancestor.
      if (selState.range == null &&
      (selState.cursor != null || selState.nodes != null))
    {
        rangeSelectionRoot = null;
      }
      else {
        rangeSelectionRoot = calculateSelectionAncestor(selState);
      }

      selectedNode = calculateSelectionAncestor(selState);

      forceViewNodeRepaint(false);
    }

    /**
     * Returns the cursor's container, or the lowest common ancestor of the range ends or of all
     * selected nodes. Returns null when nothing is selected.
     */
    private Node calculateSelectionAncestor(XmlDomUtils.SelectionState selState) {
      Node selAncestor = null;

      if (selState.cursor != null) {
        selAncestor = selState.cursor.getContainerNode();
      }
      else if (selState.range != null) {
        selAncestor =
            DomUtils.lowestCommonAncestor(selState.range.getStart().getContainerNode(),
                                          selState.range.getEnd().
                                          getContainerNode());
      }
      else if (selState.nodes != null) {

          int size = selState.nodes.size();
          for(int i = 0; i < size; i++)
          {
              if(selAncestor == null)
              {
                  selAncestor = (Node) selState.nodes.get(i);
              }
              else
              {
                  selAncestor = DomUtils.lowestCommonAncestor(selAncestor,(Node) selState.nodes.get(i));
              }
          }
      }

      return selAncestor;
    }

    /**
     * A source node may map to one view node or a list of them. Only displayed ones count. For a
     * list, their common ancestor is returned, or null if none is displayed.
     */
    private ONode findTopmostGeneratedNode(Node node) {
      if (node == null) {
        return null;
      }

      OViewDocument viewDocument= getViewDocument();
      if( viewDocument == null ) {
          return null;
      }

      Object obj = viewDocument.getViewNodesFromSourceNode(node);
      if( obj == null )
          return null;

      if( obj instanceof ONode )
      {
        ONode nd = (ONode) obj;
        if( isViewNodeVisible(nd) ) return nd;
        return null;
      } else if( obj instanceof List )
      {
        // common ancestor of all visible view nodes
        ONode viewAncestor = null;

        for (Iterator viewNodes = ((List) obj).iterator(); viewNodes.hasNext(); ) {
          Object viewObject = viewNodes.next();
          if( viewObject instanceof ONode ) {
            ONode viewNode = (ONode) viewObject;
            if (isViewNodeVisible(viewNode)) {
              if (viewAncestor == null) {
                viewAncestor = viewNode;
              }
              else {
                viewAncestor = ModelUtil.findCommonAncestor(viewAncestor, viewNode);
              }
            }
          }
        }
        return viewAncestor;
      }

      return null;
    }

    private void forceViewNodeRepaint(boolean forceLayout) {
      if (rangeSelectionRoot != null) {
        forceViewNodeRepaint(findTopmostGeneratedNode(rangeSelectionRoot));
      }

      // Box highlighting of the selection runs only when these debug flags are all set.
      if (Debug.DEBUG_VIEWER && Debug.SELECTION_TRACE && Debug.DEBUG_CONTENT && selectedNode != null)
      {
        DisplayManager display = _mViewManager;

        if (display != null)
        {
          if (!forceLayout)
          {
            ONode selectedViewNode = findTopmostGeneratedNode(selectedNode);
            if (selectedViewNode != null)
            {
              Box selectedBox = display.findBox(selectedViewNode);
              Rectangle hiddenRegion = null;

              if (!BoxHelper.isFullyVisible(selectedBox))
              {
                // Make every ancestor up to the visible container show the
                // selected box, collecting the clipped region.
                hiddenRegion = selectedBox.getAbsSize(null);
                int hiddenCount = 0;
                boolean endCounting = false;
                Box endBox = BoxHelper.findVisibleContainerBox(selectedBox);

                // Walk from the selected box up through every visual ancestor. Each one gets
                // visible overflow and the highest z-level so the selected box can paint over it.
                // Only clipping ancestors below endBox are counted in hiddenCount. After endBox is
                // reached, clipping ancestors still widen hiddenRegion but are no longer counted.
                for (Box b = selectedBox; b != null; b = b.getVisualParent())
                {
                  BoxAttributes boxAttributes = b.getBoxAttributes();

                  BoxAttrHelper.setOverflowVisible(boxAttributes);
                  BoxAttrHelper.setZLevel(boxAttributes, Short.MAX_VALUE);

                  if (BoxHelper.isClipped(b))
                  {
                    if (!endCounting)
                    {
                      hiddenCount++;
                    }
                    hiddenRegion = hiddenRegion.union(b.getAbsSize(null));
                  }
                  boxAttributes.updatePaintingFlags();

                  if (b == endBox)
                  {
                    endCounting = true;
                  }
                }

                // Shade the clipping ancestors in gray levels
                int max = Color.lightGray.getRed();
                int min = Color.darkGray.getRed();
                int hiddenIndex = 0;

                // This loop stops at endBox, so it covers the same ancestors that were counted in
                // hiddenCount. That keeps hiddenIndex between 1 and hiddenCount.
                for (Box b = selectedBox; b != endBox; b = b.getVisualParent())
                {
                  if (BoxHelper.isClipped(b))
                  {
                    hiddenIndex++;
                    // Gray level for the hiddenIndex-th clipping ancestor, as a 0..1 float for the
                    // Color(float, float, float) constructor. With lightGray red 192, darkGray red
                    // 64 and hiddenCount 2: index 1 gives (64 + 192 * 1) * 1 / 510 ≈ 0.50. Index 2
                    // gives (64 + 0) * 2 / 510 ≈ 0.25. Outer ancestors therefore come out darker.
                    float c =
                        (float) (min + max * (hiddenCount - hiddenIndex)) *
                        hiddenIndex / (hiddenCount * 255);
                    Color backgroundColor = new Color(c, c, c);
                    BoxAttrHelper.setBackgroundColor(b.getBoxAttributes(), backgroundColor);
                    b.getBoxAttributes().updatePaintingFlags();
                  }
                }

                // Grow the top box so overflowing boxes can be displayed
                if (hiddenRegion != null)
                {
                  Dimension r = display.getDocumentDimension();
                  // The document only grows here, never shrinks. Each dimension becomes the larger
                  // of its current size and the far edge of hiddenRegion.
                  if (r.width < hiddenRegion.x + hiddenRegion.width ||
                      r.height < hiddenRegion.y + hiddenRegion.height)
                  {
                    r.width = Math.max(r.width, hiddenRegion.x + hiddenRegion.width);
                    r.height = Math.max(r.height, hiddenRegion.y + hiddenRegion.height);
                    display.getTopBox().setDimension(r);
                  }
                  display.layoutChanged();
                }

                display.getRenderer().invalidated(endBox);
              }
              // Render all areas affected by the selection
              display.getComponentHandle().repaint();
            }
          }
          else
          {
            // The forced layout pass invalidates every box attribute and reflows the whole
            // document.
            BoxAttrHelper.invalidateDescendantAttributes(display.getTopBox(), true);
            display.getRenderer().invalidated();
            display.getTopBox().setDirty(true);
            display.reflowDirty(true);
          }
        }
      }
    }

    private void forceViewNodeRepaint(ONode nd) {
      if (nd == null) {
        return;
      }

      if( _mViewManager != null ) 
          _mViewManager.repaintFromNode(nd);
    }

    /**
     * Treats every node as visible when there is no view manager.
     */
    protected boolean isViewNodeVisible(ONode nd) {
      if (_mViewManager != null)
       return _mViewManager.isDisplayed(nd);

      return true;
    }
  }

  private class DefaultSelectionResolver extends ViewSelectionResolver
  {
    public boolean isContentFullySelected(ONode viewNode)
    {
      XmlView view = getView();

      XmlDomUtils.SelectionState selState =
          XmlDomUtils.analyzeSelection(view.getSelection());

      if (selState.range == null)
      {
        return false;
      }

      if (viewNode != null)
      {
        Node node = null;

        // Generated content that shares its parent's source node has no node of its own and is
        // never reported as selected.
        if (!viewNode.isGeneratedContent()) {
          node = viewNode.getSourceNode();
        } else {
            Node forNode = viewNode.getSourceNode();
            if( (viewNode.getParent() != null) &&
                (viewNode.getParent().getSourceNode() == forNode) )
            {
              node = null;
            } else
            {
              node = forNode;
            }
        }

        view.acquireReadLock();
        try {
          boolean selected = false;

          if (node != null)
          {
            selected = XmlDomUtils.isInRange(view,
                                             selState.range, node);
          }

          return selected;
        }
        finally {
          view.releaseReadLock();
        }
      }

      return false;
    }

    public NumberRange getSelection(ONode viewNode)
    {
        if (viewNode.isGeneratedContent())
      {
        return null;
      }

      XmlView view = getView();

      XmlDomUtils.SelectionState selState =
          XmlDomUtils.analyzeSelection(view.getSelection());

      if (selState.range == null)
      {
        return null;
      }

      // Nodes with flag 4 set get no text selection range.
      if (viewNode.getFlag((short) 4))
      {
        return null;
      }

      view.acquireReadLock();
      try {
        Node node = viewNode.getSourceNode();

        DomRange selectedRange = selState.range;
        int start = 0;
        int end = XmlDomUtils.getLastOffset(view.getTreeTraversal(), node);
        boolean partialSelection = false;

        // A range end inside this node's text, and not inside an attribute, makes the selection
        // partial. The missing end defaults to 0 or to the node's last offset.
        if (selectedRange.getStart().hasTextOffset() &&
              !selectedRange.getStart().hasAttributeQName() &&
              selectedRange.getStart().getTargetNode() == node)
        {
          start = selectedRange.getStart().getTextOffset();
          partialSelection = true;
        }

        if (selectedRange.getEnd().hasTextOffset() &&
              !selectedRange.getEnd().hasAttributeQName() &&
              selectedRange.getEnd().getTargetNode() == node)
        {
          end = selectedRange.getEnd().getTextOffset();
          partialSelection = true;
        }

        if (partialSelection)
        {
          return new NumberRange(start, end);
        }

        boolean fullySelected =
          XmlDomUtils.isInRange(view, selectedRange, node);

        if (!fullySelected)
        {
          return null;
        }

        // A node fully inside the range is selected from 0 to its last offset.
        return new NumberRange(0, end);
      }
      finally {
        view.releaseReadLock();
      }
    }
  }

  private class StaleFeedback extends RendererListener
  {
    public void renderingFinished(int status)
    {
        // Rendering may finish after dispose. Both checks stop drawing in that case.
        if(_mViewManager == null)
        {
            return;
        }
        
        if(_mViewDocument == null)
        {
            return;
        }
        
        // No overlay when status is 1, or when the editor is enabled and its view document is
        // active and not rebuilding. In every other case the rendering is treated as stale.
        if(status == 1 || (isEnabled() && getViewDocument().isActive() && !getViewDocument().isRebuilding() ))
        {
            return;
        }
        
      Graphics g = _mViewManager.getRenderer().getGraphics();
      int TRANSPARENCY = 200;
      // Keeps white's RGB bits and puts alpha 200 in the top byte. The result is a mostly opaque
      // white wash over the stale rendering.
      Color color = new Color((Color.WHITE.getRGB() & 0x00ffffff) |
                              (TRANSPARENCY << 24), true);
      g.setColor(color);

      JComponent renderComponent = _mViewManager.getRenderComponent();

      Rectangle r = renderComponent.getBounds();

      g.fillRect(0, 0, r.width, r.height);

      String cause = (String) _mEditorContext.getStringState("editor_disabled_cause");

      // The cause is computed once and cached in the editor context. postEnable clears it, so a
      // later disable picks a new message.
      if (cause == null) {
        if( _mViewContext != null && _mViewContext.getXmlContext() != null && DesignTimeEngine.getInstance().isWebAppStarting(
            _mViewContext.getXmlContext().getProject()) )
          cause = VisualArb.getString(246);
        else
          cause = VisualArb.getString(247);

        _mEditorContext.setState("editor_disabled_cause", cause);
      }

      Font saveFont = g.getFont();
      Font f = UIManager.getFont("Label.font");

      if (f != null) {
        g.setFont(f);
      }

      FontMetrics fm = g.getFontMetrics();

      int stringWidth = fm.stringWidth(cause);
      int stringHeight = fm.getHeight();

      Icon throbber = OracleIcons.getIcon("throbber.gif");
      int iconWidth = throbber.getIconWidth();
      int iconHeight = throbber.getIconHeight();

      r = renderComponent.getVisibleRect();

      // The label box holds the text, a 6 pixel gap and the throbber icon. For example, text 100
      // wide and icon 16 gives 122.
      int rectWidth = stringWidth + 6 + iconWidth;
      int rectHeight = Math.max(stringHeight, iconHeight);

      // Centers the box in the visible rectangle. For example, r.x 0, width 400 and rectWidth 122
      // gives rectX = 0 + 200 - 61 = 139.
      int rectX = r.x + (r.width / 2) - (rectWidth / 2);
      int rectY = r.y + (r.height / 2) - (rectHeight / 2);

      g.setColor(Color.white);
      // The white background is 2 pixels larger than the label box on every side.
      g.fillRect(rectX - 2, rectY - 2, rectWidth + 4, rectHeight + 4);
      g.setColor(Color.black);
      // The baseline is placed at the ascent plus half the leading below the top of the box.
      g.drawString(cause, rectX, rectY + fm.getAscent() + fm.getLeading() / 2);
      throbber.paintIcon(renderComponent, g, rectX + stringWidth + 6, rectY);

      if (f != null) {
        g.setFont(saveFont);
      }
    }
  }

  /**
   * Nested counter. Only the call that moves the depth from 0 to 1 actually shows the cursor.
   * Every call must be paired with hideWaitCursor.
   */
  private void showWaitCursor(boolean delay)
  {
    if (_mWaitCursorDepth == 0)
    {
      showWaitCursorImpl(delay);
    }

    _mWaitCursorDepth ++;
  }
  
  /**
   * The cursor is restored only when the depth returns to zero. The afterRepaint argument is not
   * used here.
   */
  private void hideWaitCursor(boolean afterRepaint) {

    _mWaitCursorDepth --;

    if (_mWaitCursorDepth == 0) {

      hideWaitCursorImpl();
    }
  }

  private void showWaitCursorImpl(boolean delay)
  {
    if (delay)
    {
      _mWaitCursorTimer.start();
    }
    else
    {
      _showWaitCursor();
    }
  }

  private void hideWaitCursorImpl()
  {
    // Stops a pending delayed show, so a short busy period ends without the wait cursor ever
    // appearing.
    _mWaitCursorTimer.stop();

    if (_mWaitCursorShown)
    {
      _mWaitCursorShown = false;
              
      getViewManager().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  private void _showWaitCursor()
  {
    // The timer may fire after the depth already dropped to zero. The depth check keeps the wait
    // cursor from appearing in that case.
    _mWaitCursorTimer.stop();

    if (_mWaitCursorDepth > 0 && !_mWaitCursorShown)
    {
      _mWaitCursorShown = true;
      // The view manager may be null after dispose or before first use. In that case the shown
      // flag is set but no cursor is changed.
      if(_mViewManager != null)
      {
        getViewManager().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
    }
  }

  private void updateCursor()
  {
    // Used when the designer becomes visible, because the depth may have changed while it was
    // hidden. The shown flag follows, so the depth going back to zero restores the cursor.
    _mWaitCursorShown = _mWaitCursorDepth > 0;
    if (_mWaitCursorDepth > 0)
    {
      getViewManager().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
    else
    {
      getViewManager().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }
}
