package oracle.jdevimpl.webapp.design;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import oracle.ide.Ide;
import oracle.ide.config.ChangeEventSource;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.ide.model.Observer;
import oracle.ide.model.Project;
import oracle.ide.model.TextNode;
import oracle.ide.model.UpdateMessage;
import oracle.ideimpl.MemoryMonitor;
import oracle.jdevimpl.webapp.common.InvisibleElementsOptions;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.util.ChangeEventSourceListener;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.util.DebuggingInstanceCounter;

/**
 * Caches references to live @<see DesignTimeWebApp> instances and 
 * manages the life cycle of those instances.  
 */
final class DesignTimeWebAppCache 
{    
    /**
     * static::getInstance
     *
     * Returns the single DesignTimeWebAppCache instance.  
     */
    static DesignTimeWebAppCache getInstance() 
    {
        return INSTANCE;
    }
    
    /** 
     * ctor
     *
     * Creates a new instance of DesignTimeWebAppCache
     */
    private DesignTimeWebAppCache() 
    {
        _visualEditorPreferencesListener.startListening();
    }
    

    /**
     * getDesignTimeWebApp
     * 
     * @param      project - project with which the design-time webapp is
     *                       associated
     * @param      create - if "true", a design-time webapp should be created if one
     *                      does not already exist
     * @return     The @<see DesignTimeWebApp> associated with the project
     */
    DesignTimeWebApp getDesignTimeWebApp(Project project, boolean create) 
    {
        synchronized (_designTimeWebApps) {
            Entry entry = _getDesignTimeWebAppEntry(project, create);
            if (entry == null) {
                return null;
            }

            return entry.getDesignTimeWebApp();
        }
    }

    /**
     * attachViewNode
     * 
     * Registers the node and its view document with the project's entry,
     * creating the entry if needed.
     */
    void attachViewNode(Project project, TextNode node, OViewDocument viewDocument) 
    {                
        synchronized(_designTimeWebApps) {
            Entry entry = _getDesignTimeWebAppEntry(project, true);
            if (node != null) {
                entry.addTextNode(node, viewDocument);
            }
        }
    }
    
    /**
     * restartWebApp - stops the project's webapp and schedules its restart,
     * if the webapp has been started.
     */
    void restartWebApp(final Project project) 
    {
        // This lookup and the started check are not under the lock; the stop and start requests
        // below take the lock themselves.
        Entry entry = _getDesignTimeWebAppEntry(project, false);
        if (entry == null) {
            return;
        }
        
        if (!entry._designTimeWebApp.isStarted()) {
            // Don't bother restarting, since the webapp has never been
            // started.
            return;
        }
        
        // Suspend the webapp
        // First queue the stop operation if necessary
        stopWebAppAutoRestart(project, true);
        
        
        // Enqueue the start operation so that it runs after the
        // events currently pending on the event queue.
        SwingUtilities.invokeLater
            (new Runnable() 
             {
                 @Override
                 public void run() {
                     startWebAppAutoRestart(project, true);
                 }
             });
        
    }
    
