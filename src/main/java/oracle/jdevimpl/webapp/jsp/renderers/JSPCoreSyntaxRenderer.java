/*
 * Renders JSP-namespace elements in the design-time view and runs their page-level side effects.
 * createRenderContext builds a context per node, with filters and decorators that depend on the
 * element. Root contexts get a children container whose filter may swap in JSF subview alternate
 * content. render then does the work for each node. For the root it surrounds the base render with
 * the configured preludes and codas. For useBean and setProperty it creates or looks up beans
 * through the shared "DESIGN_TIME_PAGE_CONTEXT" page context and the document's use-bean registry,
 * so a setProperty only finds beans whose useBean rendered before it.
 */
package oracle.jdevimpl.webapp.jsp.renderers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.ide.model.NodeFactory;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.xml.bind.ElementList;
import oracle.jdeveloper.xml.j2ee.war.JspPropertyGroup;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeMarkup;
import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.renderer.DesignTimeIconRenderer;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.ELExpressionRenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.IncludeFileRenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.RendererRenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.FlushOutputDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.ParametersDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.WrapperDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.filters.IncludeSensitiveFilter;
import oracle.jdevimpl.webapp.design.renderer.context.filters.PartialRefreshFilter;
import oracle.jdevimpl.webapp.design.renderer.context.filters.RenderOnlyChildrenInInclude;
import oracle.jdevimpl.webapp.design.renderer.context.filters.SubstituteRenderContextFilter;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.design.renderer.utils.RenderUtils;
import oracle.jdevimpl.webapp.design.util.DesignTimeWebAppMetadataUtils;
import oracle.jdevimpl.webapp.design.util.InvisibleJspElementsUtil;
import oracle.jdevimpl.webapp.jsp.JspFragmentSourceNode;
import oracle.jdevimpl.webapp.jsp.JspUtils;
import oracle.jdevimpl.webapp.jsp.tag.JspTagFragmentSourceNode;
import oracle.jdevimpl.webapp.jsp.tag.JspTagSourceNode;
import oracle.jdevimpl.webapp.jsp.tag.JspTagXSourceNode;
import oracle.jdevimpl.webapp.model.content.dom.CommentContent;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Handles only nodes that canRender accepts, so every node reaching the methods below is in the
 * JSP namespace, and getLocalName names the JSP element.
 */
public final class JSPCoreSyntaxRenderer extends DesignTimeIconRenderer {
    @Override
    public final int getRendererType() {
        return 4;
    }
    
    @Override
    public boolean canRender(DesignTimeDocumentContext docContext, Node jspNode) {
        // A node outside the JSP namespace is left to other renderers even if its local name
        // matches one handled here.
        return DesignTimeUtil.isJspNamespaceElement(jspNode);
    }
    
    /**
     * Filter placed on the root's children container. It keeps children as they are when the base
     * include-sensitive check accepts them. Otherwise it asks for a substitute only when the main
     * page is a Faces page.
     */
    static final class JspFacesFragmentRootChildrenFilter extends IncludeSensitiveFilter {
        public static final JspFacesFragmentRootChildrenFilter INSTANCE =
            new JspFacesFragmentRootChildrenFilter();
    
        private JspFacesFragmentRootChildrenFilter() {
            super(true);
        }
        
        protected SubstituteRenderContextFilter.AcceptResult acceptRenderContext(DesignTimeDocumentContext docContext, RenderContext renderContext, HttpServletRequest servletRequest) {
            if (super.acceptRenderContext(docContext, renderContext, servletRequest) == SubstituteRenderContextFilter.AcceptResult.ACCEPT) {
                return SubstituteRenderContextFilter.AcceptResult.ACCEPT;
            }            
            // The Faces check uses the main document context for this request rather than
            // docContext itself, so the page at the top of the render decides whether wrapping is
            // needed.
            DesignTimeDocumentContext mainDocContext = docContext.getMainDesignTimeDocumentContext(servletRequest);
            boolean facesPage = FacesUtils.isFacesPage(mainDocContext);            
            return facesPage?SubstituteRenderContextFilter.AcceptResult.CREATE_SUBSTITUTE:SubstituteRenderContextFilter.AcceptResult.ACCEPT;
        }
        
