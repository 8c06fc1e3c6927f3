/*
 * Acts as the one shared engine the visual editor uses to reach each project's design-time web
 * application. Render, cancel, wait and render-model calls for a view document are resolved to a
 * DesignTimeDocumentContext, through the project's DesignTimeWebApp in DesignTimeWebAppCache, and
 * then handed to that web app. The engine also keeps registries that other code reads: servlet,
 * filter and listener names to ignore or execute, navigation policies per namespace, and extension
 * classes held as MetaClass or Class entries. Some extension classes are instantiated once on
 * first use, some once per document context, and some on every call. The constructor installs URL
 * handlers and a default JspFactory, and renderer selection for a node is decided in getRenderer.
 */
package oracle.jdevimpl.webapp.design;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.ide.util.MetaClass;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.net.URLFileSystem;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdeveloper.webapp.design.ELContextObjectProvider;
import oracle.jdeveloper.webapp.design.RenderAsIncludeProvider;
import oracle.jdeveloper.webapp.design.view.VisualEditorPathProvider;
import oracle.jdevimpl.webapp.design.renderer.DesignTimeIconRenderer;
import oracle.jdevimpl.webapp.design.renderer.DesignTimeJspActionRenderer;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.el.ELContextProvider;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.design.support.RenderConfigurator;
import oracle.jdevimpl.webapp.design.support.http.DesignTimeResourceURLFileSystemHelper;
import oracle.jdevimpl.webapp.design.support.http.DesignTimeResourceURLStreamHandlerFactory;
import oracle.jdevimpl.webapp.design.support.jsp.DesignTimeJspFactory;
import oracle.jdevimpl.webapp.design.util.DebugUtil;
import oracle.jdevimpl.webapp.design.view.DomDesignTimeViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.util.Debug;

import org.w3c.dom.Node;

/**
 * Acts as a proxy between the rest of the design time and the JSP/Servlet
 * engine.
 */
public class DesignTimeEngine {

    // .............................................................................
    // Members
    //

    /**
     * The singleton instance.
     */
    public static final DesignTimeEngine _mINSTANCE = new DesignTimeEngine();

    /**
     * The Design Time protocol.
     */
    public static final String DTE_PROTOCOL = "orajdevdte";

    // .............................................................................
    // Ctors and initializers
    //

    /**
     * Accesses the singleton instance.
     * 
     * @return the <code> DesignTimeEngine </code> singleton.
     */
    public static DesignTimeEngine getInstance() {
        // The instance is built by the static field initializer while the class is being loaded,
        // so the constructor's URL handler registrations are already done before any caller gets
        // it.
        return _mINSTANCE;
    }

    /**
     * Returns the DesignTimeContext assigned once in the constructor;
     * getDesignTimeWorkspaceContext reads the same object.
     */
    public DesignTimeContext getContext() {
        return _context;
    }

    /**
     * <code> startWebApp </code> gets or creates the web application of the
     * project and initializes its servlet container.
     * 
     * @param project
     *            project representing the web application.
     * 
     * @return the web application.
     */
    DesignTimeWebApp startWebApp(Project project) {
        // get web application
        DesignTimeWebApp webApp = DesignTimeWebAppCache.getInstance().getDesignTimeWebApp(project, true);

        // initialize servlet container
        webApp.initServletContainer();

        // The cache is asked with create set to true, so a web app is always returned, and
        // initServletContainer is called on every render that goes through here.
        return webApp;
    }

    /**
     * The lookup passes create as false, so for a project that has no web app yet this call does
     * nothing and creates nothing.
     */
    public void resetWebApp(Project project) {
        DesignTimeWebApp webApp = DesignTimeWebAppCache.getInstance().getDesignTimeWebApp(project, false);
        if (webApp != null) {
            // reset servlet container
            webApp.resetServletContainer();
        }
    }

    /**
     * A project with no cached web app reports false, because the lookup does not create one.
     */
    public boolean isWebAppStarting(Project project) {
        DesignTimeWebApp webApp = DesignTimeWebAppCache.getInstance().getDesignTimeWebApp(project, false);
        if (webApp != null) {
            return webApp.isStarting();
        }
        return false;
    }

    /**
     * <code> stopWebApp </code> stops the servlet container of a Web application.
     * 
     * @param designTimeWebApp
     *            the Web application.
     * @param runnable
     *            run on completion.
     */
    void stopWebApp(DesignTimeWebApp designTimeWebApp, Runnable runnable) {
        // shutdown servlet container
        designTimeWebApp.stopServletContainer(runnable);
    }

    /**
     * Callback handed through renderComponent and renderViewDocument to
     * DesignTimeWebApp.renderViewDocument, which decides when its two methods are called.
     */
    public static interface ViewRenderer {
        void doneRequest(HttpServletRequest req, HttpServletResponse res);

        /**
         * Outcome passed to doneRender, so a caller can tell a finished render from one that was
         * skipped or cancelled.
         */
        public enum Status {
            RENDERED,
            SKIPPED,
            CANCELLED,

        }

        void doneRender(Status status);

    }

    /**
     * Returns false only when the web app's updateRenderModel rejects the change for this node; in
     * that case the web app has still been started, but no render is begun. Otherwise the render
     * is started and true is returned, without waiting for it to finish.
     */
    public boolean renderComponent(OViewDocument viewDocument, Node node, ViewRenderer renderer) {
        DesignTimeDocumentContext docContext = getDesignTimeDocumentContext(viewDocument, true);

        Project project = docContext.getProject();
        // get/create/init web application now
        DesignTimeWebApp designTimeWebApp = startWebApp(project);

        // Updating the render model must come before rendering, so the render uses the model as
        // changed at the given node.
        if (!designTimeWebApp.updateRenderModel(docContext, node)) {
            return false;
        }

        // The renderer's callbacks come from the web app; this method returns as soon as the
        // render has been handed off.
        designTimeWebApp.renderViewDocument(docContext, renderer);

        return true;
    }

    /**
     * <code> renderViewDocument </code> starts the web application and renders
     * the view document.
     */
    public void renderViewDocument(OViewDocument viewDocument, ViewRenderer renderer) {
        // Passing create as true makes the document context, and through it the cached web app, on
        // the first render of a document.
        DesignTimeDocumentContext docContext = getDesignTimeDocumentContext(viewDocument, true);

        Project project = docContext.getProject();
        // get/create/init web application now
        DesignTimeWebApp designTimeWebApp = startWebApp(project);
        // Unlike renderComponent, no render-model update is done first; the whole document is
        // rendered from the model as it stands.
        designTimeWebApp.renderViewDocument(docContext, renderer);
    }

