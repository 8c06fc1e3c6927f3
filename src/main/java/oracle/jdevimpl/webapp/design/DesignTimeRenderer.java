/*
 * Builds a tree of RenderContexts for a web page's source nodes and later maps the rendered view
 * back to those nodes. createRenderContext and createChildrenRenderContexts build one context per
 * source node and attach decorators and filters; marker and wrapper decorators may come from a
 * higher-typed ancestor renderer instead. While rendering, the marker getters produce HTML
 * comments that carry node addresses and renderer class names, and the render methods pass text to
 * the TextRenderInterface stored on the servlet request. mapChildren then reads those comments
 * back from the view document in two passes. The first ties view nodes to source addresses; the
 * second sends each view node to the renderer named by the enclosing renderer markers.
 */
package oracle.jdevimpl.webapp.design;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.metadata.XmlMetadataMethods;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.renderer.TextRenderInterface;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.RendererRenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.IncludeSensitiveDecoratorAdapter;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.MarkerDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.PageBorderDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.SubNodeEditableDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.TemplateTextDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.WrapperDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.filters.PartialRefreshFilter;
import oracle.jdevimpl.webapp.design.renderer.context.filters.ShouldRenderChildFilter;
import oracle.jdevimpl.webapp.design.renderer.utils.RenderUtils;
import oracle.jdevimpl.webapp.design.util.DesignTimeWebAppMetadataUtils;
import oracle.jdevimpl.webapp.design.util.PerfUtils;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.OCommentContent;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Default DesignTimeRenderer Implemenation
 */
public class DesignTimeRenderer
{
  /**
   * Returns the shared default renderer held in INSTANCE; mapChildren also falls back to it when a
   * renderer name cannot be resolved.
   */
  @Deprecated
  public static DesignTimeRenderer getInstance()
  {
    return INSTANCE;
  }

  /**
   * Protected so that subclasses can extend the default behaviour; the class itself creates only
   * INSTANCE.
   */
  protected DesignTimeRenderer()
  {
    super();
  }

  /**
   * Returns null for any node that _skip rejects. A child of a CDATA-verbatim parent gets a plain
   * RenderContext, and the parent's context (when the document context already holds one) gets an
   * include-sensitive children wrapper. Every other node gets a RendererRenderContext plus a
   * marker decorator. Every non-null result also gets its own TemplateTextDecorator and the shared
   * PartialRefreshFilter.
   */
  public RenderContext createRenderContext(
    DesignTimeDocumentContext docContext,
    Node sourceNode)
  {
    // if this node isn't supported, just exit, the RenderContext will be null
    if ( _skip(docContext, sourceNode) )
      return null;

    RenderContext renderContext;
    // Each verbatim child runs this branch, so a parent with several such children receives one
    // wrapper decorator per child.
    if ( RenderUtils.isCDATAVerbatim(sourceNode.getParentNode()) )
    {
      renderContext = new RenderContext(this, sourceNode);
      Node parentNode = sourceNode.getParentNode();
      RenderContext parentContext =
        docContext.findRenderContext(parentNode);
      if (parentContext != null)
      {
        parentContext.addDecorator
          (new IncludeSensitiveDecoratorAdapter
           (new WrapperDecorator(DesignTimeMarkup.getChildrenWrapperFragment()
                                )));
      }
    }
    else
    {
      renderContext =
        createRendererRenderContext(docContext, sourceNode);
      // createMarkerDecorator may hand the work to an ancestor renderer of a higher type, so the
      // decorator is not always built by this renderer.
      Decorator markerDecorator =
        createMarkerDecorator(docContext, sourceNode);
      if (markerDecorator != null)
      {
        renderContext.addDecorator(markerDecorator);
      }
    }

    // add a single instance of these Decorators and Filters
    Decorator templateTextDecorator =
      new TemplateTextDecorator();
    // A new TemplateTextDecorator is created for each context, while the partial-refresh filter
    // below is one shared instance.
    renderContext.addDecorator(templateTextDecorator);

    // add a single instance of PartialRefresh Filter
    renderContext.addFilter(PartialRefreshFilter.INSTANCE);

    return renderContext;
  }

  /**
   * Unlike createRenderContext, this builds a base RenderContext with the caller's context type
   * and adds no PartialRefreshFilter; only the marker and template-text decorators are attached.
   */
  public RenderContext createIconRenderContext(
    DesignTimeDocumentContext docContext,
    Node contextNode,
    Node sourceNode,
    RenderContext.ContextType contextType)
  {
    RenderContext renderContext =
        new RenderContext(this, sourceNode, contextType);

    Decorator markerDecorator =
        createMarkerDecorator(docContext, sourceNode);
    if (markerDecorator != null)
    {
      renderContext.addDecorator(markerDecorator);
    }

    // add a single instance of these Decorators
    Decorator templateTextDecorator =
      new TemplateTextDecorator();
    renderContext.addDecorator(templateTextDecorator);

    return renderContext;
  }

  public final RenderContext createIconRenderContext(
    DesignTimeDocumentContext docContext,
    Node contextNode,
    Node sourceNode)
  {
    // Convenience overload that fixes the context type to ALTERNATE_NODE.
    return createIconRenderContext(docContext, contextNode, sourceNode,
                                   RenderContext.ContextType.ALTERNATE_NODE);
  }

