package oracle.jdevimpl.webapp.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.gui.GuiXmlContextUtils;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.JDevInspectableViewTracker;
import oracle.bali.xml.gui.jdev.JDevStatusBarGui;
import oracle.bali.xml.gui.jdev.JDevViewHostedGui;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.gui.jdev.util.JDevUtils;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controls.ProgressTrackedTask;
import oracle.ide.controls.Toolbar;
import oracle.ide.editor.EditorListener;
import oracle.ide.editor.EditorManager;
import oracle.ide.model.DefaultElement;
import oracle.ide.model.Element;
import oracle.ide.model.TextNode;
import oracle.ide.model.UpdateMessage;
import oracle.ide.util.StructuredPropertyAccess;
import oracle.javatools.util.ModelUtil;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdeveloper.webapp.WebDocumentNode;
import oracle.jdeveloper.webapp.designer.DeviceRegistry;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.WebAppStatusBarGui;
import oracle.jdevimpl.webapp.common.WebAppXmlModel;
import oracle.jdevimpl.webapp.common.html.HtmlUtils;
import oracle.jdevimpl.webapp.editor.extensions.EditorExtensionsRegistry;
import oracle.jdevimpl.webapp.editor.toolbar.DesignToolbar;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.events.DocumentAdapter;
import oracle.jdevimpl.webapp.model.events.LoadEvent;
import oracle.jdevimpl.webapp.util.FileNodeCacheInfo;
import oracle.jdevimpl.webapp.util.NodeCacheInfo;
import oracle.jdevimpl.webapp.util.StatusMonitorFailSafePauser;
import oracle.jdevimpl.webapp.view.layout.Layout;
import oracle.jdevimpl.webapp.view.layout.LayoutListener;
import oracle.jdevimpl.webapp.view.renderer.RendererListener;

import org.w3c.dom.Node;

/**
 * Base for web page editors whose design view comes from an xml context that may arrive after
 * open. The open, shown and activate callbacks run twice: once without the context, then again
 * through contextAvialable once it exists.
 */
public abstract class AbstractWebAppEditor extends WebAppEditor {
    
    private static final String LAYOUT_DT_ATTR_CACHE = "layout.dt.attr.cache";

    /**
     * Creates a runnable that retrieves the context node. This method compensates
     * for the absense of the decorator pattern. Currently, the sequence of 
     * callbacks that start with Nodes.createXmlContextNow cannot be wrapped easily.
     * This design very easily gives away the control on the timeouts. Other editor 
     * implementation uses this decorator as more granular control.
     * 
     * @param ideContext IDE specific context for the New XML GUI infra
     */
    @Override
    protected Runnable createXmlContextGetter(Context ideContext) {
        return super.createXmlContextGetter(ideContext);
    }
        
    /**
     * Requests the xml context for the node of the given context and resumes
     * any paused xml context creation.
     *
     * @param ideContext IDE specific context for the New XML GUI infra
     */
    protected void scheduleTask(ProgressTrackedTask task, Context ideContext) {
        // The context node is cast to WebDocumentNode without a check, so this path only works for
        // web documents.
        WebDocumentNode delayedNode =
            (WebDocumentNode)ideContext.getNode();
        // A zero timeout asks for the context at once and does not wait. The node that was paused
        // in delayContextSet is resumed only after this request has been placed.
        delayedNode.getXmlContext(ideContext, task, 0, TimeUnit.MILLISECONDS);
        // This releases the pause taken in delayContextSet. Clearing the field keeps closeImpl or
        // a later delay from resuming the same node a second time.
        if (_webDocumentNode != null) {
            _webDocumentNode.resumeXmlContextCreation();
            _webDocumentNode = null;
        }
    }
    
    /**
     * Delayed context gets set here. Pauses the xml context creation of the
     * delayed node until the task is scheduled.
     *
     * @param ideContext IDE specific context for the New XML GUI infra
     */
    @Override
    protected Context delayContextSet(Context ideContext) {
        // The superclass builds the delayed context. Its node is the one whose xml context
        // creation is held until scheduleTask runs.
        Context delayedContext = super.delayContextSet(ideContext);
        // At this point we know we're going to attempt a context. Let's pause
        // the audit.
        pauseAudit();
        // If the delayed node changes before scheduling, the old node has to be resumed first.
        // Otherwise its context creation would stay paused for good.
        WebDocumentNode delayedNode =
            (WebDocumentNode)delayedContext.getNode();
        if (_webDocumentNode != null && _webDocumentNode != delayedNode)
        {
            _webDocumentNode.resumeXmlContextCreation();
            _webDocumentNode = null;
        }
        // At most one node is paused at a time. Delaying again for the same node does not pause it
        // a second time.
        if (_webDocumentNode == null) {
            _webDocumentNode = delayedNode;
            _webDocumentNode.pauseXmlContextCreation();
        }
        return delayedContext;
    }    
    /**
     * Updates the context of this editor.
     *
     * <p>If the context node is a {@link TextNode}, this method calls
     * {@link #updateAccessableContext} with it.
     *
     * @param ideContext IDE specific context for the New XML GUI infra
     */
    @Override
    protected void updateContextImpl(Context ideContext) {
        super.updateContextImpl(ideContext);       
        
        // A null context is passed to the superclass first, so it can clear its own state. Nothing
        // here is updated for null.
        if (ideContext == null)
            return;
        
        Element element = ideContext.getNode();
        
        if (element != null && element instanceof TextNode) {
            // this is the case for regular DOM-based documents
            updateAccessableContext((TextNode)element);
        }
    }
    
    @Override
    protected void handleXmlContextChange(JDevXmlContext oldXmlContext, 
                                          JDevXmlContext newXmlContext) {
        // The range and cursor listener is taken off the old view before the superclass swaps
        // contexts. Otherwise a discarded view would keep calling updateSelectionImpl.
        XmlGui oldGui = GuiXmlContextUtils.getGui(oldXmlContext, getXmlUsage(), false);
        if (oldGui != null) {
            // Passing false asks for the existing gui only, so no new gui is created for a context
            // that is being replaced.
            oldGui.getView().removeModelListener(_mRangeAndCursorListener);
        }
        
        super.handleXmlContextChange(oldXmlContext, newXmlContext);
        
        // The listener is added only after the superclass has installed the new context, so it
        // attaches to the view that is now current.
        XmlGui newGui = GuiXmlContextUtils.getGui(newXmlContext, getXmlUsage());
        if (newGui != null) {
            newGui.getView().addModelListener(_mRangeAndCursorListener);
        }
    }
    
