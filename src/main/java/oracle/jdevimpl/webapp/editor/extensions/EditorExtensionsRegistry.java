/*
 * Keeps two static lists of providers, one for EditorExtension and one for WebAppEditorExtension,
 * each pairing a MetaClass with an ExtensionFilter that decides which editors get that extension.
 * Register overloads build a filter from a node identifier, an XmlModel class, a Node class or a
 * WebAppEditor class, with includeSubtypes choosing a broad match over an exact one, and all end
 * by appending to a list. At install time the matching list is copied, each filter is evaluated
 * against the editor, matches are instantiated in registration order, then initialised. Exceptions
 * from one provider or extension are printed and skipped.
 */
package oracle.jdevimpl.webapp.editor.extensions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.ide.util.MetaClass;

import oracle.bali.xml.model.XmlModel;
import oracle.ide.Context;
import oracle.ide.model.Node;
import oracle.jdeveloper.webapp.DelegatingXMLSourceNode;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.WebAppEditorExtension;

/**
 * Registry of editor extensions and the filters that decide where they apply.
 */
public class EditorExtensionsRegistry {
    /**
     * Registration order is the order instances are created and initialised; there is no duplicate
     * check, so registering one class twice gives each matching editor two instances.
     */
    private static List<ExtensionProvider<EditorExtension>> _sEditorExtensions = new ArrayList<ExtensionProvider<EditorExtension>>();
    /**
     * Kept apart from the list above so each install method sees only its own kind of extension.
     */
    private static List<ExtensionProvider<WebAppEditorExtension>> _sWebAppEditorExtensions = new ArrayList<ExtensionProvider<WebAppEditorExtension>>();

    /**
     * Register an extension. The provided filter will determine if this register will be used at runtime.
     * @param extensionMetaClass
     * @param filter
     */
    public static void registerExtension(final MetaClass<EditorExtension> extensionMetaClass,
                                         final ExtensionFilter filter) {
        // Every EditorExtension overload ends here; the filter is only consulted later, once per
        // editor, inside createExtensions.
        _sEditorExtensions.add(new ExtensionProvider<EditorExtension>(extensionMetaClass, filter));
    }

    /**
     * Register extension for any nodes.
     * 
     * @param extensionClass
     */
    @Deprecated
    public static void registerExtension(final String extensionClass) {
        // The name is wrapped in a MetaClass resolved through this class's loader; if it cannot be
        // instantiated, createExtensions prints the exception and skips the provider.
        EditorExtensionsRegistry.registerExtension(EditorExtensionsRegistry.getEditorExtensionMetaClass(extensionClass));
    }

    /**
     * Register extension for any nodes.
     * @param extensionMetaClass
     */
    public static void registerExtension(final MetaClass<EditorExtension> extensionMetaClass) {
        // universalFilter returns true for any editor, so the extension is created for every
        // editor that installs extensions.
        EditorExtensionsRegistry.registerExtension(extensionMetaClass, universalFilter);
    }

    /**
     * Register extension for any specified node.
     * 
     * @param extensionMetaClass 
     * @param nodeIdentifier
     */
    public static void registerExtension(final MetaClass<EditorExtension> extensionMetaClass,
                                         final String nodeIdentifier) {
        // Defaults includeSubtypes to true, so the id may match anywhere in the node's identifier
        // hierarchy.
        EditorExtensionsRegistry.registerExtension(extensionMetaClass, nodeIdentifier, true);
    }

    /**
     * Register extension for any specified node.
     * 
     * @param extensionMetaClass 
     * @param nodeIdentifier
     * @param includeSubtypes
     */
    public static void registerExtension(final MetaClass<EditorExtension> extensionMetaClass,
                                         final String nodeIdentifier, final boolean includeSubtypes) {
        // With subtypes the id may appear at any position of the identifier hierarchy; without, it
        // must be the first entry. For a hierarchy [a, b], id b passes NodeIdFilter but fails
        // ExactNodeIdFilter, and any id fails both when the hierarchy is empty.
        final ExtensionFilter filter = (includeSubtypes) ? new NodeIdFilter(nodeIdentifier) 
                                                         : new ExactNodeIdFilter(nodeIdentifier);
        registerExtension(extensionMetaClass, filter);
    }

    /**
     * Register extension for editors using Model specified type (any root nodes).
     * @param extensionMetaClass 
     * @param modelType
     */
    public static void registerExtension(final MetaClass<EditorExtension> extensionMetaClass,
                                         final Class<? extends XmlModel> modelType) {
        // Defaults to matching modelType and its subclasses.
        EditorExtensionsRegistry.registerExtension(extensionMetaClass, modelType, true);
    }