  public Decorator createMarkerDecorator(
    DesignTimeDocumentContext docContext,
    Node sourceNode)
  {
    // With the base getAncestorNode, the delegated call resolves the same ancestor node and finds
    // itself there, so getAncestorRenderer returns null and the ancestor builds its own
    // MarkerDecorator; delegation therefore goes one level deep.
    DesignTimeRenderer ancestordtr = getAncestorRenderer(docContext, sourceNode);
    if (ancestordtr != null)
    {
      return ancestordtr.createMarkerDecorator(docContext, sourceNode);
    }
    
    return new MarkerDecorator(this);
  }

  protected Decorator createWrapperDecorator(
    DesignTimeDocumentContext docContext,
    Node sourceNode,
    String wrapperFragment)
  {
    // Uses the same ancestor delegation as createMarkerDecorator, so a higher-typed ancestor
    // renderer decides how the wrapper fragment is applied.
    DesignTimeRenderer ancestordtr = getAncestorRenderer(docContext, sourceNode);
    if (ancestordtr != null)
    {
      return ancestordtr.createWrapperDecorator(docContext, sourceNode, wrapperFragment);
    }
    return new WrapperDecorator(wrapperFragment);
  }

  protected Decorator createPageBorderDecorator(
    DesignTimeDocumentContext docContext,
    Node sourceNode)
  {
    // Ignores its arguments and always returns the shared PageBorderDecorator instance.
    return PageBorderDecorator.INSTANCE;
  }

  public Decorator createIncludeDecorator(
    DesignTimeDocumentContext docContext,
    Node sourceNode)
  {
    // Goes through createWrapperDecorator so that ancestor-renderer delegation also applies to
    // include wrappers.
    String wrapperFragment = getIncludeWrapperFragment();
    return
      createWrapperDecorator(docContext,
                             sourceNode,
                             wrapperFragment);
  }

  public void createChildrenRenderContexts(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext)
  {
    // descend into the children
    Node sourceNode = renderContext.getNode();
    // Children are walked through the XML view's tree traversal, not the raw DOM child list, so
    // the view decides which children exist and in what order.
    TreeTraversal traversal = docContext.getXmlView().getTreeTraversal();

    Node sourceNodeChild = traversal.getFirstChild(sourceNode);

    while (sourceNodeChild != null)
    {
      // See if the child is not to be rendered
      boolean childNotRendered = childNotRendered(docContext, sourceNode, sourceNodeChild);
      // childNotRendered is a subclass hook; the base version keeps every child.
      if (!childNotRendered)
      {
        RenderContext childRenderContext =
          createChildRenderContext(docContext,
                                    sourceNode,
                                    sourceNodeChild);
        // A null child context means the child was rejected (for example by _skip), and it is left
        // out of the tree.
        if (childRenderContext != null)
        {
          WebAppMetadataResolver resolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
          // When the parent may skip execution of its subtree, the scan below decides the outcome.
          // If no descendant at any depth must always execute, the child gets a
          // ShouldRenderChildFilter. Otherwise the parent is marked with SubNodeEditableDecorator.
          if (resolver.maySkipSubtreeExecution(sourceNode))
          {
            if (!_isAlwaysExecuteNodePresent(traversal, resolver, sourceNode))
              childRenderContext.addFilter(new ShouldRenderChildFilter(sourceNode));
            else
              renderContext.addDecorator(SubNodeEditableDecorator.INSTANCE);
          }
          renderContext.addChild(childRenderContext);
        }
      }
      // The next sibling is fetched whether or not the current child was kept, so excluded
      // children never stop the walk.
      sourceNodeChild =
        traversal.getNextSibling(sourceNodeChild);
    }
  }

  protected RendererRenderContext createRendererRenderContext
    (DesignTimeDocumentContext docContext,
     Node sourceNode)
  {
    // Factory hook that subclasses can override to return their own RendererRenderContext type.
    return new RendererRenderContext(this, sourceNode);
  }

  /**
   * Create an alternate RenderContext using a different DesignTimeRenderer
   * but rooted at this node.
   */
  public RenderContext createAlternateRenderContext(
    DesignTimeDocumentContext docContext,
    DesignTimeRenderer dtr,
    Node sourceNode,
    RenderContext.ContextType contextType,
    Node altRootNode,
    int actionLevel)
  {
    // Passes this renderer as the originating renderer next to dtr, which renders the alternate
    // context; altRootNode and actionLevel pass through unchanged.
    return new RendererRenderContext(dtr, sourceNode,
                                     contextType, this,
                                     altRootNode, actionLevel);
  }

  protected RenderContext createChildRenderContext(
    DesignTimeDocumentContext docContext,
    Node sourceNode,
    Node sourceNodeChild)
  {
    // Asks the document context for the child's context rather than calling this renderer's
    // createRenderContext, so the document context chooses how the child is built.
    return docContext.createRenderContext(sourceNodeChild);
  }
  