    /**
     * The lookup passes create as false, so cancelling a document that was never rendered neither
     * fails nor creates a context.
     */
    public void cancelRenderViewDocument(OViewDocument viewDocument) {
        DesignTimeDocumentContext docContext = getDesignTimeDocumentContext(viewDocument, false);
        if (docContext == null) {
            // render is not in progress
            return;
        }

        docContext.cancelRender();
    }

    /**
     * A document with no context counts as cancelled, so callers polling this method stop waiting.
     */
    public boolean isRenderViewDocumentCancelled(OViewDocument viewDocument) {
        DesignTimeDocumentContext docContext = getDesignTimeDocumentContext(viewDocument, false);
        if (docContext == null) {
            // render is done
            return true;
        }

        return docContext.getDesignTimeWebApp().isRenderViewDocumentCancelled(docContext);
    }

    /**
     * Blocks the caller until the document context reports the render finished; the declared
     * exceptions come from waitForRenderDone and are passed on unchanged.
     */
    public void waitForRenderViewDocumentDone(OViewDocument viewDocument) throws CancellationException,
            InterruptedException, ExecutionException {
        // With create as false, a document that never started rendering returns at once instead of
        // waiting.
        DesignTimeDocumentContext docContext = getDesignTimeDocumentContext(viewDocument, false);
        if (docContext == null) {
            // render is done
            return;
        }

        docContext.waitForRenderDone();
    }

    // .............................................................................
    // Methods
    // .............................................................................

    // configurators
    private ArrayList<Class<?>> _configurators = new ArrayList<Class<?>>();

    /**
     * Class.forName loads and initializes the class with this class's own loader; a name it cannot
     * find is logged and dropped, and no exception reaches the caller.
     */
    public final void addConfigurator(String className) {
        try {
            registerConfigurator(Class.forName(className));
        } catch (ClassNotFoundException e) {
            Debug.logSevereThrowable("Problem registering Configurator " + className, e);
        }
    }

    /**
     * The list keeps registration order and skips a class already present, so
     * invokeDesignTimeConfigurators runs each class once, in the order first registered.
     */
    public final void registerConfigurator(Class<?> clazz) {
        if (!_configurators.contains(clazz)) {
            _configurators.add(clazz);
        }
    }

    // ---------------------------
    // ignore servlets
    // ---------------------------
    private Set<String> _ignoreServletsByName = new HashSet<String>();
    /**
     * Each ignore and execute registry is a plain HashSet of strings. Adding a name twice has no
     * extra effect, lookups are exact and case-sensitive, and null is accepted as a name. The
     * iterators follow hash order, not insertion order, and they are the sets' own iterators, so
     * their remove changes the registry. The sets are not synchronized. This class does not
     * reconcile the ignore and execute sets with each other.
     */
    private Set<String> _ignoreServletsByClassName = new HashSet<String>();

    /**
     * Marks a servlet, by its declared name, to be ignored; the class-name form below is a
     * separate set.
     */
    public final void ignoreServletByName(String servletName) {
        _ignoreServletsByName.add(servletName);
    }

    public final void ignoreServletByClassName(String className) {
        _ignoreServletsByClassName.add(className);
    }

    /**
     * Returns the live iterator; changing the set while it is being walked makes the iterator
     * throw ConcurrentModificationException.
     */
    public final Iterator<String> ignoreServletByNames() {
        return _ignoreServletsByName.iterator();
    }

    public final Iterator<String> ignoreServletByClassNames() {
        return _ignoreServletsByClassName.iterator();
    }

    /**
     * Checks the name set only; a servlet whose class is ignored is answered by
     * servletByClassNameIgnored.
     */
    public final boolean servletByNameIgnored(String name) {
        return _ignoreServletsByName.contains(name);
    }

    public final boolean servletByClassNameIgnored(String name) {
        return _ignoreServletsByClassName.contains(name);
    }

    /**
     * Removing a name that was never added is a no-op.
     */
    public final void revertIgnoredServletByName(String servletName) {
        _ignoreServletsByName.remove(servletName);
    }

    public final void revertIgnoredServletByClassName(String className) {
        _ignoreServletsByClassName.remove(className);
    }

    // ---------------------------
    // execute servlets
    // ---------------------------
    private Set<String> _executeServletsByName = new HashSet<String>();
    /**
     * Execute registries for servlets are separate from the ignore ones above and follow the same
     * HashSet rules.
     */
    private Set<String> _executeServletsByClassName = new HashSet<String>();

    public final void executeServletByName(String servletName) {
        _executeServletsByName.add(servletName);
    }

    public final void executeServletByClassName(String className) {
        _executeServletsByClassName.add(className);
    }

    public final Iterator<String> executeServletByNames() {
        return _executeServletsByName.iterator();
    }

    public final Iterator<String> executeServletByClassNames() {
        return _executeServletsByClassName.iterator();
    }

    /**
     * True only for an exact name match in the execute-by-name set.
     */
    public final boolean servletByNameExecuted(String name) {
        return _executeServletsByName.contains(name);
    }

    public final boolean servletByClassNameExecuted(String name) {
        return _executeServletsByClassName.contains(name);
    }

    public final void revertExecutedServletByName(String servletName) {
        _executeServletsByName.remove(servletName);
    }

    public final void revertExecutedServletByClassName(String className) {
        _executeServletsByClassName.remove(className);
    }

    // ---------------------------
    // ignore filters
    // ---------------------------
    private Set<String> _ignoreFiltersByName = new HashSet<String>();
    /**
     * Ignore registries for filters, keyed by filter name and by class name, with the same HashSet
     * rules as the servlet ones.
     */
    private Set<String> _ignoreFiltersByClassName = new HashSet<String>();

    public final void ignoreFilterByName(String filterName) {
        _ignoreFiltersByName.add(filterName);
    }

    public final void ignoreFilterByClassName(String className) {
        _ignoreFiltersByClassName.add(className);
    }

    public final Iterator<String> ignoreFilterByNames() {
        return _ignoreFiltersByName.iterator();
    }

    public final Iterator<String> ignoreFilterByClassNames() {
        return _ignoreFiltersByClassName.iterator();
    }