    /**
     * Register extension for editors using Model specified type (any root nodes).
     * @param extensionMetaClass
     * @param modelType
     * @param includeSubtypes
     */
    public static void registerExtension(final MetaClass<EditorExtension> extensionMetaClass,
                                         final Class<? extends XmlModel> modelType,
                                         final boolean includeSubtypes) {
        // Matches the runtime class of the editor's XML model: the subtype form accepts modelType
        // or any subclass, the exact form only modelType itself.
        final ExtensionFilter filter = (includeSubtypes) ? new XmlModelFilter(modelType) 
                                                         : new ExactXmlModelFilter(modelType);
        registerExtension(extensionMetaClass, filter);
    }

    /**
     * Register extension for any specified node.
     */
    public static void registerExtensionByNodeClass(final MetaClass<EditorExtension> extensionMetaClass,
                                                    final Class<? extends Node> nodeType) {
        // Defaults to matching nodeType and its subclasses.
        EditorExtensionsRegistry.registerExtensionByNodeClass(extensionMetaClass, nodeType, true);
    }

    /**
     * Register extension for any specified node.
     * @param nodeType
     * @param includeSubtypes
     */
    public static void registerExtensionByNodeClass(final MetaClass<EditorExtension> extensionMetaClass, 
                                                    final Class<? extends Node> nodeType,
                                                    final boolean includeSubtypes) {
        // Tests the runtime class of the context's node, by assignability for the subtype form and
        // by identity for the exact one.
        final ExtensionFilter filter = (includeSubtypes) ? new NodeFilter(nodeType) 
                                                         : new ExactNodeFilter(nodeType);
        registerExtension(extensionMetaClass, filter);
    }

    /**
     * Registers extension only for the specific editor type.
     * @param extensionClass
     * @param editorClass
     */
    @Deprecated
    public static void registerExtension(final String extensionClass, final Class<? extends WebAppEditor> editorClass) {
        // Defaults to matching editorClass and its subclasses.
        EditorExtensionsRegistry.registerExtension(extensionClass, editorClass, true);
    }

    /**
     * Registers extension only for the specific editor type.
     * @param extensionClass
     * @param editorClass
     * @param includeSubtypes
     */
    @Deprecated
    public static void registerExtension(final String extensionClass, 
                                         final Class<? extends WebAppEditor> editorClass,
                                         final boolean includeSubtypes) {
        // Tests the runtime class of the WebAppEditor being set up; an editor subclass passes only
        // when includeSubtypes is true.
        final ExtensionFilter filter = (includeSubtypes) ? new WebAppEditorFilter(editorClass)
                                                         : new ExactWebAppEditorFilter(editorClass);
        EditorExtensionsRegistry.registerExtension(EditorExtensionsRegistry.getEditorExtensionMetaClass
                                                      (extensionClass), filter);
    }

    /**
     * Register extension. The provided filter will determine if this register will be used at runtime.
     * @param extension
     * @param filter
     */
    public static void registerWebAppExtension(final MetaClass<WebAppEditorExtension> extension,
                                               final ExtensionFilter filter) {
        // Every WebAppEditorExtension overload ends here; as with editor extensions, duplicates
        // are appended, not merged.
        _sWebAppEditorExtensions.add(new ExtensionProvider<WebAppEditorExtension>(extension, filter));
    }


    /**
     * Register extension for any nodes.
     * @param extension
     */
    public static void registerWebAppExtension(final MetaClass<WebAppEditorExtension> extension) {
        // The extension is created for every editor that installs web app extensions.
        EditorExtensionsRegistry.registerWebAppExtension(extension, universalFilter);
    }

    /**
     * Register extension for any nodes.
     * @param webAppExtensionClass
     */
    @Deprecated
    public static void registerWebAppExtension(final String webAppExtensionClass) {
        // Resolves the name through this class's loader, as the EditorExtension string overloads
        // do.
        EditorExtensionsRegistry.registerWebAppExtension
          (EditorExtensionsRegistry.getWebAppEditorExtensionMetaClass(webAppExtensionClass));
    }

    /**
     * Registers extension only for the specific editor type.
     */
    @Deprecated
    public static void registerWebAppExtension(final String webAppExtensionClass,
                                               final Class<? extends WebAppEditor> editorClass) {
        // Defaults to including editor subclasses.
        EditorExtensionsRegistry.registerWebAppExtension(webAppExtensionClass, editorClass, true);
    }