        /**
         * Picks the substitute in a fixed order, and the first match wins. A template element
         * gives an empty f:subview. A fragment or tag source with a wrapper element gives an
         * f:subview around that wrapper. A page with Faces tags but no view or subview gets an
         * f:subview, with the wrapper if one exists. In every other case the original context is
         * returned unchanged.
         */
        protected RenderContext createSubstituteRenderContext(DesignTimeDocumentContext docContext, RenderContext renderContext, Node contextNode)  {
            RenderContext substitutedRenderContext;
            DesignTimeRenderer renderer = renderContext.getRenderer();
            Node jspNode = renderContext.getNode();
            
            // Faces fragment files are wrapped into JSF alternate content.
            boolean templateElementExists = FacesUtils.templateElementExists(docContext);            
            if (templateElementExists) {
                String alternateElement = "<f:subview xmlns:f=\"http://java.sun.com/jsf/core\"/>";
                substitutedRenderContext = docContext.createAlternateRenderContext(renderer, jspNode, alternateElement);
                return substitutedRenderContext;
            }               
            // Fragment wrapper element is generated here for root level fragments and tag fragments.
            boolean isFragment = docContext.getIdeNode() instanceof JspFragmentSourceNode || 
                                     docContext.getIdeNode() instanceof JspTagSourceNode ||
                                         docContext.getIdeNode() instanceof JspTagXSourceNode ||
                                             docContext.getIdeNode() instanceof JspTagFragmentSourceNode; 
            // Covers fragment files and the three kinds of tag sources. A plain page with a
            // wrapper element is handled only by the needsSubView branch below.
            if (isFragment) {                        
                String fragmentWrapperElement = FacesUtils.getFragmentWrapperElement(docContext);
                if (fragmentWrapperElement != null) {
                    // The children placeholder comment in the template is swapped for the wrapper
                    // markup. With a wrapper of "<div/>" the result is "<f:subview
                    // xmlns:f=...><div/></f:subview>".
                    String alternateElement = 
                        "<f:subview xmlns:f=\"http://java.sun.com/jsf/core\"><!-- oracle.DTE.CHILDREN --></f:subview>".replace(
                            "<!-- oracle.DTE.CHILDREN -->", fragmentWrapperElement);                        
                    substitutedRenderContext = docContext.createAlternateRenderContext(renderer, jspNode, alternateElement);
                    return substitutedRenderContext;                            
                }
            }
            // Pages with faces tags but no view/subview tag are wrapped with <f:subview>.
            boolean needsSubView = FacesUtils.hasOnlyNonViewSubViewFacesTag(docContext);
            if (needsSubView) {
                // A fragment only reaches this point when its wrapper lookup above returned null,
                // so the lookup is not repeated and the plain subview is used.
                String fragmentWrapperElement = isFragment?null:FacesUtils.getFragmentWrapperElement(docContext);
                String alternateElement;
                if (fragmentWrapperElement != null) {
                // The wrapper element takes the place of the children place holder.
                    alternateElement = 
                        "<f:subview xmlns:f=\"http://java.sun.com/jsf/core\"><!-- oracle.DTE.CHILDREN --></f:subview>".replace(
                            "<!-- oracle.DTE.CHILDREN -->", fragmentWrapperElement);
                } else {
                    alternateElement = "<f:subview xmlns:f=\"http://java.sun.com/jsf/core\"/>";
                }
                substitutedRenderContext = docContext.createAlternateRenderContext(renderer, jspNode, alternateElement);
                return substitutedRenderContext;  
            }                          
            // Returning the same context means no substitution is made and the children render as
            // they are.
            return renderContext;
        }                    
    }
    
    /**
     * Filter added to ordinary JSP elements. It consults the per-node show-invisible setting to
     * decide whether the node keeps its normal context.
     */
    static final class ShowInvisibleJspElementFilter extends IncludeSensitiveFilter {
        public static final ShowInvisibleJspElementFilter INSTANCE =
            new ShowInvisibleJspElementFilter();
    
        private ShowInvisibleJspElementFilter() {
            super(false, SubstituteRenderContextFilter.AcceptResult.CREATE_SUBSTITUTE);
        }
    
