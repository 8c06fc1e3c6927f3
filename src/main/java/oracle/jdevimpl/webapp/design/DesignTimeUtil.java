/*
 * Static helpers for the page design-time renderer. They turn classpath entries into URLs, reach
 * the per-project design-time web app through DesignTimeWebAppCache, and record which view nodes
 * of an OViewDocument were rendered from which source DOM node. They also build the HTML that
 * DesignTimeMarkup shows for custom tags, and send design-time messages and trimmed stack traces
 * to the IDE Log window. Three pieces of static state are shared by every caller:
 * DOM_INVISIBLE_LIST of collapsed source nodes, the current message logger and the current object
 * identity provider; the last two each have a reset method that restores the default. The markup
 * generators read DOM_INVISIBLE_LIST, so a node's visibility must be changed through
 * setNodeVisible before its markup is regenerated.
 */
package oracle.jdevimpl.webapp.design;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

import oracle.bali.xml.dom.buffer.locator.LocatorManager;
import oracle.bali.xml.dom.buffer.parser.DocumentHandler;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.dom.whitespace.WhitespaceHandler;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.sax.StringCaptureXmlFilter;
import oracle.bali.xml.sax.TreeWalkerXmlReader;
import oracle.ide.Context;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.ide.log.LogManager;
import oracle.ide.model.Project;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLPath;
import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.buffer.TextBufferFactory;
import oracle.javatools.util.ModelUtil;
import oracle.jdeveloper.webapp.utils.WebDocumentUtil;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.classloader.ClassLoaderUtil;
import oracle.jdevimpl.webapp.design.renderer.DesignTimeJspActionRenderer;
import oracle.jdevimpl.webapp.design.renderer.DesignTimeTagRenderer;
import oracle.jdevimpl.webapp.design.util.ClassLoaderUtils;
import oracle.jdevimpl.webapp.design.util.DebugUtil;
import oracle.jdevimpl.webapp.design.util.DesignTimeException;
import oracle.jdevimpl.webapp.design.util.DummyLocatorManager;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.WebAppEditorMetadataResolver;
import oracle.jdevimpl.webapp.grammar.GrammarUtils;
import oracle.jdevimpl.webapp.html.HtmlWhitespaceHandler;
import oracle.jdevimpl.webapp.jsp.JspMetadataResolver;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;
import oracle.jdevimpl.webapp.model.content.dom.GenericDocument;
import oracle.jdevimpl.webapp.model.content.dom.GenericNode;
import oracle.jdevimpl.webapp.model.content.dom.InternalNode;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.xml.parser.v2.XMLDOMImplementation;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.SAXException;

/**
 * Every member is static, and the nested interfaces and class are static too.
 */
public class DesignTimeUtil {

    /**
     * Returns one URL per path entry, in the same order, adding a trailing "/" to entries that
     * name an existing local directory. If any step of the conversion throws, the entry is stored
     * as it was.
     */
    public static URL[] getURLs(URLPath path) {
        List entries = path.asList();
        int len = entries.size();
        URL[] goodURLs = new URL[len];
        for (int i = 0; i < len; i++) {
            Object entry = entries.get(i);
            try {
                URL aURL = (URL)entry;
                // The URL's path part is tested as a local file path. Only an existing directory
                // gets the slash.
                File aFile = new File(aURL.getFile());
                if (aFile.isDirectory()) {//append a "/"
                    String urlString = aURL.toString();
                    // The slash matters for relative resolution, as in getResourceFromNode: new
                    // URL("file:/w/classes", "a.gif") gives file:/w/a.gif, while the base
                    // "file:/w/classes/" gives file:/w/classes/a.gif.
                    if (!urlString.endsWith("/")) {
                        urlString += "/";
                        aURL = new URL(urlString);
                    }
                }
                goodURLs[i] = aURL;
            } catch (Exception e) {
                goodURLs[i] = (URL)entry;
            }
        }
        return goodURLs;
    }

    /**
     * Resolves name against each base URL in array order and returns the first result that
     * URLFileSystem reports as existing. Returns null for a null or empty name, or when no base
     * yields an existing resource.
     */
    public static URL getResourceFromNode(String name, URL[] urls) {
        if (name == null || name.length() == 0) {
            return null;
        }
        // A leading slash would resolve against the root of the base URL. For example,
        // "/img/a.gif" against file:/w/ would give file:/img/a.gif, so the slash is dropped to get
        // file:/w/img/a.gif.
        if (name.charAt(0) == '/') {
            name = name.substring(1);
        }
        for (int i = 0; i < urls.length; i++) {
            try {
                URL parent = urls[i];
                // Null bases are skipped. Bases that cannot be combined with name throw
                // MalformedURLException, which is swallowed so the loop moves on to the next base.
                if (parent == null) {
                    continue;
                }
                URL next = new URL(parent, name);
                if (!URLFileSystem.exists(next)) {
                    continue;
                }
                return next;
            } catch (MalformedURLException e) {
                ;
            }
        }
        return null;
    }

    public static JDevXmlContext getXmlContext(
            final DesignTimeDocumentContext docContext) {
        return JDevXmlContext.getXmlContext(docContext.getIdeNodeContext());
    }

    /**
     * Kept only as an alias of getJspMetadataResolver(DesignTimeDocumentContext).
     */
    @Deprecated
    public static JspMetadataResolver getMetadataResolver(
            final DesignTimeDocumentContext docContext) {
        return getJspMetadataResolver(docContext);
    }

    /**
     * Returns the view's metadata resolver only when it is a JspMetadataResolver, and null
     * otherwise, so callers must handle null for non-JSP views.
     */
    public static JspMetadataResolver getJspMetadataResolver(
            final DesignTimeDocumentContext docContext) {
        XmlMetadataResolver mdResolver =
            docContext.getXmlView().getXmlMetadataResolver();
        if (mdResolver instanceof JspMetadataResolver) {
            return (JspMetadataResolver)mdResolver;
        }
        return null;
    }

    /**
     * Same test as the DesignTimeDocumentContext overload, but it reaches the XML view through the
     * view document's context.
     */
    public static JspMetadataResolver getJspMetadataResolver(
            final OViewDocument viewDocument) {
        XmlMetadataResolver mdResolver =
            viewDocument.getContext().getXmlView().getXmlMetadataResolver();
        if (mdResolver instanceof JspMetadataResolver) {
            return (JspMetadataResolver)mdResolver;
        }
        return null;
    }

    public static WebAppMetadataResolver getWebAppMetadataResolver(
            final DesignTimeDocumentContext docContext) {
        return docContext.getXmlView().getWebAppMetadataResolver();
    }

    public static WebAppMetadataResolver getWebAppMetadataResolver(
            final OViewDocument viewDocument) {
        return viewDocument.getContext().getXmlView().getWebAppMetadataResolver();
    }

    public static WebAppEditorMetadataResolver getEditorMetadataResolver(
            final DesignTimeDocumentContext docContext) {
        return docContext.getViewContext().getGui().getEditorMetadataResolver();
    }


    /**
     * Delegates to the process-wide DesignTimeWebAppCache singleton, which owns the lifecycle of
     * each project's design-time web app.
     */
    public static void restartWebApp(final Project aProject) {
        DesignTimeWebAppCache.getInstance().restartWebApp(aProject);
    }

    /**
     * @deprecated The "immediate" parameter is no longer used.
     */
    @Deprecated
    public static void restartWebApp(final Project aProject,
            final boolean immediate) {
        DesignTimeWebAppCache.getInstance().restartWebApp(aProject);
    }

    /**
     * Package-private: other classes in this package switch auto-restart on, passing
     * restartNeededLocal straight to the cache.
     */
    static void startWebAppAutoRestart(final Project aProject,
            final boolean restartNeededLocal) {
        DesignTimeWebAppCache.getInstance().startWebAppAutoRestart(aProject,
                                                restartNeededLocal);
    }