    /**
     * Registers extension only for the specific editor type.
     */
    @Deprecated
    public static void registerWebAppExtension(final String webAppExtensionClass,
                                               final Class<? extends WebAppEditor> editorClass,
                                               final boolean includeSubtypes) {
        final ExtensionFilter filter = (includeSubtypes) ? new WebAppEditorFilter(editorClass)
                                                         : new ExactWebAppEditorFilter(editorClass);
        EditorExtensionsRegistry.registerWebAppExtension
          (EditorExtensionsRegistry.getWebAppEditorExtensionMetaClass(webAppExtensionClass), filter);
    }

    /**
     * Register extension for any specified node.
     * @param extensionMetaClass 
     * @param nodeIdentifier
     */
    public static void registerWebAppExtension(final MetaClass<WebAppEditorExtension> extensionMetaClass,
                                               final String nodeIdentifier) {
        // Defaults to matching the id at any position of the hierarchy.
        EditorExtensionsRegistry.registerWebAppExtension(extensionMetaClass, nodeIdentifier, true);
    }

    /**
     * Register extension for any specified node.
     * @param extensionMetaClass
     * @param nodeIdentifier
     * @param includeSubtypes
     */
    public static void registerWebAppExtension(final MetaClass<WebAppEditorExtension> extensionMetaClass, 
                                               final String nodeIdentifier,
                                               final boolean includeSubtypes) {
        // Same choice as for editor extensions: any position in the hierarchy versus only the
        // first entry.
        final ExtensionFilter filter = (includeSubtypes) ? new NodeIdFilter(nodeIdentifier) 
                                                         : new ExactNodeIdFilter(nodeIdentifier);
        registerWebAppExtension(extensionMetaClass, filter);
    }
    
    /**
     * Register extension for editors using Model specified type (any root nodes).
     * @param extensionMetaClass
     * @param modelType
     */
    public static void registerWebAppExtension(final MetaClass<WebAppEditorExtension> extensionMetaClass,
                                               final Class<? extends XmlModel> modelType) {
        // Defaults to matching modelType and its subclasses.
        EditorExtensionsRegistry.registerWebAppExtension(extensionMetaClass, modelType, true);
    }

    /** 
     * Register extension for editors using Model specified type (any root nodes).
     * @param extensionMetaClass
     * @param modelType
     * @param includeSubtypes
     */
    public static void registerWebAppExtension(final MetaClass<WebAppEditorExtension> extensionMetaClass,
                                               final Class<? extends XmlModel> modelType,
                                               final boolean includeSubtypes) {
        final ExtensionFilter filter = (includeSubtypes) ? new XmlModelFilter(modelType) 
                                                         : new ExactXmlModelFilter(modelType);
        registerWebAppExtension(extensionMetaClass, filter);
    }

    /**
     * Register extension for any specified node.
     * @param nodeType
     */
    public static void registerWebAppExtensionByNodeClass(final MetaClass<WebAppEditorExtension> extensionMetaClass,
                                                          final Class<? extends Node> nodeType) {
        EditorExtensionsRegistry.registerWebAppExtensionByNodeClass(extensionMetaClass, nodeType, true);
    }

    /**
     * Register extension for any specified node.
     */
    public static void registerWebAppExtensionByNodeClass(final MetaClass<WebAppEditorExtension> extensionMetaClass,
                                                          final Class<? extends Node> nodeType,
                                                          final boolean includeSubtypes) {
        final ExtensionFilter filter = (includeSubtypes) ? new NodeFilter(nodeType) 
                                                         : new ExactNodeFilter(nodeType);
        registerWebAppExtension(extensionMetaClass, filter);
    }

    /**
     * Every matching extension is instantiated before any initExtension runs. An extension whose
     * initExtension throws stays in the returned collection, and null entries are skipped for
     * initialisation but still returned.
     */
    public static Collection<WebAppEditorExtension> installWebAppExtensions(final WebAppEditor editor) {
        final Collection<WebAppEditorExtension> webAppExtensions = createWebAppExtensions(editor);

        for (WebAppEditorExtension ext : webAppExtensions) {
            try {
                if (ext != null) {
                    ext.initExtension(editor);
                }
            } catch (Exception exc) {
                // Printed and skipped so the remaining extensions still initialise; the failing
                // one is not removed from the collection.
                exc.printStackTrace();
            }
        }
        return webAppExtensions;
    }