        @Override
        protected SubstituteRenderContextFilter.AcceptResult acceptRenderContext(DesignTimeDocumentContext docContext,
                                                   RenderContext renderContext,
                                                   HttpServletRequest servletRequest) {
            // A rejection from the base include-sensitive check is passed on without reading the
            // node's own setting.
            if (super.acceptRenderContext(docContext, renderContext, servletRequest) == rejectResult) {
                return rejectResult;
            }         
            Boolean showInvisibleJspElement =
                InvisibleJspElementsUtil.showInvisibleJspElement(renderContext.getNode());        
            // No setting for this node means the element is shown.
            if (showInvisibleJspElement == null) {
                return SubstituteRenderContextFilter.AcceptResult.ACCEPT;
            }
            // True keeps the node's context; false gives the same result as a base rejection.
            return showInvisibleJspElement.booleanValue() ? SubstituteRenderContextFilter.AcceptResult.ACCEPT : rejectResult;
        }
    
        protected RenderContext createSubstituteRenderContext(DesignTimeDocumentContext docContext,
                                                              RenderContext renderContext,
                                                               Node contextNode) {
            // The substitute is a new context for the same renderer and node. It carries none of
            // the filters, decorators or children added to the original in createRenderContext.
            return new RenderContext(renderContext.getRenderer(), renderContext.getNode());
        }
    }
 
    /**
     * Chooses the context by element kind. The root gets a renderer context with root wrapping,
     * and include elements get an include context. elExpression gets its own context type, and
     * everything else gets the base icon context plus the visibility filter.
     */
    public RenderContext createRenderContext(DesignTimeDocumentContext docContext, Node jspNode) {         
        if (DesignTimeUtil.isJspRoot(jspNode)) {
            RenderContext renderContext = createRendererRenderContext(docContext, jspNode);
            // Root contexts in an included page keep only their children, so the included page
            // adds no second root wrapper.
            renderContext.addFilter(RenderOnlyChildrenInInclude.INSTANCE);
            
            // The marker decorator, root wrapper and flush decorator are added in this order, and
            // the marker is skipped when createMarkerDecorator returns null.
            Decorator markerDecorator = createMarkerDecorator(docContext, jspNode);
            if (markerDecorator != null) { 
                renderContext.addDecorator(markerDecorator);
            }
            renderContext.addDecorator(new WrapperDecorator(DesignTimeMarkup.getRoot()));
            renderContext.addDecorator(FlushOutputDecorator.INSTANCE);
            return renderContext;
        }    
        String name = jspNode.getLocalName();
        // The suffix test matches both "include" and "directive.include", so actions and
        // directives share one context builder. Only the "jsp:include" qualified name later gets
        // parameters.
        if (name.endsWith("include")) {
            return _createIncludeFileRenderContext(docContext, jspNode);    
        }
         // Special handling of elExpression
        if ("elExpression".equals(name)) {
            // elExpression returns early, so it gets neither the visibility filter nor a base icon
            // context.
            RenderContext renderContext = new ELExpressionRenderContext(this, jspNode);              
            Decorator markerDecorator = createMarkerDecorator(docContext, jspNode);          
            if (markerDecorator != null) {
                renderContext.addDecorator(markerDecorator);
            }
            return renderContext;
        }
        
        // useBean and setProperty also get a RendererRenderContext child, the context type that
        // render receives, so their bean work takes place.
        RenderContext renderContext = super.createRenderContext(docContext, jspNode);
        if ("useBean".equals(name) || "setProperty".equals(name)) {
            renderContext.addChild(createRendererRenderContext(docContext, jspNode));
        }
        // Every element that falls through to here gets the show-invisible filter; root, include
        // and elExpression contexts do not.
        renderContext.addFilter(ShowInvisibleJspElementFilter.INSTANCE);
        return renderContext;
    }
    
    @Override
    public void createChildrenRenderContexts(DesignTimeDocumentContext docContext, RenderContext renderContext) {
        Node jspNode = renderContext.getNode();
        if (DesignTimeUtil.isJspRoot(jspNode)) {
            RenderContext childrenRenderContext = 
                new RenderContext(this, jspNode,
                                  RenderContext.ContextType.CHILDREN_CONTAINER);
            childrenRenderContext.addFilter(JspFacesFragmentRootChildrenFilter.INSTANCE);
            renderContext.addChild(childrenRenderContext);
            renderContext = childrenRenderContext;
        }        
        super.createChildrenRenderContexts(docContext, renderContext);
    }