  public RenderContext createInvisibleElementRenderContext(DesignTimeDocumentContext docContext,
                                                           Node sourceNode)
  {
    // Builds a bare ALTERNATE_NODE context with no decorators or filters.
    RenderContext renderContext = 
    new RenderContext(this, sourceNode, RenderContext.ContextType.ALTERNATE_NODE);
    
    return renderContext;
  }

  /**
   * The base renderer emits nothing of its own: the result is whatever rendering the children
   * returns.
   */
  public RenderContext.RenderResult render(
    DesignTimeDocumentContext docContext,
    RendererRenderContext renderContext,
    HttpServletRequest servletRequest,
    HttpServletResponse servletResponse)
  {

    // render the children
    return
      renderContext.renderChildren(docContext,
                                    servletRequest,
                                    servletResponse);
  }

  public boolean alwaysRendered(
    DesignTimeDocumentContext docContext,
    Node sourceNode)
  {
    // Decided entirely by web-app metadata for the node.
    return 
      DesignTimeWebAppMetadataUtils.renderAlways(docContext, sourceNode);
  }

  /**
   * Checks run in order. A node that renders only its children uses its parent's render root. A
   * node with no required parent keys is its own root. Otherwise the nearest ancestor matching any
   * required key supplies the root, and the result is null when there is none. For example, if key
   * K is required and the grandparent matches K, the result is
   * determineRenderRootNode(grandparent).
   */
  public Node getRenderRootNode(
      DesignTimeDocumentContext docContext, Node sourceNode)
  {
    // If the node is meant to render without markup, 
    // use the render root of the parent
    WebAppMetadataResolver metadataResolver =
      DesignTimeUtil.getWebAppMetadataResolver(docContext);
    if (metadataResolver.renderOnlyChildren(sourceNode))
    {
      return
        docContext.determineRenderRootNode(sourceNode.getParentNode());
    }
    
    List requiredParentKeys = metadataResolver.getRequiredParentKeys(sourceNode);
    if (requiredParentKeys.isEmpty())
      return sourceNode;

    XmlKey[] requiredParentKeyArray =
      (XmlKey[])requiredParentKeys.toArray(new XmlKey[requiredParentKeys.size()]);

    // The search starts at the parent, so the node can never satisfy its own required-parent rule.
    Node requiredParent =
      XmlDomUtils.getAncestorOrNode(sourceNode.getParentNode(),
                                     requiredParentKeyArray, null);

    if (requiredParent == null)
    {
      // the required parent was not found
      return null;
    }

    return
      docContext.determineRenderRootNode(requiredParent);
  }

  public boolean canRender(
    DesignTimeDocumentContext docContext,
    Node sourceNode)
  {
    // The base renderer accepts every node.
    return true;
  }

  /**
   * Returns false only for a text child whose uppercased data starts with "<!DOCTYPE ". For
   * example, "<!doctype html>" becomes "<!DOCTYPE HTML>" and is rejected, while "<!DOCTYPE>" has
   * no trailing space after the keyword and is accepted. Comments and all other node types return
   * true.
   */
  public boolean canRenderChild(
    DesignTimeDocumentContext docContext,
    Node sourceNode,
    Node sourceNodeChild)
  {
    if (sourceNodeChild.getNodeType() == Text.TEXT_NODE)
    {
      String data =
        ((Text)sourceNodeChild).getData();

      // make sure the text node is not a DOCTYPE node
      if (data.toUpperCase().startsWith("<!DOCTYPE "))
      {
        return false;
      }
    }
    else if (ModelQueryUtils.isCommentNode(sourceNodeChild))
    {
      return true;
    }

    return true;
  }

  public String getFragment(
    DesignTimeDocumentContext docContext,
    Node sourceNode)
  {
    // CDATA sections render their own data, everything else
    // renders the place holder for the children
    if (Text.CDATA_SECTION_NODE == sourceNode.getNodeType())
    {
      // CDATA content is emitted as the fragment itself; every other node type gets the children
      // place-holder comment, which is where its children are inserted.
      return ((Text) sourceNode).getData();
    }
    return getChildrenPlaceHolderMarker();
  }

  /**
   * Returns the ancestor node's renderer only if it is a different object and a different class,
   * and if its renderer type is strictly greater than this one's; otherwise returns null. A
   * renderer of type DESIGN_TIME_NO_RENDERER is therefore never chosen as an ancestor.
   */
  public DesignTimeRenderer getAncestorRenderer(DesignTimeDocumentContext docContext, Node sourceNode)
  {
    Node ancestorSourceNode = getAncestorNode(docContext, sourceNode);

    DesignTimeRenderer ancestorRenderer =
      docContext.findDesignTimeRenderer(ancestorSourceNode);

    if (ancestorRenderer != null
        && ancestorRenderer != this
        && ancestorRenderer.getClass() != this.getClass()
        && ancestorRenderer.getRendererType() >  getRendererType())
    {
      return ancestorRenderer;
    }

    return null;
  }