    /**
     * Filters are evaluated against the WebAppEditor, but each extension is initialised with the
     * separate Editor argument; failing extensions stay in the returned collection.
     */
    public static Collection<EditorExtension> installExtensions(final WebAppEditor webAppEditor,
                                                                final Editor editor) {
        final Collection<EditorExtension> extensions = createExtensions(webAppEditor);
        for (EditorExtension ext : extensions) {
            try {
                if (ext != null) {
                    ext.initExtension(editor);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return extensions;
    }

    /**
     * Creates the registered editor extensions that apply to the given editor.
     */
    private static Collection<EditorExtension> createExtensions(final WebAppEditor editor) {
        // Iterating a copy means a registration made while extensions are being created leaves
        // this pass unchanged and applies from the next install onward.
        final List<ExtensionProvider<EditorExtension>> providers = 
            new LinkedList<ExtensionProvider<EditorExtension>>(_sEditorExtensions);
        return EditorExtensionsRegistry.<EditorExtension>createExtensions(editor, providers);

    }

    /**
     * Creates the registered web app editor extensions that apply to the given editor.
     */
    private static Collection<WebAppEditorExtension> createWebAppExtensions(final WebAppEditor editor) {
        final List<ExtensionProvider<WebAppEditorExtension>> providers = 
            new LinkedList<ExtensionProvider<WebAppEditorExtension>>(_sWebAppEditorExtensions);
        return EditorExtensionsRegistry.<WebAppEditorExtension>createExtensions(editor, providers);

    }

    /**
     * Shared by both extension kinds and visible within the package. The identifier hierarchy is
     * computed once per call and handed to every filter.
     */
    static <T> Collection<T> createExtensions(final WebAppEditor editor,
                                              final List<ExtensionProvider<T>> providers) {
        final Context context = editor.getContext();
        // LinkedList keeps instances in provider order.
        final Collection<T> extensions = new LinkedList<T>();
        // Default when the node is not a DelegatingXMLSourceNode: both node identifier filters
        // then reject, since contains finds nothing and ExactNodeIdFilter returns false on empty.
        List<String> idHierarchy = Collections.EMPTY_LIST;
        if (context.getNode() instanceof DelegatingXMLSourceNode) {
            idHierarchy = ((DelegatingXMLSourceNode)context.getNode()).getIdentifierHierarchy(context);
        }

        for (ExtensionProvider<T> provider : providers) {
            try {
                // An exception from a filter or from instantiation is caught per provider, so one
                // failing provider neither stops the loop nor adds an entry.
                if (provider.isExtensionAvailable(editor, context, idHierarchy)) {
                    final MetaClass<T> editorExtension = provider.getExtensionClass();
                    // A fresh instance is created on each call for each matching provider.
                    extensions.add(editorExtension.newInstance());
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        return extensions;
    }


    private static MetaClass<EditorExtension> getEditorExtensionMetaClass(String extensionClass) {
        // Uses the loader that loaded this registry to resolve the name.
        return new MetaClass<EditorExtension>(EditorExtensionsRegistry.class.getClassLoader(), extensionClass);
    }

    private static MetaClass<WebAppEditorExtension> getWebAppEditorExtensionMetaClass(final String extensionClass) {
        return new MetaClass<WebAppEditorExtension>(EditorExtensionsRegistry.class.getClassLoader(),  extensionClass);
    }

    /**
     * Accepts every editor and ignores all three arguments; used by the overloads that take no
     * filter criteria.
     */
    private static final ExtensionFilter universalFilter = 
        new ExtensionFilter() {
            public boolean isExtensionAvailable(final WebAppEditor editor,
                                                final Context context,
                                                final List<String> idHierarchy) {
                return true;
            }
        };

    /**
     * Set once in the constructor; isExtensionAvailable only delegates to the filter.
     */
    private static class ExtensionProvider<T> {
        private MetaClass<T> m_ExtensionClass;
        private ExtensionFilter m_Filter;


        public ExtensionProvider(final MetaClass<T> extensionClass, final ExtensionFilter filter) {
            super();
            m_ExtensionClass = extensionClass;
            m_Filter = filter;
        }

        public MetaClass<T> getExtensionClass() {
            return m_ExtensionClass;
        }

        public boolean isExtensionAvailable(final WebAppEditor editor,
                                            final Context context,
                                            final List<String> idHierarchy) {
            return m_Filter.isExtensionAvailable(editor, context, idHierarchy);
        }
    }

    private static class WebAppEditorFilter implements ExtensionFilter {
        private Class<? extends WebAppEditor> m_EditorClass;

        public WebAppEditorFilter(final Class<? extends WebAppEditor> editorClass) {
            m_EditorClass = editorClass;
        }

        public boolean isExtensionAvailable(final WebAppEditor editor, final Context context, final List<String> idHierarchy) {
            // Class.isAssignableFrom accepts the registered editor class and any subclass of it.
            return m_EditorClass.isAssignableFrom(editor.getClass());
        }
    }
    
    private static class ExactWebAppEditorFilter implements ExtensionFilter {
        private Class<? extends WebAppEditor> m_EditorClass;

        public ExactWebAppEditorFilter(final Class<? extends WebAppEditor> editorClass) {
            m_EditorClass = editorClass;
        }

        public boolean isExtensionAvailable(final WebAppEditor editor, final Context context, final List<String> idHierarchy) {
            // Identity on the runtime class: a subclass of the registered editor class does not
            // match.
            return (m_EditorClass == editor.getClass());
        }
    }

    private static class XmlModelFilter implements ExtensionFilter {
        private Class<? extends XmlModel> m_XmlModelClass;

        public XmlModelFilter(final Class<? extends XmlModel> xmlModelClass) {
            m_XmlModelClass = xmlModelClass;
        }

        public boolean isExtensionAvailable(final WebAppEditor editor, final Context context, final List<String> idHierarchy) {
            // Requires getXmlContext() and getModel() to return non-null; any exception here is
            // caught in createExtensions and the provider is skipped.
            return m_XmlModelClass.isAssignableFrom(editor.getXmlContext().getModel().getClass());
        }
    }

    private static class ExactXmlModelFilter implements ExtensionFilter {
        private Class<? extends XmlModel> m_XmlModelClass;

        public ExactXmlModelFilter(final Class<? extends XmlModel> xmlModelClass) {
            m_XmlModelClass = xmlModelClass;
        }

        public boolean isExtensionAvailable(final WebAppEditor editor, final Context context, final List<String> idHierarchy) {
            // Only a model whose runtime class is exactly the registered type matches.
            return (m_XmlModelClass == editor.getXmlContext().getModel().getClass());
        }
    }

    private static class NodeIdFilter implements ExtensionFilter {
        private String m_NodeId;

        public NodeIdFilter(final String nodeId) {
            m_NodeId = nodeId;
        }

        public boolean isExtensionAvailable(final WebAppEditor editor, final Context context, final List<String> idHierarchy) {
            // True if the id occurs at any position of the hierarchy; false when the hierarchy is
            // empty.
            return idHierarchy.contains(m_NodeId);
        }
    }

    private static class ExactNodeIdFilter implements ExtensionFilter {
        private String m_NodeId;

        public ExactNodeIdFilter(final String nodeId) {
            m_NodeId = nodeId;
        }

        public boolean isExtensionAvailable(final WebAppEditor editor, final Context context, final List<String> idHierarchy) {
            // Guard needed because get(0) on an empty list throws; an empty hierarchy is what
            // nodes other than DelegatingXMLSourceNode receive.
            if (idHierarchy.isEmpty())
                return false;
            return m_NodeId.equals(idHierarchy.get(0));
        }
    }

    private static class NodeFilter implements ExtensionFilter {
        private Class<? extends Node> m_NodeClass;

        public NodeFilter(final Class<? extends Node> nodeClass) {
            m_NodeClass = nodeClass;
        }

        public boolean isExtensionAvailable(final WebAppEditor editor, final Context context, final List<String> idHierarchy) {
            // Uses the context's node, not the editor; accepts nodeClass and any subclass.
            return m_NodeClass.isAssignableFrom(context.getNode().getClass());
        }
    }
    
    private static class ExactNodeFilter implements ExtensionFilter {
        private Class<? extends Node> m_NodeClass;

        public ExactNodeFilter(final Class<? extends Node> nodeClass) {
            m_NodeClass = nodeClass;
        }

        public boolean isExtensionAvailable(final WebAppEditor editor, final Context context, final List<String> idHierarchy) {
            // Only a node whose runtime class is exactly the registered class passes.
            return (m_NodeClass == context.getNode().getClass());
        }
    }

    
    /**
     * Called once per provider per install; idHierarchy is the list built in createExtensions,
     * empty unless the context node is a DelegatingXMLSourceNode. Returning true causes a new
     * extension instance for that editor.
     */
    public static interface ExtensionFilter {
        public boolean isExtensionAvailable(final WebAppEditor editor, final Context context, final List<String> idHierarchy);
    }
}