    /**
     * Builds the include context. The ancestor renderer's canRenderChild decides whether the
     * included output goes to a null writer. The marker and include decorators are added when
     * present, jsp:param children become request parameters, and partial refresh is filtered.
     */
    private RenderContext _createIncludeFileRenderContext(DesignTimeDocumentContext docContext, Node jspNode) {
        String includeFile = _getIncludeFile(docContext, jspNode);
        Node ancestorNode = getAncestorNode(docContext, jspNode);
        DesignTimeRenderer ancestorRenderer = 
            docContext.findDesignTimeRenderer(ancestorNode);        
        // The check uses the parent node as the container. If the ancestor's renderer refuses this
        // include as a child, the include still runs, but its output is discarded through the null
        // writer flag.
        boolean ancestorCanRender = 
            ancestorRenderer.canRenderChild(docContext, jspNode.getParentNode(), jspNode);                    
        boolean nullWriter = !ancestorCanRender;                
        boolean flush = true;
        Attr flushAttr = ((Element)jspNode).getAttributeNode("flush");
        if (flushAttr != null && "true".equals(flushAttr.getNodeValue())) flush=true;
        
        RenderContext renderContext = new IncludeFileRenderContext(this, jspNode, includeFile, flush, nullWriter);
        
    
        Decorator markerDecorator = createMarkerDecorator(docContext, jspNode);
        if (markerDecorator != null) {
            renderContext.addDecorator(markerDecorator);
        }
        
        Decorator includeDecorator = createIncludeDecorator(docContext, jspNode);
        if (includeDecorator != null) {
            renderContext.addDecorator(includeDecorator);
        }
        
        // Only the exact qualified name "jsp:include" collects parameters, so a directive include
        // or a different prefix gets no ParametersDecorator.
        if (XmlDomUtils.getQualifiedName(jspNode).equals("jsp:include")) {
            ParametersDecorator parametersDecorator = new ParametersDecorator();
            TreeTraversal traversal = docContext.getXmlView().getTreeTraversal();
            // Children are walked with the XML view's tree traversal, not raw DOM links, so the
            // parameters come from the same view of the tree the renderer uses elsewhere.
            for (Node child = traversal.getFirstChild(jspNode); child != null; child = traversal.getNextSibling(child)) {              
                if (XmlDomUtils.getQualifiedName(child).equals("jsp:param")) {
                    String name = ((Element)child).getAttribute("name");
                    String value = ((Element)child).getAttribute("value"); 
                    if (name != null && value != null) {
                        parametersDecorator.addParameter(name, value);
                    }
                }
            }
            renderContext.addDecorator(parametersDecorator);
        }
                     
        // Added after the decorators, and for every include context.
        renderContext.addFilter(PartialRefreshFilter.INSTANCE);
        return renderContext;
    }
        
    /**
     * Returning null for the root means it supplies no render root of its own; every other element
     * uses the base choice.
     */
    public Node getRenderRootNode(DesignTimeDocumentContext docContext, Node jspNode) {
        if (DesignTimeUtil.isJspRoot(jspNode)) {
            return null;
        }        
        return super.getRenderRootNode(docContext, jspNode);
    }