    /**
     * Always passes false as the cache's second argument, unlike setAutoRestartState, which
     * forwards its rebuildRequired flag.
     */
    static void stopWebAppAutoRestart(final Project aProject) {
        DesignTimeWebAppCache.getInstance().stopWebAppAutoRestart(aProject, false);
    }

    /**
     * @deprecated {@code setAutoRestartState} can be
     * replaced by calling {@code startWebAppAutoRestart} or
     * {@code stopWebAppAutoRestart} as appropriate.
     */
    @Deprecated
    public static void setAutoRestartState(final Project aProject, 
                                          final boolean isOn, 
                                          final boolean rebuildRequired) {
        // rebuildRequired is forwarded both when starting and when stopping auto-restart.
        if (isOn) {
            DesignTimeWebAppCache.getInstance().
                    startWebAppAutoRestart(aProject, rebuildRequired);
        } else {
            DesignTimeWebAppCache.getInstance().stopWebAppAutoRestart(aProject, rebuildRequired);
        }
    }                                      
    
    /**
     * Passes forceCreate true, so the cache is asked to create the web app when the project has
     * none yet.
     */
    public static DesignTimeWebApp getDesignTimeWebApp(
            final Project aProject) {
        return DesignTimeWebAppCache.getInstance().getDesignTimeWebApp(aProject, true);
    }

    /**
     * With forceCreate false the result may be absent; _printDiagnosticDump calls this with false
     * and checks for null.
     */
    public static DesignTimeWebApp getDesignTimeWebApp(
            final Project aProject, final boolean forceCreate) {
        return DesignTimeWebAppCache.getInstance().getDesignTimeWebApp(aProject, forceCreate);
    }
    
    /**
     * Strategy behind getAddress. The default returns the identity hash in hex, and
     * setObjectIdentityProvider can replace it.
     */
    public static interface ObjectIdentityProvider {
        String getObjectIdentity(Object obj);
    }

    /**
     * Sink that _logMessage writes the finished text to. The default posts it to the Log window's
     * message page.
     */
    public static interface DesignTimeMessageLogger {
        void log(String message);
    }

    /**
     * Runnable that keeps its result in a field, so the editor lookup can be run on the event
     * dispatch thread and read by the caller after run completes.
     */
    private static class GetCurrentEditor implements Runnable {
        Editor editor = null;
        
        @Override
        public void run() {
            editor = EditorManager.getEditorManager().getCurrentEditor();
        }
    }

    /**
     * Pauses, then looks up the current editor. If that editor is a WebAppEditor with a view
     * document, it blocks until DesignTimeEngine reports that the document has finished rendering.
     * With no current editor, or with any other editor type, it returns after the pause.
     */
    public static void waitForRenderDone() throws InterruptedException, ExecutionException, InvocationTargetException {

        final GetCurrentEditor currentEditor = new GetCurrentEditor();
        
        // Wait up to 5 seconds before looking up the current editor
        synchronized (currentEditor) {
            // wait needs the object's monitor, hence the synchronized block. The object was just
            // created and is held only here, so nothing calls notify on it: the wait ends after
            // 5000 ms, unless the thread is interrupted, which throws InterruptedException, or
            // wakes spuriously.
            currentEditor.wait(5000);
        }

       // invokeAndWait() blocks -- so don't do this unless we're not on the dispatch thread
        if (!EventQueue.isDispatchThread()) {
            // EventQueue.invokeAndWait throws an Error when called from the dispatch thread
            // itself, so on that thread run is called directly instead.
            EventQueue.invokeAndWait(currentEditor);
        } else {
            // running on the dispatch thread
            currentEditor.run();
        }

        if (currentEditor.editor == null) {
            return;
        }
        
        if (currentEditor.editor instanceof WebAppEditor) {
            WebAppEditor editor = (WebAppEditor)currentEditor.editor;
            OViewDocument viewDocument = editor.getEditor().getViewDocument();
                if (viewDocument != null)
                    DesignTimeEngine._mINSTANCE.waitForRenderViewDocumentDone(viewDocument);
            }            
    }

    /**
     * Detaches every child of the placeholder and returns them in their original order.
     */
    public static final List<ONode> dtrNodes(ONode designTimeRenderedPlaceHolder) {
        // The children are copied into the list before any removal, so removing them does not
        // disturb the child iterator.
        List<ONode> dtrNodes = new LinkedList<ONode>();
        Iterator dtrNodesIter = designTimeRenderedPlaceHolder.getChildren();
        while (dtrNodesIter.hasNext()) {
            dtrNodes.add((ONode)dtrNodesIter.next());
        }
        
        for (ONode n : dtrNodes) {                                                    
            OElement placeHolder = n.getParent();
            if (placeHolder != null) {
                // The owner document is read before removeChild and set back afterwards, so each
                // detached node keeps its document even though it no longer has a parent.
                GenericDocument doc = (GenericDocument)n.getDocument();
                placeHolder.removeChild(n);                                  
                ((InternalNode)n).setDocument(doc);                
            }
        }
        return dtrNodes;
    }