  public Node getAncestorNode(DesignTimeDocumentContext docContext, Node sourceNode)
  {
    // peekAttribute reads the node recorded under ANCESTOR_RENDERER_SOURCE. That node is used only
    // when isAncestor accepts it for sourceNode; in every other case, including when no node is
    // recorded, the traversal parent is returned.
    Node ancestorSourceNode =
       (Node)docContext.peekAttribute(ANCESTOR_RENDERER_SOURCE);

    if (ancestorSourceNode != null)
    {
      if (XmlDomUtils.isAncestor(docContext.getXmlView().getTreeTraversal(),
                                 sourceNode,
                                 ancestorSourceNode))
      {
        return ancestorSourceNode;
      }
      return docContext.getXmlView().getTreeTraversal().getParentNode(sourceNode);
      
    }
    return docContext.getXmlView().getTreeTraversal().getParentNode(sourceNode);
  }

  public boolean renderAsAncestor(
    DesignTimeDocumentContext docContext,
    Node foreignSourceNode,
    boolean boundRegion)
  {
    // Default hook: the base renderer never renders as an ancestor of foreign nodes.
    return false;
  }

  /**
   * No-op hook that subclasses can override to process the view document for a source node.
   */
  public void process(
    DesignTimeDocumentContext docContext,
    OViewDocument viewDocument,
    Node sourceNode,
    Object sourceObject)
  {
  }

  /**
   * No-op hook that subclasses can override after mapping, receiving the map from addresses to
   * view nodes.
   */
  public void postMap(
    DesignTimeDocumentContext docContext,
    OViewDocument viewDocument,
    Node sourceNode,
    Map<String, List<ONode>> addressedNodesMap)
  {
  }

  public int getRendererType()
  {
    // Type 0 is the lowest rank in the > comparison made by getAncestorRenderer.
    return DESIGN_TIME_NO_RENDERER;
  }

  /**
   * Get the id for the specified node
   */
  final public String getNodeId(Node sourceNode)
  {
    // For example, an address of 12 gives "dte_12". mapChildren later keeps only the text after
    // the last underscore, which recovers "12".
    String nodeId = "dte_" + DesignTimeUtil.getAddress(sourceNode);
    return nodeId;
  }

  final public String getChildrenPlaceHolderMarker()
  {
    return CHILDREN_PLACE_HOLDER_MARKER;
  }

  final public String getBeforeMarker(Node sourceNode)
  {
    // For example, this yields DT_MARKER_PREFIX followed by "<!-- oracle.DTE.BEFORE : dte_12 -->".
    // The comment text then starts with BEFORE_MARKER_PREFIX, which is the prefix mapChildren
    // tests for.
    return DT_MARKER_PREFIX+"<!--"+BEFORE_MARKER_PREFIX+getNodeId(sourceNode) + " -->";
  }

  final public String getAfterMarker(Node sourceNode)
  {
    // Same form as the before marker, with the node name appended, e.g. "... dte_12 div -->".
    // mapChildren checks only the prefix and pops its stack, so the trailing name does not affect
    // mapping.
    return DT_MARKER_PREFIX+"<!--"+AFTER_MARKER_PREFIX+getNodeId(sourceNode) + " " + getNodeMarker(sourceNode) + " -->";
  }

  final public String getBeginRendererMarker(Node sourceNode)
  {
    // The runtime class name goes into the marker so that mapChildren can look the renderer up by
    // name with docContext.getRenderer.
    String dtrClassName = this.getClass().getName();
    return DT_MARKER_PREFIX+"<!--"+BEGIN_RENDERER_PREFIX+dtrClassName + " -->";
  }

  final public String getEndRendererMarker(Node sourceNode)
  {
    // Matches the begin marker, with the node name added after the class name.
    String dtrClassName = this.getClass().getName();
    return DT_MARKER_PREFIX+"<!--"+END_RENDERER_PREFIX+dtrClassName + " " + getNodeMarker(sourceNode) + " -->";
  }

  final protected String getBeginPreludeMarker()
  {
    // The prelude and coda markers carry no DT_MARKER_PREFIX and no node information; their
    // constants include surrounding spaces.
    return "<!--" + BEGIN_PRELUDE_MARKER + "-->";
  }

  final protected String getEndPreludeMarker()
  {
    return "<!--" + END_PRELUDE_MARKER + "-->";
  }

  final protected String getBeginCodaMarker()
  {
    return "<!--" + BEGIN_CODA_MARKER + "-->";
  }

  final protected String getEndCodaMarker()
  {
    return "<!--" + END_CODA_MARKER + "-->";
  }

  final protected TextRenderInterface getTextRenderInterface(
    HttpServletRequest servletRequest)
  {
    // The TextRenderInterface must be stored on the request under TEXT_RENDER_INTERFACE_ATTRIBUTE
    // before any render method runs. If it is absent, the cast yields null and the following call
    // throws NullPointerException.
    return (TextRenderInterface)
      servletRequest.getAttribute(TEXT_RENDER_INTERFACE_ATTRIBUTE);
  }

  public void renderMarker(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    HttpServletRequest servletRequest,
    HttpServletResponse servletResponse,
    String marker)
  {
    // This method and the render methods below only forward to the request's TextRenderInterface,
    // adding no logic of their own.
    TextRenderInterface textRenderInterface = getTextRenderInterface(servletRequest);
    textRenderInterface.renderMarker(docContext, renderContext,
                                     servletRequest, servletResponse,
                                     marker);
  }