    /**
     * Root nodes render preludes, then the page, then codas. useBean and setProperty first update
     * beans in the design-time page context; errors there are logged. Every node then gets the
     * base render.
     */
    public RenderContext.RenderResult render(final DesignTimeDocumentContext docContext,
                               final RendererRenderContext renderContext,
                               HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        Object useBean;

        Node jspNode = renderContext.getNode();
        if (DesignTimeUtil.isJspRoot(jspNode)) {
            // Preludes are emitted before the base render and codas after it, so the included
            // content appears before and after the page body.
            _renderPreludes(docContext, renderContext, servletRequest, servletResponse);
            RenderContext.RenderResult renderResult = super.render(docContext, renderContext, servletRequest, servletResponse);
            _renderCodas(docContext, renderContext, servletRequest, servletResponse);
            return renderResult;
        }        
        
        String name = jspNode.getLocalName();
        
        // Any Throwable from loading, creating or setting a bean is logged as message 17, with the
        // element name and executed URI, and is not rethrown. Rendering continues with
        // super.render below.
        try {
            if (name.equals("useBean")) {
                useBean = null;
                
                if (useBean == null) {
                    PageContext pageContext =
                        (PageContext)docContext.getAttribute("DESIGN_TIME_PAGE_CONTEXT");
                    String id = ((Element)jspNode).getAttribute("id");
                    String beanClassName = ((Element)jspNode).getAttribute("class");
                    // A non-empty class attribute means the bean is loaded and instantiated
                    // through the document's class context. Otherwise, if a type attribute is
                    // present, an existing attribute named by id is looked up in the page context.
                    if (beanClassName != null && beanClassName.length() > 0) {
                        Class<?> beanClass = docContext.loadClassInContext(beanClassName);
                        useBean = docContext.newInstanceInContext(beanClass);
                    }
                    else {
                        String type = ((Element)jspNode).getAttribute("type");
                        String scope = ((Element)jspNode).getAttribute("scope");
                        if (type != null) {
                            // The scope defaults to page. "application", "session" and "request"
                            // map to their PageContext constants, and any other value also stays
                            // PAGE_SCOPE; for example, scope="session" reads from SESSION_SCOPE.
                            if (scope == null) {
                                scope = "page";
                            }
                            
                            int scopeId = PageContext.PAGE_SCOPE;
                            if (scope.equals("application")) {
                                scopeId = PageContext.APPLICATION_SCOPE;
                            }
                            else if (scope.equals("session")) {
                                scopeId = PageContext.SESSION_SCOPE;
                            }
                            else if (scope.equals("request")) {
                                scopeId = PageContext.REQUEST_SCOPE;
                            }
                            
                            useBean = pageContext.getAttribute(id, scopeId);
                        }
                    }
                    
                    if (useBean != null) {
                        // The instance (made or found in its scope) and its id are both
                        // registered, so a later setProperty can find it by its name.
                        docContext.addUseBean(jspNode, useBean);
                        docContext.addUseBean(jspNode, id);
                        
                        // The bean is also stored in the page context under its id. _setAttribute
                        // maps the scope the same way, so EL and later lookups by id see this
                        // instance.
                        _setAttribute(pageContext, jspNode, id, useBean);
                        
                    }
                }
            }
            else if (name.equals("setProperty")) {
                // The name attribute must equal the id given to a useBean that already rendered.
                // When the registry has no bean under that name, nothing is set.
                String useBeanName = ((Element)jspNode).getAttribute("name");
                if (useBeanName != null) {
                    useBean = docContext.getUseBean(useBeanName);
                    if (useBean != null) {
                        _setProperty(docContext, jspNode, useBean);
                    }                       
                }
            }
        }
        catch (Throwable th) {
            docContext.logMessage(jspNode,
                                  DesignTimeMessagesArb.format(17,
                                                               XmlDomUtils.getQualifiedName(jspNode),
                                                               getExecutedURI(servletRequest)),
                                  th);
        } 
        
        // Runs for every non-root JSP element, whether or not the bean work above succeeded.
        return super.render(docContext, renderContext, servletRequest, servletResponse);
    }

    public void postMap(DesignTimeDocumentContext docContext, 
                        OViewDocument viewDocument, 
                        Node jspNode, 
                        Map<String, List<ONode>> addressedNodesMap) 
    {
        // An element flagged to render as an include has its view nodes disabled before the base
        // mapping runs.
        if (DesignTimeWebAppMetadataUtils.getRenderAsInclude(docContext, jspNode)) {
            RenderUtils.disableViewNodes(viewDocument, jspNode);        
        }
        super.postMap(docContext, viewDocument, jspNode, addressedNodesMap);
    }

 
    public boolean canRenderChild(DesignTimeDocumentContext docContext, Node jspNode, Node jspNodeChild) {
        // Scriptlets, declarations and expressions never render their children.
        if (DesignTimeUtil.isScriptingElement(jspNode)) {
            return false;
        }
        return super.canRenderChild(docContext, jspNode, jspNodeChild);
    }