    /**
     * Turns an icon location into an external URL string. A null location means the default
     * palette icon. A location containing "!" is read as a jar entry; any other location is tried
     * as a class resource, then as an existing local file, then through URLFactory. The default
     * icon is the last resort, and any exception gives null.
     */
    public static final String getDefinedImage(String iconURL) {
        if (iconURL == null) {
            iconURL = "/oracle/ideimpl/icons/images/palette/jsp.gif";
        }
        try {
            URL url = null;
            int index = iconURL.indexOf("!");
            if (index != -1) {
                // For example, "C:\lib\t.jar!/icons/a.gif" becomes
                // "jar:file:/C:/lib/t.jar!/icons/a.gif". A location that already contains "file:"
                // only gets the "jar:" prefix.
                iconURL = iconURL.replace('\\', '/');
                if (iconURL.indexOf("file:") != -1) {
                    url = new URL("jar:" + iconURL);
                } else {
                    url = new URL("jar:file:/" + iconURL);
                }
            } else {
                // Resolved through this class's own class loader, so an absolute path such as the
                // default icon is looked up on that loader's classpath.
                url = DesignTimeUtil.class.getResource(iconURL); //$NON-NLS-1$
            }
            if (url == null) {
                File file = new File(iconURL);
                if (file.exists()) {
                    url = file.toURL();
                } else {
                    url = URLFactory.newURL(iconURL);
                }
            }
            // When the class-resource lookup fails, the file or URLFactory fallback assigns url;
            // whatever is non-null at this point is returned.
            if (url != null) {
                return url.toExternalForm();
            }
            url = DesignTimeUtil.class.getResource("/oracle/ideimpl/icons/images/palette/jsp.gif"); //$NON-NLS-1$
            if (url != null) {
                return url.toExternalForm();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the node's namespace URI equals one of the listed JSP DTD URIs or the JSP page
     * namespace. The comparison goes through ModelUtil.areEqual.
     */
    public static boolean isJspNamespaceElement(Node jspNode) {
        String namespace = jspNode.getNamespaceURI();
        if (ModelUtil.areEqual(namespace,"http://java.sun.com/products/jsp/dtd/jsp_1_0.dtd") || //$NON-NLS-1$
            ModelUtil.areEqual(namespace,"http://java.sun.com/products/jsp/dtd/jsp_1_0.dtd") || //$NON-NLS-1$
            ModelUtil.areEqual(namespace,"http://java.sun.com/products/jsp/dtd/jsp_2_0.dtd") || //$NON-NLS-1$
            ModelUtil.areEqual(namespace,"http://java.sun.com/products/jsp/dtd/tag_2_0.dtd") || //$NON-NLS-1$
            ModelUtil.areEqual(namespace,"http://java.sun.com/products/jsp/dtd/jsp_2_1.dtd") || //$NON-NLS-1$
            ModelUtil.areEqual(namespace,"http://java.sun.com/products/jsp/dtd/tag_2_1.dtd") || //$NON-NLS-1$
            ModelUtil.areEqual(namespace,"http://java.sun.com/JSP/Page")) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    /**
     * False when the view document has no design-time document context or the source node has no
     * renderer. Otherwise the result is whether the renderer's type equals 4.
     */
    public static boolean isRunningInEditor(final OViewDocument viewDocument,
                                     final Node sourceNode) {
        DesignTimeDocumentContext docContext =
            DesignTimeEngine._mINSTANCE.getDesignTimeDocumentContext(viewDocument);
        if (docContext == null)
            return false;

        DesignTimeRenderer dtr = docContext.findDesignTimeRenderer(sourceNode);
        if (dtr == null) {
            return false;
        } else {
            boolean isActionRenderer =
                dtr.getRendererType() == 4;
            return isActionRenderer;
        }
    }

    /**
     * Returns the serialized body of the node, or null when the node has no children. The model's
     * own serialization is tried first; if it gives null, each child subtree is serialized through
     * SAX and the pieces are joined. A parse failure is logged and yields an empty string.
     */
    public static CharSequence getTagBodyContent(
            final DesignTimeDocumentContext docContext,
            final Node jspNode) {

        if (XmlDomUtils.getChildCount(jspNode) > 0) {
            XmlModel xmlModel = docContext.getXmlView().getBaseModel();
            String stringFromNode = XmlDomUtils.getStringFromNode(xmlModel, jspNode, false);
            if (stringFromNode != null) {
                return stringFromNode;
            }

            // fall back to serializing each child node
            Node node = jspNode.getFirstChild();
            StringBuilder sb = new StringBuilder();
            while (node != null) {
                TreeWalker walker =
                    DomUtils.createTreeWalker(node, -1, null, xmlModel.getTreeTraversal());
                TreeWalkerXmlReader twxr = new TreeWalkerXmlReader(walker);
                // With namespace prefixes reported, the captured markup keeps qualified names and
                // xmlns attributes, as the SAX namespace-prefixes feature defines.
                twxr.setNamespacePrefixesFeature(true);
                StringCaptureXmlFilter s = new StringCaptureXmlFilter(twxr, false);

                try {
                    // Parsing drives the wrapped TreeWalkerXmlReader over this child's subtree,
                    // and the filter records the markup that getXMLSource then returns.
                    s.parse("ignored"); //$NON-NLS-1$
                } catch (IOException e) {
                    DebugUtil.logSevereThrowable(docContext, "Problem getting String from Node", e);
                    return ""; //$NON-NLS-1$
                } catch (SAXException e) {
                    DebugUtil.logSevereThrowable(docContext, "Problem getting String from Node", e);
                    return ""; //$NON-NLS-1$
                }

                sb.append(s.getXMLSource());

                node = node.getNextSibling();
            }
            // Leading and trailing whitespace of the joined children is dropped. Whitespace
            // between siblings stays as it was captured.
            return sb.toString().trim();
        }
        return null;
    }

    /**
     * Runs the options lookup through ClassLoaderUtils.invokeInContext with VisualOptions' own
     * class loader. When no options object is available, the result is false.
     */
    public static boolean getShowDesignTimeErrorsInLogWindow() {
        // read the options with the class loader of the VisualOptions class
        Boolean result = (Boolean)ClassLoaderUtils.invokeInContext(VisualOptions.class.getClassLoader(),
                             new ClassLoaderUtils.ResultingRunnable() {
                                 @Override public Object run() {
                                    VisualOptions options = VisualOptions.getOptions();
                                    if (options != null)
                                        return options.getShowDesignTimeErrorsInLogWindow();
                                    else
                                        return Boolean.FALSE;
                                 }
                             });
        return result.booleanValue();
    }

   /**
    * Default logger. On the event dispatch thread it writes to the Log window's message page
    * directly; from any other thread it queues the write with invokeLater and returns before the
    * text appears.
    */
   private static final DesignTimeMessageLogger _LogManagerLogger = new DesignTimeMessageLogger() {

        @Override public void log(final String message) {
            if (SwingUtilities.isEventDispatchThread()) {
                LogManager.getLogManager().getMsgPage().log(message);
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                       @Override public void run() {
                            LogManager.getLogManager().getMsgPage().log(message);
                       }
                    });
            }
        }
    };

    /**
     * Current logger, read by _logMessage. It is replaced by setDesignTimeMessageLogger and
     * restored by resetDesignTimeMessageLogger.
     */
    private static DesignTimeMessageLogger _designTimeMessageLogger = _LogManagerLogger;

    /**
     * Sets the {@code DesignTimeMessageLogger}.
     * 
     * @param designTimeMessageLogger The {@code DesignTimeMessageLogger}
     */
    public static void setDesignTimeMessageLogger(DesignTimeMessageLogger designTimeMessageLogger) {
        // The logger must be non-null, because _logMessage calls getClass and log on it.
        _designTimeMessageLogger = designTimeMessageLogger;
    }

    /**
     * Resets the {@code DesignTimeMessageLogger}.
     */
    public static void resetDesignTimeMessageLogger() {
        _designTimeMessageLogger = _LogManagerLogger;
    }

    /**
     * Logs {@code message}.
     *
     * @param message
     */
    public static void logMessage(final String message) {
        // A null message is dropped here. Otherwise the message is logged with no project and no
        // throwable, so a message of only blanks and line breaks logs nothing.
        if (message == null) {
            return;
        }
        _logMessage(null, message, null);
    }

    /**
     * Logs {@code message} and {@code throwable}, associated with the Project
     * of the current context class loader, if it is a design time web app
     * class loader.
     *
     * @param message
     * @param throwable
     */
    public static void logMessage(final String message,
                                  final Throwable throwable) {
        // A project is known only when the calling thread's context class loader is a
        // DesignTimeWebAppClassLoader, that is, while running inside a design-time web app.
        // Otherwise the message is logged without a project.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        final Project project;
        if (contextClassLoader instanceof DesignTimeWebAppClassLoader) {
            project =
                ((DesignTimeWebAppClassLoader)contextClassLoader).getProject();
        } else {
            project = null;
        }
        _logMessage(project, message, throwable);
    }

    /**
     * Logs {@code message} and {@code throwable}, associated with the Project
     * of the IdeNodeContext associated with {@code docContext}.
     *
     * @param message
     * @param docContext
     * @param throwable
     */
    public static void logMessage(final String message,
                                  final DesignTimeDocumentContext docContext,
                                  final Throwable throwable) {
        // The project comes from the document context's IDE node context, so docContext must not
        // be null.
        _logMessage(docContext.getIdeNodeContext().getProject(), message, throwable);
    }

    /**
     * Logs {@code message} and {@code throwable}, associated with the Project
     * of {@code designTimeWebApp}.
     *
     * @param message
     * @param designTimeWebApp
     * @param throwable
     */
    public static void logMessage(final String message,
                                  final DesignTimeWebApp designTimeWebApp,
                                  final Throwable throwable) {
        _logMessage(designTimeWebApp.getProject(), message, throwable);
    }

    /**
     * Logs {@code message} and {@code throwable}, associated with
     * {@code project}.
     *
     * @param message
     * @param project
     * @param throwable
     */
    public static void logMessage(final String message,
                                  final Project project,
                                  final Throwable throwable) {
        _logMessage(project, message, throwable);
    }

    /**
     * Handles logging to the Log window.
     *
     * @param message The message to log
     * @param throwable A Throwable associated with the message
     * @param project The Project associated with this request, iff there is a
     * strong association between this log request and a specific Project.
     *
     */
    private static void _logMessage(final Project project,
                                    final String message,
                                    final Throwable throwable) {
        // Logs only when the message has text other than line breaks and blanks, or a throwable is
        // given. For example, "\r\n  " with a null throwable logs nothing. An OutOfMemoryError
        // goes to DebugUtil.logSevereThrowable even when Log-window output is switched off.
        // Everything else is dropped while that option is off, and otherwise is sent to the
        // current logger together with a diagnostic dump.
        assert message != null;
        if (((0 != message.length()) &&
             (0 != message.replaceAll("\n", "").replaceAll("\r", "").trim().length())) || //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            (throwable != null)) {
            // a DesignTimeException may carry the real cause, so grab it
            final Throwable t =
                (throwable instanceof DesignTimeException && throwable.getCause() != null) ?
                throwable.getCause() : throwable;
            // OOM is logged as a severe throwable
            if (t instanceof OutOfMemoryError) {
                DebugUtil.logSevereThrowable(project, message, t);
                // Else put into the Log window
            } else {
                if (!getShowDesignTimeErrorsInLogWindow())
                    return;

                // The dump is empty when there is no throwable, and then only the message and a
                // newline are logged.
                String diagnosticDump =
                    _printDiagnosticDump(project, t, Debug.DEBUG_FULL_DIAGNOSTIC_DUMP_IN_MESSAGE_LOG);
                final String fullMessage;
                if (diagnosticDump.isEmpty()) 
                    fullMessage = message + "\n";
                else
                    fullMessage = message + "\n" + diagnosticDump + "\n";

                // The logger is captured once, so a concurrent set or reset cannot change which
                // logger receives this message.
                final DesignTimeMessageLogger messageLogger = _designTimeMessageLogger;
                Runnable logInContext = new Runnable() {
                    @Override public void run() {
                        messageLogger.log(fullMessage);
                    }
                };
                // The log call runs under the logger's own class loader, so the default logger and
                // a replacement each log from their own loader.
                ClassLoaderUtils.invokeInContext(messageLogger.getClass().getClassLoader(), logInContext);
            }
        } 
    }
    
    /**
     * Renders the throwable into memory in the same form that Log-window messages use: full when
     * Debug.DEBUG_FULL_DIAGNOSTIC_DUMP_IN_MESSAGE_LOG is set, trimmed otherwise.
     */
    public static String getMessageStackTrace(final Throwable t) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Autoflush makes each println reach the byte stream, so toString sees the complete text.
        // The bytes are decoded with the platform default charset.
        final PrintWriter writer = new PrintWriter(stream, true);
        _printMessageStackTrace(writer, t, Debug.DEBUG_FULL_DIAGNOSTIC_DUMP_IN_MESSAGE_LOG);
        return stream.toString();
    }

    /**
     * With fullDiagnosticDump the standard printStackTrace output is used. Without it, frames at
     * and below the first frame from oracle.jdevimpl.webapp.design are left out.
     */
    private static void _printMessageStackTrace(final PrintWriter writer, 
                                                final Throwable t,
                                                final boolean fullDiagnosticDump) {
        if (fullDiagnosticDump) {
            t.printStackTrace(writer);
        } else {
            _printStackTrace(writer, t);
        }
    }

    /**
     * Print {@code t} to {@code writer}, ignoring frames from
     * oracle.jdevimpl.webapp.design and above.
     *
     * @param writer
     * @param t
     */
    private static void _printStackTrace(final PrintWriter writer,
                                         final Throwable t) {
            writer.println(t);
            // For the enclosing throwable, print frames until we see one that
            // starts with oracle.jdevimpl.webapp.design
            StackTraceElement[] trace = t.getStackTrace();
            int traceDepth = trace.length;

            for (int i = 0; i < traceDepth; i++) {
                StackTraceElement element = trace[i];
                if (element.getClassName().startsWith("oracle.jdevimpl.webapp.design")) {
                    traceDepth = i;
                    break;
                }
                writer.println("\tat " + element);
            }
            // The cause is given this trace and the count of its frames that were not printed, so
            // its "... n more" line does not count frames the reader never saw.
            Throwable cause = t.getCause();
                if (cause != null) {
                _printStackTraceAsCause(writer, cause, trace, trace.length - traceDepth);
            }
    }

    /**
     * Prints a cause the way printStackTrace does, with frames shared at the bottom of the
     * enclosing trace collapsed into "... n more", but reduces that count by the enclosing frames
     * already cut off. For example, take a cause of 8 frames whose last 5 match the enclosing
     * trace, with 3 enclosing frames suppressed: m ends at 2, frames 0 to 2 are printed, and "...
     * 2 more" follows. The count is reduced only when framesInCommon is at least the suppressed
     * count; otherwise the full shared count is printed.
     */
    private static void _printStackTraceAsCause(final PrintWriter writer,
                                         final Throwable t, 
                                         final StackTraceElement[] causedTrace,
                                         final int causedTraceSuppressed) {
         // Print our stack trace
         StackTraceElement[] trace = t.getStackTrace();
         int m = trace.length - 1;
         int n = causedTrace.length - 1;
         // Walks both traces from the bottom while the frames are equal. m is left at the last
         // frame of this trace that differs from the enclosing one, or -1 when all frames match.
         while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
             m--;
             n--;
         }
         int framesInCommon = trace.length - 1 - m;

         int framesInCommonAll = framesInCommon;
         if (framesInCommon >= causedTraceSuppressed)
             framesInCommonAll -= causedTraceSuppressed;
         writer.println("Caused by: " + t);
         
         int traceDepth = m + 1;
         for (int i = 0; i < traceDepth; i++) {
             StackTraceElement element = trace[i];
             // Reaching a design-package frame ends the printing and clears the "more" count. The
             // frames below that frame, shared or not, are all left out without mention.
             if (element.getClassName().startsWith("oracle.jdevimpl.webapp.design")) {
                 traceDepth = i;
                 framesInCommonAll = 0;
                 break;
             }
             writer.println("\tat " + element);
         }

         if (framesInCommonAll != 0)
             writer.println("\t... " + framesInCommonAll + " more");

         Throwable cause = t.getCause();
            if (cause != null) {
             _printStackTraceAsCause(writer, cause, trace, trace.length - traceDepth);
            }
    }