    /**
     * Checks the filter-name set only; the class-name set is queried separately.
     */
    public final boolean filterByNameIgnored(String name) {
        return _ignoreFiltersByName.contains(name);
    }

    public final boolean filterByClassNameIgnored(String name) {
        return _ignoreFiltersByClassName.contains(name);
    }

    public final void revertIgnoredFilterByName(String filterName) {
        _ignoreFiltersByName.remove(filterName);
    }

    public final void revertIgnoredFilterByClassName(String className) {
        _ignoreFiltersByClassName.remove(className);
    }

    // ---------------------------
    // execute filters
    // ---------------------------
    private Set<String> _executeFiltersByName = new HashSet<String>();
    /**
     * Execute registries for filters, kept apart from the ignore ones.
     */
    private Set<String> _executeFiltersByClassName = new HashSet<String>();

    public final void executeFilterByName(String filterName) {
        _executeFiltersByName.add(filterName);
    }

    public final void executeFilterByClassName(String className) {
        _executeFiltersByClassName.add(className);
    }

    public final Iterator<String> executeFilterByNames() {
        return _executeFiltersByName.iterator();
    }

    public final Iterator<String> executeFilterByClassNames() {
        return _executeFiltersByClassName.iterator();
    }

    public final boolean filterByNameExecuted(String name) {
        return _executeFiltersByName.contains(name);
    }

    public final boolean filterByClassNameExecuted(String name) {
        return _executeFiltersByClassName.contains(name);
    }

    public final void revertExecutedFilterByName(String filterName) {
        _executeFiltersByName.remove(filterName);
    }

    public final void revertExecutedFilterByClassName(String className) {
        _executeFiltersByClassName.remove(className);
    }

    // ---------------------------
    // ignore listeners
    // ---------------------------
    private Set<String> _ignoreListenersByClassName = new HashSet<String>();
    /**
     * Listener registries are keyed by class name and by tag library URI, not by a listener name.
     */
    private Set<String> _ignoreListenersByTagLibUri = new HashSet<String>();

    public final void ignoreListenerByClassName(String className) {
        _ignoreListenersByClassName.add(className);
    }

    /**
     * Registers a tag library URI; listenersByTagLibUriIgnored reports whether a URI is present.
     */
    public final void ignoreListenersByTagLibUri(String tagLibUri) {
        _ignoreListenersByTagLibUri.add(tagLibUri);
    }

    public final Iterator<String> ignoreListenerByClassNames() {
        return _ignoreListenersByClassName.iterator();
    }

    public final Iterator<String> ignoreListenersByTagLibUris() {
        return _ignoreListenersByTagLibUri.iterator();
    }

    public final boolean listenerByClassNameIgnored(String className) {
        return _ignoreListenersByClassName.contains(className);
    }

    public final boolean listenersByTagLibUriIgnored(String tagLibUri) {
        return _ignoreListenersByTagLibUri.contains(tagLibUri);
    }

    public final void revertIgnoredListenerByClassName(String className) {
        _ignoreListenersByClassName.remove(className);
    }

    public final void revertIgnoredListenersByTagLibUri(String listenerTagLibUri) {
        _ignoreListenersByTagLibUri.remove(listenerTagLibUri);
    }

    // ---------------------------
    // execute listeners
    // ---------------------------
    private Set<String> _executeListenersByClassName = new HashSet<String>();
    /**
     * Execute registries for listeners, with the same two keys as the ignore ones.
     */
    private Set<String> _executeListenersByTagLibUri = new HashSet<String>();

    public final void executeListenerByClassName(String className) {
        _executeListenersByClassName.add(className);
    }

    public final void executeListenersByTagLibUri(String tagLibUri) {
        _executeListenersByTagLibUri.add(tagLibUri);
    }

    public final Iterator<String> executeListenerByClassNames() {
        return _executeListenersByClassName.iterator();
    }

    public final Iterator<String> executeListenersByTagLibUris() {
        return _executeListenersByTagLibUri.iterator();
    }

    public final boolean listenerByClassNameExecuted(String className) {
        return _executeListenersByClassName.contains(className);
    }

    public final boolean listenersByTagLibUriExecuted(String tagLibUri) {
        return _executeListenersByTagLibUri.contains(tagLibUri);
    }

    public final void revertExecutedListenerByClassName(String className) {
        _executeListenersByClassName.remove(className);
    }

    public final void revertExecutedListenersByTagLibUri(String listenerTagLibUri) {
        _executeListenersByTagLibUri.remove(listenerTagLibUri);
    }

    /**
     * Navigation policies registered per namespace.
     */
    private HashMap<String, Set<String>> _navigationPolicies = new HashMap<String, Set<String>>();

    /**
     * A null namespace or policy is dropped silently. Policies are grouped per namespace in a
     * HashSet, so registering ("ns", "a"), ("ns", "a") and then ("ns", "b") leaves {"a", "b"}
     * under "ns".
     */
    public final void registerNavigatonPolicy(String namespaceURI, String navigationPolicy) {
        if (namespaceURI == null || navigationPolicy == null) {
            // TODO: ERROR
            return;
        }

        if (_navigationPolicies == null) {
            _navigationPolicies = new HashMap<String, Set<String>>();
        }

        // The set for a namespace is created on its first policy and stored before the add.
        Set<String> policies = _navigationPolicies.get(namespaceURI);
        if (policies == null) {
            policies = new HashSet<String>();
            _navigationPolicies.put(namespaceURI, policies);
        }

        policies.add(navigationPolicy);
    }

    /**
     * Removes one policy from a namespace; unknown namespaces, unknown policies and null arguments
     * are all no-ops.
     */
    public final void unRegisterNavigationPolicy(String namespaceURI, String navigationPolicy) {
        if (namespaceURI == null || navigationPolicy == null) {
            // TODO: ERROR
            return;
        }

        if (_navigationPolicies == null) {
            // nothing to remove
            return;
        }

        Set<String> policies = _navigationPolicies.get(namespaceURI);
        if (policies == null) {
            // nothing to remove
            return;
        }

        policies.remove(navigationPolicy);
        // Removing the last policy drops the namespace key, so with {"a"} under "ns",
        // unregistering "a" makes getRegisteredNavigatonPolicies("ns") return null rather than an
        // empty set.
        if (policies.isEmpty()) {
            _navigationPolicies.remove(namespaceURI);
        }
    }