    /**
     * Builds the icon fragment. A DOCTYPE text node is invisible. Comments and scripting elements
     * show their icon with a shortened text, and all other elements use the base fragment.
     */
    public String getFragment(DesignTimeDocumentContext docContext, Node jspNode) {
        String fragment = null;

        String name = jspNode.getLocalName();
        
        String jspNodeIconImgSrc = getNodeIcon(docContext, jspNode);

        // A text node whose content starts with "<!DOCTYPE " in any letter case is hidden. Other
        // text nodes reach the name checks below.
        if (jspNode instanceof OTextContent && ((((OTextContent)jspNode).getText().toUpperCase().startsWith("<!DOCTYPE ")) || 
          (((OTextContent)jspNode).getText().toLowerCase().startsWith("<!doctype ")))) {
            // if node is a doctype, make invisible
            fragment = INVISIBLE_VIEW_FRAGMENT;
        }
        else if (name.equals("#comment") || name.equals("JSPcomment")) {
            CommentContent comment = (CommentContent)jspNode;
            String commentText = comment.getText();
            // Text longer than 10 characters is cut to its first 7 plus "...". "abcdefghijklmno"
            // (15 characters) becomes "abcdefg...", while text of 8 to 10 characters is shown
            // whole.
            if (commentText.length() > 10) {
                commentText = commentText.substring(0, 7);
                commentText = commentText + "...";
            }

            fragment =
                    DesignTimeUtil.generateTag(jspNode, jspNodeIconImgSrc , commentText, "", "");
        }
        else if (name.equals("scriptlet") || name.equals("declaration") || name.equals("expression")) {
            
            // get the text inside the element
            int cnt = docContext.getXmlView().getTreeTraversal().getChildCount(jspNode);
            Text elem = null;
            // The text is read only when the element has exactly one child, which is cast to Text.
            // With zero or several children the label is empty.
            if (cnt == 1) {        
                elem = (Text)DomUtils.getChildAtIndex(docContext.getXmlView().getTreeTraversal(), jspNode, 0);                
            }
            String text = (elem != null) ? (String)elem.getData() :  "";
            if (text.length() > 10) {
                text = text.substring(0, 7);
                text = text + "...";
            }
            
            fragment =
                    DesignTimeUtil.generateTag(jspNode, jspNodeIconImgSrc, text, "", "");
        }
        else {
            fragment = super.getFragment(docContext, jspNode);
        }



        return fragment;
    }

    /**
     * Root is never rendered as an ancestor. Otherwise the metadata must allow children, and when
     * withChildren is true the node must also have at least one child in the tree traversal.
     */
    public boolean renderAsAncestor(DesignTimeDocumentContext docContext, Node jspNode, boolean withChildren) {
        if (DesignTimeUtil.isJspRoot(jspNode)) {
            return false;
        }        

        boolean allowsChildren = docContext.getXmlView().getXmlMetadataResolver().allowsChildren(jspNode);

        return withChildren ? allowsChildren && (docContext.getXmlView().getTreeTraversal().getChildCount(jspNode) > 0) : allowsChildren;
    }
            
    private void _renderPreludes(DesignTimeDocumentContext docContext, RenderContext renderContext, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        // The property group is resolved from the IDE node and its project; no group means no
        // preludes.
        JspPropertyGroup jspPropertyGroup = JspUtils.getPropertyGroup(docContext.getIdeNode(), docContext.getIdeNodeContext().getProject());
        if (jspPropertyGroup != null) {
            ElementList preludes = jspPropertyGroup.getIncludePreludes();            
            int preludeCount = preludes.size();            
            
            // With at least one prelude, the output is the begin marker, a span, each prelude
            // include in list order, the closing span and the end marker. An empty list writes
            // nothing.
            if (preludeCount > 0) {
                renderMarker(docContext, renderContext, servletRequest, servletResponse, getBeginPreludeMarker());                    
                renderMarkup(docContext, renderContext, servletRequest, servletResponse, "<span>");   
                for (int preludeIndex = 0 ; preludeIndex < preludeCount ; preludeIndex++) {
                    String prelude = (String)preludes.get(preludeIndex);
                    _renderPageLevelInclude(docContext, renderContext, servletRequest, servletResponse, prelude);
                }
                renderMarkup(docContext, renderContext, servletRequest, servletResponse, "</span>");
                renderMarker(docContext, renderContext, servletRequest, servletResponse, getEndPreludeMarker());  
            }        
        }            
    }
    