    /**
     * Returns an empty string for no throwable. Otherwise it returns the stack text, and when
     * fullDiagnosticDump is set it also appends a dump of the project's web application. The dump
     * is written only once per design-time web app, which records the fact in an attribute. It is
     * skipped when there is no project, or no existing web app, since the lookup passes false and
     * creates none.
     */
    private static String _printDiagnosticDump(final Project project, 
                                               final Throwable t,
                                               final boolean fullDiagnosticDump) {
        if (t == null)
            return "";

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final PrintWriter writer = new PrintWriter(stream, true);

        _printMessageStackTrace(writer, t, fullDiagnosticDump);
        if (fullDiagnosticDump) {
        // Check that we haven't already printed the diagnostic information
            if (project == null)
                return stream.toString();
            DesignTimeWebApp designTimeWebApp = getDesignTimeWebApp(project, false);
            if (designTimeWebApp == null)
                return stream.toString();
            Boolean hasDumped =
                (Boolean)designTimeWebApp.getAttribute("DesignTimeUtil._printDiagnosticDump");
            if (hasDumped != null)
                return stream.toString();
            designTimeWebApp.setAttribute("DesignTimeUtil._printDiagnosticDump", Boolean.TRUE);
            DebugUtil.dumpWebApplication(writer, project);
        }
        return stream.toString();
    }


    /**
     * Compares exact classes, so a subclass of DesignTimeJspActionRenderer gives false. A null
     * renderer also gives false.
     */
    public static boolean isDefaultActionRenderer(DesignTimeRenderer dtr) {
        if (dtr == null) {
            return false;
        }
        return DesignTimeJspActionRenderer.class == dtr.getClass();
    }

    public static boolean isActionRenderer(DesignTimeRenderer dtr) {
        if (dtr == null) {
            return false;
        }
        return isActionRenderer(dtr.getClass());
    }