    /*
     * NOTE: Viewer parts of this view (including the editor, if any) are not 
     * initialzed during the open() callback, if xmlContext is not yet available.  
     * If the xmlContext is not yet available, calls to 
     * WebAppEditor.getCurrentXmlContext(),  WebAppEditor.getCurrentXmlGui et. al. will return null.
     * Once the xmlContext is acuired, we will re-call open/show callbacks. 
     */
    @Override
    protected void openImpl(boolean xmlContextAvailable) {
        // Without a context only the base open runs. The device, editor and cache setup waits
        // until contextAvialable calls this again with true.
        if (!xmlContextAvailable) {
            super.openImpl(xmlContextAvailable);
            return;            
        }
        
        // The reference device properties must be set before setupEditor, which reads user_agent
        // from them into the editor context.
        this.initializeReferenceDeviceProperty();
        
        super.openImpl(xmlContextAvailable);
        this.setupEditor();
        // Loading the design-time attribute cache needs the layout view and the editor, which
        // exist only after setupEditor.
        loadDTAttrCache();
    }
      
    @Override
    protected void activateImpl(boolean xmlContextAvailable) {
        // The superclass may switch guis, so the toolbar check and the enable step come after it.
        super.activateImpl(xmlContextAvailable);  
        if (xmlContextAvailable) {
            // The previous call may have caused the GUI switch.
            if (!isDisabled() && _mDesignToolbar != null
                && _mDesignToolbar.getToolbarController() != null) { 
                // Make the toolbar commands check the current selection
                // and update their enablement.
                _mDesignToolbar.getToolbarController().checkCommands(this);
            }
            // In non-async mode the enable is posted to the event queue and does not run inline.
            this.enableIfNecessary(false);
        }
    }
     
    @Override
    protected void shownImpl(boolean xmlContextAvailable) {
        super.shownImpl(xmlContextAvailable);
        if (xmlContextAvailable) {
            // In non-async mode, enabling waits until the IDE reports the editor as activated or
            // closed. The listener is created only once, while no earlier one is still pending.
            if (asyncModeEnabled()) {
                this.enableIfNecessary(false);
            } else if (_mEditorActivationListener == null) {
                _mEditorActivationListener = new EditorActivationListener();            
                EditorManager em = EditorManager.getEditorManager();            
                em.addEditorListener(_mEditorActivationListener);
                // Make sure the DesignToolbar instance exists and has its items installed
                getDesignToolbar(true);
            }
        }
    }
    
    /**
     * Enables the editor, if necessary, once the active layout is initialized.
     */
    @Override
    public void initializeActiveLayout() {
        // The editor is enabled only once the layout exists, because enable reads the layout and
        // viewport from it.
        super.initializeActiveLayout();
        this.enableIfNecessary(false);
    }
    
    @Override
    protected void hiddenImpl(boolean xmlContextAvailable) {
        super.hiddenImpl(xmlContextAvailable);
        // A hidden editor is always disabled. showing it again re-enables it through the shown or
        // activate path.
        this.disable();
    }
    
    @Override
    protected void closeImpl(boolean xmlContextAvailable) {
        // Resume any paused xml context creation, even if the context is not available.
        if (_webDocumentNode != null) {
            // This runs even without a context, so a node paused in delayContextSet is never left
            // paused after close.
            _webDocumentNode.resumeXmlContextCreation();
            _webDocumentNode = null;
        }

        // we have to save the cache before close
         if (xmlContextAvailable){
             //we have to save the dt attr cache before we release the editor
             saveDTAttrCache();
             // The cache must be saved before releaseEditor, because saving reads the layout
             // view's design-time attributes.
             this.releaseEditor();
         }
        if (_mDesignToolbar != null) {
            _mDesignToolbar.dispose();
            _mDesignToolbar = null;
        }
        if (m_StyleSheetChangeObserver != null) {
            m_StyleSheetChangeObserver.close();
            m_StyleSheetChangeObserver = null;
        }
        
        // The audit paused in delayContextSet is resumed without delay, and only after every other
        // teardown step.
        super.closeImpl(xmlContextAvailable);
        
        this.resumeAudit(false);
    }
    
    @Override
    public final Component getDefaultFocusComponent() {
        if(this.getCurrentXmlContext() != null) {
            // Once a context exists, focus goes to the render component. This creates the editor
            // if it does not exist yet.
            return this.getEditor().getViewManager().getRenderComponent();   
        }
        return super.getDefaultFocusComponent();
    }
    
    /**
     * Returns the default editor-not-initialized message.
     */
    protected String getEditorNotInitializedMessage() {
        return VisualArb.getString(58);
    }
    
    /**
     * This method overrides
     * {@link
     * oracle.jdevimpl.webapp.editor.WebAppEditor#update(java.lang.Object,
     * oracle.ide.model.UpdateMessage)}.
     *
     * <p>When the observed object is closing, this method calls 
     * {@link oracle.jdevimpl.webapp.editor.AbstractWebAppEditor#disable}.
     *
     * <p>Afterwards this method calls <code>super.update</code>.
     *
     * @param observed the object that generated the message
     * @param change an IDE message object
     */
    public void update(Object observed, UpdateMessage change) {    
        // The editor is disabled before the superclass handles the closing message, so it stops
        // working on an object that is going away.
        if (change.getMessageID() == UpdateMessage.OBJECT_CLOSING) {
            disable();
        }
        super.update(observed, change);
    }    
    