  public void renderTemplateText(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    HttpServletRequest servletRequest,
    HttpServletResponse servletResponse,
    boolean begin)
  {
    TextRenderInterface textRenderInterface = getTextRenderInterface(servletRequest);
    // The begin flag tells the text renderer whether this is the opening or closing template-text
    // call.
    textRenderInterface.renderTemplateText(docContext, renderContext,
                                           servletRequest, servletResponse,
                                           begin);
  }
  
  public void renderMarkup(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    HttpServletRequest servletRequest,
    HttpServletResponse servletResponse,
    String dtMarkup)
  {
    TextRenderInterface textRenderInterface = getTextRenderInterface(servletRequest);
    textRenderInterface.renderMarkup(docContext, renderContext,
                                     servletRequest, servletResponse,
                                     dtMarkup);
  }

  public void renderELExpression(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    HttpServletRequest servletRequest,
    HttpServletResponse servletResponse,
    String elExpression)
  {
    TextRenderInterface textRenderInterface = getTextRenderInterface(servletRequest);
    textRenderInterface.renderELExpression(docContext, renderContext,
                                           servletRequest, servletResponse,
                                           elExpression);
  }

  public void flushRenderedText(
    DesignTimeDocumentContext docContext,
    RenderContext renderContext,
    HttpServletRequest servletRequest,
    HttpServletResponse servletResponse)
  {
    TextRenderInterface textRenderInterface = getTextRenderInterface(servletRequest);
    // Asks the text renderer to flush any text it has buffered for this context.
    textRenderInterface.flushText(docContext, renderContext, servletRequest, servletResponse);
  }

  public static DesignTimeRenderer getMappingRenderer(DesignTimeDocumentContext docContext)
  {
    // Returns the renderer most recently set by the second pass of mapChildren.
    return docContext.getMappingRenderer();
  }

  public void map(
    DesignTimeDocumentContext docContext,
    OViewDocument viewDocument,
    ONode viewNode)
  {

    // first, map its children, then map me
    mapChildren(docContext, viewDocument, viewNode);

    _handleImgUseMapNameMap(docContext, viewDocument, viewNode);
  }
  
  public void mapChildren(
    DesignTimeDocumentContext docContext,
    OViewDocument jspViewDocument,
    ONode jspViewNode)
  {

    // Nodes that cannot have children, or that have none, need no mapping.
    if (!jspViewNode.mayHaveChildren())
      return;

    if (jspViewNode.getChildCount() > 0)
    {
      // look for maps in any markers in the children
      NodeIterator iter = 
        jspViewDocument.createNodeIterator(jspViewNode, null, true);

      // Loop through the children and look for
      // begin/end markers;
      // a stack to 'accumulate' nodes between the
      // begin and end markers
      Stack addresses = new Stack();
      // The stack holds addresses of BEFORE markers whose AFTER has not yet been seen, and every
      // other view node is mapped to each address on it. For example, with BEFORE dte_3, BEFORE
      // dte_7, span, AFTER, text: the span maps to 3 and 7, and the text maps to 3 only.
      ONode jspViewNodeChild = null;
      while ((jspViewNodeChild = iter.nextNode()) != null)
      {
        // comment content
        if (jspViewNodeChild.getOContentType() == 3)
        {
          // Comments whose text matches none of the four prefixes fall through and are mapped like
          // any other node.
          String comment = ((OCommentContent)jspViewNodeChild).getText();
          // look for DTE markers

          if (comment.startsWith(AFTER_MARKER_PREFIX))
          {
            // we found the end for the top of the stack
            if (addresses.size() != 0)
              addresses.pop();
            // A stray AFTER marker on an empty stack is ignored. The continue keeps marker
            // comments themselves out of the mapping.
            continue;
          }
          else if (comment.startsWith(BEFORE_MARKER_PREFIX))
          {
            // Takes the text after the prefix and trims it, then keeps only what follows the last
            // underscore. For example, " oracle.DTE.BEFORE : dte_12 " becomes "dte_12" and then
            // "12".
            String address = comment.substring(comment.indexOf(BEFORE_MARKER_PREFIX)
                                               + BEFORE_MARKER_PREFIX.length()).trim();
            if (address != null)
            {
              int indexOfEndofPrefix = address.lastIndexOf("_");
              if (indexOfEndofPrefix != -1)
              {
                    address = address.substring(indexOfEndofPrefix + 1);
              }

              // got the address, so push it onto the stack
              addresses.push(address);
            }
            continue;
          }

          else if (comment.startsWith(BEGIN_RENDERER_PREFIX))
          {
            // Don't map this node for a DTR if the DTE is decorating
            continue;
          }
          else if (comment.startsWith(END_RENDERER_PREFIX))
          {
            // Don't map this node for a DTR if the DTE is decorating
            continue;
          }
          
        }
        // not a marker, so put it into all of the tables that have
        //  been defined between a BEFORE/AFTER pair
        else if (jspViewNodeChild.getName().equals("span"))
        {
          // A span carrying the template-text attribute is registered under that attribute's
          // value, and is still mapped to the open addresses below.
          String placeHolderAddress = 
            PerfUtils.getNodeAttributeValueNoDefaulting(jspViewNodeChild,
              TEMPLATE_TEXT_PLACE_HOLDER);
          if (placeHolderAddress != null)
          {
            docContext.addTemplateTextPlaceHolder(placeHolderAddress, jspViewNodeChild);
          }
        }

        if (addresses.size() != 0)  // any addresses?
        {
          Iterator addressesIter = addresses.iterator();
          while (addressesIter.hasNext())
          {
            String address = (String)addressesIter.next();
            docContext.mapViewNode(address, jspViewDocument, jspViewNodeChild);
          }   // end of loop going through addresses
        }   // end of check for addresses
      }   // end of loop going through viewNodes

      // detach the iterator and create a new one for the second pass

      iter.detach();
      // The iterator is detached and a new one created so the second pass starts again from the
      // first child.
      iter = jspViewDocument.createNodeIterator(jspViewNode, null, true);

      String rendererName = null;
      
      while ((jspViewNodeChild = iter.nextNode()) != null)
      {
        // look for DTR markers
        if (ModelQueryUtils.isCommentNode(jspViewNodeChild))
        {
          String comment = ((OCommentContent)jspViewNodeChild).getText();

          if (comment.startsWith(BEGIN_RENDERER_PREFIX))
          {
            // get the name of the renderer class
            // and make it the current mapping renderer
            int lastIndex = comment.lastIndexOf(BEGIN_RENDERER_PREFIX);
            // The name runs from after the prefix to the end, or up to a later repeat of the
            // prefix if one exists. For example, " oracle.DTR.BEGIN : a.b.C " gives "a.b.C" after
            // the trim below.
            int end = comment.length();
            if (lastIndex != 0)
            {
              end = lastIndex;
            }
            rendererName = comment.substring(BEGIN_RENDERER_PREFIX.length(), end);

            // A class name with no registered renderer falls back to the default INSTANCE.
            DesignTimeRenderer dtr = docContext.getRenderer(rendererName.trim());
            if (dtr == null)
            {
              dtr = DesignTimeRenderer.getInstance();  // get the default
            }

            // initialize the current mapping renderer
            docContext.setMappingRenderer(dtr);
            continue;
          }
          else if (comment.startsWith(END_RENDERER_PREFIX))
          {
            // clear the current mapping renderer
            docContext.setMappingRenderer(null);
            // The END marker clears the current mapping renderer so that it does not apply past
            // its bracket.
            continue;
          }

          else if (comment.startsWith(BEFORE_MARKER_PREFIX)
                   ||
                   comment.startsWith(AFTER_MARKER_PREFIX))
          {
            // don't map this node from a DTR if the DTE is decorating
            continue;
          }
         }
        // Make sure that all the nodes have the DTE info, 
        // so send the node to the renderer 
        DesignTimeRenderer dtr = 
          getMappingRenderer(docContext);

        // Every non-marker node is passed to the current mapping renderer, whose map then handles
        // that node's own children and img or map entries.
        dtr.map(docContext, jspViewDocument, jspViewNodeChild);
      }

      // The iterator is detached once the second pass ends.
      iter.detach();
    }
  }