    /**
     * Same layout as _renderPreludes, using the property group's codas and the coda markers, and
     * run after the page body.
     */
    private void _renderCodas(DesignTimeDocumentContext docContext, RenderContext renderContext, HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        JspPropertyGroup jspPropertyGroup = JspUtils.getPropertyGroup(docContext.getIdeNode(), docContext.getIdeNodeContext().getProject());
        if (jspPropertyGroup != null) {       
            ElementList codas = jspPropertyGroup.getIncludeCodas();
            int codaCount = codas.size();                
            if (codaCount > 0) {
                renderMarker(docContext, renderContext, servletRequest, servletResponse, getBeginCodaMarker());                            
                renderMarkup(docContext, renderContext, servletRequest, servletResponse, "<span>");
                for (int codaIndex = 0 ; codaIndex < codaCount ; codaIndex++) {
                    String coda = (String)codas.get(codaIndex);
                    _renderPageLevelInclude(docContext, renderContext, servletRequest, servletResponse, coda);
                }
                renderMarkup(docContext, renderContext, servletRequest, servletResponse, "</span>");                             
                renderMarker(docContext, renderContext, servletRequest, servletResponse, getEndCodaMarker());
            }             
        }    
    }
      
    /**
     * Resolves a prelude or coda path and includes it when the target exists and is not the page
     * being rendered. Null, empty and a lone "/" are skipped. A MalformedURLException,
     * ServletException or IOException ends this include without output from it, and the page
     * render carries on.
     */
    private void _renderPageLevelInclude(DesignTimeDocumentContext docContext, RenderContext renderContext, HttpServletRequest servletRequest, HttpServletResponse servletResponse, String relativeURL) {
        if (relativeURL == null) {
            return;
        }    
        try {
            int length = relativeURL.length();
            if (length == 0) {
                return;
            }
            URL includeURL;
            // A leading slash is context-relative: "/WEB-INF/p.jspf" resolves against the HTML
            // root as "WEB-INF/p.jspf". Any other path resolves against the page's own URL.
            if (relativeURL.indexOf("/") == 0) {
                if (length == 1) {
                    return;
                } 
                includeURL = new URL(docContext.getDesignTimeWebApp().getHtmlRoot(), relativeURL.substring(1));
            }
            else {
                includeURL = new URL(docContext.getIdeNode().getURL(), relativeURL);
            }
            boolean nodeExists = 
                (NodeFactory.find(includeURL) != null) || URLFileSystem.exists(includeURL);       
            // The target counts as present if the IDE already has a node for it or it is on the
            // file system. A page listing itself is not included, which stops it from including
            // itself.
            if (nodeExists && !URLFileSystem.equals(includeURL, docContext.getIdeNode().getURL())) {
                try {
                    // The unresolved relativeURL is passed on, so the page context's include, not
                    // the URL computed here, decides the final target.
                    _executePageLevelInclude(docContext, renderContext, servletRequest, servletResponse, relativeURL);
                }
                catch (ServletException e) {
                    ServletException servletException = null;
                }
                catch (IOException e) {
                    IOException ioException = null;
                }
            }

        }
        catch (MalformedURLException e) {
            MalformedURLException malformedException = null;
        }
    }
    
    /**
     * Splits the include wrapper fragment at the children placeholder. It writes the part before,
     * runs the include, then writes the part after. If the wrapper has no placeholder, nothing is
     * written or included and 0 is returned.
     */
    private int _executePageLevelInclude(DesignTimeDocumentContext docContext, RenderContext renderContext, HttpServletRequest servletRequest, HttpServletResponse servletResponse, String includeFile)
        throws ServletException, IOException {
        int evalResult = 0;
        
        String fragment = DesignTimeRenderer.getIncludeWrapperFragment();
        
        int childrenPlaceHolderMarker = fragment.indexOf("<!-- oracle.DTE.CHILDREN -->");
        if (childrenPlaceHolderMarker != -1) {
        // Calling include.
                String beforeFragment = fragment.substring(0, childrenPlaceHolderMarker);
                renderMarkup(docContext, renderContext, 
                             servletRequest, servletResponse, beforeFragment);
                evalResult = _executePageLevelInclude(docContext, includeFile);
                // The after part starts right past the full placeholder text, so the placeholder
                // itself is never written.
                String afterFragment = fragment.substring(childrenPlaceHolderMarker + 
                                                          "<!-- oracle.DTE.CHILDREN -->".length());
                renderMarkup(docContext, renderContext, 
                             servletRequest, servletResponse, afterFragment); 
        }    
        return evalResult;   
    }
    
    /**
     * Performs the include through the page context stored under "DESIGN_TIME_PAGE_CONTEXT", the
     * same context useBean writes to, with flush set to true. It always returns 0.
     */
    private int _executePageLevelInclude(DesignTimeDocumentContext docContext, String includeFile)
        throws ServletException, IOException {
        int evalResult = 0;
        boolean flush = true;

        PageContext pageContext = 
            (PageContext)docContext.getAttribute("DESIGN_TIME_PAGE_CONTEXT");

        pageContext.include(includeFile, flush);
        
        return evalResult;
    }