    /**
     * These three design-time attributes come from the reference device property map. When no
     * device is resolved the map is empty, so the first two return null.
     */
    @Override    
    public Object getEditorAttribute(String attribute) {
        // Pre-processing for known design-time attributes
        if ("user_agent".equals(attribute)) {
            return _mReferenceDeviceProperties.get(DeviceRegistry.KEY_DEVICE_USER_AGENT);
        }
        else if ("reference_device".equals(attribute)) {
            return _mReferenceDeviceProperties.get(DeviceRegistry.KEY_DEVICE_NAME);
        }
        else if ("reference_device_properties".equals(attribute)) {
            return _mReferenceDeviceProperties;
        }
        else {
            // Do the default operation here
            return super.getEditorAttribute(attribute);
        }
    }

    @Override
    public void saveSettings(StructuredPropertyAccess element) {    
        super.saveSettings(element);
        
        // The device name from the current property map is written to the registry, so
        // loadSettings can restore it for this context.
        String refDeviceName =
            (String)this.getEditorAttribute("reference_device");
        
        DeviceRegistry.getRegistry().
          setReferenceDeviceName(this.getContext(), refDeviceName);
        // we have to save the dt attr cache
        saveDTAttrCache();
    }

    @Override    
    public void loadSettings(StructuredPropertyAccess element) {     
        super.loadSettings(element);
        DeviceRegistry registry = DeviceRegistry.getRegistry();
        // The device is changed only when the registry holds an explicit name. Otherwise the
        // default chosen at open time stays in place.
        if (registry.isReferenceDeviceNameSet(this.getContext())) {
            String refDeviceName = registry.getReferenceDeviceName(this.getContext());
            this.setReferenceDevice(refDeviceName);
        }
    }
    
    /**
     * This method gets called when the xml context for this node becomes available.
     * Replays the open, shown and activate callbacks that apply.
     */
    protected void contextAvialable() {
        // The order open, then shown, then activate matches the normal lifecycle. Each step is
        // replayed only if that state was already reached before the context was available.
        if (this.isOpened()) {
            this.openImpl(true);
        }
        
        if (this.isShown()) {
            this.shownImpl(true);
        }          
        
        if (this.isActivated()) {
            this.activateImpl(true);
        }
    }
    
    protected void pageReady(Component editorGUI) {
        // The gui switch comes before editorReady, so the rendered page is installed by the time
        // readiness is signalled.
        switchEditorGUI(editorGUI);
        editorReady();
    }
    
    /**
     * Returns the toolbar associated with this editor. Falls back to the
     * parent's toolbar if the design toolbar is not created yet.
     *
     * @return the toolbar
     */
    @Override
    public Toolbar getToolbar() {
        // Until a DesignToolbar exists, the superclass toolbar is returned. getToolbarController,
        // by contrast, returns null.
        if (_mDesignToolbar != null) {
            return _mDesignToolbar;
        } else {
            return super.getToolbar();
        }
    }
    
    @Override
    public Controller getToolbarController() {
        if (_mDesignToolbar != null)
            return _mDesignToolbar.getController();
        else
            return null;
    }

    /**
     * Ensures intilization of the toolbar extended by this class.
     * @return _mDesignToolbar initialized
     */
    protected DesignToolbar getDesignToolbar(boolean installItems) {
        // The toolbar is created only when the current gui supplies a toolbar id and a gui exists.
        // Calling again with installItems re-attaches the items to the existing toolbar.
        if (_mDesignToolbar == null && getToolbarId() != null) {
            if (this.getCurrentXmlGui() != null) {
                _mDesignToolbar = new DesignToolbar();
                if (installItems) {
                    installToolbarItems();
                }
            }
        } else if (installItems && _mDesignToolbar != null && getToolbarId() != null) {
            installToolbarItems();
        }
        return _mDesignToolbar;
    }    
    
    /**
     * Invoked to attach the file editor toolbar to this object
     */
    protected void installToolbarItems() {
        if (_mDesignToolbar != null && getCurrentXmlGui() != null) {
            _mDesignToolbar.attach(this, getCurrentXmlGui(), getToolbarId());
        }
    }
    
    /**
     * Overrides the parent class method so that _mDesignToolbar can pick
     * up the toolbar Id from its owner editor.
     * @return toolbaId
     */
    @Override
    protected String getToolbarId() {
        XmlGui gui = getCurrentXmlGui();
        // Only XmlGuiEditor guis carry a toolbar id. Any other gui yields null, and then no
        // DesignToolbar is ever created.
        if (gui instanceof XmlGuiEditor) {
            return ((XmlGuiEditor)gui).getToolbarId();
        }
        else {
            return null;
        }
    }    
        
    /**
     * This method returns the dynamic portion of the menu name that is used to represent WebAppEditor 
     * menu.
     */
    protected String getDynamicMenuName() {
        return VisualArb.getString(77);
    }
    
    protected void pauseAudit() {
        _mStatusMonitorHandler.pauseAudit();
    }
    
    protected void resumeAudit() {
        this.resumeAudit(true);
    }
    
    protected void resumeAudit(boolean delay) {
        _mStatusMonitorHandler.resumeAudit(delay);
    }
    
    /**
     * Updates the status bar with the specified feedback
     *
     * @param msg the feedback message
     */
    public void updateFeedbackText(String msg) {
        JDevStatusBarGui gui = JDevUtils.getStatusGui(this.getCurrentXmlContext());
        
        // the gui could be of different type; then there is nothing to update.
        if (!(gui instanceof WebAppStatusBarGui)) {
            return;
        }
        
        WebAppStatusBarGui statusBar = (WebAppStatusBarGui)gui;            
        statusBar.updateFeedbackText(msg);
    }
    
    public void clearFeedbackText() {
        JDevStatusBarGui gui = JDevUtils.getStatusGui(this.getCurrentXmlContext(), false);
        
        // the gui could be of different type; then there is nothing to clear.
        if (!(gui instanceof WebAppStatusBarGui)) {
            return;
        }
        
        WebAppStatusBarGui statusBar = (WebAppStatusBarGui)gui;            
        statusBar.clearFeedbackText();    
    }
    