  protected boolean childNotRendered(
      DesignTimeDocumentContext docContext,
      Node sourceNode,
      Node sourceNodeChild)
  {
      // all children are rendered by default
      return false;
  }

  /*
   * Get the fragment to use as a container for children
   */
  protected static String getContainerFragment()
  {
    // Delegates to DesignTimeMarkup for the fragment that contains children.
    return DesignTimeMarkup.getContainerFragment();
  }

  /*
   * Return the fragment to use for a jsp include wrapper
   */
  protected static String getIncludeWrapperFragment()
  {
    // Delegates to DesignTimeMarkup; createIncludeDecorator wraps include output in this fragment.
    return DesignTimeMarkup.getIncludeWrapperFragment();
  }

  //
  // Get the URI of the actual page we are executing;
  // for an include, this is the URI of the included page
  // 

  public static String getExecutedURI(HttpServletRequest servletRequest)
  {
    // When the dispatcher type attribute equals "include", the servlet include request URI is
    // returned, i.e. the included page. Any other value, or none, returns the request URI itself.
    String type = (String)servletRequest.getAttribute("oracle.jdev.webapp.DISPATCHER_TYPE");
    String uri = servletRequest.getRequestURI();
    if ("include".equals(type))
    {
      uri = (String)servletRequest.getAttribute("javax.servlet.include.request_uri");
    }
    return uri;
  }

  //
  // Utility methods
  //

  public String getNodeIcon(
    DesignTimeDocumentContext docContext,
    Node sourceNode)
  {
    // Resolution order: the metadata small icon, or the generic icon if there is none. That path
    // is mapped through getDefinedImage, then through the web app's resource URL, and finally
    // through the generic icon's defined image. A MalformedURLException leaves nodeIcon null, so
    // the generic fallback is used.
    String sourceNodeIconURI =
      XmlMetadataMethods.getSmallIcon(DesignTimeUtil.getWebAppMetadataResolver(docContext).getMetadataEvaluator(),
                    docContext.getXmlView().getNodeXmlKey(sourceNode), null);

    if (sourceNodeIconURI == null)
    {
      sourceNodeIconURI = _getNodeGenericIcon();
    }
    
    String nodeIcon = DesignTimeUtil.getDefinedImage(sourceNodeIconURI);
    if (nodeIcon == null)
    {
      try
      {
        URL nodeIconURL = docContext.getDesignTimeWebApp().getResource(sourceNodeIconURI);
        if (nodeIconURL != null)
          nodeIcon = nodeIconURL.toExternalForm();
      }
      catch (MalformedURLException e) { MalformedURLException e1 = null; }
      if (nodeIcon == null)
        nodeIcon = DesignTimeUtil.getDefinedImage(_getNodeGenericIcon());
    }
    return nodeIcon;
  }

