package oracle.jdevimpl.webapp.design.renderer.utils;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversalNodeIterator;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.ceditor.options.FontSizeOptions;
import oracle.ide.config.Preferences;
import oracle.ide.model.Project;
import oracle.javatools.util.ModelUtil;
import oracle.jdeveloper.webapp.DelegatingXMLSourceNode;
import oracle.jdeveloper.webapp.net.DynamicStringImageURLFileSystemHelper;
import oracle.jdevimpl.webapp.IdeHelper;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeMarkup;
import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.design.util.DesignTimeWebAppMetadataUtils;
import oracle.jdevimpl.webapp.design.util.MethodUtils;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.faces.metadata.FacesJspTagMapper;
import oracle.jdevimpl.webapp.faces.metadata.FacesMetadataUtils;
import oracle.jdevimpl.webapp.jsp.grammar.JspProjectGrammarProvider;
import oracle.jdevimpl.webapp.jsp.grammar.JspProjectGrammarRegistry;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.xml.DomCommentFilter;
import oracle.jdevimpl.webapp.model.xml.NonHtmlJspNamespaceFilter;
import oracle.jdevimpl.webapp.model.xml.TreeTraversalNodeFilterNodeIterator;
import oracle.jdevimpl.webapp.util.Debug;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public final class FacesUtils {

    private FacesUtils() {
    }

    public static String[][] parseDeferredMethodSignature(String deferredMethodSignature, StringBuilder returnType) {
        return oracle.jdevimpl.webapp.jsp.taglibraries.jsf.FacesUtils.parseDeferredMethodSignature(deferredMethodSignature, returnType);
    }

    /**
     * Returns true if the jspNode is "f:view" or "f:subview" (JSF core namespace and local name).
     *
     * @param jspNode the node
     * @return boolean
     */
    public static boolean isViewOrSubView(Node jspNode) {
        String name = jspNode.getLocalName();
        String namespace = jspNode.getNamespaceURI();

        return isViewOrSubView(namespace, name);
    }

    public static boolean isViewOrSubView(String namespace, String name) {
        // ModelUtil.areEqual compares the namespace, which may be null. The name must not be null
        // when the namespace matches, because equals is called on it.
        return ModelUtil.areEqual(namespace, "http://java.sun.com/jsf/core") && (name.equals("view") || name.equals("subview"));
    }

    /**
     * Returns true if the name equals to "view" or "subview".
     *
     * @param name the local name
     * @return boolean
     */
    public static boolean isViewOrSubView(String name) {
        // Only the local name is compared, so a "view" element from any namespace also matches.
        // Callers narrow the namespace first, as hasViewSubViewFacesTag does through its filter.
        return "view".equals(name) || "subview".equals(name);
    }

    /**
     * Returns true if given string contains a value reference expression
     * @param value the string to check
     */
    @Deprecated
    public static boolean isValueReference(String value) {
        if (value == null) {
            return false;
        }

        int beginPos = value.indexOf("#{");
        if (beginPos != -1) {
            // The first '}' anywhere in the string is compared with the first "#{". For "a#{b}",
            // beginPos is 1 and endPos is 4, so the result is true. A string with no '}' gives -1,
            // which is never greater than beginPos.
            int endPos = value.indexOf('}');

            if (beginPos < endPos) {
                return true;
            }
        }

        return false;
    }

    @Deprecated
    public static Class getActionClass(DesignTimeDocumentContext docContext, String name) {
        return docContext.loadActionClass(name);
    }

    /**
     * Returns true if the jspNode corresponds to a UIComponent
     * @param jspNode the node
     */
    public static boolean isUIComponent(DesignTimeDocumentContext docContext, Node jspNode) {
        JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(docContext.getIdeNodeContext());
        if (xmlContext != null) {
            XmlMetadataResolver metadataResolver = xmlContext.getModel().getXmlMetadataResolver();
            if (metadataResolver instanceof WebAppMetadataResolver) {
                return ((WebAppMetadataResolver)metadataResolver).isFacesUIComponent(docContext.getXmlView().getNodeXmlKey(jspNode));
            }

        }
        return false;
    }

    /**
     * Returns the nearest non-HTML ancestor of an HTML node if it is a verbatim node, null otherwise.
     */
    public static Node isVerbatimDescendant(GrammarProvider grammarProvider, Node jspNode) {
        // only HTML nodes are considered
        if (!NamespaceManager.getInstance().isHtmlNamespace(jspNode.getNamespaceURI(), grammarProvider)) {
            // A node outside the HTML namespace is never a verbatim descendant, even if it is
            // itself a verbatim.
            return null;
        }
        return _isVerbatimDescendant(grammarProvider, jspNode);
    }

    private static Node _isVerbatimDescendant(GrammarProvider grammarProvider, Node jspNode) {
        if (jspNode == null) {
            return null;
        }

        // The check climbs through HTML-namespace ancestors. It stops at the first non-HTML
        // ancestor, or at the top of the tree where the parent is null.
        boolean notHtmlNS = !NamespaceManager.getInstance().isHtmlNamespace(jspNode.getNamespaceURI(), grammarProvider);
        // if outside HTML namespace return the node when it is verbatim, else null;
        // inside HTML namespace go up the ancestors
        if (notHtmlNS) {
            // Only the nearest non-HTML ancestor is checked. A verbatim further up, above another
            // non-HTML element, is not found.
            return "verbatim".equals(jspNode.getLocalName()) ? jspNode : null;
        } else {
            return _isVerbatimDescendant(grammarProvider, jspNode.getParentNode());
        }
    }

    // returns true if we have a verbatim with escape = true, exceptions return false
    public static boolean isVerbatimWithEscape(Node verbatim) {
        if (verbatim != null) {
            final String escape = ((Element)verbatim).getAttribute("escape");
            if (escape != null) {
                try {
                    // Boolean.parseBoolean gives true only for "true" in any letter case. Every
                    // other value gives false, and it does not throw for any input.
                    return Boolean.parseBoolean(escape);
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    /** Sets a dashed outline style on the span rendered for the given source node
     * @param docContext
     * @param viewDocument
     * @param jspNode - the source or jsp node
     * @param inlineAttr
     */
    public static void setEmptySPANPlaceHolder(DesignTimeDocumentContext docContext, OViewDocument viewDocument,
                                               Node jspNode, boolean inlineAttr) {
        Object viewObject = viewDocument.getViewNodesFromSourceNode(jspNode);
        if (viewObject != null) {
            ONode viewNode = null;
            if (viewObject instanceof ONode) {
                viewNode = (ONode)viewObject;
            } else {
                List viewObjectList = (List)viewObject;
                if (!viewObjectList.isEmpty()) {
                    // If a source node maps to several view nodes, there is no single span to
                    // style, so nothing is set. An empty list likewise leaves viewNode null.
                    viewNode = viewObjectList.size() == 1 ? (ONode)viewObjectList.get(0) : null;
                }
            }
            if (viewNode != null && "span".equalsIgnoreCase(viewNode.getName())) {
                final String CHROME = "outline: #D2D2D2 1px dashed;min-height: 10px;";
                String chrome = CHROME;
                // A verbatim node gets the outline even when its span already has children. Other
                // spans only get it through the branch below.
                boolean addStyle = isVerbatim(jspNode);
                // on a verbatim always add the style. if the span has no children, or we are inline, set the style on it
                if (viewNode.getChildCount() == 0 || inlineAttr) {
                    chrome = CHROME + "padding-left:20px;padding-right:20px";
                    addStyle = true;
                }
                if (addStyle) {
                    viewNode.setAttribute("style", chrome);
                }
            }
        }
    }

    /**
     * Gets the text parameters used for dynamic placeholder images.
     * @return String
     */
    public static String getImageTextParams() {
        Preferences prefs = Preferences.getPreferences();
        FontSizeOptions fontSizeOptions = FontSizeOptions.getInstance(prefs);

        String fontFamily = fontSizeOptions.getFontFamily();
        if (fontFamily == null) {
            fontFamily = "Arial";
        }

        // A font family of "Dialog" gives "font=Dialog-bold-12&fg=0xC0C0C0&bg=0xFFFFFF&padding=2".
        // When the preference has no family, Arial is used.
        String textParams =
            "font=" + fontFamily + "-bold-12" + "&fg=0xC0C0C0" + "&bg=0xFFFFFF" + "&padding=2";

        return textParams;
    }



    /**
     * Gets the url which represents a placeholder for an empty facet.
     * @param docContext
     * @param jspNode
     * @return URI String
     */
    public static String getImageURIForEmptyFacet(DesignTimeDocumentContext docContext, Node jspNode) {
        String facetTextParams = getImageTextParams();
        return getImageURIForEmptyFacet(docContext, jspNode, facetTextParams);
    }

    /**
     * Gets the URI for the image for empty facet placeholder.
     * @param docContext
     * @param jspNode
     * @param facetTextParams
     * @return URI string of an image for an empty facet.
     */
    public static String getImageURIForEmptyFacet(DesignTimeDocumentContext docContext, Node jspNode, String facetTextParams) {
        String displayName = getFacetImageDisplayName(docContext, jspNode);
        String backgroundImage =
            displayName == null ? "" : "ide.dynamic.image:///" + displayName + "?" + facetTextParams;
        return backgroundImage;
    }

    /**
     * Gets the dimension of the placeholder image for an empty facet with the given name and text params.
     * @param displayName
     * @param facetTextParams
     * @return Dimension
     */
    public static Dimension getImageDimForEmptyFacet(String displayName, String facetTextParams) {
        BufferedImage image =
            displayName != null && displayName.length() != 0 ? DynamicStringImageURLFileSystemHelper.getImage(displayName,
                                                                                                              facetTextParams) :
            null;
        // When there is no image, the placeholder falls back to a 20 by 12 size, so an empty facet
        // still takes up room.
        int width = image == null ? 20 : image.getWidth();
        int height = image == null ? 12 : image.getHeight();

        return new Dimension(width, height);
    }

    private static String getFacetImageDisplayName(DesignTimeDocumentContext docContext, Node sourceNode) {
        // This is the default label when the node is not an element or the metadata gives no
        // favorite property value.
        String displayName = "facet"; //$NON-NLS-1$
        if (sourceNode.getNodeType() == Node.ELEMENT_NODE) {
            //get a displayable string name for the facets which has a favoritePropertyPath defined in the metadata
            String facetName = DesignTimeWebAppMetadataUtils.getFavoritePropertyValue(docContext, sourceNode);
            if (ModelUtil.hasLength(facetName)) {
                displayName = facetName;
            }
        }
        return displayName;
    }

    /**
     * Returns the placeholder for an empty facet.
     * @param docContext
     * @param sourceNode
     * @param withBorder boolean
     * @return String
     */
    public static String getFakeMarkupForEmptyFacet(DesignTimeDocumentContext docContext, Node sourceNode, boolean withBorder) {
        // No stretch suppression and no minimum size are applied.
        return getFakeMarkupForEmptyFacet(docContext, sourceNode, false, null, withBorder);
    }

    /**
     * Returns the placeholder for an empty facet.
     * @param docContext
     * @param sourceNode
     * @param doNotStretchFacet boolean
     * @param minDim Dimension
     * @param withBorder boolean
     * @return String
     */
    public static String getFakeMarkupForEmptyFacet(DesignTimeDocumentContext docContext, Node sourceNode,
                                                    boolean doNotStretchFacet, Dimension minDim, boolean withBorder) {
        String facetTextParams = getImageTextParams();
        String displayName = getFacetImageDisplayName(docContext, sourceNode);
        // The text params computed once above are passed to both the sizing and the URI calls, so
        // the measured image matches the one referenced in the markup.
        Dimension imageDim = getImageDimForEmptyFacet(displayName, facetTextParams);
        String backgroundImage = getImageURIForEmptyFacet(docContext, sourceNode, facetTextParams);
        String fakeMarkup =
            DesignTimeMarkup.getPlaceHolderInsertionForEmptyFacet(imageDim, minDim, doNotStretchFacet, withBorder,
                                                                  backgroundImage);
        return fakeMarkup;
    }

    public static String getFakeMarkupForEmptyOutputLink(DesignTimeDocumentContext docContext, DesignTimeRenderer renderer,
                                                         Node jspNode) {

        StringBuilder fakeMarkup = new StringBuilder();
        // The markers wrap the placeholder in the same order a renderer emits them: before, begin,
        // content, end, after.
        fakeMarkup.append(renderer.getBeforeMarker(jspNode));
        fakeMarkup.append(renderer.getBeginRendererMarker(jspNode));
        
        fakeMarkup.append(DesignTimeMarkup.getPlaceHolderInsertionForEmptyOutputLink());
        
        fakeMarkup.append(renderer.getEndRendererMarker(jspNode));
        fakeMarkup.append(renderer.getAfterMarker(jspNode));
        return fakeMarkup.toString();
    }

    /**
     * Returns true if the children of the node contains only facets
     *
     * @param docContext the document context
     * @param node the node to check
     * @return boolean
     */
    public static boolean containsOnlyFacets(DesignTimeDocumentContext docContext, Node node) {
        boolean onlyFacets = true;
        TreeTraversal t = docContext.getXmlView().getTreeTraversal();
        Node ch = t.getFirstChild(node);
        while (ch != null) {
            // Comments are skipped, so a node with no children other than comments counts as
            // containing only facets.
            if (ModelQueryUtils.isCommentNode(ch)) {
                ch = t.getNextSibling(ch);
                continue;
            }

            if (!("http://java.sun.com/jsf/core".equals(ch.getNamespaceURI()) &&
                  "facet".equals(ch.getLocalName()))) { //$NON-NLS-1$
                onlyFacets =
                        false;
                break;
            }
            ch = t.getNextSibling(ch);
        }
        return onlyFacets;
    }

    /**
     * Returns true if the jspNode is an inline UIComponent
     * @param jspNode the node
     * @return boolean
     */
    @Deprecated
    public static boolean isInlineUIComponent(DesignTimeDocumentContext docContext, Node jspNode) {
        // Nodes that are detached from a document, or calls without a context, are treated as not
        // inline.
        if (jspNode.getOwnerDocument() == null || docContext == null) {
            return false;
        }
        JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(docContext.getIdeNodeContext());
        if (xmlContext != null) {
            XmlMetadataResolver metadataResolver = xmlContext.getModel().getXmlMetadataResolver();
            if (metadataResolver instanceof WebAppMetadataResolver) {
                org.w3c.dom.Attr inlineAttrName =
                    MetadataUtils.getFirstInlineAttribute((WebAppMetadataResolver)metadataResolver, jspNode);
                if (inlineAttrName != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns attribute name corresponding to the value attribute for text to be inlined
     * @param jspNode (e.g. outputText)
     * @return null if jspNode is not an inline component or jspNode does not have inline attribute
     *         non-null attribute name otherwise
     */
    public static String getInlineAttribute(DesignTimeDocumentContext docContext, Node jspNode) {
        // A detached node or a null context returns null before metadata is looked up.
        if (jspNode.getOwnerDocument() == null || docContext == null) {
            return null;
        }
        return DesignTimeWebAppMetadataUtils.getInlineAttribute(docContext, jspNode);
    }

    /**
     * Returns a Boolean indicating if the current page is a JSF Page
     * @param docContext the document context
     * @return boolean
     */
    public static boolean isFacesPage(DesignTimeDocumentContext docContext) {

        if (docContext != null) {
            LayoutXmlView view = docContext.getXmlView();
            if (view != null) {
                return isFacesPage(view.getWebAppMetadataResolver(), view);
            }
        }
        return false;
    }

    public static boolean isFacesPage(AbstractModel model) {

        if (model.getXmlMetadataResolver() instanceof WebAppMetadataResolver) {
            return isFacesPage((WebAppMetadataResolver)model.getXmlMetadataResolver(), model);
        }
        return false;
    }

    public static boolean isFacesPage(WebAppMetadataResolver mdResolver, AbstractModel model) {
        return oracle.jdevimpl.webapp.jsp.taglibraries.jsf.FacesUtils.isFacesPage(mdResolver, model);
    }

    /**
     * Returns true if the passed-in document node contains "f:view" or "f:subview" element
     *
     * @param docContext the designtime document context
     * @return true or false
     */
    public static boolean hasViewSubViewFacesTag(DesignTimeDocumentContext docContext) {
        if (isFacesPage(docContext)) {
            NodeIterator iter = null;
            try {
                // The lock is taken inside the try, so the finally releases it after the early
                // return true.
                docContext.getXmlView().acquireReadLock();

                // We are only interested in JSF elements, so we don't need all the elements
                NodeFilter filter = new NonHtmlJspNamespaceFilter(new String[] { "http://java.sun.com/jsf/core" });
                Node n = null;

                iter = new TreeTraversalNodeFilterNodeIterator(docContext.getXmlView().getTreeTraversal(),
                                                               docContext.getXmlView().getDocument(), filter);

                while ((n = iter.nextNode()) != null) {
                    if (isViewOrSubView(n.getLocalName())) {
                        return true;
                    }
                }
            } finally {
                docContext.getXmlView().releaseReadLock();
                if (iter != null) {
                    iter.detach();
                }
            }
        }
        return false;
    }

    /**
     * Returns true if only jsf faces elements other than "f:view" and "f:subview" is present in the view
     *
     * @param docContext the designtime document context
     * @return boolean
     */
    public static boolean hasOnlyNonViewSubViewFacesTag(DesignTimeDocumentContext docContext) {
        boolean ret = false;

        WebAppMetadataResolver mdResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);

        if (mdResolver == null)
            return ret;

        TreeTraversalNodeIterator iterator = null;
        LayoutXmlView xmlView = docContext.getXmlView();
        try {
            NodeFilter cf = new DomCommentFilter();

            xmlView.acquireReadLock();

            iterator = new TreeTraversalNodeIterator(xmlView.getTreeTraversal(), xmlView.getDocument());

            Node ch = null;
            while ((ch = iterator.nextNode()) != null) {
                // ignore node for comments
                if (NodeFilter.FILTER_ACCEPT == cf.acceptNode(ch)) {
                    continue;
                }
                // Text nodes never decide the result, whatever their content.
                if (ch.getNodeType() == Node.TEXT_NODE) {

                    // ignore node for text created when fragment's facets were merged
                    continue;
                }
                String namespaceURI = ch.getNamespaceURI();

                // ignore it if no namespace available
                if (namespaceURI == null) {
                    continue;
                }

                // Nodes are checked in traversal order, so whichever deciding node comes first
                // wins. An f:view or f:subview returns false at once. Other JSF core tags only set
                // ret and scanning goes on. The first element from any other faces namespace
                // returns true.
                if (namespaceURI.equals("http://java.sun.com/jsf/core")) {
                    if (isViewOrSubView(ch.getLocalName())) {
                        return false;
                    }
                    ret = true;
                } else if (mdResolver.isFacesNamespace(namespaceURI)) {
                    return true;
                }
            }
        } finally {
            xmlView.releaseReadLock();

            if (iterator != null) {
                iterator.detach();
            }
        }

        return ret;
    }

    /**
     * Returns the fragment wrapper element of the first faces namespace used in the project that defines one
     * @param docContext the document context
     * @return String
     */
    public static String getFragmentWrapperElement(DesignTimeDocumentContext docContext) {


        if (docContext != null) {
            XmlView view = docContext.getXmlView();
            try {
                // The read lock is held for the whole namespace scan, and the finally releases it
                // on the early return as well.
                view.acquireReadLock();
                WebAppMetadataResolver mdResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);

                if (mdResolver != null) {
                    Context context = IdeHelper.getProjectContext(docContext.getDesignTimeWebApp().getProject());
                    JspProjectGrammarProvider jspProjectGrammarProvider =
                        JspProjectGrammarRegistry.getRegistry().getGrammarProvider(context,
                                                                                   (DelegatingXMLSourceNode)(Object)docContext.getIdeNode());
                    Map grammarMap = jspProjectGrammarProvider.getGrammarMap();
                    Set namespacesUsedSet = grammarMap.keySet();

                    // The key set's iteration order decides which faces namespace's wrapper is
                    // returned when more than one defines one.
                    for (Object o : namespacesUsedSet) {
                        String facesNamespace = (String)o;
                        if (mdResolver.isFacesNamespace(facesNamespace)) {
                            String fragmentWrapperElement =
                                DesignTimeWebAppMetadataUtils.getFragmentWrapperElement(docContext, facesNamespace);
                            if (fragmentWrapperElement != null) {
                                return fragmentWrapperElement;
                            }
                        }
                    }
                }
            } finally {
                view.releaseReadLock();
            }
        }
        return null;
    }

    /**
     * returns true if a template element is found in the view document, meaning the view
     * document is a fragment,
     * @param docContext
     * @return boolean
     */
    public static boolean templateElementExists(DesignTimeDocumentContext docContext) {
        WebAppMetadataResolver mdResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
        if (mdResolver == null)
            return false;

        XmlView view = docContext.getXmlView();
        TreeTraversalNodeIterator iterator = null;
        try {
            view.acquireReadLock();
            NodeFilter cf = new DomCommentFilter();
            iterator = new TreeTraversalNodeIterator(view.getTreeTraversal(), view.getDocument());
            Node ch = null;
            while ((ch = iterator.nextNode()) != null) {
                // ignore node for comments
                if (NodeFilter.FILTER_ACCEPT == cf.acceptNode(ch))
                    continue;
                // TEXT, CDATA and DOCUMENT fall through to one break, so only element-like nodes
                // are checked against the template list.
                switch (ch.getNodeType()) {
                case Node.TEXT_NODE:

                    // ignore node for text created when fragment's facets were merged
                case Node.CDATA_SECTION_NODE:

                    // ignore cdata node
                case Node.DOCUMENT_NODE:
                    // doc node
                    break;
                default:

                    String namespace = ch.getNamespaceURI();
                    String name = ch.getLocalName();

                    List<String> templateElements =
                        DesignTimeWebAppMetadataUtils.getTemplateElements(docContext, namespace);
                    // A namespace is looked up for every non-text node, so getTemplateElements is
                    // expected to return a list, possibly empty, even for a null namespace.
                    if (templateElements.contains(name))
                        return true;
                }
            }
        } finally {
            docContext.getXmlView().releaseReadLock();
            if (iterator != null) {
                iterator.detach();
            }
        }

        return false;
    }


    /**
     * Checks whether the given jsp node is Facet Tag
     * @param docContext
     * @param jspNode
     * @return True if the given jsp node is Facet Tag, False otherwise
     */
    public static boolean isFacet(DesignTimeDocumentContext docContext, Node jspNode) {
        return "http://java.sun.com/jsf/core".equals(jspNode.getNamespaceURI()) && "facet".equals(jspNode.getLocalName());
    }


    /**
     * Checks whether the given source node is DataTable Tag
     * @param docContext
     * @param jspNode
     * @return True if the given jsp node is form taglib table Tag, false otherwise
     */
    public static boolean isTable(DesignTimeDocumentContext docContext, Node jspNode) {
        return DesignTimeWebAppMetadataUtils.isTable(docContext, jspNode);
    }

    /**
     * Checks whether the given source node is Column Tag
     * @param docContext
     * @param jspNode
     * @return True if the given jsp node is form taglib column Tag, false otherwise
     */
    public static boolean isColumn(DesignTimeDocumentContext docContext, Node jspNode) {
        return DesignTimeWebAppMetadataUtils.isColumn(docContext, jspNode);
    }

    /**
     * Checks whether the given source node is Panelgrid or Panelgrid tags
     * @param docContext
     * @param jspNode
     * @return True if the given jsp node is <*grid< taglib Tag, false otherwise
     */
    public static boolean isPanel(DesignTimeDocumentContext docContext, Node jspNode) {
        String name = jspNode.getLocalName();
        // The test is case-insensitive on the local name's suffix, so any tag ending in "grid"
        // matches, whatever its namespace.
        return name != null && name.toLowerCase().endsWith("grid"); //$NON-NLS-1$
    }

    /**
     * Checks whether the given source node is Panelgroup or Panelgroup tags
     * @param docContext
     * @param jspNode
     * @return True if the given jsp node is <*panelgroup< taglib Tag, false otherwise
     */
    public static boolean isPanelGroup(DesignTimeDocumentContext docContext, Node jspNode) {
        String name = jspNode.getLocalName();
        // The suffix test is case-insensitive and ignores the namespace.
        return name != null && name.toLowerCase().endsWith("panelgroup"); //$NON-NLS-1$
    }

    /**
     * Checks whether the given source node is SelectMany Tag
     * @param docContext
     * @param jspNode
     * @return True if the given jsp node is SelectMany Tag, false otherwise
     */
    public static boolean isSelectMany(DesignTimeDocumentContext docContext, Node jspNode) {
        String name = jspNode.getLocalName();

        return "selectManyMenu".equals(name) || "selectManyListbox".equals(name) ||
               "selectManyCheckbox".equals(name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Checks whether the given source node is SelectOne Tag
     * @param docContext
     * @param jspNode
     * @return True if the given jsp node is SelectOne Tag, false otherwise
     */
    public static boolean isSelectOne(DesignTimeDocumentContext docContext, Node jspNode) {
        String name = jspNode.getLocalName();
        return "selectOneListbox".equals(name) || "selectOneMenu".equals(name) || "selectOneRadio".equals(name);
    }

    /**
     * Checks whether the given jspNode is "verbatim" tag in the data layer.
     * @param jspNode - node to test
     * @return true if verbatim
     */
    public static boolean isVerbatim(Node jspNode) {
        return "verbatim".equals(jspNode.getLocalName());
    }

    /**
     * Checks whether the given source node has any SelectItems child nodes
     * @param sourceNode
     * @return True if the given node has a selectItems child, false otherwise
     */
    public static boolean hasSelectItems(Node sourceNode) {
        // Only direct children are checked, using the plain DOM and not the view's tree traversal.
        for (Node childNode = sourceNode.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
            String name = childNode.getLocalName();

            if ("selectItems".equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static Class getFacesContextClass(DesignTimeDocumentContext docContext) {
        return docContext.loadActionClass("javax.faces.context.FacesContext");
    }

    public static Object getCurrentFacesContext(DesignTimeDocumentContext docContext) {
        try {
            Class facesContextClass = docContext.loadActionClass("javax.faces.context.FacesContext"); //$NON-NLS-1$
            // A null class means FacesContext is not available to this document, and no faces
            // context is returned.
            if (facesContextClass == null) {
                return null;
            }

            return MethodUtils.invokeOnClass(facesContextClass, "getCurrentInstance");
        } catch (Throwable t) {
            DesignTimeUtil.logMessage(DesignTimeMessagesArb.getString(12),
                                      docContext, t);
            return null;
        }
    }

    /**
     * Invokes the no-argument method {@code getApplication} on the current FacesContext.
     * @param docContext designtime document context
     * @return an object representing this Application instance for this web application
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static Object getFacesApplicationObject(DesignTimeDocumentContext docContext) throws NoSuchMethodException,
                                                                                                IllegalAccessException,
                                                                                                InvocationTargetException {
        Object facesContext = getCurrentFacesContext(docContext);
        Object result = MethodUtils.invokeOnObject(facesContext, "getApplication");
        return result;
    }

    /**
     * Invokes the no-argument method {@code getELContext} on the current FacesContext.
     * @param docContext - the dt document context
     * @return The Object instance for an ELContext
     * @throws NoSuchMethodException - if cannot be found
     * @throws IllegalAccessException - if that method is inaccessible
     * @throws InvocationTargetException - if the method throws an exception
     */
    public static Object getFacesELContextObject(DesignTimeDocumentContext docContext) throws NoSuchMethodException,
                                                                                              IllegalAccessException,
                                                                                              InvocationTargetException {
        Object facesContext = getCurrentFacesContext(docContext);
        Object result = MethodUtils.invokeOnObject(facesContext, "getELContext");
        return result;
    }

    /**
     * Invokes the method {@code methodName} on the current FacesContext's Application object.
     * @param docContext - designtime document context
     * @param methodName method name on Application to invoke.  must return a value.
     * @param argumentTypes method parameter types
     * @param arguments method parameter values
     * @return Object
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public static Object invokeOnFacesApplicationObject(DesignTimeDocumentContext docContext, String methodName,
                                                        Class[] argumentTypes,
                                                        Object[] arguments) throws NoSuchMethodException,
                                                                                   IllegalAccessException,
                                                                                   InvocationTargetException {
        Object applicationObject = getFacesApplicationObject(docContext);
        Object result = MethodUtils.invokeOnObject(applicationObject, methodName, argumentTypes, arguments);
        return result;
    }

    /**
     * Invokes the method {@code methodName} on the supplied object.
     * @param object - object to call method with
     * @param methodName method name on object to call
     * @param argumentTypes method parameter types
     * @param arguments method parameter values
     * @return Object
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    @Deprecated
    public static Object invokeOnObject(Object object, String methodName, Class[] argumentTypes,
                                        Object[] arguments) throws NoSuchMethodException, IllegalAccessException,
                                                                   InvocationTargetException {

        Method method = object.getClass().getMethod(methodName, argumentTypes);
        // setAccessible allows public methods to be called even when they are declared on a class
        // that is not public.
        method.setAccessible(true);
        return method.invoke(object, arguments);
    }


    /**
     * This method returns an object which implements javax.faces.context.ResponseWriter
     * @param docContext
     * @return ResponseWriter for design time context, or null
     */
    public static Writer getResponseWriter(DesignTimeDocumentContext docContext) {
        Object facesContext = getCurrentFacesContext(docContext);
        if (facesContext != null) {
            try {
                // Any failure during the reflective call, including a result that is not a Writer,
                // gives null.
                return (Writer)MethodUtils.invokeOnObject(facesContext, "getResponseWriter");
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static boolean isJSF12(DesignTimeWebApp designTimeWebApp) {
        
        // Starts as true, and only a missing getELResolver sets it false. Any other Throwable from
        // loading the class leaves the result true.
        boolean jsf12 = true;
        try {
            Class applicationClazz = designTimeWebApp.loadClassInContext("javax.faces.application.Application");
            // getDeclaredMethod throws NoSuchMethodException rather than returning null, so the
            // comparison is true whenever no exception is thrown.
            jsf12 = null != applicationClazz.getDeclaredMethod("getELResolver");
        } catch (NoSuchMethodException nsme) {
            jsf12 = false;
        } catch (Throwable t) {
            Throwable t1 = null;
        }
        return jsf12;
    }

    public static void printUIComponents(Object facesContext, Project project) {
        if (facesContext != null) {
            FacesJspTagMapper mapper = project == null ? null : FacesMetadataUtils.getFacesJspTagMapper(project);
            DesignTimeUtil.logMessage("Faces component tree:");
            // The component tree is walked reflectively, so no faces classes need to be on this
            // class path.
            Object viewRoot = callMethod(facesContext, "getViewRoot");

            _printUIComponents(viewRoot, mapper);
        }
    }

    private static void _printUIComponents(Object viewRoot, FacesJspTagMapper mapper) {
        if (viewRoot != null) {
            _printUIComponent("", viewRoot, mapper);
        }
    }

    private static void _printUIComponents(String tab, Object iterator, FacesJspTagMapper mapper) {
        if (iterator != null) {
            // Java's for-each cannot be used because the iterator is reached only by reflection.
            // If hasNext returns anything other than Boolean.TRUE, including null after a failure,
            // the loop ends.
            while (Boolean.TRUE.equals(callMethod(iterator, "hasNext"))) {
                Object next = callMethod(iterator, "next");
                _printUIComponent(tab, next, mapper);
            }
        }
    }

    private static void _printUIComponent(String tab, Object uiComponent, FacesJspTagMapper mapper) {
        if (uiComponent != null) {
            _printComponentInfo(tab, uiComponent, mapper);
            // print facets
            Object facetMap = callMethod(uiComponent, "getFacets");
            Object facetNames = callMethod(facetMap, "keySet");
            Object facetNameIterator = callMethod(facetNames, "iterator");
            // The "Facets:" header is logged only when at least one facet name exists.
            if (Boolean.TRUE.equals(callMethod(facetNameIterator, "hasNext"))) {
                DesignTimeUtil.logMessage(tab + "  Facets:");
                while (Boolean.TRUE.equals(callMethod(facetNameIterator, "hasNext"))) {
                    Object facetName = callMethod(facetNameIterator, "next");
                    Object facetComponent =
                        callMethod(facetMap, "get", new Class[] { Object.class }, new Object[] { facetName });
                    DesignTimeUtil.logMessage(tab + "  [" + facetName + "]");
                    _printUIComponent(tab + "    ", facetComponent, mapper);
                }
            }
            // print children
            Object componentList = callMethod(uiComponent, "getChildren");
            Object componentIterator = callMethod(componentList, "iterator");
            _printUIComponents(tab + "  ", componentIterator, mapper);
        }
    }

    private static void _printComponentInfo(String tab, Object uiComponent, FacesJspTagMapper mapper) {
        if (uiComponent != null) {
            String name = uiComponent.getClass().getSimpleName();
            Object id = callMethod(uiComponent, "getId");
            String msg = tab + name + " id=" + id;

            // The tag lookup runs only when a mapper exists and the debug flag is on. Otherwise
            // only the class name and id are logged.
            if (mapper != null && Debug.DEBUG_FACES_TAG_MAPPER) {

                String componentClass = uiComponent.getClass().getName();
                Object rendererTypeValue = callMethod(uiComponent, "getRendererType");
                // A renderer type that is not a String, including null, is passed to the mapper as
                // null.
                String rendererType = rendererTypeValue instanceof String ? (String)rendererTypeValue : (String)null;
                ElementDef tagDef = mapper.getJspTagElementDef(componentClass, rendererType);
                msg +=
                    " tagName=" + (tagDef == null ? "unknown" : tagDef.getQualifiedName().toString()); //$NON-NLS-1$//$NON-NLS-2$
            }

            DesignTimeUtil.logMessage(msg);
        }
    }

    /**
     * @param object - Object for which the method should be called
     * @param methodName - name of the method ("get" + "wanted property", i.e. "getChildren")
     * @return the result of the call
     */
    private static Object callMethod(Object object, String methodName) {
        return callMethod(object, methodName, new Class[0], new Object[0]);
    }

    /**
     * @param object - Object for which the method should be called
     * @param methodName - name of the method ("get" + "wanted property", i.e. "getChildren")
     * @param attrTypes - types of the method parameters
     * @param attrs - values of the method parameters
     * @return the result of the call
     */
    private static Object callMethod(Object object, String methodName, Class[] attrTypes,
                                   Object[] attrs) {
        // A null target yields null. Because of this, the chained calls in the printing methods
        // keep passing null along instead of throwing when one step fails.
        if (object == null) {
            return null;
        }

        try {
            Method m = object.getClass().getMethod(methodName, attrTypes);
            m.setAccessible(true);
            return m.invoke(object, attrs);
        } catch (Throwable t) {
            // Any reflection failure, or an exception thrown by the invoked method, is printed,
            // and the call then falls through to return null.
            t.printStackTrace();
        }

        return null;
    }
}