    /**
     * @see WebAppEditor#getCurrentXmlContext()
     */
    public JDevXmlContext getXmlContext() {
        return (JDevXmlContext) super.getCurrentXmlContext();
    }
    
    /**
     * @see WebAppEditor#getCurrentXmlView()
     */
    public LayoutXmlView getLayoutView() {
        return (LayoutXmlView) this.getCurrentXmlView();
    }
    
    /**
     * Sets the secondary selection and updates the selection.
     */
    public void setSecondarySelection(Object[] selection) {
        // An empty array is treated like null. If there was already no secondary selection, the
        // call returns without refreshing the selection.
        boolean wasEmpty = _mSecondarySelection == null;
        if (selection == null || selection.length == 0) {
            if (wasEmpty)
                return;            
            else 
                selection = null;         
        }
        if (selection == null) {
            _mSecondarySelection = null;           
        } else {
            // Each object is wrapped in a DefaultElement whose getData returns that object.
            // getSelectionFromUI then prefers these wrappers over the selection in the ui.
            _mSecondarySelection = new Element[selection.length];
            for (int i = 0; i < selection.length; i++) {
                final Object selectedObject = selection[i];
                DefaultElement o = new DefaultElement() {
                    @Override
                    public Object getData() {
                        return selectedObject;
                    }
                };
                _mSecondarySelection[i] = o;
            }
        }
        updateSelectionImpl(true);
    }
    
    protected Element[] getSelectionFromUI() {
        if (_mSecondarySelection != null) {
            return _mSecondarySelection;
        } else {
            return super.getSelectionFromUI();
        }
    }
    
    /**
     * Sets the reference device for this instance of the web editor and
     * fires property change events for the reference device and user agent
     * if they changed.
     * 
     * @param referenceDeviceName name of the new reference device
     */
    public void setReferenceDevice(String referenceDeviceName) {
        // The old values are read before the property map is replaced, so that changes can be
        // detected. Null counts as its own value in these comparisons.
        String oldRefDevName = (String)this.getEditorAttribute("reference_device");
        String oldUAValue = (String)this.getEditorAttribute("user_agent");
        
        // useDefault is false, so an unknown or null name leaves an empty map rather than falling
        // back to a preferred device.
        updateReferenceDeviceProperty(referenceDeviceName, false);
        String newRefDevName = (String)this.getEditorAttribute("reference_device");
        String newUAValue = (String)this.getEditorAttribute("user_agent");
        
        if (ModelUtil.areDifferent(oldRefDevName, newRefDevName) || 
            ModelUtil.areDifferent(oldUAValue, newUAValue)) {    
                    
            // The subclass hook and the editor state update run only once the gui exists. Property
            // change events fire in either case.
            boolean editorCreated = this.getCurrentXmlGui() != null;
        
            if (editorCreated) {
                referenceDeviceChanged();
            }
            
            if (ModelUtil.areDifferent(oldRefDevName, newRefDevName)) {
                DeviceRegistry.getRegistry().
                  setReferenceDeviceName(this.getContext(), newRefDevName);
                
                this.firePropertyChangeEvent("reference_device", 
                    oldRefDevName, newRefDevName);   
            }

            if (ModelUtil.areDifferent(oldUAValue, newUAValue)) {
                if (editorCreated) {
                    this.getEditor().getEditorContext().
                      setState("user_agent", newUAValue);
                }
                this.firePropertyChangeEvent("user_agent", oldUAValue, newUAValue);
            }
        }
    }
    
    /**
     * This method gets called each time when the reference device is changed
     * Default implementation is no-op
     */
    protected void referenceDeviceChanged() {
        // do nothing
    }

    protected final Map getReferenceDeviceProperties() {
        return _mReferenceDeviceProperties;
    }
    
    public final Editor getEditor() {
        // The editor is created lazily on first use. Its CSS level is fixed to the target CSS
        // namespace at that moment.
        if (_mEditor == null) {
            _mEditor = createEditor();
            _mEditor.getViewManager().setCSSLevel(this.getTargetCSSVersion());
        }
        return _mEditor;
    }
    
    
    /**
     * The adapter registers itself on the document and removes itself when loading ends or is
     * cancelled. resetEditor decides whether the display is updated when loading ends.
     */
    public boolean rebuildViewDocument(boolean resetEditor) {
        OViewDocument viewDocument = this.getViewDocument();
        
        new DocumentRebuildAdapter(viewDocument, resetEditor);
        viewDocument.rebuild(true);        
        return true;
    }       
    
    public final boolean isEditorShown() {
        return this.isShown();
    }
    
    /**
     * Returns the text node associated with this editor.
     *
     * <p>The implementation obtains the element from the editor context,
     * which is the virtual underlying page as opposed to the actual ONode
     * model.  If the virtual page is a TextNode then we return it.
     */
    protected TextNode getTextNode() {
        Context cntx = this.getContext();
        if (cntx == null)
            return null;
        if (cntx.getNode() instanceof TextNode) {
            return (TextNode)cntx.getNode();
        }
        else {
            return null;
        }
    }
        
    protected boolean isDisabled() {
        // An editor that has not been created yet counts as disabled.
        return _mEditor == null || !_mEditor.isEnabled();
    }
    
    /**
     * Disables the editor, if it has been created.
     */
    protected void disable() {
        if (_mEditor != null) {
            _mEditor.setEnabled(false);
        }
    }
    
    protected boolean replaceGuiComponentOnContextChange() {
        return !this.asyncModeEnabled();
    }
    