    boolean isRestartPending(Project project) 
    {
        synchronized (_designTimeWebApps) {
            Entry entry = _getDesignTimeWebAppEntry(project, false);
            if (entry == null) {
                // With no cache key or no entry, both this method and isRebuildOnRestart answer
                // true, so callers treat an unknown project as pending and needing a rebuild.
                return true;
            }
            
            return entry._webAppRestartCounter > 0;
        }
    }
    
    
    boolean isRebuildOnRestart(Project project) 
    {
        synchronized (_designTimeWebApps) {
            Entry entry = _getDesignTimeWebAppEntry(project, false);
            if (entry == null) {
                return true;
            }

            // Without an outstanding stop no restart is coming, so the rebuild flag does not
            // matter yet.
            if (entry._webAppRestartCounter == 0) {
                return false;
            }
            
            return entry._rebuildOnRestart || Debug.STOP_VIEW_REBUILD_WHEN_AUTO_RESTART_OFF;
        }
    }
    
    
    void stopWebAppAutoRestart(Project project, boolean rebuildRequired) 
    {
        // Get the information during construction of the stop
        // request, NOT FROM WITHIN THE EXECUTION OF THE REQUEST,
        // since an interleaving of start/stop requests can result
        // in chaos.
        // That information includes whether the counter is even
        // a candidate for automatically stopping 
        // (if it's not, the info will be null, and the stop
        // request won't be generated.)
        
        RestartInfo info = _getStopWebAppInfo(project, rebuildRequired);
        if (info == null) {
            return;
        }
        
        
        // A stop runs at once on the event thread. From other threads it goes through the same
        // queue as starts, so a stop and a later start from that thread run in the order they were
        // requested.
        if (SwingUtilities.isEventDispatchThread() || _runningUnitTests()) {
            _stopWebApp(info);
        } else {
            _enqueueRestartInfo(info);
        }        
    }
    
    
    void startWebAppAutoRestart(Project project, boolean rebuildRequired) 
    {
        // Get the information during construction of the start
        // request, NOT FROM WITHIN THE EXECUTION OF THE REQUEST,
        // since an interleaving of start/stop requests can result
        // in chaos.
        // That information includes whether the counter is even
        // a candidate for automatically restarting 
        // (if it's not, the info will be null, and the start
        // request won't be generated.)
        RestartInfo info = _getStartWebAppInfo(project, rebuildRequired);
        if (info == null) {
            return;
        }
        
        // In unit testing, start synchronously.
        if (_runningUnitTests()) {
            _startWebApp(info);
            return;
        }
                
        _enqueueRestartInfo(info);

    }
    