  private String _getNodeGenericIcon()
  {
    // Fixed resource path of the generic icon used when metadata gives no icon or the icon cannot
    // be resolved.
    return "/oracle/ideimpl/icons/images/palette/jsp.gif";
  }

  /**
   * Returns true for DOCTYPE text nodes (the same uppercase test as canRenderChild), for comment
   * nodes, and for nodes whose traversal parent is a scripting element or a JSP comment element.
   * createRenderContext returns null for all of these.
   */
  private static boolean _skip(
    DesignTimeDocumentContext docContext,
    Node sourceNode)
  {
    // if it is a DOCTYPE, don't create a render context
    if (sourceNode.getNodeType() == Text.TEXT_NODE)
    {
      String data = ((Text)sourceNode).getData();

      // make sure the text node is not a DOCTYPE node
      if (data.toUpperCase().startsWith("<!DOCTYPE "))
      {
        return true;
      }
    }

    // if it is a comment, don't create a render context
    if (ModelQueryUtils.isCommentNode(sourceNode))
    {
      return true;
    }
    
    // If the source node is a child of a scripting element
    // or a JSP comment, don't create a render context
    Node parent = docContext.getXmlView().getTreeTraversal().getParentNode(sourceNode);
    if (DesignTimeUtil.isScriptingElement(parent))
      return true;
    
    if (DesignTimeUtil.isJSPCommentElement(parent))
    {
      return true;
    }
    
    return false;
  }
  
  /**
   * For an img element with usemap "#nav", the text after the first character, "nav", is recorded.
   * For a map element named "nav", the name is recorded as-is, so both sides share the key "nav".
   * Other elements are ignored.
   */
  private static void _handleImgUseMapNameMap(DesignTimeDocumentContext docContext, OViewDocument viewDocument, ONode viewNode)
  {
    String name = viewNode.getName();
    if (HtmlMetadataKeys.IMG_EL_NAME.equals(name))
    {
      String useMapValue = PerfUtils.getNodeAttributeValueNoDefaulting(viewNode, "usemap");
      // The null and empty checks ensure there is a character to strip before substring(1) runs.
      if (useMapValue != null && !useMapValue.isEmpty())
      {
        // strip the leading '#'
        docContext.addImgUseMapValueViewNodes(useMapValue.substring(1), viewNode, viewDocument);
      }
    }
    else if (HtmlMetadataKeys.MAP_EL_NAME.equals(name))
    {
      String mapName = PerfUtils.getNodeAttributeValueNoDefaulting(viewNode, "name");
      if (mapName != null)
      {
        docContext.addMapNameToViewNode(mapName, viewNode, viewDocument);
      }
    }                                                             
  }
  
  private static String getNodeMarker(Node node)
  {
    // A null node, or a null node name, gives an empty string so that the marker concatenation
    // never contains "null".
    if (node == null)
    {
      return "";
    }
    String text = node.getNodeName();
    if (text == null)
    {
      text = "";
    }
    return text;
  }
  