    protected void enable() {
        final Editor editor = this.getEditor();
        
        // A null parent means the render component is not yet part of a window. Only in that case
        // does the page-ready step run, through the listener or the direct call below.
        final Component editorComp = editor.getViewManager().getRenderComponent();
        final Container editorContainer = editorComp.getParent();
        final Layout layout = editor.getViewManager().getLayout();
        
        // The one-element array lets the listener record completion, so the synchronous path below
        // does not call pageReady a second time.
        final boolean pageReady[] = new boolean[1];
        final LayoutListener pageReadyListener = new LayoutListener() {
                public void layoutStarted() {}
                public void layoutFinished(boolean interrupted) {
                    if (!interrupted) {
                        pageReady[0] = true;
                        assert (_mPageReadyListener == this);
                        layout.removeLayoutListener(this);
                        pageReady(editorComp);
                        _mPageReadyListener = null;
                    }
                }
            };       
        // The listener is registered only while none is pending, so repeated enable calls do not
        // stack up listeners.
        if (editorContainer == null && this._mPageReadyListener == null) {
            _mPageReadyListener = pageReadyListener;
            layout.addLayoutListener(_mPageReadyListener);
            // The viewport is cleared first so the view can report its natural size. A zero width
            // or height falls back to the size of the placeholder's parent, and then to 400 by
            // 800.
            editor.getViewManager().setViewportDimension(null);
            Dimension dim = editor.getViewManager().getViewDimension();
            if ((dim.width == 0 || dim.height == 0) &&
                getEditorNotInitializedGUI().getParent() != null) {
                dim = getEditorNotInitializedGUI().getParent().getSize();
            }
            if (dim.width == 0 || dim.height == 0) {
                dim = new Dimension(400, 800);
            }
            editor.getViewManager().setViewportDimension(dim);
        }
            
        // An editor that is already enabled with an up-to-date but inactive view document is
        // reactivated and redrawn, rather than enabled again.
        if (editor.isEnabled()) {
            if (editor.getViewDocument().isUpToDate() &&
                !editor.getViewDocument().isActive()) {
                editor.getViewDocument().activate();
                editor.updateShownContent(false);
            }
        } else {
            editor.setEnabled(true);
        }
        
        // If the layout became valid during enable, the listener may never fire. So it is removed
        // and the page is made ready directly.
        if (editorContainer == null && editor.getViewManager().isLayoutValid()) {
            if (!pageReady[0]) {
                if (_mPageReadyListener != null) {
                    layout.removeLayoutListener(_mPageReadyListener);
                    _mPageReadyListener = null;
                }
                pageReady(editorComp);
            }
        }   
        
    }
    
    /**
     * Switches to the given editor GUI, installs the toolbar items and
     * resumes the audit.
     */
    @Override
    protected void switchEditorGUI(Component newEditorGUI) {
        super.switchEditorGUI(newEditorGUI);   
        getDesignToolbar(true);
        // The first-time flag is read and then cleared, so only the first switch forces an initial
        // selection. In async mode that happens on the event queue, after the switch.
        final boolean wasFirstTime = firstTimeActivated;
        this.firstTimeActivated = false;
        if (this.asyncModeEnabled()) {
            SwingUtilities.invokeLater(new Runnable () {
                    public void run() {
                        ensureSelectionExists(wasFirstTime);
                    }                    
                });
        }
        this.resumeAudit();
    }        
    
    protected void editorDisabled() {
        dettachStyleSheetObservers();
    }
    
    protected void editorEnabled(boolean firstTime) {
        attachStyleSheetObservers();
        // In async mode the selection is set up in switchEditorGUI instead, so here it is only
        // done for non-async mode.
        if (firstTime && !this.asyncModeEnabled()) {
            ensureSelectionExists(false);
        }
    }
        
    /**
     * This method is called by {@link #updateContextImpl} to notify the subclass that
     * the underlying virtual text node is ready.
     *
     * @param node the text node underlying this view, as provided by the editor context
     */
    protected abstract void updateAccessableContext(TextNode node);
    
    public LayoutXmlViewContext getLayoutXmlViewContext() {
        return getLayoutView().getViewContext(); 
    }
    
    protected abstract void updateDisplay(boolean justSync);
    
    protected void updateDisplaySafely(boolean justSync) {
        boolean initializeSelection = false;
        // The read lock covers only the display update. ensureSelectionExists takes its own locks
        // and may start a transaction, so it runs after the lock is released.
        this.getCurrentXmlModel().acquireReadLock();
        try {
            this.updateDisplay(justSync);
            initializeSelection = this.isActive() && this.getEditor().isEnabled();
        } finally {
            this.getCurrentXmlModel().releaseReadLock();
        }        
        this.ensureSelectionExists(initializeSelection);
    }
    
    private boolean isActive() {
        JDevXmlContext context = this.getCurrentXmlContext();
        // The editor counts as active only when the context's active gui is this editor's current
        // gui.
        if (context != null)
            return context.getActiveGui() == this.getCurrentXmlGui();
        return false;
    }    
    
    private void enableIfNecessary(final boolean forceInitial) {
             // Non-async mode posts the check to the event queue. Async mode runs it inline on the
             // calling thread.
             if (!this.asyncModeEnabled()) {
            SwingUtilities.invokeLater(new Runnable () {
                    public void run() {
                        _enableIfNecessary(forceInitial);
                    }
                    
                });
        } else {
            _enableIfNecessary(forceInitial);
        }
    }
    
    /**
     * Checks if this editor needs to be enabled. It is important to keep this method 
     * to {@code private} in order to avoid capturing it in the derived classes.
     */
    private boolean _enableIfNecessary(boolean forceInitial) {        
        if (this.getCurrentXmlContext() == null) {
            return false;
        }
        
        if (this.isEditorShown()) {
            if (this.isDisabled()) {
                
                // Async mode enables straight away. Non-async mode waits until content is being
                // shown, or until forceInitial is set.
                if (this.asyncModeEnabled()) {
                    this.enable();
                    return true;
                }
                
                Editor editor = getEditor();
                // if clients call this method twice we should not add the listener twice
                boolean sometinhgShowing =
                    null != editor.getViewManager().getShownContent();
                    
                if (sometinhgShowing ||
                    forceInitial) {                
                    this.enable();
                    return true;
                }
                else if (_mEditorRendererListener == null) {
                    _mEditorRendererListener = new EditorRendererListener();
                    editor.getViewManager().getRenderer().addRendererListener(_mEditorRendererListener);                   
                    editor.getViewManager().getRenderComponent().repaint();                    
                }
            }
            else if (this.asyncModeEnabled()) {
                    this.enable();
                    return true;
            }
        }
        return false;
    }
    