    /**
     * True for DesignTimeTagRenderer and any subclass. Null, or any Throwable raised during the
     * check, gives false.
     */
    public static boolean isActionRenderer(Class<?> dtr) {
        if (dtr == null) {
            return false;
        }
        try {
            return DesignTimeTagRenderer.class.isAssignableFrom(dtr);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns the node the view manager currently shows. When nothing narrower is shown, the whole
     * view document is returned.
     */
    public static ONode getShowContent(final DesignTimeDocumentContext docContext) {
        ONode showContent =
            docContext.getEditor().getViewManager().getShownContent();
        return (showContent == null) ?
            docContext.getViewDocument() : showContent;
    }

    /**
     * Iterates from node with a filter that returns 1 for nodes sharing node's source node and 2
     * for all others. It returns the first node the iterator yields that carries a dte_insertion
     * attribute. The result is null when none is found, or when node is null or not in a document,
     * because n is null once the iteration is exhausted.
     */
    public static ONode getDTEInsertion(final ONode node) {
        ONode n = null;
        if (node != null && node.getDocument() != null) {
            NodeFilter filter = new NodeFilter() {
                @Override
                public short acceptNode(final ONode n) {
                    if (n.getSourceNode() == node.getSourceNode()) {
                        return 1;
                    }
                    return 2;
                }
            };
            NodeIterator iter = node.getDocument().createNodeIterator(node, filter);
            while ((n = iter.nextNode()) != null) {
                if (n.getAttribute("dte_insertion") != null) {
                    break;
                }
            }
            // Detaching releases the iterator. It is done on both the found and the not-found
            // paths, since the loop always ends before this line.
            iter.detach();
        }
        return n;
    }

    /**
     * viewObject is in the shape getViewNodesFromSourceNode returns: either one ONode or a List of
     * ONodes. For a list, the first dte_insertion node found from any element in order is
     * returned, and otherwise the last element. For a single node, the node found from it is
     * returned, and otherwise the node itself. Null input gives null.
     */
    public static ONode getDTEInsertion(Object viewObject) {
        if (viewObject == null) {
            return null;
        }
        ONode dteInsertionNode = null;
        if (!(viewObject instanceof ONode)) {
            List viewList = (List)viewObject;
            for (int i = 0; i < viewList.size(); i++) {
                ONode n = (ONode)viewList.get(i);
                dteInsertionNode = getDTEInsertion(n);
                if (dteInsertionNode != null) {
                    break;
                }
            }
            if (dteInsertionNode == null) {
                dteInsertionNode = (ONode)viewList.get(viewList.size() - 1);
            }
            return dteInsertionNode;
        }
        dteInsertionNode = getDTEInsertion((ONode)viewObject);
        if (dteInsertionNode == null) {
            dteInsertionNode = (ONode)viewObject;
        }
        return dteInsertionNode;
    }

    public static String getDefaultHtmlNamespace(final DesignTimeDocumentContext docContext) {
        return WebDocumentUtil.getDefaultHtmlNamespace(JDevXmlContext.getXmlContext(docContext.getIdeNodeContext()));
    }

    /**
     * Returns the local name, prefixed with "jsp:" only when the prefix is "jsp" and the namespace
     * is the JSP 1.0 DTD URI. For example, jsp:include in that namespace gives "jsp:include"; in
     * any other namespace it gives "include".
     */
    public static final String getName(Node foreignSourceNode) {
        String name = foreignSourceNode.getLocalName();
        String namespace = foreignSourceNode.getNamespaceURI();
        String prefix = foreignSourceNode.getPrefix();
        if (prefix != null && prefix.equals("jsp")) {
            if (ModelUtil.areEqual(namespace, "http://java.sun.com/products/jsp/dtd/jsp_1_0.dtd") ||
                             ModelUtil.areEqual(namespace, "http://java.sun.com/products/jsp/dtd/jsp_1_0.dtd")) {
                name = "jsp:" + name;
            }
        }
        return name;
    } 

    /**
     * Takes the grammar provider from the view document's XML context and applies the
     * GrammarProvider test.
     */
    public static boolean mayHaveDesignTimeRenderer(Node sourceNode,
                                             OViewDocument viewDocument) {
        return mayHaveDesignTimeRenderer(sourceNode,
                               viewDocument.getContext().getXmlView().getContext().getGrammarProvider());
    }

    public static boolean mayHaveDesignTimeRenderer(Node sourceNode,
                                             DesignTimeDocumentContext docContext) {
        return mayHaveDesignTimeRenderer(sourceNode,
                                         docContext.getXmlContext().getGrammarProvider());
    }

    /**
     * True when the grammar calls the node foreign content, except for an element named
     * jsp:jspComment. A null node gives false.
     */
    @Deprecated
    public static boolean mayHaveDesignTimeRenderer(Node sourceNode, GrammarProvider gp) {
        if (sourceNode != null) {
            // The qualified name joins the prefix and the local name with ':'.
            String qname = sourceNode.getPrefix() + ":" + sourceNode.getLocalName();
            return XmlDomUtils.isForeignContent(sourceNode, gp) &&
                !qname.equals("jsp:jspComment") && //$NON-NLS-1$
                !qname.equals("jspComment"); //$NON-NLS-1$
        }
        return false;
    }

    /**
     * Same test as the GrammarProvider overload, with foreign content decided by the grammar
     * resolver.
     */
    public static boolean mayHaveDesignTimeRenderer(Node sourceNode, GrammarResolver gr) {
        if (sourceNode != null) {
            String qname = sourceNode.getPrefix() + ":" + sourceNode.getLocalName();
            return XmlDomUtils.isForeignContent(sourceNode, gr) &&
                !qname.equals("jsp:jspComment") && //$NON-NLS-1$
                !qname.equals("jspComment"); //$NON-NLS-1$
        }
        return false;
    }

    /**
     * Maps without validating, so earlier mappings of these view nodes are left in place.
     */
    public static void mapdtrNodes(final OViewDocument viewDocument,
                                   final Node foreignSourceNode,
                                   final List<ONode> viewNodes) {
        mapdtrNodes(viewDocument, foreignSourceNode, viewNodes, false);
    }

    /**
     * Records that viewNodes were rendered from foreignSourceNode. Each node, and with validate
     * also its ancestors up to an outermost node, gets the foreign source set. The source node is
     * then mapped to the consolidated list, which holds only outermost nodes. An empty list
     * changes nothing.
     */
    public static void mapdtrNodes(final OViewDocument viewDocument,
                                   final Node foreignSourceNode,
                                   final List<ONode> viewNodes,
                                   final boolean validate) {
        if (viewNodes.isEmpty()) {
            return;
        }
        List<ONode> filteredList = consolidate(viewNodes);
        // We further filter viewNodesToMap to reach a condition where no
        // ONode in the list is an ancestor of another node also in the
        // collection.
        if (validate) {
            // The walk covers viewNodes, not filteredList, so nested nodes are visited too. Each
            // walk stops at the first ancestor-or-self found in filteredList, and a topmost
            // ancestor of every listed node is in that list.
            for (ONode viewNode : viewNodes) {

                // Go up the hierarchy to make sure that this node or
                // any of its ancestors is not mapped to a foreign SourceNode.
                ONode nodeToMap = viewNode;
                do {
                    // The previous source is read before it is overwritten, so the old mapping can
                    // still be found and cleaned.
                    Node oldSource = nodeToMap.getSourceNode();
                    ((GenericNode)nodeToMap).setForeignSourceDomNode(foreignSourceNode);
                    if (oldSource != null) {
                        Object oldSourceMap =
                            viewDocument.getViewNodesFromSourceNode(oldSource);
                        if (oldSourceMap instanceof ONode) {
                            // A single-node mapping is cleared only when it points at this exact
                            // node, so a mapping of the old source to some other node survives.
                            if (oldSourceMap == nodeToMap) {
                                // we used to map this sourceNode to nodeToMap
                                // and now we're mapping the sourceNode to
                                // viewNode. Remove the mapping between nodeToMap
                                // and oldSource.
                                viewDocument.mapSourceNodeToViewNode(oldSource, null);
                            }
                        } else if (oldSourceMap instanceof List) {
                            List<ONode> oldList = (List<ONode>)oldSourceMap;
                            if (oldList.contains(nodeToMap)) {
                                // A copy is changed and stored again, so the list object held
                                // under the old source is never modified in place.
                                List<ONode> newList = new LinkedList<ONode>(oldList);
                                newList.remove(nodeToMap);
                                viewDocument.mapSourceNodeToViewNodes(oldSource, newList);
                            }
                        }
                    }
                    // if not the top-most enclosing container for the viewnode
                    // being currently iterated over, then move up the view
                    // hierarchy
                    if (!filteredList.contains(nodeToMap)) {
                        nodeToMap = nodeToMap.getParent();
                    } else {
                        break;
                    }
                } while (nodeToMap != null);
            }
        } else {
            for (ONode viewNode : viewNodes) {
                ((GenericNode)viewNode).setForeignSourceDomNode(foreignSourceNode);
            }
        }
        // The source is mapped to the outermost nodes only. For example, [table, tr] with tr
        // inside table is mapped as [table].
        viewDocument.mapSourceNodeToViewNodes(foreignSourceNode,
                                              filteredList);
    }

    /**
     * @param viewNodes a {@code Collection} of the nodes to be consolidated
     * @return a List of view nodes such that no node in the
     * Collection is a child of another.
     */
    public static List<ONode> consolidate(Collection<ONode> viewNodes) {
        List<ONode> consolidated = new LinkedList<ONode>();
        for (ONode viewNode : viewNodes) {
            if (!_isContainedInAny(viewNode, viewNodes) && !consolidated.contains(viewNode)) {
                consolidated.add(viewNode);
            }
        }
        return consolidated;
    }

    private static boolean _isContainedInAny(ONode node, Collection<ONode> nodes) {
        for (ONode aNode : nodes) {
            if (ModelQueryUtils.isStrictlyAncestor(aNode, node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps one view node without cleaning up any earlier mapping of that node or its ancestors.
     */
    public static void mapdtrNode(final OViewDocument viewDocument,
                                  final Node foreignSourceNode,
                                  final ONode dtrNode) {
        viewDocument.mapSourceNodeToViewNode(foreignSourceNode, dtrNode);
        ((GenericNode)dtrNode).setForeignSourceDomNode(foreignSourceNode);
    }

    /**
     * True whenever isReallyActionRenderer is false, including when there is no document context
     * or renderer.
     */
    public static boolean isRenderedAsIcon(final OViewDocument viewDocument,
                                           final Node sourceNode) {
        return !isReallyActionRenderer(viewDocument, sourceNode);
    }

    /**
     * True only when the node's renderer is a DesignTimeTagRenderer and the second insertion
     * lookup, made from the node the first lookup picked, finds no dte_insertion node. When the
     * source node has no view nodes, both lookups give null and the result is true.
     */
    public static boolean isReallyActionRenderer(final OViewDocument viewDocument,
                                          final Node sourceNode) {
        DesignTimeDocumentContext docContext =
            DesignTimeEngine._mINSTANCE.getDesignTimeDocumentContext(viewDocument);

        if (docContext != null &&
            isActionRenderer(docContext.findDesignTimeRenderer(sourceNode))) {
            // check to see if it's an icon...
            ONode n =
                DesignTimeUtil.getDTEInsertion(viewDocument.getViewNodesFromSourceNode(sourceNode));
            return DesignTimeUtil.getDTEInsertion(n) == null;
        }
        return false;
    }

    @Deprecated
    public static boolean nodeInViewModel(final DesignTimeDocumentContext docContext,
                                   final Node node) {
        return nodeInViewModel(docContext.getViewDocument(), node);
    }

    /**
     * Uses the single mapped view node, or the first node of a mapped list. It returns true only
     * when findCommonAncestor gives a non-null result for the view document and that node. No
     * mapping, or an empty list, gives false.
     */
    public static boolean nodeInViewModel(final OViewDocument viewDocument,
                                   final Node node) {

        Object viewChildObject = viewDocument.getViewNodesFromSourceNode(node);
        ONode viewChild = null;
        if (viewChildObject != null) {
            if (viewChildObject instanceof ONode) {
                viewChild = (ONode)viewChildObject;
            } else {
                List viewChildObjectList = (List)viewChildObject;
                if (viewChildObjectList.isEmpty()) {
                    return false;
                }
                viewChild = (ONode)viewChildObjectList.get(0);
            }
            if (oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.findCommonAncestor(viewDocument,
                                                                             viewChild) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the "display name" for the given source Node
     * @param docContext DesignTimeDocumentContext
     * @param jspNode Node
     * @return String
     */
    public static final String getDisplayName(
            final DesignTimeDocumentContext docContext,
            final Node jspNode,
            final boolean includeFavoriteAttribute) {

        String name = jspNode.getLocalName();
        String displayName = name;
        final Node node = jspNode;
        XmlMetadataResolver resolver =
            docContext.getXmlView().getXmlMetadataResolver();
        XmlModel model = docContext.getXmlView().getBaseModel();

        model.acquireReadLock();
        try {
            displayName = resolver.getShortDisplayName(node);
            if (includeFavoriteAttribute &&
                !resolver.isFavoritePropertyFixedAttribute(node)) {
                displayName =
                        MetadataUtils.formatFavoriteAttribute(displayName,
                                                              resolver.getFavoritePropertyValue(node));
            }
        } finally {
            model.releaseReadLock();
        }
        return displayName;
    }

    private static final ObjectIdentityProvider _AddressIdentityProvider =
            new ObjectIdentityProvider() {

        @Override
        public String getObjectIdentity(final Object obj) {
            // The default identity is the identity hash in hex, as Object.toString() gives it
            // after the '@' ("Foo@1a2b" gives "1a2b"); not read from toString(), which for a DOM
            // text node holds its text (and any '@' in it).
            return Integer.toHexString(System.identityHashCode(obj));
        }
    };

    /**
     * Current provider behind getAddress. setObjectIdentityProvider replaces it and
     * resetObjectIdentityProvider restores the identity-hash default.
     */
    private static ObjectIdentityProvider _objectIdentityProvider =
            _AddressIdentityProvider;

    public static void setObjectIdentityProvider(final ObjectIdentityProvider objectIdentityProvider) {
        _objectIdentityProvider = objectIdentityProvider;
    }

    public static void resetObjectIdentityProvider() {
        _objectIdentityProvider = _AddressIdentityProvider;
    }

    /**
     * The result depends on whichever provider was last installed.
     */
    public static String getAddress(final Object obj) {
        return _objectIdentityProvider.getObjectIdentity(obj);
    }

    /**
     * For an element, true when its qualified name is jsp:root, jsp:tagPageRoot or jsp:pageRoot.
     * For a document, true only when its document element is not one of those, so a document with
     * no document element also gives true. Null gives false.
     */
    public static boolean isJspRoot(final Node jspNode) {
        if (jspNode == null) {
            return false;
        }
        // A page in standard syntax has no root element of its own: its document is its root.
        if (jspNode.getNodeType() == Node.DOCUMENT_NODE) {
            return !isJspRoot(((org.w3c.dom.Document)jspNode).getDocumentElement());
        }

        String qualifiedName = XmlDomUtils.getQualifiedName(jspNode);
        if (!("jsp:root".equals(qualifiedName)) && //$NON-NLS-1$
            !("jsp:tagPageRoot".equals(qualifiedName)) && //$NON-NLS-1$
            !("jsp:pageRoot".equals(qualifiedName))) { //$NON-NLS-1$
            return false;
        }
        return true;
    }
    /**
     * True only for jsp:scriptlet, jsp:declaration, jsp:expression and jsp:elExpression. A null
     * name gives false, because equals with null is false.
     */
    public static boolean isScriptingElement(final String qualifiedName) {
        if (!("jsp:scriptlet".equals(qualifiedName)) && //$NON-NLS-1$
            !("jsp:declaration".equals(qualifiedName)) && //$NON-NLS-1$
            !("jsp:expression".equals(qualifiedName)) && //$NON-NLS-1$
            !("jsp:elExpression".equals(qualifiedName))) { //$NON-NLS-1$
            return false;
        }
        return true;
    }
    public static boolean isScriptingElement(final Node jspNode) {
        if (jspNode == null) {
            return false;
        }

        return isScriptingElement(XmlDomUtils.getQualifiedName(jspNode));
    }

    /**
     * True only for a node whose qualified name is jsp:jspComment. Null gives false.
     */
    public static boolean isJSPCommentElement(final Node jspNode) {
        if (jspNode == null) {
            return false;
        }

        String qualifiedName = XmlDomUtils.getQualifiedName(jspNode);
        if ("jsp:jspComment".equals(qualifiedName)) { //$NON-NLS-1$
            return true;
        }
        return false;
    
    }

    /**
     * Return the collapsed markup for the given JSP source node
     * @param docContext DesignTimeDocumentContext
     * @param node Node
     * @return String
     */
    public static final String generateCollapsedTag(final DesignTimeDocumentContext docContext,
                                                    final Node node, final String imgSrc,

                                                    final String placeHolderForInsertion) {
        String showValue = getShowValue(docContext, node);

        String right_border = ""; //NOI18N
        if (!docContext.getXmlView().getBaseModel().getXmlMetadataResolver().allowsChildren(node)) {
            right_border = ""; //NOI18N
        }
        if (node.getParentNode() != null &&
            DOM_INVISIBLE_LIST.contains(node.getParentNode())) {
            return "<span ora_dte></span>";
        }
        boolean insideTable = insideTable(docContext, node);
        return DesignTimeMarkup.getCollapsedTag(right_border, imgSrc, showValue,  
                                                insideTable);
    }

    /**
     * Returns the item to show.  This is either the "Display Name" or the original node name
     * (as appropriate)
     * @param docContext
     * @param node
     * @return
     */
    public static String getShowValue(DesignTimeDocumentContext docContext, Node node) {
        String displayName = node.getLocalName();
        if (docContext != null) {
            String name = getDisplayName(docContext, node, false);
            if (name != null) {
                displayName = name;
            }
        }
        boolean hide = VisualOptions.getOptions().getHideFavoriteAttribute();
        if (hide) {
            return displayName;
        }
        if (docContext != null) {
            String name = getDisplayName(docContext, node, true);
            if (name != null) {
                displayName = name;
            }
        }
        return displayName;
    }

    /**
     * Builds the parent-tag markup for a node. Inside an HTML table element, visibility is checked
     * first and the parent's name (tr, table or none) and a column count go to DesignTimeMarkup.
     * Outside a table, a collapsed parent gives an empty ora_dte span, a collapsed node gives the
     * collapsed tag, and otherwise the parent tag is built with a count of 0.
     */
    public static final String generateParentTag(Node foreignSourceNode,
                                                 String imgSrc,
                                                 DesignTimeDocumentContext docContext,
                                                 String placeHolderForInsertion) {

        final String showValue = getShowValue(docContext, foreignSourceNode);

        String parentElement = ""; //$NON-NLS-1$
        final boolean insideTable = insideTable(docContext, foreignSourceNode);

        // Using the no of columns as the colspan count
        if (insideTable) {
            // The count is the number of td children of the node's first child when that first
            // child is a tr. For example, <tr><td/><td/><th/></tr> gives 2, because th is not
            // counted.
            TreeTraversal treeTraversal = docContext.getXmlView().getTreeTraversal();
            int childCount = treeTraversal.getChildCount(foreignSourceNode);
            int count = 0;
            if (childCount > 0) {
                final Node firstChild =
                    DomUtils.getChildAtIndex(treeTraversal, foreignSourceNode, 0);
                if (HtmlMetadataKeys.TR_EL_NAME.equalsIgnoreCase(firstChild.getLocalName())) {
                    int trChildCount = treeTraversal.getChildCount(firstChild);
                    for (int i = 0; i < trChildCount; i++) {
                        final Node trChild =
                            DomUtils.getChildAtIndex(treeTraversal, firstChild, i);
                        if (HtmlMetadataKeys.TD_EL_NAME.equalsIgnoreCase(trChild.getLocalName())) {
                            count++;
                        }
                    }

                }
            }

            if (!isNodeVisible(foreignSourceNode)) {
                return generateCollapsedTag(docContext, foreignSourceNode, imgSrc,
                                            placeHolderForInsertion);
            }

            // insideTable returns true only for a non-null parent, so getParentNode() cannot be
            // null on this branch.
            if (HtmlMetadataKeys.TR_EL_NAME.equalsIgnoreCase(foreignSourceNode.getParentNode().getLocalName())) {
                return DesignTimeMarkup.getParentTag(imgSrc, showValue, placeHolderForInsertion,
                                                                        insideTable, HtmlMetadataKeys.TR_EL_NAME, count);
            } else if (HtmlMetadataKeys.TABLE_EL_NAME.equalsIgnoreCase(foreignSourceNode.getParentNode().getLocalName())) {
                return DesignTimeMarkup.getParentTag(imgSrc, showValue, placeHolderForInsertion,
                                                                        insideTable, HtmlMetadataKeys.TABLE_EL_NAME, count);
            } else {
                return DesignTimeMarkup.getParentTag(imgSrc, showValue, placeHolderForInsertion,
                                                     insideTable, "", count);
            }
        }

        if (foreignSourceNode.getParentNode() != null &&
            DOM_INVISIBLE_LIST.contains(foreignSourceNode.getParentNode())) {
            return "<span ora_dte></span>"; //$NON-NLS-1$
        }
        if (!isNodeVisible(foreignSourceNode)) {
            return generateCollapsedTag(docContext, foreignSourceNode, imgSrc,
                                        placeHolderForInsertion);
        }

        return DesignTimeMarkup.getParentTag(imgSrc, showValue, placeHolderForInsertion, insideTable,
                                             parentElement, 0);

    }

    /**
     * The placeholder depends only on whether the base model's metadata allows children under the
     * node.
     */
    public static final String getPlaceHolderForChildren(final DesignTimeDocumentContext docContext,
                                                         final Node node) {
        boolean allowsChildren =
            docContext.getXmlView().getBaseModel().getXmlMetadataResolver().allowsChildren(node);
        return DesignTimeMarkup.getPlaceHolderForChildren(allowsChildren);
    }

    /**
     * @param docContext DesignTimeDocumentContext
     * @param node Node
     * @param imgSrc String
     * @return String
     */
    public static final String generateTagWithoutBody(final DesignTimeDocumentContext docContext,
                                                      final Node node,
                                                      final String imgSrc,
                                                      final String placeHolderForInsertion) {
        String showValue = getShowValue(docContext, node);


        boolean allowsChildren =
            docContext.getXmlView().getXmlMetadataResolver().allowsChildren(node);

        if (node.getParentNode() != null &&
            DOM_INVISIBLE_LIST.contains(node.getParentNode())) {
            return "<span ora_dte></span>"; //$NON-NLS-1$
        }
        boolean insideTable = insideTable(docContext, node);

        return DesignTimeMarkup.generateTagWithoutBody(imgSrc, showValue, placeHolderForInsertion, insideTable, allowsChildren); //$NON-NLS-1$

    }

    /**
     * @param node Node
     * @param imgSrc String
     * @param value - the value to put as the bolded text of the tag path next to the icon
     * @param placeHolderForInsertion - the current loc to insert more stuff when you drill into more
     * @return String
     */
    public static final String generateTag(final Node node,
                                           final String imgSrc,
                                           final String displayName,
                                           String value,
                                           final String placeHolderForInsertion) {
        if (node.getParentNode() != null &&
            DOM_INVISIBLE_LIST.contains(node.getParentNode())) {
            return "<span ora_dte></span>"; //$NON-NLS-1$
        }
        if (value == null) {
            value = "";
        }
        return DesignTimeMarkup.generateTag(imgSrc, displayName, value,
                                            placeHolderForInsertion);

    }

    /**
     * Returns null, a single ONode or a List of ONodes. getDTEInsertion(Object) and
     * nodeInViewModel handle both non-null shapes.
     */
    public static Object getdtrNodes(final OViewDocument viewDocument,
                                     final Node sourceNode) {
        return viewDocument.getViewNodesFromSourceNode(sourceNode);
    }

    /**
     * Returns node itself when it carries the attribute. Otherwise it returns the first node of a
     * three-argument iteration that carries it. Failing that, it runs a second, two-argument
     * iteration that also requires the node's source node to be sourceNode. The result is null
     * when neither finds one.
     */
    public static ONode getPlaceHolderInsertionNode(final ONode node,
                                                           final String attribute,
                                                           final Node sourceNode) {
        if (node.getAttribute(attribute) != null) {
            return node;
        }
        NodeIterator iter =
            node.getDocument().createNodeIterator(node, null, true);
        ONode n = null;
        while ((n = iter.nextNode()) != null) {
            if (n.getAttribute(attribute) == null) {
                continue;
            }
            break;
        }
        iter.detach();

        if (n == null) {
            iter = node.getDocument().createNodeIterator(node, null);
            while ((n = iter.nextNode()) != null) {
                if (n.getAttribute(attribute) == null ||
                    n.getSourceNode() != sourceNode) {
                    continue;
                }
                break;
            }
            iter.detach();
        }
        return n;
    }
    // the following is keyed on DOM nodes
    public static final Set<Node> DOM_INVISIBLE_LIST = new HashSet<Node>();

    public static final String RENDERED_FILES_LIST = "renderedFileList";
    /**
     * Node-info key read by the parse filter: a value of "true" keeps the node from being filtered
     * out.
     */
    public static final String ALWAYS_GENERATE_ONODE = "alwaysGenerateONode";

    /**
     * Changes only the set. Markup already rendered stays as it is until it is generated again.
     */
    public static final void setNodeVisible(final Node node,
                                            final boolean visible) {
        if (visible) {
            DOM_INVISIBLE_LIST.remove(node);
        } else {
            DOM_INVISIBLE_LIST.add(node);
        }
    }

    /**
     * Updates the set first, then asks DesignTimeEngine to expand or collapse the node in the view
     * document. Any exception from the engine is swallowed, so the set can change even when the
     * view does not.
     */
    public static final void setNodeVisible(final OViewDocument viewDocument,
                                            final Node node,
                                            final boolean visible) {
        try {
        if (visible) {
            DOM_INVISIBLE_LIST.remove(node);
            DesignTimeEngine._mINSTANCE.expand(viewDocument, node);
        } else {
            DOM_INVISIBLE_LIST.add(node);
            DesignTimeEngine._mINSTANCE.collapse(viewDocument, node);
        }
        } catch (Exception ex) {
        // ignored
    }
    }

    public static final boolean isNodeVisible(final Node node) {
        return !DOM_INVISIBLE_LIST.contains(node);
    }

    /**
     * Parses with no node filter.
     */
    public static final void parse(final Context context,
                                   final OViewDocument document,
                                   final ONode root,
                                   final String content) {
        _parse(null, document, root, content);
    }

    /**
     * Parses with a filter that lets every node be filtered out, except nodes whose node info
     * holds "true" under ALWAYS_GENERATE_ONODE.
     */
    public static final void parse(final DesignTimeDocumentContext docContext,
                                   final OViewDocument document,
                                   final ONode root,
                                   final String content) {
        ViewDocumentParser.NodeFilter nodeFilter = new ViewDocumentParser.NodeFilter() {

            @Override public boolean canFilter(final String nodeId) {
                // always show the nodes if [alwaysGenerateONode] is true
                if ("true".equals(docContext.getNodeInfo(nodeId, ALWAYS_GENERATE_ONODE))) { //NOI18N
                    return false;
                }

                return true;
            }
        };
        _parse(nodeFilter, document, root, content);
    }

    /**
     * Scans content as HTML with DesignTimeHtmlDocumentScanner and feeds the events to a
     * ViewDocumentParser, which builds the nodes into document under root, applying nodeFilter
     * when one is given. A null content or document does nothing.
     */
    private static final void _parse(final ViewDocumentParser.NodeFilter nodeFilter,
                                    final OViewDocument document,
                                    final ONode root,
                                    final String content) {
        if (content == null || document == null) {
            return;
        }
        DOMImplementation domImpl = new XMLDOMImplementation();
        // HTML whitespace rules are applied to the text nodes the parser creates.
        WhitespaceHandler whitespaceHandler = HtmlWhitespaceHandler.getHtmlWhitespaceHandler();
        DocumentHandler docHandler =
            new ViewDocumentParser(nodeFilter, domImpl, whitespaceHandler,
                                                   document, root, (short)1);
        DesignTimeHtmlDocumentScanner dthtmlDocumentScanner =
            new DesignTimeHtmlDocumentScanner();
        ReadTextBuffer buffer =
            TextBufferFactory.createReadTextBuffer(content);
        // The scan is given a DummyLocatorManager, so no source positions are kept for the parsed
        // content.
        LocatorManager bogusManager = new DummyLocatorManager();
        // Scan errors are printed and whatever was built so far is kept.
        try {
            dthtmlDocumentScanner.scanDocument(buffer, docHandler,
                                               bogusManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
            
    }


    public static void helpCleanUpClassLoader(ClassLoader classLoader) {
        // delegate work to ClassLoaderUtil
        ClassLoaderUtil.helpCleanUpClassLoader(classLoader);
    }



    /**
     * Loads ADFContext through the given class loader and, when its static contextStore
     * ThreadLocal is set, clears its value. ThreadLocal.set affects only the calling thread, so
     * values held by other threads are untouched. A missing class and every other Throwable are
     * swallowed.
     */
    public static void cleanUpADFContextClassLoader(ClassLoader classLoader) {

        try {
            Class adfContextClass = classLoader.loadClass("oracle.adf.share.ADFContext");
            
            Field contextStoreField = adfContextClass.getDeclaredField("contextStore");
            contextStoreField.setAccessible(true);
            ThreadLocal contextStore = (ThreadLocal)contextStoreField.get(null);
            if(contextStore != null) {
                contextStore.set(null);
            }
        } 
        catch (ClassNotFoundException exception) { 
            // do nothing - ADFContext not in the classpath
        } 
        catch (NoClassDefFoundError noClassDefFoundError) {
            // do nothing - ADFContext not in the classpath
        } 
        catch (Throwable exception) {
            // we can't do anything - don't report it
        }
            
    }


    /**
     * True when the node's parent is in an HTML namespace, has an element definition in the
     * grammar, and that definition's name matches table, tbody, td, tr or th ignoring case. A null
     * parent, a non-HTML namespace or a missing definition gives false.
     */
    private static boolean insideTable(DesignTimeDocumentContext dtdc, Node node) {

        final Node parent = node.getParentNode();
        if (parent == null) {
            return false;
        }

        String namespace = parent.getNamespaceURI();
        if (! NamespaceManager.getInstance().isHtmlNamespace(namespace, dtdc.getGrammarProvider())) {
            return false;
        }

        final ElementDef elementDef =
            GrammarUtils.getElementDef(dtdc.getXmlContext().getGrammarResolver(),
                                       parent.getNamespaceURI(),
                                       parent.getLocalName());
        if (elementDef == null) {
            return false;
        }

        String tName = elementDef.getName();

        if (tName.equalsIgnoreCase(HtmlMetadataKeys.TABLE_EL_NAME) ||
            tName.equalsIgnoreCase(HtmlMetadataKeys.TBODY_EL_NAME) ||
            tName.equalsIgnoreCase(HtmlMetadataKeys.TD_EL_NAME) ||
            tName.equalsIgnoreCase(HtmlMetadataKeys.TR_EL_NAME) ||
            tName.equalsIgnoreCase(HtmlMetadataKeys.TH_EL_NAME)) {
            return true;
        }

        return false;
    }
    
}