  private static boolean _isAlwaysExecuteNodePresent(TreeTraversal traversal, WebAppMetadataResolver resolver, Node parentNode)
  {
    // Depth-first search of the whole subtree below parentNode, not including parentNode itself.
    // It stops and returns true at the first node for which alwaysExecute holds.
    for (Node ch = traversal.getFirstChild(parentNode); ch != null; ch = traversal.getNextSibling(ch))
    {
      if ((resolver.alwaysExecute(ch)) || (_isAlwaysExecuteNodePresent(traversal, resolver, ch)))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Renderer ranks compared with > in getAncestorRenderer, so action (4) outranks element (2),
   * element outranks icon (1), and icon outranks none (0).
   */
  public static final int DESIGN_TIME_NO_RENDERER = 0;
  public static final int DESIGN_TIME_ICON_RENDERER = 1;
  public static final int DESIGN_TIME_ELEMENT_RENDERER = 2;
  public static final int DESIGN_TIME_ACTION_RENDERER = 4;

  // the key for retrieving the TextRenderInterface from the ServletRequest
  public static final String TEXT_RENDER_INTERFACE_ATTRIBUTE =
    "DesignTimeRenderer.TextRenderInterface";

  //
  // marker prefix for all marker types
  //
  public static final String DT_MARKER_PREFIX = "<?dte ?>";
  /**
   * Leading text shared by the BEFORE, AFTER, BEGIN and END marker prefixes below.
   */
  public static final String COMMON_MARKER_PREFIX = " oracle.";

  //
  // markers to note Design Time Elements
  // BEFORE and AFTER markers bracket a Design Time Element
  //
  public static final String BEFORE_MARKER_PREFIX =
    " oracle.DTE.BEFORE : ";

  /**
   * The marker comments are written as "<!--" followed by these prefixes, so the leading space
   * becomes part of the comment text that mapChildren tests with startsWith.
   */
  public static final String AFTER_MARKER_PREFIX =
    " oracle.DTE.AFTER : ";

  //
  // markers to note Design Time Renderers
  //
  public static final String BEGIN_RENDERER_PREFIX =
    " oracle.DTR.BEGIN : ";

  /**
   * The END marker also carries the class and node name, but mapChildren checks only this prefix
   * before clearing the mapping renderer.
   */
  public static final String END_RENDERER_PREFIX =
    " oracle.DTR.END : ";
  
  // The attribute on template text elements that
  // marks them as place holders
  public static final String TEMPLATE_TEXT_PLACE_HOLDER =
    "template_text_place_holder";

  //
  // other markers
  //
  
  // the marker in the html for the place to put children
  public static final String CHILDREN_PLACE_HOLDER_MARKER =
  "<!-- oracle.DTE.CHILDREN -->";  // place for children

  //
  // aligned with space in the fragment for looking for this marker
  //
  public static final String BEGIN_PRELUDE_MARKER =
  " oracle.DTE.PRELUDE.BEGIN ";

  /**
   * Like the begin marker, this is wrapped in "<!--" and "-->" with no space added, so its own
   * spaces sit next to the comment delimiters.
   */
  public static final String END_PRELUDE_MARKER =
  " oracle.DTE.PRELUDE.END ";

  public static final String BEGIN_CODA_MARKER =
  " oracle.DTE.CODA.BEGIN ";

  /**
   * The coda markers use the same spacing rules as the prelude markers.
   */
  public static final String END_CODA_MARKER =
  " oracle.DTE.CODA.END ";

  // The document context attribute holding the ancestor renderer's source node

  public static final String ANCESTOR_RENDERER_SOURCE = "ancestor_renderer_source";

  public static final String CHILDREN_PLACE_HOLDER = "dte_insertion";

  // The Markup used for invisible elements
  public static final String INVISIBLE_VIEW_FRAGMENT =
    DesignTimeMarkup.getInvisibleViewFragment();

  // design time substitutes for special characters
  
  public static final String NBSP_DESIGN_TIME = "oracle.dte.nbsp";
  /**
   * Each design-time substitute name is paired with a pattern for the special character and one
   * for the substitute.
   */
  public static final String HASH_DESIGN_TIME = "oracle.dte.hash";
  public static final String BRACE_DESIGN_TIME = "oracle.dte.brace";
  public static final String LEFT_DESIGN_TIME = "oracle.dte.left";
  public static final String RIGHT_DESIGN_TIME = "oracle.dte.right";
  public static final String DQUOTE_DESIGN_TIME = "oracle.dte.DQUOTE";
  
  /**
   * Only the design-time pattern is defined for the non-breaking-space substitute; no pattern for
   * the source character appears here.
   */
  public static final Pattern NBSP_DESIGN_TIME_PATTERN = Pattern.compile(NBSP_DESIGN_TIME, Pattern.LITERAL);
  
  public static final Pattern HASH_PATTERN = Pattern.compile("#", Pattern.LITERAL);
  public static final Pattern HASH_DESIGN_TIME_PATTERN = Pattern.compile(HASH_DESIGN_TIME, Pattern.LITERAL);
  
  /**
   * Pattern.LITERAL makes "{" compile as a plain character; as a regex on its own it is a dangling
   * metacharacter and would fail to compile.
   */
  public static final Pattern BRACE_PATTERN = Pattern.compile("{", Pattern.LITERAL);
  public static final Pattern BRACE_DESIGN_TIME_PATTERN = Pattern.compile(BRACE_DESIGN_TIME, Pattern.LITERAL);
  
  public static final Pattern LEFT_PATTERN = Pattern.compile("<", Pattern.LITERAL);
  public static final Pattern LEFT_DESIGN_TIME_PATTERN = Pattern.compile(LEFT_DESIGN_TIME, Pattern.LITERAL);
  
  public static final Pattern RIGHT_PATTERN = Pattern.compile(">", Pattern.LITERAL);
  public static final Pattern RIGHT_DESIGN_TIME_PATTERN = Pattern.compile(RIGHT_DESIGN_TIME, Pattern.LITERAL);
     
  /**
   * LITERAL also keeps the substitute names matching exactly, so their dots are matched literally
   * and not as any character.
   */
  public static final Pattern DQUOTE_PATTERN = Pattern.compile("\"", Pattern.LITERAL);
  public static final Pattern DQUOTE_DESIGN_TIME_PATTERN = Pattern.compile(DQUOTE_DESIGN_TIME, Pattern.LITERAL);

  public static final String CUSTOM_SOURCE_NODE = "oracle.custom.sourcenode";

  public static final String TEMPLATE_VIEW_NODE = "oracle.template.viewnode";
  
  public static final short ADDRESSED_USED_NODE = 14;
  public static final short MAPPING_FROZEN_NODE = 14;
  
  /**
   * Shared default renderer. It is declared last, so every constant above is initialised when it
   * is constructed.
   */
  public static final DesignTimeRenderer INSTANCE = new DesignTimeRenderer();
}