    /**
     * If there is no selection in the docuemnt, we will create a selection point.
     */
    private void ensureSelectionExists(boolean force) {
        if (!this.isOpened())
            return;
        
        boolean initializeSelection = force || this.getEditor().isEnabled();
        
        // Ensure selection exists
        if (initializeSelection) {
            XmlModel model = this.getCurrentXmlModel();
            boolean needsSelection = false;
            model.acquireReadLock();
            try {
                XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection(model.getSelection());
                // A selection is created only when there is no cursor, no range and no selected
                // node.
                if (selState.cursor == null && selState.range == null && selState.nodes == null) { 
                    needsSelection = true;
                }
            } finally {
                model.releaseReadLock();
            }

            if (needsSelection) {
                // A registered customizer can supply the initial selection. Only if none does is
                // the default selection below created.
                needsSelection = !EditorCustomizerRegistry.setInitialSelection(this.getLayoutView());
            }
            
            if (needsSelection) {
                boolean selectionChanged = false;
                // The selection is set inside a transaction, so it can be rolled back if nothing
                // changes or the commit fails.
                model.startTransaction(new TransactionOptions(null, true));
                try {                   
                    Editor editor = this.getEditor();
                    if (editor.isViewModelActive()) {                        
                        ONode displNode = editor.getViewManager().getShownContent();
                            Node displSource = displNode != null ? displNode.getSourceNode() : null;

                            // Only a laid-out view tells which child is visible. While its layout waits
                            // (for images), each child's check retries it, and the child checked when
                            // it first succeeds would win; the shown root takes the cursor instead.
                            if (displNode != null &&
                                editor.getViewManager().getAbsBounds(displNode) != null) {
                                ONode visibleChild = 
                                    editor.getViewManager().getPositionManager().
                                      getLeftMostVisibleChild(displNode);
                                // The leftmost visible child is preferred over the shown root, so
                                // the initial cursor lands on visible content.
                                if (visibleChild != null && visibleChild.getSourceNode() != null) {                                    
                                    displSource = visibleChild.getSourceNode();
                                }
                            }
                       
                            if (displSource != null) {
                                // An element that cannot have children is selected as a whole.
                                // Anything else gets a cursor at offset 0 inside it.
                                if (DomUtils.isElement(displSource) && 
                                    !model.getXmlMetadataResolver().allowsChildren(displSource)) {
                                    selectionChanged = XmlDomUtils.setSelection(model, displSource);
                                } else {
                                    DomPosition pos = XmlDomUtils.createDomPosition(displSource, 0);
                                    selectionChanged = XmlDomUtils.setSelection(model, pos);
                                }
                            }
                    }
                    // The flag is cleared before the commit, so a commit that throws leaves it
                    // false and the finally block rolls back.
                    if (selectionChanged) {
                        selectionChanged = false;
                        model.commitTransaction();
                        selectionChanged = true;
                    }
                } catch (XmlCommitException commitExc) {
                    selectionChanged = false;
                } finally {
                    if (!selectionChanged) {
                        model.rollbackTransaction();
                    }
                }
            }
        }                        
    }        
    
    private void initializeReferenceDeviceProperty() {
        String refDeviceName = DeviceRegistry.getRegistry().
          getReferenceDeviceName(this.getContext());
        this.updateReferenceDeviceProperty(refDeviceName, true);
    }
    
    private void updateReferenceDeviceProperty(String refDeviceName, boolean useDefault) {
        // The map is reset to empty first, so a device class or device that cannot be resolved
        // leaves no stale properties behind.
        _mReferenceDeviceProperties = Collections.EMPTY_MAP;
        
        Object deviceCategoryID = this.getCurrentDeviceClassID();
        
        if (deviceCategoryID != null) {
            if (refDeviceName != null) {
                _mReferenceDeviceProperties = DeviceRegistry.getRegistry().
                  getReferenceDeviceProperties(deviceCategoryID, refDeviceName);
            } else if(useDefault) {
                // No reference device set: use the first preferred device as the default
                Collection refDevices = DeviceRegistry.getRegistry().getKnownReferenceDevices(deviceCategoryID);
                Iterator refDevicesNames = refDevices.iterator();
                // The first known device that has the preferred-device key set wins. If none has
                // it, the map stays empty.
                while (refDevicesNames.hasNext()) {
                    Map refDeviceProps = DeviceRegistry.getRegistry().
                      getReferenceDeviceProperties(deviceCategoryID, (String)refDevicesNames.next());
                      if (refDeviceProps.get(DeviceRegistry.KEY_PREFERRED_DEVICE) != null) {
                           _mReferenceDeviceProperties = refDeviceProps;  
                           break;
                      }
                }
            }
        } 
    }
        
    private Object getCurrentDeviceClassID() {
        String categoryName = this.getCurrentDeviceClassName();
        return DeviceRegistry.getRegistry().findDeviceClassID(categoryName);
    }
    
    private String getCurrentDeviceClassName() {
        XmlModel model = this.getCurrentXmlModel();
        if (model instanceof WebAppXmlModel) {
            WebAppXmlModel webAppModel = (WebAppXmlModel)model;
            // The device class is read under the model read lock. Models that are not web app
            // models have no device class and yield null.
            webAppModel.acquireReadLock();
            try {
                return webAppModel.getDeviceClass();
            } 
            finally {
                webAppModel.releaseReadLock();
            }
        }
        return null;
    }
    
    /*
     * Returns the CSS namespace URI used as the CSS level of the editor.
     */
    protected final String getTargetCSSVersion() {
        return "http://xmlns.oracle.com/jdev/webapp/css";  // NOI18N
    }
    
    /**
     * Construct the appropriate instance of the Editor associated with this side.
     */
    protected abstract Editor createEditor();
    