    /**
     * Takes the "file" attribute when present, otherwise "page", and returns null when neither
     * exists. Paths that already start with "/" are returned as written.
     */
    private String _getIncludeFile(DesignTimeDocumentContext docContext, Node jspNode) {       
        Attr attr = ((Element)jspNode).getAttributeNode("file");
        if (attr == null) {
            attr = ((Element)jspNode).getAttributeNode("page");
        }
        
        if (attr != null) {
           String includeFile = attr.getNodeValue();
           if (includeFile != null) {
                 // A relative path that exists on disk is rewritten to a context-relative path by
                 // putting "/" for the HTML root, so "file:/app/public_html/inc/a.jsp" becomes
                 // "/inc/a.jsp" (an include in an included page resolves as in the outer page).
                 // Paths that do not exist, or whose URL is malformed, are returned unchanged.
                 if (!includeFile.startsWith("/")) {
                    // Relative path: resolve it against the base URL
                    URL baseURL = docContext.getBaseURL();                    
                    try {
                        URL incFile = new URL(baseURL, includeFile);
                        if (URLFileSystem.exists(incFile)) {
                            URL htmlRootURL = docContext.getDesignTimeWebApp().getHtmlRoot();
                            includeFile =
                                incFile.toExternalForm().replaceFirst(htmlRootURL.toExternalForm(), "/");
                        }
                    }
                    catch (MalformedURLException e) {
                        return includeFile;
                    }
                }               
                return includeFile;
           } 
        }              
        return null;
 
    }
     
    /**
     * Stores the bean under id using the element's scope attribute. "session", "request" and
     * "application" map to their constants, and any other value uses PAGE_SCOPE.
     */
    private void _setAttribute(PageContext pageContext, Node foreignSourceNode, String id, Object obj) {
        String scope = ((Element)foreignSourceNode).getAttribute("scope");
        if (scope.equals("session")) {
            pageContext.setAttribute(id, obj, PageContext.SESSION_SCOPE);
        }
        else if (scope.equals("request")) {
            pageContext.setAttribute(id, obj, PageContext.REQUEST_SCOPE);
        }
        else if (scope.equals("application")) {
            pageContext.setAttribute(id, obj, PageContext.APPLICATION_SCOPE);
        }
        else {
            pageContext.setAttribute(id, obj, PageContext.PAGE_SCOPE);
        }
    }

    /**
     * Sets one bean property by reflection. The property name is turned into a setter name, the
     * first public method that RenderUtils.findMethod matches is used, and the value text is
     * converted to that setter's first parameter type.
     */
    private void _setProperty(DesignTimeDocumentContext docContext, Node jspNode, Object useBean) {
        String property = ((Element)jspNode).getAttribute("property");
        // Without a property attribute the bean is left unchanged.
        if (property == null) {
            return;
        }
        
        String method = RenderUtils.getSetterName(property);
        String value = ((Element)jspNode).getAttribute("value");
        
        Method[] methods;
        Method setterMethod;
                
        Thread currentThread = Thread.currentThread();
        // The document's class loader is made the thread context loader while the bean's methods
        // are looked up and invoked, so conversion and setter code load classes from the page's
        // context.
        currentThread.setContextClassLoader(docContext.getClassLoader());
        try {
            methods = useBean.getClass().getMethods();
            setterMethod = RenderUtils.findMethod(methods, method);
            // No matching setter means the property is skipped silently.
            if (setterMethod != null) {
                Class paramType = setterMethod.getParameterTypes()[0];
                try {
                    Object convertedValue =
                        RenderUtils.convertParamToType(paramType, value);
                    setterMethod.invoke(useBean, convertedValue);
                }
                catch (Throwable throwable) {
                    docContext.logMessage(jspNode,
                                          DesignTimeMessagesArb.format(24,
                                                                       setterMethod.getName(), paramType, value));
                }
            }  
        }
        finally {
            // Runs even when reflection throws, and sets the thread back to the design-time web
            // app's original context loader.
            currentThread.setContextClassLoader(docContext.getDesignTimeWebApp().getOriginalContextLoader());        
        }
    }
}