    void removeWebApp(final Project project) {
        if (SwingUtilities.isEventDispatchThread() || _runningUnitTests()) {
            _removeDesignTimeWebAppEntry(project);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    _removeDesignTimeWebAppEntry(project);
                }
            });
        }
    }
    
    private void _stopWebApp(RestartInfo info) 
    {
        _setDTEEnabledProperty(info.project, false);
    }
    
    private void _startWebApp(RestartInfo info) 
    {
        if (Debug.DELAY_DESIGN_TIME_AUTO_RESTART) {            
            synchronized (this) {
                try {
                    this.wait(5*1000);
                } catch (InterruptedException exc) {
                    InterruptedException exc1 = null;
                }
            }
        }

        synchronized (_designTimeWebApps) {
            Entry entry = _getDesignTimeWebAppEntry(info.project, false);
            if (entry == null) {
                return;
            }

            // A stop queued or made after this start request was built has raised the counter
            // again; restarting now would enable the webapp while a stop is still outstanding.
            if (entry._webAppRestartCounter > 0) {
                // not ready to restart yet
                return;
            }

            HashSet<XmlGuiEditor> shownEditors = entry.getShownEditors();
            // The flag is read while the lock is held and cleared below in the same block, so a
            // rebuild request recorded by a later stop is not lost between the read and the clear.
            boolean rebuildOnStart = entry._rebuildOnRestart || Debug.STOP_VIEW_REBUILD_WHEN_AUTO_RESTART_OFF ;


            if (rebuildOnStart) {
                // Stop the webapp, followed by refreshing the editors (the refresh
                // will cause a rebuild of the previews.)
                DesignTimeEngine._mINSTANCE.stopWebApp(entry._designTimeWebApp, 
                                                       new RefreshEditors(shownEditors));
            }

            entry._rebuildOnRestart = false;
        }

        // This runs outside the lock and even when no rebuild was needed, so the transient
        // property is cleared on every completed restart.
        _setDTEEnabledProperty(info.project, true);

    }

    private static class RefreshEditors implements Runnable {
        public RefreshEditors(HashSet<XmlGuiEditor> editors) {
            this.editors = editors;
        }

        @Override
        public void run() {
            // The engine may call this off the event thread; the runnable then reposts itself so
            // editor refreshes always happen on the event thread, except when headless.
            if (!EventQueue.isDispatchThread() && !_runningUnitTests()) {
                try {
                    EventQueue.invokeLater(this);
                } catch (Exception e) {
                    Debug.logSevereThrowable("Problem occurred refreshing editors after stopping webapp.", e);
                }
                return;
            }

            for (XmlGuiEditor editor : editors) {
                _refreshEditor(editor, true);                
            }
        }

        final HashSet<XmlGuiEditor> editors;
    }


    private static void _refreshEditor(XmlGuiEditor editor, boolean rebuild)
    {
        if (editor.isEnabled()) {
            Editor currentEditor = EditorManager.getEditorManager().getCurrentEditor();
            // A shown editor that is not the one in front (its component is not in the front
            // editor's GUI) is disabled and its view document invalidated, so it rebuilds when
            // activated again instead of rebuilding now.
            if ((currentEditor != null) &&
                !SwingUtilities.isDescendingFrom(editor.getComponent(), currentEditor.getGUI())) {
                // Turn off the editor and allow rebuild when it is activated again.
                editor.setEnabled(false);
                editor.invalidateViewDocument();
            } else {
                // A view document with an edit in progress is left alone and is neither activated
                // nor rebuilt.
                if (!editor.getViewDocument().isEditOpen()) {
                    if (!editor.getViewDocument().isActive()) {
                        editor.getViewDocument().activate(rebuild);
                    } else {
                        editor.getViewDocument().rebuild(rebuild);
                    }
                }
            }
        } else {
            editor.invalidateViewDocument();
        }
        
    }

    private void _setDTEEnabledProperty(Project project, boolean isOn) 
    {
        // The property is removed when on and set to TRUE when off; a project with no transient
        // property map is left unchanged.
        Map m = project.getTransientProperties();
        if (m != null) {
            if (isOn) {
                m.remove("jsp-dt.disabled");
            } else {
                m.put("jsp-dt.disabled", Boolean.TRUE);
            }
        }
    }
    
    private Entry _getDesignTimeWebAppEntry(Project project, boolean create) 
    {
        synchronized (_designTimeWebApps) {
            String key = _getCacheKey(project);
            if (key == null) {
                return null;
            }

            Entry entry = _designTimeWebApps.get(key);
            // The project listener is attached only when a new entry is stored, so each cached
            // project gets one attachment per entry.
            if ((entry == null) && create) {
                DesignTimeWebApp designTimeWebApp = 
                                 new DesignTimeWebApp(project);
                entry = new Entry(designTimeWebApp);
                _designTimeWebApps.put(key, entry);

                // we are already holding the lock for _designTimeWebApps

                // attach the project listener
                project.attach(_webAppProjectListener);
            }

            return entry;
        }
    }
    
    private void _removeDesignTimeWebAppEntry(Project project) 
    {
        synchronized (_designTimeWebApps) {
            String key = _getCacheKey(project);
            // A null project gives a null key; remove then finds nothing to clean up.
            Entry entry = _designTimeWebApps.remove(key);

            if (entry != null) {
                // clean up the entry.
                entry.cleanup();
            }            
        }
    }

    /**
     * _countDesignTimeWebAppEntries
     *
     * @return The number of design-time webapp entries this cache is managing,
     * not including those that have been removed.
     */
    private int _countDesignTimeWebAppEntries() 
    {
        synchronized (_designTimeWebApps) {
            return _designTimeWebApps.size();
        }
    }    
    
    private String _getCacheKey(Project project) 
    {
        if (project == null) {
            return null;
        }
        
        final URL url = project.getURL();
        // The project's URL in external form is the key, so two Project objects with equal URLs
        // share one entry.
        return url.toExternalForm();
    }

    private static boolean _runningUnitTests()
    {
        // A headless environment is treated as running unit tests,
        // in which case work is done synchronously instead of being
        // posted asynchronously.
        return GraphicsEnvironment.isHeadless ();
    }
    
    /**
     * Entry - an entry in the webapp cache
     */
    private static class Entry 
    {
        Entry(DesignTimeWebApp designTimeWebApp) 
        {
            _designTimeWebApp = designTimeWebApp;
        }
        
        void addTextNode(TextNode node, OViewDocument viewDocument) 
        {            
            // A node that is already registered keeps its first view document, and the listener is
            // not attached a second time.
            if (_clientTextNodeToEditorMap.containsKey(node)) 
            {
                return;
            }

            _clientTextNodeToEditorMap.put(node, viewDocument);
            node.attach(_textNodeListener);
        }
        
        void removeTextNode(TextNode node) 
        {
            // Only a node that was registered is detached and has its document context released,
            // so a repeated close does nothing.
            OViewDocument viewDocument = _clientTextNodeToEditorMap.remove(node);
            if (viewDocument != null) 
            {                
                node.detach(_textNodeListener);
                _designTimeWebApp.releaseDocumentContext(viewDocument);
            }
        }

        /**
         * stopWebApp -
         *
         * @return true, if the counter was 0 prior to this count, i.e.,
         *         this is the first stop since a previous start has occurred.
         */
        boolean stopWebApp() 
        {
            assert _webAppRestartCounter >= 0;

            // Post-increment compares the old value, so only the transition from 0 to 1 reports
            // true; nested stops just deepen the count. For example, two stops take the counter 0
            // to 1 (true), then 1 to 2 (false).
            return _webAppRestartCounter++ == 0;
        }

        /**
         * startWebApp -
         *
         * @return true, if this is the final startWebApp call that will
         *               bring the counter back to zero.
         */
        boolean startWebApp() 
        {
            assert _webAppRestartCounter > 0;

            // Each start must pair with an earlier stop; a start without one drives the counter
            // negative when assertions are off, and the webapp is then never restarted.
            _webAppRestartCounter--;
            return _webAppRestartCounter == 0;
        }
        
        void cleanup() 
        {            
            // The webapp is stopped with no completion callback, since the entry's editors are
            // being dropped rather than refreshed.
            DesignTimeEngine._mINSTANCE.stopWebApp(_designTimeWebApp, null);
            // Every node is detached before the map is cleared; otherwise closing a node later
            // would call back into a removed entry.
            for (TextNode node : _clientTextNodeToEditorMap.keySet())
            {
                node.detach(_textNodeListener);
            }
            _clientTextNodeToEditorMap.clear();
        }
                
        DesignTimeWebApp getDesignTimeWebApp() 
        {
            return _designTimeWebApp;
        }

        
        HashSet<XmlGuiEditor> getShownEditors()
        {
            HashSet<XmlGuiEditor> shownEditors = new HashSet<XmlGuiEditor>();

            for (OViewDocument viewDoc : _clientTextNodeToEditorMap.values()) {
                if (viewDoc != null) {
                    LayoutXmlViewContext context = viewDoc.getContext();
                    if (context != null && context.isGuiCreated()) {
                        XmlGuiEditor editor = context.getGui();
                        // Only editors that have a GUI and an owning view are collected; documents
                        // whose GUI was never created are skipped.
                        if (editor != null && editor.getOwningJDevView() != null) {
                            shownEditors.add(editor);                            
                        }
                    }
                }                
            }

            return shownEditors;
        }

        
        private class TextNodeListener implements Observer 
        {
            public void update(Object observed, UpdateMessage change)
            {
                if (change.getMessageID() == UpdateMessage.OBJECT_CLOSED) {
                    removeTextNode((TextNode) observed);
                }
            }
        }
        

        private int _webAppRestartCounter = 0;
        private boolean _rebuildOnRestart = false;
        private final DesignTimeWebApp _designTimeWebApp;
        private final TextNodeListener _textNodeListener = new TextNodeListener();
        private final HashMap<TextNode, OViewDocument> _clientTextNodeToEditorMap = 
            new HashMap<TextNode, OViewDocument>();
    }
    

    private static class RestartInfo {
        Project project;
        boolean start;
    }


    private RestartInfo _getStopWebAppInfo(Project project, boolean rebuildRequired) 
    {
        synchronized (_designTimeWebApps) {
            // The entry is created here if absent, so a stop request for a project not yet cached
            // still records the stop count and attaches the project listener.
            Entry entry = _getDesignTimeWebAppEntry(project, true);

            if (rebuildRequired) {
                entry._rebuildOnRestart = true;
            } 

            // Only the first outstanding stop produces a request; later stops only raise the
            // counter, so the property is set to disabled once per suspension.
            if (!entry.stopWebApp()) {
                return null;
            }

            RestartInfo info = new RestartInfo();
            info.project = project;
            info.start = false;
            return info;
        }
    }


    private RestartInfo _getStartWebAppInfo(Project project, boolean rebuildRequired) 
    {        
        synchronized (_designTimeWebApps) {
            Entry entry = _getDesignTimeWebAppEntry(project, true);

            if (rebuildRequired) {                
                entry._rebuildOnRestart = true;
            } 

            // Returns true only when the last outstanding stop is matched. For example, after two
            // stops the first start leaves the counter at 1 and produces no request; the second
            // brings it to 0.
            if (!entry.startWebApp()) {
                // Other stop requests are still outstanding.
                return null;
            }

            RestartInfo info = new RestartInfo();
            info.project = project;
            info.start = true;
            return info;
        }
    }

    private void _enqueueRestartInfo(RestartInfo info)
    {
        synchronized (_restartQueue) {
            // An empty queue means no Invoker is pending; scheduling one only in that case keeps a
            // single Invoker draining every request added before it runs, in arrival order.
            boolean nothingQueuedBefore = _restartQueue.isEmpty();
            _restartQueue.add(info);

            if (nothingQueuedBefore) {
                // Only one invoker is scheduled; it processes every request
                // queued until it runs.
                SwingUtilities.invokeLater(new Invoker());
            }
        }
    }

    private List<RestartInfo> _dequeueRestartInfo()
    {
        List<RestartInfo> restartQueue = null;
        synchronized (_restartQueue) {
            // copy
            restartQueue = new LinkedList<RestartInfo>(_restartQueue);
            _restartQueue.clear();
        }

        return restartQueue;
    }



    private class Invoker implements Runnable {
        
        @Override
        public void run() {
            List<RestartInfo> restartQueue = _dequeueRestartInfo();
            for (RestartInfo info : restartQueue) {
                if (info.start) {
                    _startWebApp(info);                
                } else {
                    _stopWebApp(info);
                }          
            }
        }

    }
    
    /**
     * WebAppProjectListener - Restarts the webapp when a classpath change is
     * made, or removes the webapp when the project closes.
     */
    private final class WebAppProjectListener implements Observer 
    {
        /**
         * update - called by the project on all sorts of changes
         */
        public void update(Object observed, UpdateMessage change) 
        {            
            final int id = change.getMessageID();
            if (id == UpdateMessage.PROPERTY_SET) 
            {                
                // A classpath change restarts the webapp; in headless runs it is ignored.
                if (change.containsProperty("classPath") &&
                    !_runningUnitTests()) 
                {
                    final Project project = (Project)observed;
                    restartWebApp(project);
                }
            }
            else if (id == UpdateMessage.OBJECT_CLOSED) 
            {
                if (_runningUnitTests()) {
                    final Thread currentThread = Thread.currentThread();
                    final ClassLoader saveClassLoader =
                         currentThread.getContextClassLoader();                    
                    // In headless runs the context class loader is set to this class's loader
                    // during removal and restored in the finally block, even if removal throws.
                    currentThread.setContextClassLoader(this.getClass().getClassLoader());
                    try {
                        final Project project = (Project)observed;
                        removeWebApp(project);
                    } finally {
                        currentThread.setContextClassLoader(saveClassLoader);
                    }
                } else {
                    final Project project = (Project)observed;
                    removeWebApp(project);
                }              
            }
        }
    }


    private final VisualEditorPreferencesListener _visualEditorPreferencesListener = new VisualEditorPreferencesListener();

    /**
     * VisualEditorPreferencesListener
     * 
     * Monitors changes to the visual editor preferences, allowing the 
     * active visual editors to refresh themselves in response to the
     * changed settings.  
     */
    private final class VisualEditorPreferencesListener extends ChangeEventSourceListener {
        private VisualOptions                    originalVisualOptions;
        private InvisibleElementsOptions         originalInvisibleElementsOptions;

        protected void sourceChanged(ChangeEventSource src) {
            
            boolean refreshEditors = false;
            
            if( src instanceof VisualOptions ) {
                VisualOptions changedOptions = (VisualOptions) src;
                // Only the listed settings trigger a refresh. The snapshot is updated each time,
                // so the next change is compared against the latest values.
                if( changedOptions.getShowUserFriendlyValues() != originalVisualOptions.getShowUserFriendlyValues() ||
                    changedOptions.getElExprDisplayStyle()     != originalVisualOptions.getElExprDisplayStyle() ||
                    changedOptions.getHideFavoriteAttribute() != originalVisualOptions.getHideFavoriteAttribute() ) {
                    refreshEditors = true;
                }                
                changedOptions.copyTo(originalVisualOptions);
            } else if( src instanceof InvisibleElementsOptions ) {
                InvisibleElementsOptions changedOptions = (InvisibleElementsOptions) src;
                if( changedOptions.getShowInvisibleJspElements() != originalInvisibleElementsOptions.getShowInvisibleJspElements() ||
                    changedOptions.getHideTagLibs()              != originalInvisibleElementsOptions.getHideTagLibs() ||
                    changedOptions.getHidePageDirectives()       != originalInvisibleElementsOptions.getHidePageDirectives() ||
                    changedOptions.getHideScriptlet()            != originalInvisibleElementsOptions.getHideScriptlet() ||
                    changedOptions.getHideBeans()                != originalInvisibleElementsOptions.getHideBeans() ||
                    changedOptions.getHideCustomTags()           != originalInvisibleElementsOptions.getHideCustomTags() ) {
                    refreshEditors = true;
                }                
                changedOptions.copyTo(originalInvisibleElementsOptions);
            }

            if (refreshEditors) {
                HashSet<XmlGuiEditor> allEditors = new HashSet<XmlGuiEditor>();
                // Editors are gathered under the lock but refreshed after it is released, so
                // refresh work does not hold the cache lock.
                synchronized (_designTimeWebApps) {
                    for (Entry entry : _designTimeWebApps.values()) {                        
                        HashSet<XmlGuiEditor> editors = entry.getShownEditors();                        
                        allEditors.addAll(editors);
                    }

                    
                }

                for (XmlGuiEditor editor : allEditors) {
                    // Preference changes refresh without a rebuild, unlike the refresh done after
                    // a restart.
                    _refreshEditor(editor, false);
                }
            }             
        }
        
        public void startListening()
        {
            VisualOptions options = VisualOptions.getOptions();   
            // Copies taken at startup are the baseline for detecting which settings actually
            // changed.
            originalVisualOptions =     (VisualOptions) options.copyTo(null);
            attach( options );

            InvisibleElementsOptions ieOptions = InvisibleElementsOptions.getOptions();
            originalInvisibleElementsOptions = (InvisibleElementsOptions) ieOptions.copyTo(null);
            attach( ieOptions );
            
        }
    }
    
    private final HashMap<String, Entry> _designTimeWebApps = 
        new HashMap<String, Entry>();

    private final List<RestartInfo> _restartQueue = new LinkedList<RestartInfo>();
    
    private final WebAppProjectListener _webAppProjectListener =  
        new WebAppProjectListener();
        
    private static final DesignTimeWebAppCache INSTANCE;
    
    static {
        final ActionListener actionListener = new ActionListener() 
        {
            @Override
            public void actionPerformed(ActionEvent e) {
                int numURLClassLoaders = 
                    DebuggingInstanceCounter.getInstanceCount(
                        DesignTimeWebAppClassLoader.class);           
                
                // INSTANCE is assigned below, after this listener is registered; the listener
                // relies on not being called before that assignment.
                int numWebApps = INSTANCE._countDesignTimeWebAppEntries();
                
                // Report a possible leak when design time classloaders
                // outnumber the live webapps.
                if (numWebApps < numURLClassLoaders) {
                    Ide.getStatusBar().setText(
                        "Potential Memory Leak : There are " + 
                        numWebApps + " live web apps, and " + 
                        numURLClassLoaders + " live design time classloaders.");                    
                }
            }
        };
        
        // The monitor listener is registered before the instance is built; the constructor starts
        // the preference listener.
        MemoryMonitor.addActionListener(actionListener);
        INSTANCE = new DesignTimeWebAppCache();        
        
    }
}