    private void setupEditor() {
        Editor editor = getEditor();
        if (editor instanceof JDevViewHostedGui) {
            // It's not a major issue to assign the same View to the same Gui more
            // then once.
            ((JDevViewHostedGui)editor).setOwningJDevView(this);
        }        
        
        // This state is true only when the model reports a device class.
        editor.getEditorContext().setState("Ref.Device.Class", 
          this.getCurrentDeviceClassName() != null);

        String userAgent = (String)this.getEditorAttribute("user_agent");
        editor.getEditorContext().setState("user_agent", userAgent);
                
        LayoutXmlView view = getLayoutView();

            // The opening hook and the extension install share one read lock on the view.
            view.acquireReadLock();
            try {
                view.editorOpeningHook();
                this.loadExtensions(editor);
            } finally {
                view.releaseReadLock();
            }
        editor.getEditorContext().addPropertyChangeListener(_mEditorPCListener);
    }
    
    private void releaseEditor() {
        if (_mEditor != null) {
            // The property listener is removed first, so teardown does not set off the
            // editor-enabled or editor-disabled handlers.
            _mEditor.getEditorContext().removePropertyChangeListener(_mEditorPCListener);

                LayoutXmlView view = getLayoutView();
                view.acquireReadLock();
                try {
                    view.editorClosingHook();
                } finally {
                    view.releaseReadLock();
                }
            
            this.releaseExtensions(_mEditor);
            
            // Clearing the editor means a later getEditor builds a fresh one.
            _mEditor = null;
        }
    }
    
    private void loadExtensions(Editor editor) {
          LayoutXmlView view = getLayoutView();
          view.acquireReadLock();
          try {
              // if already installed do nothing
              if (_mWebAppExtensions != null) {
                  return;
              }
                
              _mWebAppExtensions = EditorExtensionsRegistry.installWebAppExtensions(this);
              _mExtensions = EditorExtensionsRegistry.installExtensions(this, editor);
          } finally {
              view.releaseReadLock();
          }
    }
    
    private void releaseExtensions(Editor editor) {
        // Only _mExtensions is checked, on the rule that both lists are always set and cleared
        // together.
        if (_mExtensions == null) {
            return;
        }
        
        for (EditorExtension ext : _mExtensions) {
            ext.releaseExtension(editor);
        }
        for (WebAppEditorExtension ext : _mWebAppExtensions) {
            ext.releaseExtension(this);
        }
        
        _mExtensions = null;
        _mWebAppExtensions = null;
    }

    private void loadDTAttrCache() {
        // The shared cache keeps one entry per file, keyed by the file URL relative to the
        // project's HTML root. The first entry that matches seeds the layout view's design-time
        // attributes.
        List<FileNodeCacheInfo> fileNodeCacheList = (List)Ide.getDTCache().getData(LAYOUT_DT_ATTR_CACHE);
        if(fileNodeCacheList != null ){
            Context context = this.getContext();
            if(context != null && context.getProject() != null){
                URL htmlRoot = J2eeSettings.getInstance(context.getProject()).getHtmlRootDirectory();
                String base = HtmlUtils.getRelativeString(context, htmlRoot, context.getNode().getURL());
                for(FileNodeCacheInfo fileNodeCache : fileNodeCacheList){
                    if(fileNodeCache != null && fileNodeCache.getFileUrlString().equals(base)){
                        getLayoutView().initDesignTimeAttrs(fileNodeCache.getNodeCacheInfo());
                        return;
                    }
                }
            }
        }
    }
    
    private void saveDTAttrCache(){
        Context context = this.getContext();
        LayoutXmlView layoutView = getLayoutView();
        if(layoutView != null && context.getProject() != null){
            URL htmlRoot = J2eeSettings.getInstance(context.getProject()).getHtmlRootDirectory();
            String base = HtmlUtils.getRelativeString(context, htmlRoot, 
                                                  context.getNode().getURL());
            List<FileNodeCacheInfo> fileNodeCacheList = (List)Ide.getDTCache().getData(LAYOUT_DT_ATTR_CACHE);
            if(fileNodeCacheList != null ){
                // Null entries are pruned while scanning. Any existing entry for this file is
                // removed, so the new snapshot replaces it.
                Iterator<FileNodeCacheInfo> iterator = fileNodeCacheList.iterator();
                while (iterator.hasNext()) {
                    FileNodeCacheInfo fileNodeCache = iterator.next();
                    if(fileNodeCache == null){
                        iterator.remove();
                        continue;
                    }
                    if(fileNodeCache.getFileUrlString().equals(base)){
                        fileNodeCacheList.remove(fileNodeCache);
                        break;
                    }
                }
            }
            else{
                fileNodeCacheList = new LinkedList<FileNodeCacheInfo>();
            }
            
            Collection<NodeCacheInfo> nodeCache = layoutView.getDesignTimeAttrsCache();
            // An empty attribute cache stores nothing, and a list created here is then never put
            // back. The entry removed above for this file stays removed in an existing list.
            if (nodeCache != null && !nodeCache.isEmpty()) {
                FileNodeCacheInfo fileNodeCache = new FileNodeCacheInfo();
                fileNodeCache.setFileUrlString(base);
                // The collection is copied, so later changes in the view do not change the stored
                // entry.
                fileNodeCache.setNodeCacheInfo(new LinkedList(nodeCache));
                fileNodeCacheList.add(fileNodeCache);
                Ide.getDTCache().putData(LAYOUT_DT_ATTR_CACHE, fileNodeCacheList);
            }
        }

    }
    
    protected final OViewDocument getViewDocument() {
        return getEditor().getViewDocument();
    }
    
    /**
     * Style sheet observing is enabled unless the system property
     * jdev.webapp.editor.disable-observe-css is set to true.
     */
    protected boolean isStyleSheetObservingEnabled() {
        // The system property is read once and then cached in a static field shared by every
        // editor.
        if (_OBSERVE_CSS == null) {
            _OBSERVE_CSS = !Boolean.getBoolean("jdev.webapp.editor.disable-observe-css"); //NOI18N
        }
        return _OBSERVE_CSS;
    }
    
    protected int getStyleSheetObservingTimeOut() {
        if (_CSS_UPDATE_TIMEOUIT == null) {
            // The timeout is read once from the system property and defaults to 2000.
            _CSS_UPDATE_TIMEOUIT = Integer.getInteger("jdev.webapp.editor.observe-css-timeout", 2000); //NOI18N
        }
        return _CSS_UPDATE_TIMEOUIT;
    }
    