    /**
     * Returns the stored set itself, not a copy, or null when the namespace has no policies;
     * changes made by a caller change the registry.
     */
    public Set<String> getRegisteredNavigatonPolicies(String namespaceURI) {
        return _navigationPolicies.get(namespaceURI);
    }

    /**
     * Registers a provider of Visual Editor request paths with the next default
     * weight.
     */
    public void registerVisualEditorPathProvider(MetaClass<VisualEditorPathProvider> metaClass) {
        // The post-increment gives the first default registration weight 100 and the next 101.
        // Since higher weights come first, a provider registered later with the default weight is
        // asked before earlier ones.
        registerVisualEditorPathProvider(metaClass, DEFAULT_WEIGHT++);
    }

    /**
     * The weight decides the order in which providers are asked; a higher value is asked earlier.
     */
    public void registerVisualEditorPathProvider(MetaClass<VisualEditorPathProvider> metaClass, float weight) {
        synchronized (m_VisualEditorPathProviders) {
            // The set orders by weight, then by class name, so only the same class with an
            // equal weight compares as a duplicate and is not added.
            m_VisualEditorPathProviders.add(new WeightedVisualEditorPathProvider(metaClass, weight));
        }
    }

    /**
     * Walks the providers in weight order while holding the set's lock and stops at the first one
     * that supports the context. Each check creates a fresh provider instance, and a provider that
     * throws is logged and treated as unsupported.
     */
    public boolean hasVisualEditorPath(Context context) {
        synchronized (m_VisualEditorPathProviders) {
            for (WeightedVisualEditorPathProvider weightedProvider : m_VisualEditorPathProviders) {
                if (weightedProvider.isSupported(context)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the providers in weight order and uses the first non-null path; a provider that does
     * not support the context yields null and is passed over.
     */
    public String getRequestURI(Context context) {
        String visualEditorPath = null;
        synchronized (m_VisualEditorPathProviders) {
            for (WeightedVisualEditorPathProvider weightedProvider : m_VisualEditorPathProviders) {
                visualEditorPath = weightedProvider.getVisualEditorPath(context);
                if (visualEditorPath != null)
                    break;
            }
        }

        // With no provider path, the node's location under the project's HTML root is used
        // instead.
        if (visualEditorPath == null) {
            return getPhysicalURI(context);
        }

        // Paths are normalized to start with "/", so a provider returning "faces/page.jspx" yields
        // "/faces/page.jspx".
        if (!visualEditorPath.startsWith("/")) {
            return "/" + visualEditorPath;
        }

        return visualEditorPath;
    }

    /**
     * Returns the node's path relative to the project's HTML root, starting
     * with "/".
     */
    public String getPhysicalURI(Context context) {
        // Builds the path from the node's URL taken relative to the project's HTML root directory;
        // for example, a relative spec "pages/a.jsp" is returned as "/pages/a.jsp".
        URL nodeURL = context.getNode().getURL();
        URL htmlroot = J2eeSettings.getInstance(context.getProject()).getHtmlRootDirectory();
        String relspec = URLFileSystem.toRelativeSpec(nodeURL, htmlroot);
        if (!relspec.startsWith("/")) {
            return "/" + relspec;
        }

        return relspec;
    }

    /**
     * Pairs a provider's MetaClass with its weight. No provider instance is kept, so every call
     * below creates a new one.
     */
    private static class WeightedVisualEditorPathProvider {

        private MetaClass<VisualEditorPathProvider> m_VisualEditorPathProvider;
        private float m_Weight;

        WeightedVisualEditorPathProvider(MetaClass<VisualEditorPathProvider> visualEditorPathProvider, float weight) {
            m_VisualEditorPathProvider = visualEditorPathProvider;
            m_Weight = weight;
        }

        public boolean isSupported(Context context) {
            try {
                // A failure to instantiate a provider, as well as one thrown by the provider
                // itself, falls into the catch below.
                VisualEditorPathProvider visualEditorProvider = m_VisualEditorPathProvider.newInstance();
                return visualEditorProvider.isSupported(context);
            } catch (Exception e) {
                // TODO: resource constants
                Debug.logSevereThrowable("Problem with VisualEditorPathProvider "
                        + m_VisualEditorPathProvider.getClassName(), e);
                return false;
            }
        }

        public String getVisualEditorPath(Context context) {
            try {
                VisualEditorPathProvider visualEditorProvider = m_VisualEditorPathProvider.newInstance();
                // Checking support here lets getRequestURI move on to the next provider when this
                // one does not apply, instead of taking its path.
                if (!visualEditorProvider.isSupported(context)) {
                    return null;
                }

                return visualEditorProvider.getVisualEditorPath(context);
            } catch (Exception e) {
                // TODO: resource constants
                Debug.logSevereThrowable("Problem with VisualEditorPathProvider "
                        + m_VisualEditorPathProvider.getClassName(), e);
                return null;
            }
        }

        /**
         * The weight is read only by the ordering comparator.
         */
        float getWeight() {
            return m_Weight;
        }
    }

    /**
     * Starting weight for registrations without an explicit weight; each such registration raises
     * it by one.
     */
    private float DEFAULT_WEIGHT = 100;

    // higher weights first
    private final Comparator<WeightedVisualEditorPathProvider> WEIGHTED_PROVIDER_COMPARATOR = new Comparator<WeightedVisualEditorPathProvider>() {
        @Override
        public int compare(WeightedVisualEditorPathProvider o1, WeightedVisualEditorPathProvider o2) {
            // The arguments are swapped so weights sort in descending order; for weights 100 and
            // 150, the provider at 150 comes first.
            int result = Float.compare(o2.getWeight(), o1.getWeight());
            if (result != 0) {
                return result;
            }
            // Two different classes with the same weight are ordered by class name using
            // String.compareTo, so the iteration order does not depend on registration order.
            return o1.m_VisualEditorPathProvider.getClassName().compareTo(
                    o2.m_VisualEditorPathProvider.getClassName());
        }
    };
    /**
     * This field must be declared after the comparator, because field initializers run in textual
     * order. With a null comparator, TreeSet would fall back to natural ordering, and adding the
     * wrapper class, which is not Comparable, would throw ClassCastException. The set also serves
     * as the lock for every access to the providers.
     */
    private final TreeSet<WeightedVisualEditorPathProvider> m_VisualEditorPathProviders = new TreeSet<WeightedVisualEditorPathProvider>(
            WEIGHTED_PROVIDER_COMPARATOR);

    /**
     * Tracks all configurators.
     */
    public void registerDesignTimeWebAppConfigurator(MetaClass<DesignTimeWebAppConfigurator> configurator) {
        // Appends without checking for duplicates, so a MetaClass registered twice yields two
        // configurator instances per call.
        m_DesignTimeWebAppConfigurators.add(configurator);
    }

    /**
     * Creates new configurator instances on every call, in registration order, and skips any that
     * fail to instantiate after logging them. An empty registry returns the immutable
     * Collections.emptyList, while otherwise a fresh ArrayList is returned, so callers should not
     * add to the result.
     */
    public List<DesignTimeWebAppConfigurator> getDesignTimeWebAppConfigurators() {
        if (m_DesignTimeWebAppConfigurators.isEmpty()) {
            return Collections.emptyList();
        }

        ArrayList<DesignTimeWebAppConfigurator> configurators = new ArrayList<DesignTimeWebAppConfigurator>(
                m_DesignTimeWebAppConfigurators.size());
        for (MetaClass<DesignTimeWebAppConfigurator> configuratorMetaClass : m_DesignTimeWebAppConfigurators) {
            try {
                DesignTimeWebAppConfigurator configurator = configuratorMetaClass.newInstance();
                configurators.add(configurator);
            } catch (Exception e) {
                // TODO: resource constants
                Debug.logSevereThrowable("Problem with DesignTimeWebAppConfigurator "
                        + configuratorMetaClass.getClassName(), e);
            }
        }

        return configurators;
    }

    private final ArrayList<MetaClass<DesignTimeWebAppConfigurator>> m_DesignTimeWebAppConfigurators = new ArrayList<MetaClass<DesignTimeWebAppConfigurator>>();

    /**
     * Tracks EL context object providers; registered classes are instantiated
     * lazily on the next request.
     */
    public void registerELContextObjectProvider(MetaClass<ELContextObjectProvider> contextObjectProviderProvider) {
        // Queues the class to be instantiated on the next invokeELContextObjectProviders call.
        m_ELContextObjectProviderProviders.add(contextObjectProviderProvider);
    }

    /**
     * Adds an existing instance that takes part from the next invocation, with no instantiation
     * step.
     */
    void registerELContextObjectProvider(ELContextObjectProvider provider) {
        m_ELContextObjectProviders.add(provider);
    }

    /**
     * Accepts either a queued MetaClass or a provider instance, compared with equals. At most one
     * matching entry is removed from each list, so a duplicate registration leaves its copy in
     * place.
     */
    void unregisterELContextObjectProvider(Object providerOrMetaClass) {
        if (!m_ELContextObjectProviderProviders.isEmpty()) {
            Iterator<MetaClass<ELContextObjectProvider>> iter = m_ELContextObjectProviderProviders.iterator();
            while (iter.hasNext()) {
                MetaClass<ELContextObjectProvider> elContextObjectProvider = iter.next();
                if (elContextObjectProvider.equals(providerOrMetaClass)) {
                    iter.remove();
                    break;
                }
            }
        }

        Iterator<ELContextObjectProvider> iter = m_ELContextObjectProviders.iterator();
        while (iter.hasNext()) {
            ELContextObjectProvider elContextObjectProvider = iter.next();
            if (elContextObjectProvider.equals(providerOrMetaClass)) {
                iter.remove();
                break;
            }
        }
    }

    /**
     * On each call, any queued classes are first turned into instances and moved to the instance
     * list. Then every provider updates the request's EL context objects using the web app's class
     * loader. A provider that throws is logged and the remaining ones still run.
     */
    public void invokeELContextObjectProviders(HttpServletRequest request, DesignTimeWebApp webApp) {
        if (!m_ELContextObjectProviderProviders.isEmpty()) {
            for (MetaClass<ELContextObjectProvider> elContextObjectProviderProvider : m_ELContextObjectProviderProviders) {
                try {
                    ELContextObjectProvider elContextObjectProvider = elContextObjectProviderProvider.newInstance();
                    m_ELContextObjectProviders.add(elContextObjectProvider);
                } catch (Exception e) {
                    Debug.logSevereThrowable("Problem instantiating ELContextObjectProvider "
                            + elContextObjectProviderProvider.getClassName(), e);
                }
            }
            // The queue is cleared even for classes that failed to instantiate, so a failed class
            // is not retried on later calls.
            m_ELContextObjectProviderProviders.clear();
        }

        // Providers run in the order they entered the instance list: directly added instances at
        // the point they were added, and queued classes when they were first instantiated.
        for (ELContextObjectProvider elContextObjectProvider : m_ELContextObjectProviders) {
            try {
                elContextObjectProvider.updateELContextObjects(request, webApp.getClassLoader());
            } catch (Exception e) {
                Debug.logSevereThrowable("Problem with ELContextObjectProvider "
                        + elContextObjectProvider.getClass().getName(), e);
            }
        }
    }

    /**
     * Queued EL context object provider classes not yet instantiated; they are emptied by the
     * first invocation after registration.
     */
    private final ArrayList<MetaClass<ELContextObjectProvider>> m_ELContextObjectProviderProviders = new ArrayList<MetaClass<ELContextObjectProvider>>(
            2);
    private final ArrayList<ELContextObjectProvider> m_ELContextObjectProviders = new ArrayList<ELContextObjectProvider>(
            2);

    /**
     * Tracks EL Provider delegates.
     */
    public void registerELContextProvider(MetaClass<ELContextProvider> elProviderProvider) {
        // Queues the class; it is instantiated on the next getELContextProviders call.
        m_elContextProviderProviders.add(elProviderProvider);
    }

    /**
     * Instantiates queued classes once, appends them and clears the queue; failed classes are
     * logged and not retried. The internal list itself is returned, so callers see later additions
     * and any change they make alters the registry.
     */
    public List<ELContextProvider> getELContextProviders() {
        if (!m_elContextProviderProviders.isEmpty()) {
            for (MetaClass<ELContextProvider> elProviderProvider : m_elContextProviderProviders) {
                try {
                    ELContextProvider elProvider = elProviderProvider.newInstance();
                    m_elContextProviders.add(elProvider);
                } catch (Exception e) {
                    // TODO: resource constants
                    Debug.logSevereThrowable("Problem instantiating ELProvider " + elProviderProvider.getClassName(), e);
                }
            }
            m_elContextProviderProviders.clear();
        }

        return m_elContextProviders;
    }

    private final ArrayList<MetaClass<ELContextProvider>> m_elContextProviderProviders = new ArrayList<MetaClass<ELContextProvider>>(
            2);
    private final ArrayList<ELContextProvider> m_elContextProviders = new ArrayList<ELContextProvider>(2);

    /**
     * Tracks RenderConfigurator delegates.
     */
    public void registerRenderConfigurator(MetaClass<RenderConfigurator> renderConfigurator) {
        m_RenderConfigurators.add(renderConfigurator);
    }

    /**
     * Each configurator of this document context is called in registration order; an exception
     * from one is logged against the document context and the rest still run.
     */
    public void configureRender(DesignTimeDocumentContext docContext) {
        ArrayList<RenderConfigurator> renderConfigurators = _getRenderConfigurators(docContext);

        for (RenderConfigurator configurator : renderConfigurators) {
            try {
                configurator.configureRender(docContext);
            } catch (Exception e) {
                // TODO: resource constants
                DebugUtil.logSevereThrowable(docContext, "Problem occurred while calling renderConfigurator.configureRender",
                        e);
            }
        }
    }

    /**
     * Uses the same instances as configureRender for the same document context, so state a
     * configurator keeps from configureRender is still there when configureRequest is called.
     */
    public void configureRequest(DesignTimeDocumentContext docContext, HttpServletRequest request,
            HttpServletResponse response) {
        ArrayList<RenderConfigurator> renderConfigurators = _getRenderConfigurators(docContext);

        for (RenderConfigurator configurator : renderConfigurators) {
            try {
                configurator.configureRequest(docContext, request, response);
            } catch (Exception e) {
                // TODO: resource constants
                DebugUtil.logSevereThrowable(docContext,
                        "Problem occurred while calling renderConfigurator.configureRequest", e);
            }
        }
    }

    /**
     * Instances are created once per document context and cached in its configuration attributes.
     * A render configurator registered after the first call for a context is not seen by that
     * context.
     */
    private ArrayList<RenderConfigurator> _getRenderConfigurators(DesignTimeDocumentContext docContext) {
        @SuppressWarnings("unchecked")
        ArrayList<RenderConfigurator> renderConfigurators = (ArrayList<RenderConfigurator>) docContext
                .getConfigurationAttribute(RENDER_CONFIGURATORS);
        // A missing attribute means this is the first call for the context, so the registered
        // classes are instantiated now; failures are logged and left out of the list.
        if (renderConfigurators == null) {
            renderConfigurators = new ArrayList<RenderConfigurator>(m_RenderConfigurators.size());

            for (MetaClass<RenderConfigurator> configuratorMetaClass : m_RenderConfigurators) {
                try {
                    RenderConfigurator configurator = configuratorMetaClass.newInstance();
                    renderConfigurators.add(configurator);
                } catch (Exception e) {
                    // TODO: resource constants
                    Debug.logSevereThrowable("Problem with RenderConfigurator " + configuratorMetaClass.getClassName(), e);
                }
            }

            // Storing the list, even if it is empty, keeps later calls for the same context from
            // instantiating again.
            docContext.setConfigurationAttribute(RENDER_CONFIGURATORS, renderConfigurators);
        }

        return renderConfigurators;
    }

    /**
     * Configuration attribute key under which each document context keeps its render configurator
     * list.
     */
    private static final String RENDER_CONFIGURATORS = "DesignTimeEngine.RENDER_CONFIGURATORS";
    private final ArrayList<MetaClass<RenderConfigurator>> m_RenderConfigurators = new ArrayList<MetaClass<RenderConfigurator>>();

    /**
     * Tracks RenderAsIncludeProvider delegates.
     */
    public void registerRenderAsIncludeProvider(QualifiedName qname,
            MetaClass<RenderAsIncludeProvider> renderAsIncludeProvider) {
        // One entry per qualified name: registering again under the same name replaces the queued
        // class, since HashMap.put overwrites.
        m_RenderAsIncludeProviderProviders.put(qname, renderAsIncludeProvider);
    }

    /**
     * Stores an instance directly; it also replaces any earlier instance for that name.
     */
    void registerRenderAsIncludeProvider(QualifiedName qname, RenderAsIncludeProvider provider) {
        m_RenderAsIncludeProviders.put(qname, provider);
    }

    /**
     * Removes the name from both the queued classes and the instances, so neither can be returned
     * afterwards.
     */
    void unregisterRenderAsIncludeProvider(QualifiedName qname) {
        m_RenderAsIncludeProviderProviders.remove(qname);
        m_RenderAsIncludeProviders.remove(qname);
    }

    /**
     * The first lookup after any class registration instantiates every queued class and then
     * clears the queue. A freshly made instance overwrites an instance stored directly under the
     * same name. For example, with class A queued for q1 and instance B stored for q1, the lookup
     * leaves A's instance under q1.
     */
    public RenderAsIncludeProvider getRenderAsIncludeProvider(QualifiedName qname) {
        if (!m_RenderAsIncludeProviderProviders.isEmpty()) {
            Set<Map.Entry<QualifiedName, MetaClass<RenderAsIncludeProvider>>> entries = m_RenderAsIncludeProviderProviders
                    .entrySet();
            for (Map.Entry<QualifiedName, MetaClass<RenderAsIncludeProvider>> entry : entries) {
                QualifiedName providerQName = entry.getKey();
                MetaClass<RenderAsIncludeProvider> renderAsIncludeProviderProvider = entry.getValue();
                try {
                    RenderAsIncludeProvider renderAsIncludeProvider = renderAsIncludeProviderProvider.newInstance();
                    m_RenderAsIncludeProviders.put(providerQName, renderAsIncludeProvider);
                } catch (Exception e) {
                    // TODO: resource constants
                    Debug.logSevereThrowable("Problem instantiating RenderAsIncludeProvider "
                            + renderAsIncludeProviderProvider.getClassName(), e);
                }
            }
            m_RenderAsIncludeProviderProviders.clear();
        }

        // Returns null when no provider is registered for the name, or when its class failed to
        // instantiate.
        return m_RenderAsIncludeProviders.get(qname);
    }

    private HashMap<QualifiedName, MetaClass<RenderAsIncludeProvider>> m_RenderAsIncludeProviderProviders = new HashMap<QualifiedName, MetaClass<RenderAsIncludeProvider>>();
    private HashMap<QualifiedName, RenderAsIncludeProvider> m_RenderAsIncludeProviders = new HashMap<QualifiedName, RenderAsIncludeProvider>();

    static {
        // Static initializers run in textual order, so these registrations happen after the
        // instance above has been constructed. The entry ending in "$RenderInterface" is the
        // binary name of the nested class RenderInterface.
        DesignTimeWebAppClassLoader.registerClassToLoad("oracle.jdevimpl.webapp.design.support.jsp.DesignTimeJspServlet");
        DesignTimeWebAppClassLoader.registerClassToLoad("oracle.jdevimpl.webapp.design.support.jsp.DesignTimeResourceServlet");
        DesignTimeWebAppClassLoader.registerClassToLoad("oracle.jdevimpl.webapp.design.support.RenderInterfaceManager");
        DesignTimeWebAppClassLoader.registerClassToLoad("oracle.jdevimpl.webapp.design.support.RenderInterfaceManager$RenderInterface");

        // Registers the two shared renderer singletons with the document context machinery.
        DesignTimeDocumentContext.registerRendererInstance(DesignTimeIconRenderer.INSTANCE);
        DesignTimeDocumentContext.registerRendererInstance(DesignTimeJspActionRenderer.INSTANCE);
    }

    /**
     * Wraps URLFileSystem method.
     * 
     * @param url
     *            the URL to open.
     * @return an input stream reading the URL.
     * @throws IOException
     *             if the URL cannot be opened.
     */
    public static InputStream getInputStreamFromURL(URL url) throws IOException {
        // Delegates to URLFileSystem; the caller owns the returned stream and must close it.
        return URLFileSystem.openInputStream(url);
    }

    /**
     * The helper is registered under the key "jsp.dt.servlet", and the resource stream handler
     * factory is added without a guard, so a failure there aborts construction and with it class
     * loading.
     */
    private DesignTimeEngine() {
        URLFileSystem.registerHelper("jsp.dt.servlet", new DesignTimeResourceURLFileSystemHelper());

        URLFileSystem.addURLStreamHandlerFactory(new DesignTimeResourceURLStreamHandlerFactory());

        DesignTimeStreamHandlerFactory streamHandlerFactory = new DesignTimeStreamHandlerFactory();

        // Only this second factory is guarded: a failure here is logged and construction
        // continues.
        try {
            URLFileSystem.addURLStreamHandlerFactory(streamHandlerFactory);
        } catch (Exception e) {
            Debug.logSevereThrowable("Problem initializing DesignTimeStreamHandlerFactory", e);
        }

        // making sure things are initialized
        _context = new DesignTimeContext();

        // An existing default JspFactory is left in place; the design-time one is installed only
        // when none is set.
        if (JspFactory.getDefaultFactory() == null) {
            JspFactory.setDefaultFactory(DesignTimeJspFactory.getDefaultFactory());
        }
    }

    /**
     * Convenience form that creates the web app and document context when missing.
     */
    public DesignTimeDocumentContext getDesignTimeDocumentContext(OViewDocument viewDocument) {
        return getDesignTimeDocumentContext(viewDocument, true);
    }

    /**
     * <code> getDesignTimeDocumentContext </code> returns the <code>
     * DesignTimeDocumentContext</code> for the given document.
     * 
     * @param viewDocument
     *            representing the document.
     * @param create
     *            whether missing contexts are created.
     * 
     * @return a {@link DesignTimeDocumentContext} for the given document, or
     *         <code> null </code>.
     */
    public DesignTimeDocumentContext getDesignTimeDocumentContext(OViewDocument viewDocument, boolean create) {
        // The lookup runs from the view document's XML context to its project, then to the cached
        // web app, then to the document context. It returns null when the XML context is absent,
        // or when create is false and the web app or document context does not exist yet.
        JDevXmlContext xmlContext = viewDocument.getContext().getXmlContext();
        if (xmlContext == null) {
            // no dt set-up; ignore
            // TODO: should we throw an exception instead?
            return null;
        }

        Project project = xmlContext.getProject();
        // A document with no project is served by the shared default project's web app.
        if (project == null) {
            // fall back to the default project
            project = DesignTimeWorkspaceContext.DEFAULT_PROJECT;
        }

        DesignTimeWebApp designTimeWebApp = DesignTimeWebAppCache.getInstance().getDesignTimeWebApp(project, create);
        if (designTimeWebApp == null) {
            return null;
        }

        // get document context
        DesignTimeDocumentContext docContext = designTimeWebApp.getDocumentContext(viewDocument, create);

        return docContext;
    }

    /** get workspace context */
    DesignTimeWorkspaceContext getDesignTimeWorkspaceContext(JDevXmlContext xmlContext, boolean create) {
        // Delegates to the DesignTimeContext made in the constructor, passing the create flag
        // unchanged.
        return _context.getWorkspaceContext(xmlContext, create);
    }

    /**
     * Returns null when no document context exists yet; otherwise the context decides which node
     * to re-render for the change.
     */
    public Node determineRenderRootNode(OViewDocument viewDocument, Node changeNode) {
        DesignTimeDocumentContext docContext = getDesignTimeDocumentContext(viewDocument, false);
        if (docContext == null) {
            // render is not in progress or just started
            return null;
        }

        return docContext.determineRenderRootNode(changeNode);
    }

    /**
     * Returns null for a null node or when the project has no cached web app. The project is taken
     * from the XML context as it is, without the default-project fallback used by
     * getDesignTimeDocumentContext.
     */
    public RenderContext findRenderContext(OViewDocument viewDocument, Node jspNode) {
        if (jspNode == null) {
            return null;
        }

        Project project = viewDocument.getContext().getXmlContext().getProject();

        DesignTimeWebApp designTimeWebApp = DesignTimeWebAppCache.getInstance().getDesignTimeWebApp(project, false);
        if (designTimeWebApp == null) {
            return null;
        }

        return designTimeWebApp.getRenderContext(jspNode);
    }

    /**
     * Null whenever findRenderContext finds no render context for the node.
     */
    public DesignTimeRenderer findDesignTimeRenderer(OViewDocument viewDocument, Node jspNode) {
        RenderContext renderContext = findRenderContext(viewDocument, jspNode);
        if (renderContext == null) {
            return null;
        }

        return renderContext.getRenderer();
    }

    /**
     * True means the build was handed to the web app, not that it succeeded; false means no
     * document context exists yet.
     */
    public boolean buildRenderModel(OViewDocument viewDocument) {
        DesignTimeDocumentContext docContext = getDesignTimeDocumentContext(viewDocument, false);
        if (docContext == null) {
            // designtime/page compiler has not been started yet
            return false;
        }

        docContext.getDesignTimeWebApp().buildRenderModel(docContext);

        return true;
    }

    /**
     * Returns the web app's own result, or false when no document context exists yet.
     */
    public boolean updateRenderModel(OViewDocument viewDocument, Node changeRoot) {
        DesignTimeDocumentContext docContext = getDesignTimeDocumentContext(viewDocument, false);
        if (docContext == null) {
            // designtime/page compiler has not been started yet
            return false;
        }

        return docContext.getDesignTimeWebApp().updateRenderModel(docContext, changeRoot);
    }

    /**
     * A new instance of each class is made with its no-argument constructor on every call, in
     * registration order. Any Throwable, including a failed cast to DesignTimeConfigurator, is
     * logged and the next class still runs.
     */
    void invokeDesignTimeConfigurators(DesignTimeDocumentContext docContext) {
        for (Class configurator : _configurators) {
            try {
                Object o = configurator.newInstance();
                DesignTimeConfigurator dtConfigurator = (DesignTimeConfigurator) o;
                dtConfigurator.configure(docContext);
            } catch (Throwable t) {
                // TODO throw exception
                Debug.logSevereThrowable("A Problem occurred with DesignTimeConfigurator " + configurator.getName(), t);
            }
        }
    }

    /**
     * <code> getRenderer </code> finds a <code> DesignTimeRenderer </code> for
     * the given node.
     * 
     * @param docContext
     *            the document context.
     * @param foreignSourceNode
     *            <code> Node </code> for which the renderer is to be found.
     * 
     * @return the <code> DesignTimeRenderer </code>.
     */
    public final DesignTimeRenderer getRenderer(DesignTimeDocumentContext docContext, Node foreignSourceNode) {
        // Uses DesignTimeRenderer.INSTANCE as the fallback for nodes that cannot have a
        // design-time renderer.
        return getRenderer(docContext, foreignSourceNode, DesignTimeRenderer.INSTANCE);
    }

    /**
     * Checks run in a fixed order: nodes that cannot have a renderer get the fallback, or INSTANCE
     * when the fallback is null. CDATA sections get INSTANCE, then an action renderer is preferred
     * over a non-action one. A default action renderer on a UI component, or on a "verbatim",
     * "clientBehavior" or "clientListener" element, is replaced by the Faces renderer when that
     * can render the node, and by the icon renderer otherwise.
     */
    public final DesignTimeRenderer getRenderer(DesignTimeDocumentContext docContext, Node foreignSourceNode,
            DesignTimeRenderer fallbackRenderer) {
        if (!DesignTimeUtil.mayHaveDesignTimeRenderer(foreignSourceNode, docContext)) {
            return fallbackRenderer != null ? fallbackRenderer : DesignTimeRenderer.INSTANCE;
        }

        // CDATA sections return INSTANCE even when the caller passed a different fallback.
        if (Node.CDATA_SECTION_NODE == foreignSourceNode.getNodeType()) {
            // TODO: should we check for a scriptlet renderer?
            return DesignTimeRenderer.INSTANCE;
        }

        DesignTimeRenderer renderer = null;
        // A non-action renderer is looked up only when no action renderer matches.
        renderer = docContext.getActionRenderer(foreignSourceNode);
        if (renderer == null) {
            renderer = docContext.getNonActionRenderer(foreignSourceNode);
        }

        if (DesignTimeUtil.isDefaultActionRenderer(renderer)) {

            // If it's a JSF component and we have no more specific renderer then we
            // render with FacesActionRenderer, otherwise unresolved tags are
            // rendered with the icon renderer

            String localName = foreignSourceNode.getLocalName();
            // The string constant comes first in equals, so a node with a null local name does not
            // throw here.
            if (FacesUtils.isUIComponent(docContext, foreignSourceNode) || "verbatim".equals(localName)
                    || "clientBehavior".equals(localName) || "clientListener".equals(localName)) {
                // The Faces renderer is looked up by class name in the document context, so it may
                // be absent, which is why it is null-checked below.
                DesignTimeRenderer facesRenderer = docContext
                        .getRenderer("oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer");
                if (facesRenderer != null && facesRenderer.canRender(docContext, foreignSourceNode)) {
                    renderer = facesRenderer;
                } else {
                    renderer = DesignTimeIconRenderer.INSTANCE;
                }
            }
        }

        return renderer;
    }

    /**
     * <code> refresh </code> refreshes the given node of the document.
     * 
     * @param document
     *            <code> DomDesignTimeViewDocument </code> representing the JSP
     *            document.
     * 
     * @param node
     *            <code> Node </code> to refresh.
     * 
     * @param isRecursive
     *            <code> boolean </code> passed on to the document's refresh.
     * 
     * @throws Exception
     *             if an exception is thrown during the refresh.
     */
    public void refresh(OViewDocument document, Node node, boolean isRecursive) throws Exception {
        // A null document is a no-op; any other document must be a DomDesignTimeViewDocument, or
        // the cast throws ClassCastException.
        if (document != null) {
            ((DomDesignTimeViewDocument) document).refresh(node, isRecursive);
        }
    }

    /**
     * <code> expand </code> expands the given node of the document.
     * 
     * @param document
     *            <code> DomDesignTimeViewDocument </code> representing the JSP
     *            document.
     * 
     * @param node
     *            <code> Node </code> to expand.
     * 
     * @throws Exception
     *             if an exception is thrown during the expand.
     */
    public void expand(OViewDocument document, Node node) throws Exception {
        // The same null and cast rules as refresh apply to expand.
        if (document != null) {
            ((DomDesignTimeViewDocument) document).expand(node);
        }
    }

    /**
     * <code> collapse </code> collapses the given node of the document.
     * 
     * @param document
     *            <code> DomDesignTimeViewDocument </code> representing the JSP
     *            document.
     * 
     * @param node
     *            <code> Node </code> to collapse.
     * 
     * @throws Exception
     *             if an exception is thrown during the collapse.
     */
    public void collapse(OViewDocument document, Node node) throws Exception {
        // The same null and cast rules as refresh apply to collapse.
        if (document != null) {
            ((DomDesignTimeViewDocument) document).collapse(node);
        }
    }

    // .............................................................................
    // Instance variables
    //
    /**
     * Our <code> DesignTimeContext </code>.
     */
    private DesignTimeContext _context;

}