    private void attachStyleSheetObservers() {
        if (isStyleSheetObservingEnabled()) {
            getStyleSheetChangeObserver().activate(getViewDocument());
        }
    }
    
    private void dettachStyleSheetObservers() {
        if (isStyleSheetObservingEnabled()) {
            getStyleSheetChangeObserver().deactivate();
        }
    }
    
    private StyleSheetChangeObserver getStyleSheetChangeObserver() {
        if (m_StyleSheetChangeObserver == null) {
            // The observer is created lazily and tied to the editor that exists at that moment.
            // closeImpl closes it and clears the field.
            m_StyleSheetChangeObserver = new StyleSheetChangeObserver(getEditor(), getStyleSheetObservingTimeOut());
        }
        return m_StyleSheetChangeObserver;
    }
    
    
    /**
     * Unregisters itself on the first editor activation or close and, on
     * activation, enables this editor if necessary.
     */
    private class EditorActivationListener implements EditorListener {
        
        public void editorOpened(oracle.ide.editor.Editor ed) {            
        }
        
        public void editorDeactivated(oracle.ide.editor.Editor ed) {
        }
        
        public void editorClosed(oracle.ide.editor.Editor ed) {
          release();
        }
        
        public void editorActivated(oracle.ide.editor.Editor ed) {
          release();
          enableIfNecessary(false);
        }
        
        /**
         * The listener removes itself on its first activate or close event, so a new one can be
         * registered later.
         */
        private void release() {           
            assert _mEditorActivationListener == this;
            EditorManager em = EditorManager.getEditorManager();
            em.removeEditorListener(_mEditorActivationListener);
            _mEditorActivationListener = null;            
        }
    }

    
    private class EditorRendererListener extends RendererListener {
        
        @Override
        public void renderingFinished(int status) {
            // This fires only once, then removes itself and forces enablement, since content has
            // now rendered.
            assert (_mEditorRendererListener == this);
            getEditor()  .getViewManager().getRenderer().removeRendererListener(_mEditorRendererListener);
            _mEditorRendererListener = null;
            enableIfNecessary(true);            
        }
    }
    
    
    private class DocumentRebuildAdapter extends DocumentAdapter
    {
        private final OViewDocument m_ViewDocument;
        private final boolean m_UpdateEditor;
        private boolean m_WasReloadResourcesDuringLayout;
        
        public DocumentRebuildAdapter(OViewDocument viewDocument, boolean updateEditor)
        {
            m_ViewDocument    = viewDocument;
            m_UpdateEditor    = updateEditor;
            
            m_ViewDocument.addDocumentListener(this);
        }
        
        @Override
        public void loadPerformed(LoadEvent loadEvent)
        {
            if (loadEvent.isBeginLoad())
            {
                // The previous reload-during-layout setting is saved when loading begins and
                // restored when it ends or is cancelled. The listener always removes itself, even
                // if restoring throws.
                m_WasReloadResourcesDuringLayout = getEditor().getViewManager().reloadResourcesDuringLayout(true);
            }
            else if (loadEvent.isEndLoad() || loadEvent.isCancelLoad())
            {
                try
                {
                    if (m_UpdateEditor)
                        updateDisplay(false);
                }
                finally
                {
                    try
                    {
                        getEditor().getViewManager().reloadResourcesDuringLayout(m_WasReloadResourcesDuringLayout);
                    }
                    finally
                    {
                        m_ViewDocument.removeDocumentListener(this);  // remove this listener
                    }
                }
            }
        }
    }
    
    private class RangeAndCursorListener extends XmlModelAdapter {
        
        public void modelChanged(XmlModelEvent event) {
            // Range or cursor changes that come without a general selection change are handled
            // here. The selection is refreshed only when this editor is the last view to support
            // inspection.
            if (!event.isSelectionChanged() &&
                (event.getRangeSelectionPropertyChange() != null ||
                event.getCursorLocationPropertyChange() != null)) {
                if (JDevInspectableViewTracker.INSTANCE.getLastViewSupportingInspection(AbstractWebAppEditor.this) == AbstractWebAppEditor.this) {
                    updateSelectionImpl(true);
                }
            }
        }        

    }
    
    private void editorPropertyChange(PropertyChangeEvent evt) {
        if ("editor-enabled".equals(evt.getPropertyName())) {
            // Each enable and disable of the editor attaches or detaches the style sheet
            // observers. Enables stay first time until one comes with the page shown (a JSP
            // page's is shown once its design-time render is done), so it can take the caret.
            if (Boolean.TRUE == evt.getNewValue()) {
                boolean wasFirstTime = firstTimeEnabled;
                firstTimeEnabled &= !getEditor().isViewModelActive();
                editorEnabled(wasFirstTime);
            } else {
                editorDisabled();
            }
        }
    }
    
    private Map _mReferenceDeviceProperties = Collections.EMPTY_MAP;    
    private Element[] _mSecondarySelection;    
    private DesignToolbar _mDesignToolbar;
    private Editor _mEditor;
    private boolean firstTimeEnabled = true;   
    private boolean firstTimeActivated = true;
    //Listen to Editor PC events.
    private PropertyChangeListener _mEditorPCListener =  new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                editorPropertyChange(evt);
            }
        };
    
    private Collection<WebAppEditorExtension> _mWebAppExtensions;
    private Collection<EditorExtension> _mExtensions;
    private EditorActivationListener _mEditorActivationListener;
    private EditorRendererListener _mEditorRendererListener;
    private LayoutListener _mPageReadyListener;
    private StatusMonitorFailSafePauser _mStatusMonitorHandler = new StatusMonitorFailSafePauser(this);
    private final RangeAndCursorListener _mRangeAndCursorListener = new RangeAndCursorListener();
    
    private static Boolean _OBSERVE_CSS; 
    private static Integer _CSS_UPDATE_TIMEOUIT;
    
    private WebDocumentNode _webDocumentNode;
    
    private StyleSheetChangeObserver m_StyleSheetChangeObserver;

}
