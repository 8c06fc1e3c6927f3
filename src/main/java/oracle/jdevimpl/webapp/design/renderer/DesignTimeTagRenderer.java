package oracle.jdevimpl.webapp.design.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.metadata.DerivedXmlKey;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.jdeveloper.webapp.design.RenderAsIncludeProvider;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.design.DesignTimeMarkup;
import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderAsIncludeProviderRenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.RendererRenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.IncludeSensitiveDecoratorAdapter;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.SimpleONodeProcessorDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.SubNodeEditableDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.WrapperMarkupDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.WrapperMarkupONodeProcessor;
import oracle.jdevimpl.webapp.design.renderer.context.filters.CustomVisualizationFilter;
import oracle.jdevimpl.webapp.design.renderer.context.filters.IncludeSensitiveFilter;
import oracle.jdevimpl.webapp.design.renderer.context.filters.OnErrorFilter;
import oracle.jdevimpl.webapp.design.renderer.context.filters.PartialRefreshFilter;
import oracle.jdevimpl.webapp.design.renderer.context.filters.ShowHideFilter;
import oracle.jdevimpl.webapp.design.renderer.el.ELUtils;
import oracle.jdevimpl.webapp.design.renderer.el.ValueAdapter;
import oracle.jdevimpl.webapp.design.renderer.el.valueadapters.FallbackValueAdapter;
import oracle.jdevimpl.webapp.design.renderer.el.valueadapters.SimpleStandbyValueProvider;
import oracle.jdevimpl.webapp.design.renderer.el.valueadapters.StandbyValueAdapter;
import oracle.jdevimpl.webapp.design.renderer.utils.RenderUtils;
import oracle.jdevimpl.webapp.design.util.DebugUtil;
import oracle.jdevimpl.webapp.design.util.DesignTimeWebAppMetadataUtils;
import oracle.jdevimpl.webapp.design.util.PerfUtils;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleDeclaration;
import oracle.jdevimpl.webapp.util.XMLFragmentParser;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A basic implementation of a DesignTimeRenderer that knows how to render a
 * node as an custom tag.
 * <p>
 * The class delegates the actual tag rendering to a TagRenderInterface.
 * Tag-like technologies e.g. JSF tags, ADF tags, Struts tags, etc.
 * provide a TagRenderInterface, installed as a configuration attribute of
 * the docContext, that knows how to start and stop a tag, 
 * set attributes on the tag, etc for the specific technology.
 * <p>
 */
public class DesignTimeTagRenderer
  extends DesignTimeIconRenderer
{
  public static final String DEFAULT_TAG_RENDERER_ATTRIBUTE =
    "DesignTimeTagRenderer.DEFAULT_ACTION_RENDERER";

  public static final String TAG_RENDER_INTERFACE_ATTRIBUTE =
    "DesignTimeTagRenderer.TagRenderInterface";

  /**
   * Constructor
   */
  protected DesignTimeTagRenderer()
  {
  }

  /**
   * @return the tag renderer type
   * @see DesignTimeContentRenderer
   */
  public final int getRendererType()
  {
    return 4;
  }
  
  /**
   * By default, does not render child place holders
   * @param docContext Design time context.
   * @param sourceNode the Node being interrogated.
   * @param sourceNodeChild one of the children ot the Node being interrogated.
   * @return true if we can render a child place holder.
   */
  public boolean canRenderChildPlaceHolder(DesignTimeDocumentContext docContext,
                                           Node sourceNode,
                                           Node sourceNodeChild)
  {
    return false;
  }

  /**
   * By default, does not renderAsAncestor.
   * @param docContext Design time context.
   * @param sourceNode Node we're interested in
   * @param cssAliasing css aliasing flag
   */
  @Override
  public boolean renderAsAncestor(DesignTimeDocumentContext docContext,
                                  Node sourceNode, 
                                  boolean cssAliasing)
  {
    return false;
  }
    
  /**
   * Get the TagRenderInterface from the DocumentContext configuration
   * attributes.
   * @param docContext Design time context.
   * @return the TagRenderInterface implementation for this rendering.
   */
  protected final TagRenderInterface getRenderContextInterface(DesignTimeDocumentContext docContext)
  {
    return (TagRenderInterface)
      docContext.getConfigurationAttribute(TAG_RENDER_INTERFACE_ATTRIBUTE);
  }

  /**
   * Get the TagRenderInterface from the request attributes.
   * @param servletRequest the current request
   * @return the TagRenderInterface implementation for this rendering.
   */
  protected final TagRenderInterface getTagRenderInterface(HttpServletRequest servletRequest)
  {
    return (TagRenderInterface)
      servletRequest.getAttribute(TAG_RENDER_INTERFACE_ATTRIBUTE);
  }

  /**
   * Determine whether or not we can render the node as a tag.  This is done by
   * calling the canRenderTag() function on the TagRenderInterface installed
   * in the docContext.
   * 
   * @param docContext
   * @param sourceNode will check if TagRender can render this.
   * @return true iff we can render the sourceNode.
   */
  public boolean canRender(DesignTimeDocumentContext docContext, 
                           Node sourceNode)
  {
    return getRenderContextInterface(docContext).canRenderTag(docContext, sourceNode);
  }

  /**
   * Create a TagRendererRenderContext
   * 
   * @param docContext
   * @param sourceNode
   * @return a new TagRendererRenderContext
   * @see RendererRenderContext
   * @see TagRendererRenderContext
   */
  protected RendererRenderContext createRendererRenderContext(
    DesignTimeDocumentContext docContext, Node sourceNode)
  {
    return
      getRenderContextInterface(docContext).
        createTagRendererRenderContext(docContext, this, sourceNode);
  }

  /**
   * Create an alternate rendering context, using the TagRenderInterface created
   * rendering context.
   * 
   * @param docContext
   * @param sourceRenderer
   * @param sourceNode
   * @param contextType
   * @param alternateNode
   * @param alternateRenderLevel
   * @return
   */
  public RenderContext createAlternateRenderContext(
    DesignTimeDocumentContext docContext,
    DesignTimeRenderer sourceRenderer,
    Node sourceNode,
    RenderContext.ContextType contextType,
    Node alternateNode,
    int alternateRenderLevel)
  {
    return getRenderContextInterface(docContext).
      createAlternateTagRendererRenderContext(docContext,
                                              sourceRenderer,
                                              sourceNode,
                                              contextType,
                                              this,
                                              alternateNode,
                                              alternateRenderLevel);
  }

  /**
   * Create render contexts for any children of a render context.
   * 
   * Try to ask the TagRenderInterface to provide the children,
   * then do the normal DesignTimeContentRenderer stuff, which understands
   * how to ask other associated renderers.
   * 
   * @param docContext
   * @param renderContext
   * @see DesignTimeContentRenderer
   * @see TagRenderInterface.createChildrenTagRenderContexts
   */
  public void createChildrenRenderContexts(DesignTimeDocumentContext docContext,
                                           RenderContext renderContext)
  {
    // give the TagRenderer first shot at the children
    if (getRenderContextInterface(docContext).createChildrenTagRenderContexts(docContext, renderContext))
    {
      return;
    }
    
    // get fake child but do not render if rendering the children of a tag
    // be cause if we do then we end up with a fake child and a child from the
    // markup source.  Generally this is not what is we want.  Rich:select is
    // a good example of this.
    Node sourceNode = renderContext.getNode();
    // If the node does not allow children then don't even attempt
    // to create the fake child... it's useless.
    if (docContext.getXmlView().getXmlMetadataResolver().allowsChildren(sourceNode)) {
      // A fake child is added only when the node allows children, is an empty container and is not
      // rendered as an include. Otherwise it would duplicate real or included content.
      if (addFakeChild(docContext, sourceNode)) {  
        Node fakeChildNode = getFakeChildNode(docContext, sourceNode);
        if (fakeChildNode != null) {  
          RenderContext fakeChildRenderContext =
            createFakeChildRenderContext(docContext, sourceNode, fakeChildNode);
          // The fake child is added before the inherited children. It therefore precedes any
          // contexts the superclass creates.
          renderContext.addChild(fakeChildRenderContext);
        }
      }
    }
    
    // otherwise fall back on the normal olid stuff
    super.createChildrenRenderContexts(docContext, renderContext);
  }

  /**
   * Render the tag using the TagRenderInterface installed in the docContext.
   * 
   * @param docContext
   * @param renderContext
   * @param servletRequest
   * @param servletResponse
   * @return RenderContext.RenderResult.CONTINUE, if the sourceNode could not be rendered for some reason.
   * @see TagRenderInterface
   */
  public RenderContext.RenderResult render(DesignTimeDocumentContext docContext,
                                           RendererRenderContext renderContext,
                                           HttpServletRequest servletRequest,
                                           HttpServletResponse servletResponse)
  {
    // get our TagRenderInterface
    TagRenderInterface tagRenderInterface = getTagRenderInterface(servletRequest);
    
    try
    {
      // initialize the tag with the TagRenderInterface
      Object tag = tagRenderInterface.initializeTag(docContext, renderContext, servletRequest, servletResponse);

      // once the tag is initialized, set the attributes
      try
      {
        // if this is a context created to render as a standin, then we can do
        // the attribute setting.  If this is a context not created as a 
        // standin, then we did so to have another dom level.  In this case, we
        // cannot call getRenderer here because it will find this renderer not 
        // the correct, alternate one.

        DesignTimeTagRenderer dtr =
          (DesignTimeTagRenderer)renderContext.getActionRenderer();
        // Only a NODE context gets the full treatment: alternates, fallbacks and the
        // required-attribute check. Alternate or fake contexts copy the markup attributes as they
        // are and can never raise MissingRequiredTagAttributesException.
        if (renderContext.getType() == RenderContext.ContextType.NODE)
        {
          // set the attributes for the tag
          dtr.setTagAttributes(docContext,
                               renderContext,
                               servletRequest,
                               tag);
        }
        else
        {
          dtr.setTagAttributesFromNode(docContext,
                                       renderContext,
                                       servletRequest,
                                       tag);
        }
        // now do the actual render.
        return tagRenderInterface.renderTag(docContext, renderContext, servletRequest, servletResponse, tag);
      }
      catch (MissingRequiredTagAttributesException mtae)
      {
        docContext.logMessage(
          renderContext.getNode(),
          DesignTimeMessagesArb.format(
            30,
            renderContext.getQualifiedNodeName(),
            mtae.getLocalizedMessage()));
        // A missing required attribute skips rendering this tag but still lets the surrounding
        // page render.
        return RenderContext.RenderResult.CONTINUE;
      }
      finally
      {
        // The tag is released on every path once it has been initialized: a normal render, a
        // missing attribute, or any other exception.
        tagRenderInterface.releaseTag(docContext, renderContext, servletRequest, servletResponse, tag);
      }
    }
    catch (Throwable throwable)
    {
      DebugUtil.logSevereThrowable(docContext, "Error in render", throwable);
      docContext.logMessage(
        renderContext.getNode(),
        DesignTimeMessagesArb.format(
          17,
          renderContext.getQualifiedNodeName(),
          getExecutedURI(servletRequest)), throwable);
    }

    return RenderContext.RenderResult.CONTINUE;
  }

  // Decorator used to box in children of an node when box to show those or 
  // children is true
  private static final Decorator CHILDREN_BORDER_WRAPPER =
    new IncludeSensitiveDecoratorAdapter(
      new WrapperMarkupDecorator(
        true,
        DesignTimeMarkup.getChildrenWrapperFragment()));

  // Decorator used to box in an included node by a region tag (idt:region)
  private static final Decorator INCLUDE_BORDER_WRAPPER =
    new IncludeSensitiveDecoratorAdapter(
      new SimpleONodeProcessorDecorator(
        new IncludeBorderONodeProcessor()));

  /**
   * Create a render context for the sourceNode.
   * <p> We first look to see if we should render as an icon.  Otherwise we
   * check for an include, an alternate element or render-only-children, and
   * fall back on a TagRendererRenderContext.
   * <p>
   * Once we have a render context for the sourceNode we check for children-type
   * metadata to create a custom parent context.  If one exists now we have
   * to reparent the rendercontext for the sourceNode so the custom parent.
   * <p>
   * We then do the normal filter stuff before returning to context.
   * 
   * @param docContext
   * @param sourceNode
   * @return renderContext for the sourceNode.
   */
  public RenderContext createRenderContext(DesignTimeDocumentContext docContext,
                                           Node sourceNode)
  {
    // Don't render the node if it is not rendered
    if (notRendered(docContext, sourceNode))
    {
      // A null context means nothing at all is rendered for this node, not even an icon.
      return null;
    }

    // the sourceNode should be rendered as an icon, do the work.
    if (DesignTimeWebAppMetadataUtils.renderAsIcon(docContext, sourceNode))
    {
      // The icon path returns early. Decorators and the standard filters are not applied here;
      // only the custom-visualization filter is added, and only to the icon context.
      RenderContext renderContext =
        createIconRenderContext(docContext, sourceNode.getParentNode(),
                                sourceNode);
      // the sourceNode has some sort of custom visualization, add a filter to let
      // DesignTimeIconRenderer do it's work before user written code for this node
      if (DesignTimeWebAppMetadataUtils.usesCustomVisualization(docContext, sourceNode))
      {
        renderContext.addFilter(CustomVisualizationFilter.INSTANCE);
      }
      
      // the sourceNode should always be rendered so add it as a child of this icon
      // so that it is rendered in addition to the icon
      if (alwaysRendered(docContext, sourceNode))
      {
        // An always-rendered node shows both the icon and its normal tag rendering, as a child of
        // the icon context.
        renderContext.addChild(createRendererRenderContext(docContext,
                               sourceNode));
      }
      return renderContext;
    }
    // If we should not render as an icon, doing the normal olid things

    // create a render context for the source node
    RenderContext renderContext = null;
    
    // first, check to see if we should render as a page include
    boolean renderAsInclude = getRenderAsInclude(docContext, sourceNode);
    if (renderAsInclude)
    {
      // This may return null. In that case rendering falls back to the alternate,
      // render-only-children or standard context, and the include decorator is added instead.
      renderContext = getIncludeRenderContext(docContext, sourceNode);
    }
    // Decorators are added only when no include context was produced. An include context from
    // getIncludeRenderContext is returned without them.
    if (renderContext == null)
    {
      // if haven't find an include render context, keep doing the normal olid things
      
      // check for an alternate element for use when this tag is not available at
      // runtime (e.g. when in a portlet, but the tag is servlet-only)
      Node alternateNode = getAlternateNode(docContext, sourceNode);
      // An alternate element takes precedence over render-only-children and the standard tag
      // context.
      if (alternateNode != null)
      {    
        renderContext =
          docContext.createAlternateRenderContext(this,
                                                  sourceNode,
                                                  alternateNode);
      }
      else if (getRenderOnlyChildren(docContext, sourceNode))
      {    
        // render only the children 
        renderContext =
          new RenderContext(this, sourceNode);
      }
      else
      {    
        // nothing special, create the standard render context i.e. let the
        // TagRendererInterface deal with the node.
        renderContext =
          createRendererRenderContext(docContext,
                                      sourceNode);
      }
      
      // add any decorators to the render context
      addDecorators(docContext, renderContext);
      
      // if this should be rendered via the include tag, decorate the context properly
      if (renderAsInclude)
      {
        Decorator includeDecorator = createIncludeDecorator(docContext, sourceNode);
        // The include decorator is added last, so it follows the marker, border and editable
        // decorators in the list.
        if (includeDecorator != null)
        {
          renderContext.addDecorator(includeDecorator);
        }
      }
    }
    
    // determine if the newly created render context should get parented to
    // something else (e.g. a facet context), if so get a new custom parent
    // render context and add this newly created render context to it as a child.
    RenderContext customParentRenderContext =
      getCustomParentRenderContext(docContext, sourceNode);
    // With a custom parent, the caller receives the parent context, and the filters below go on
    // the parent rather than on the node's own context.
    if (customParentRenderContext != null)
    {
      // The original context becomes the parent's only child at this point.
      customParentRenderContext.addChild(renderContext);
      
      // return the customParentRenderContext as the default parent, the 
      // addRenderContext implementation should always check for parenting
      // metadata
      renderContext = customParentRenderContext;
    }
    
    // add any filters to the render context
    addFilters(docContext, renderContext);
    
    return renderContext;
  }

  /**
   * Add any appropriate filters to the renderContext.  We add the PartialRefreshFilter,
   * the ShowHideFilter, and OnErrorFilter to all rendercontexts.  If a node has custom
   * visualization, we add the CustomVisualizationFilter.
   * 
   * @param docContext
   * @param renderContext
   * @see PartialRefreshFilter
   * @see ShowHideFilter
   * @see OnErrorFilter
   * @see CustomVisualizationFilter
   * @see DesignTimeWebAppMetadataUtils#usesCustomVisualization
   */
  protected void addFilters(DesignTimeDocumentContext docContext, 
                            RenderContext renderContext)
  {
    // we add filters to all render contexts
    renderContext.addFilter(PartialRefreshFilter.INSTANCE);
    renderContext.addFilter(ShowHideFilter.INSTANCE);
    renderContext.addFilter(OnErrorFilter.INSTANCE);
    
    // if the node has any custom visualization, do that first
    if(DesignTimeWebAppMetadataUtils.usesCustomVisualization(docContext, 
                                                             renderContext.getNode()))
    {
      renderContext.addFilter(CustomVisualizationFilter.INSTANCE);
    }
  }
  
  /**
   * Add decorators to renderContext.  We may add a marker decorator, a page border 
   * (which indicates the outermost dom structure of a page) decorator, a children 
   * border decorator, and an include border decorator.
   * 
   * @param docContext
   * @param renderContext
   * @see #showPageBorder
   * @see #showChildrenBorder
   * @see #INCLUDE_BORDER_WRAPPER
   * @see #CHILDREN_BORDER_WRAPPER
   * @see #getChildrenBorderDecorator
   * @see #createPageBorderDecorator
   */
  protected void addDecorators(DesignTimeDocumentContext docContext,
                               RenderContext renderContext)
  {
    Node sourceNode = renderContext.getNode();
    
    Decorator markerDecorator =
      createMarkerDecorator(docContext, sourceNode);
    if (markerDecorator != null)
    {
      renderContext.addDecorator(markerDecorator);
    }
    
    // decorate if the tag is to show page border
    if (showPageBorder(docContext, sourceNode))
    {
      Decorator pageBorderDecorator =
        createPageBorderDecorator(docContext, sourceNode);
      if (pageBorderDecorator != null)
      {
        renderContext.addDecorator(pageBorderDecorator);
      }
    }

    // decorate if the tag is to show a box around its children
    if (showChildrenBorder(docContext, sourceNode))
    {
      renderContext.addDecorator(getChildrenBorderDecorator(docContext, sourceNode));
    }

    // decorate if the tag is being included in a region tag
    if (showIncludeBorder(docContext, sourceNode))
    {
      renderContext.addDecorator(INCLUDE_BORDER_WRAPPER);
    }

    // decorate if the tag is marked as being editable
    if (DesignTimeUtil.getWebAppMetadataResolver(docContext).isSubNodeEditable(sourceNode))
    {
      renderContext.addDecorator(SubNodeEditableDecorator.INSTANCE);
    }
  }

  /**
   * @see DesignTimeWebAppMetadataUtils#showIncludeBorder
   */
  protected boolean showIncludeBorder(DesignTimeDocumentContext docContext,
                                      Node sourceNode)
  {
    return DesignTimeWebAppMetadataUtils.showIncludeBorder(docContext, sourceNode);
  }

  /**
   * @see DesignTimeWebAppMetadataUtils#showPageBorder
   */
  protected boolean showPageBorder(DesignTimeDocumentContext docContext,
                                   Node sourceNode)
  {
    return DesignTimeWebAppMetadataUtils.showPageBorder(docContext, sourceNode);
  }

  /**
   * @see DesignTimeWebAppMetadataUtils#showOuterBorder
   */
  protected boolean showOuterBorder(DesignTimeDocumentContext docContext,
                                    Node sourceNode)
  {
    return DesignTimeWebAppMetadataUtils.showOuterBorder(docContext, sourceNode);
  }


  /**
   * @see DesignTimeWebAppMetadataUtils#showBorderWhenEmpty
   */
  protected boolean showBorderWhenEmpty(DesignTimeDocumentContext docContext,
                                    Node sourceNode)
  {
    return DesignTimeWebAppMetadataUtils.showBorderWhenEmpty(docContext, sourceNode);
  }
  
  /**
   * @see DesignTimeWebAppMetadataUtils#showChildrenBorder
   */
  protected boolean showChildrenBorder(DesignTimeDocumentContext docContext,
                                       Node sourceNode)
  {
    return 
      DesignTimeWebAppMetadataUtils.showChildrenBorder(docContext, sourceNode);
  }

  /**
   * getChildrenBorderDecorator.
   * <p>
   * If we do any substitution here, it should be based on docContext to allow
   * flexibility in how the decorator appears when viewed at design time.
   * <p> 
   * By default a simple constant decorator is returned.
   * 
   * @see DesignTimeWebAppMetadataUtils#showChildrenBorder
   * @see #CHILDREN_BORDER_WRAPPER.
   */
  protected Decorator getChildrenBorderDecorator(DesignTimeDocumentContext docContext, Node node)
  {
    return CHILDREN_BORDER_WRAPPER; 
  }

  /**
   * Get if the node represents something that can be rendered as an included page.
   * <p>
   * This method checks for metadata and then checks with the TagRenderInterface
   * installed in the docContext.
   * 
   * @see DesignTimeWebAppMetadataUtils#getRenderAsInclude
   * @see TagRenderInterface
   */
  protected boolean getRenderAsInclude(DesignTimeDocumentContext docContext,
                                       Node sourceNode)
  {
    // Metadata is checked first. The TagRenderInterface is asked only when the metadata does not
    // request include rendering.
    if (DesignTimeWebAppMetadataUtils.getRenderAsInclude(docContext, sourceNode))
    {
      return true;
    }
    return
      getRenderContextInterface(docContext).
        isRenderTagAsInclude(docContext, sourceNode);
  }

  /**
   * Get the rendering context for an inline page included node.
   * <p>
   * If a RenderAsIncludeProvider is registered for the node, its context is
   * used; otherwise this method delegates to the TagRenderInterface installed
   * in the docContext, which should know how to make the appropriate context.
   * @param docContext
   * @param sourceNode
   * @return TagRendererRenderContext
   * @see TagRenderInterface#createRenderTagAsIncludeRenderContext
   */
  protected RenderContext getIncludeRenderContext(
    DesignTimeDocumentContext docContext,
    Node sourceNode
    )
  {
    QualifiedName nodeQName =
      QualifiedName.getQualifiedName(sourceNode.getNamespaceURI(), 
                                     sourceNode.getLocalName());
    RenderAsIncludeProvider provider =  
      DesignTimeEngine._mINSTANCE.getRenderAsIncludeProvider(nodeQName);
    // A registered RenderAsIncludeProvider takes precedence over the TagRenderInterface for
    // include rendering.
    if (provider != null) {
       return  new RenderAsIncludeProviderRenderContext(this,
                                                       sourceNode,
                                                       provider);
    }
    return 
      getRenderContextInterface(docContext).
        createRenderTagAsIncludeRenderContext(docContext, this, sourceNode);
  }

  /**
   * Returns the custom parent element fragment.
   * <p> 
   * If this is non-null this value will act as the parent for this
   * stand-in's children, wrapping them in these elements at render time.
   * @param docContext Design time context.
   * @param sourceNode source Node to get parent elements for.
   * @return xml fragment representing a series of parent nodes.
   * @see #getCustomParentRenderContext
   */
  protected String getParentElements(DesignTimeDocumentContext docContext, 
                                     Node sourceNode)
  {
    return null;
  }

  /**
   * Get the parent fragment node, parsed from the fragment returned by
   * getParentElements.
   * @param docContext Design time context.
   * @param sourceNode tag we make a custom parent node for.
   * @return custom parent node
   * @see #getCustomParentRenderContext
   */
  protected Node getParentElementsNode(DesignTimeDocumentContext docContext, 
                                       Node sourceNode)
  {
    String parentElementsFragment = getParentElements(docContext, sourceNode);
    if (parentElementsFragment == null)
    {
      return null;
    }
    
    Document fragment = XMLFragmentParser.parse(parentElementsFragment);
    if (fragment != null)
    {
      // Only the first top-level node of the parsed fragment is used. A fragment that fails to
      // parse yields null, which means no custom parent.
      return fragment.getFirstChild(); 
    }
    return null;
  }

  /**
   * Get any custom parent render context.  If sourceNode should have a 
   * parent other than the one in it's markup, return such a render context.
   * This method acts as a mechanism to allow subclasses
   * to override, via alternate render contexts, the parent associated with
   * the sourceNode.
   * @param docContext
   * @param sourceNode
   * @return a custom parent render context if one exists.
   * @see #getParentElementsNode
   * @see DesignTimeDocumentContext#createAlternateRenderContext
   * @see RenderContext.ContextType#FAKE_PARENT
   */
  protected RenderContext getCustomParentRenderContext(
    DesignTimeDocumentContext docContext,
    Node sourceNode)
  {
    Node parentElementsNode =
      getParentElementsNode(docContext, sourceNode);
    if (parentElementsNode == null)
    {
      return null;
    }
    return
      docContext.createAlternateRenderContext(this,
                                              sourceNode,
                                              parentElementsNode,
                                              RenderContext.ContextType.FAKE_PARENT);
 
  }


  /**
   * Returns the alternate element specified in the metadata, if any.
   * If we have a non-null element, this will be used as a 
   * "stand-in" for the sourceNode, allowing the sourceNode to be converted.
   * into an alternate element at runtime.
   * @param docContext Design time context.
   * @param sourceNode Node we're rendering
   * @return String of fragment to use as the stand-in for the source node
   * @see #getAlternateNode
   */
  protected String getAlternateElement(DesignTimeDocumentContext docContext,
                                       Node sourceNode)
  {
    return DesignTimeWebAppMetadataUtils.getAlternateElement(docContext, sourceNode);
  }

  /**
   * Creates a node to render in lieu of the sourceNode.
   * <p>
   * This method returns the document fragment created from the 
   * document object which is created by parsing the fragement string 
   * from getAlternateElement.
   * <p>
   * @param docContext Design time context.
   * @param sourceNode Node we're rendering
   * @return Node that stands in for the one we're rendering 
   * @see #getAlternateElement
   */
  protected Node getAlternateNode(DesignTimeDocumentContext docContext,
                                  Node sourceNode)
  {
    String alternateElement = getAlternateElement(docContext, sourceNode);
    if (alternateElement == null)
    {
      return null;
    }

    Document fragment = XMLFragmentParser.parse(alternateElement);
    if (fragment != null)
    {
      // Only the first top-level node of the fragment stands in for the source node. A null parse
      // result means no alternate, and the normal context is used.
      return fragment.getFirstChild(); 
    }
    return null;
  }

  /**
   * Indicates if this tag has a representation at design time, but only 
   * its children should be rendered at runtime.
   * 
   * @param docContext Design time context.
   * @param sourceNode Node we're rendering
   * @return TRUE if this tag has a representation at design time, but only if its 
   * children should be rendered at runtime
   * @see DesignTimeWebAppMetadataUtils#renderOnlyChildren
   *
   */
  protected boolean getRenderOnlyChildren(DesignTimeDocumentContext docContext,
                                          Node sourceNode)
  {
    return DesignTimeWebAppMetadataUtils.renderOnlyChildren(docContext, sourceNode);
  }

  /**
   * Get if we should add a fake child to the node.
   * @param docContext Design time context.
   * @param sourceNode Node to get fake child
   * @see DesignTimeWebAppMetadataUtils#getFakeChildElement
   * @see #getFakeChild
   */
  protected boolean addFakeChild(DesignTimeDocumentContext docContext,
                                 Node sourceNode)
  {
    // A node with markup children, or one rendered as an include, never gets a fake child.
    return RenderUtils.emptyContainer(docContext, sourceNode) &&
      !getRenderAsInclude(docContext, sourceNode);
  }

  /**
   * Get the fake child for the sourceNode.  Default implementation calls
   * DesignTimeWebAppMetadataUtils#getFakeChildElement.
   * @param docContext Design time context.
   * @param sourceNode Node to get fake child
   * @return String form of the fake child node
   * @see DesignTimeWebAppMetadataUtils#getFakeChildElement
   */
  protected String getFakeChild(DesignTimeDocumentContext docContext,
                                Node sourceNode)
  {
    return DesignTimeWebAppMetadataUtils.getFakeChildElement(docContext, sourceNode);
  }

  /**
   * A fake child is a place holder used to show that an node is a container
   * for other nodes even though it does not have any child nodes in the markup.  
   * The default behavior here is to follow the metadata specification for the 
   * node and add the child node if present.
   * <p>
   * This method should only be overridden if you want to use a fake child
   * other than one specified as metadata for the node.  Otherwise, use the
   * metadata definitions.
   * @param docContext Design time context.
   * @param sourceNode Node to get fake child Node
   * @return the Node
   * @see DesignTimeWebAppMetadataUtils#getFakeChildElement
   */
  public Node getFakeChildNode(DesignTimeDocumentContext docContext,
                               Node sourceNode)
  {
    String fakeChildElementFragment = 
      getFakeChild(docContext, sourceNode);
    if (fakeChildElementFragment == null)
    {
      return null;
    }

    Document fragment =
      XMLFragmentParser.parse(fakeChildElementFragment);
    if (fragment == null)
    {
      return null;
    }
    // A fragment that cannot be parsed is treated the same as having no fake child.
    return fragment.getFirstChild();  
  }

  /**
   * Create a rendererRenderContext that knowns how to render the fakeChild
   * node as a child of the sourceNode.  The render context is created with
   * a context type of FAKE_CHILD.
   * @param docContext Design time context.
   * @param sourceNode the Node rendering fake child for
   * @param fakeChild Node being rendered in place of or in addition to sourceNode 
   * @return RendererRenderContext
   * @see RenderContext.ContextType#FAKE_CHILD
   */
  protected RenderContext createFakeChildRenderContext(
    DesignTimeDocumentContext docContext, 
    Node sourceNode, 
    Node fakeChild)
  {
     RenderContext renderContext =
       docContext.createAlternateRenderContext(this,
                                               sourceNode,
                                               fakeChild,
                                               RenderContext.ContextType.FAKE_CHILD);
    // The fake child is suppressed when rendering inside an include, because the included page
    // supplies the real content.
    renderContext.addFilter(IncludeSensitiveFilter.NOT_IN_INCLUDE);
    return renderContext;
  }

  /**
   * Get the tag attributes from the metadata.
   * @param docContext Design time context.
   * @param sourceNode Node for which to get attributes from markup
   * @return HashMap of Attrs
   * @see DesignTimeWebAppMetadataUtils#getTagAttributesFromMetadata 
   */
  protected Map<String, String> getTagAttributesFromMetadata(
    DesignTimeDocumentContext docContext,
    Node sourceNode)
  {
    return 
      DesignTimeWebAppMetadataUtils.getTagAttributesFromMetadata(docContext, sourceNode);
  }

  /**
   * Get attributes passed from design time parsed with olid.
   * 
   * @param docContext Design time context.
   * @param sourceNode Node for which to get attributes from design time
   * @return a HashMap of Attrs from designTime
   */
  protected Map<String, String> getTagAttributesFromDesignTime(
    DesignTimeDocumentContext docContext,
          Node sourceNode)
  {
    HashMap<String, String> attrsMap = new HashMap<String, String>();
    List<Attr> dtAttrs = docContext.getXmlView().getDesignTimeAttrs(sourceNode);
    for (Attr attribute : dtAttrs) {
      // only care about attrs with no namespaces and no owner element
      if (attribute.getNamespaceURI() == null &&
          attribute.getOwnerElement() == null) {
        attrsMap.put(attribute.getLocalName(), attribute.getValue());
      }
    }
    return attrsMap;
  }
  
  /**
   * Indicate if the attribute represented by Attr is to be ignored.
   * <p>
   * This method determines if the attribute Attr can be
   * ignored when rendering the node as a tag at runtime.
   * @param docContext Design time context.
   * @param sourceNode Node to get attribute for
   * @param attrKey xmlkey for attribute whose status you want to get
   */
  protected boolean isIgnoreTagAttribute(DesignTimeDocumentContext docContext,
                                         Node sourceNode,
                                         XmlKey attrKey)
  {
    return 
    DesignTimeWebAppMetadataUtils.isIgnoreAttribute(docContext, attrKey);
  }
  
  /**
   * Get the attribute value from the node.
   * <p>
   * This method returns the value to set on the tag for the given node
   * attribute.  Normally this will be the value from the node passed in, but
   * the value may need to be adjusted.
   * <p>
   * This method is only called for non-null attributes.
   * @param docContext Design time context.
   * @param sourceNode Node to get attribute from
   * @param attr Attribute information 
   * @param attrKey xmlkey for attribute you want from source node
   * @return the attribute value calculated from node.
   * @see #getTagAttributeAlternateValue
   */
  protected String getTagAttributeFromNode(DesignTimeDocumentContext docContext,
                                           Node sourceNode,
                                           Attr attr,
                                           XmlKey attrKey)
  {
    return attr.getValue();
  }
  
  /**
   * <p>
   * Create a standard ValueAdapter for this attribute.
   *
   * @param  docContext      the context
   * @param  sourceNode      the node for the attribute value
   * @param  attr            the attribute
   * @param  attrKey         the metadata key for this attribute
   *
   * @return a standard ValueAdapter, or null if there is no expression to
   *         resolve
   */
  protected ValueAdapter getTagAttributeValueAdapter(
                            DesignTimeDocumentContext docContext,
                            Node          sourceNode,
                            Attr          attr,
                            XmlKey        attrKey)
  {  
    // The default never returns null. Overrides may return null to pass an expression without an
    // adapter.
    return new FallbackValueAdapter(sourceNode, attr);
  }


  /**
   * Get the attribute tag value from the alternate value specified from metadata
   
   * @param docContext Document whose metadata we are trying to get the attribute value from.
   * @param sourceNode Node that contains the attribute
   * @param attr Attribute whose value we're determining
   * @param attrKey xmlkey for attribute we want to get alternate value for
   * @return the attribute tag value
   * @see #getTagAttributeFromNode
   * @see DesignTimeWebAppMetadataUtils#getAlternateAttributeValue(DesignTimeDocumentContext, Node, Attr, XmlKey)
   */
  protected String getTagAttributeAlternateValue(DesignTimeDocumentContext docContext,
                                                 Node sourceNode,
                                                 Attr attr,
                                                 XmlKey attrKey)
  {
    return
      DesignTimeWebAppMetadataUtils.getAlternateAttributeValue(docContext, sourceNode, attr, attrKey);
  }

  /**
   * Set the tag attributes.
   * 
   * @param docContext Document that contains the sourceNode.
   * @param renderContext <code>RendererRenderContext</code> created by tagrenderer
   * @param servletRequest <code>HttpServletRequest</code> from to use to calculate the attribute values
   * @param tag Instance of the tag to set the attributes on.
   * @throws MissingRequiredTagAttributesException if any attributes are missing.
   */
  protected void setTagAttributes(DesignTimeDocumentContext docContext, 
                                  RendererRenderContext renderContext,
                                  HttpServletRequest servletRequest,
                                  Object tag)
    throws MissingRequiredTagAttributesException
  {
    // get our TagRenderInterface
    TagRenderInterface tagRenderInterface = getTagRenderInterface(servletRequest);
    
    Node sourceNode = renderContext.getActionNode();
    // Attribute keys are derived from this element key, so metadata lookups resolve against the
    // action node rather than the context's own node.
    XmlKey sourceNodeKey = getElementKey(sourceNode);
    
    // Get all the required attributes
    HashMap<String, Boolean> attributes =
      DesignTimeWebAppMetadataUtils.getTagAttributeRequirements(docContext,
                                                                sourceNodeKey);
    ArrayList<String> skippedRequiredAttributes = null;
    
    // Get a list of attributes specified explicitly in the metadata
    Map<String,String> fallbackAttributes =
      getTagAttributesFromMetadata(docContext, sourceNode);
    
    // This stays null when rendering inside an include. The private getTagAttributeAlternateValue
    // treats a null map as "no design-time values".
    Map<String, String> alternateAttributes = null;
    
    // we do not want to set any design time attributes when rendering in
    // an include, which is indicated by the include request_uri attribute.
    boolean inInclude = 
      servletRequest.getAttribute("javax.servlet.include.request_uri") != null;
    
    if (!inInclude)
    {
      alternateAttributes = getTagAttributesFromDesignTime(docContext, sourceNode);
    }
    
    // iterate over each attribute in the node
    NamedNodeMap attrs = sourceNode.getAttributes();
    int cnt = attrs.getLength();
    // The attributes are copied to a list first. The loop then works on a snapshot, so calls that
    // change the node's attribute map cannot shift the indices being read.
    List<Attr> allAttrs = new ArrayList<Attr>(cnt);
    for (int i = 0; i < cnt; i++)
    {
      // Get the next attribute from the attribute map
      // Note: getNamespaceURI returns null because these are HTML
      //   nodes, so attribute namespaces are disregarded.
      //   (We don't support the XHTML syntax of having namespace-prefixed
      //    attributes.)
      allAttrs.add((Attr)attrs.item(i));
    }
    
    for (Attr attribute : allAttrs)
    {
      String attrNamespace = attribute.getNamespaceURI();
      if (attrNamespace != null)
      {
        // Only attributes with no namespace are passed to the tag. Namespace-qualified ones, such
        // as design-time markers, are skipped entirely, including for required-attribute
        // accounting.
        continue; // not interested in namespace-qualified attributes
      }
      
      String attrName = attribute.getNodeName();
      // A nameless attribute is skipped before the requirement map is touched, so it can never
      // clear a required entry.
      if (attrName == null)
      {
        continue;
      }
      
      XmlKey attrKey =
        getAttributeKey(docContext, sourceNodeKey, attrName);
     
      // Get the required value for this attribute key, if it is present
      Boolean isRequired = attributes.remove(attrName);

      // Should we ignore this attribute name?
      if (isIgnoreTagAttribute(docContext, sourceNode, attrKey))
      {
        continue;
      }
      
      // is there an alternate value to set, if there is try that first
      String alternateAttrValue =
        getTagAttributeAlternateValue(docContext, sourceNode, attribute, attrKey, alternateAttributes);
      // The alternate value is tried first. If the tag rejects it (setAttributeOnTag returns
      // false), processing falls through and the markup value is tried, so a rejected alternate is
      // not fatal on its own.
      if ((alternateAttrValue != null) &&  
          (tagRenderInterface.
             setAttributeOnTag(docContext, renderContext, attrKey, alternateAttrValue, null, servletRequest, tag)))
      {
        continue;
      }
    
      // allow for custom manipulation of the attribute value
      String attrValue =
        getTagAttributeFromNode(docContext, sourceNode, attribute, attrKey);
      
      if (attrValue != null)
      {
        // Was there explicit metadata for this attribute? 
        ValueAdapter valueAdapter = null;
        // A value adapter is built only for EL expressions that evaluate. Literal values are
        // passed with a null adapter and are set as-is.
        if (ELUtils.isEvalExpression(attrValue)) 
        {
          //allow the domain to determine the subclass to set it
          valueAdapter =
            getTagAttributeValueAdapter(docContext, sourceNode, 
                                                     attribute, attrKey);

          if (valueAdapter != null)
          {
            // The metadata fallback is keyed by local name. It only wraps an adapter that already
            // exists, so a null adapter from an override leaves the expression without a standby
            // value.
            String fallbackAttrValue = fallbackAttributes.get(attrKey.getLocalName());
            if (fallbackAttrValue != null)
            {
              valueAdapter = new StandbyValueAdapter(valueAdapter, new SimpleStandbyValueProvider(fallbackAttrValue));
            }
          }
        }

        // Handle all attributes the same, whether part of the namespace
        // or not (we removed those already)
        if (tagRenderInterface.
              setAttributeOnTag(docContext, renderContext, attrKey, attrValue, valueAdapter, servletRequest, tag))
        {
          continue;
        }
      }

      // the attribute could not be set on the tag, check to see if it 
      // was required for the tag and log an error if it was.
      if ((isRequired != null) && isRequired)
      {
        docContext.logMessage(sourceNode,
          DesignTimeMessagesArb.format(
            27,
            attrName,
            XmlDomUtils.getQualifiedName(sourceNode),
            attribute.getValue()));                          
              
        // a missing required attribute is fatal for the tag
        if (skippedRequiredAttributes == null)
        {
          skippedRequiredAttributes = new ArrayList<String>();
        }
        skippedRequiredAttributes.add(attrName);
      }
    }

    // Only attributes named by the requirement metadata but absent from the node reach this loop.
    // The node loop removed every attribute it saw. For these, only a design-time or metadata
    // alternate value can be set, since there is no markup value.
    for (Iterator<Map.Entry<String, Boolean>> iter = attributes.entrySet().iterator();
         iter.hasNext();)
    {
      Map.Entry<String, Boolean> attr = iter.next();
      String attrName = attr.getKey();
      XmlKey attrKey =
        getAttributeKey(docContext, sourceNodeKey, attrName);
    
      String attrValue =
        getTagAttributeAlternateValue(docContext, sourceNode, null, attrKey, alternateAttributes);

      if ((attrValue != null) &&  
          tagRenderInterface.
            setAttributeOnTag(docContext, renderContext, attrKey, attrValue, null, servletRequest, tag))
      {
        continue;
      }     

      // the attribute is absent from the node and could not be set, 
      // record it if it was required for the tag.
      if (attr.getValue())
      {
        if (skippedRequiredAttributes == null)
        {
          skippedRequiredAttributes = new ArrayList<String>();
        }
        skippedRequiredAttributes.add(attrName);
      }
    }

    // The exception is thrown only after both loops have finished. One render therefore reports
    // every missing required attribute at once rather than just the first.
    if (skippedRequiredAttributes != null)
    {
      // The caller in render catches this exception, logs it and returns CONTINUE. releaseTag
      // still runs in its finally block.
      throw new MissingRequiredTagAttributesException(skippedRequiredAttributes);
    }
  }
  
  // An exception thrown if we try to create a tag, but the required attributes
  // are not present
  public static class MissingRequiredTagAttributesException
    extends Exception
  {
    private List<String> missingAttributes;
    
    public MissingRequiredTagAttributesException(List<String> missingAttrs)
    {
      missingAttributes = missingAttrs;
    }

    public void setMissingAttributes(List<String> param)
    {
      missingAttributes = param;
    }

    public List<String> getMissingAttributes()
    {
      return missingAttributes;
    }

    public String getMessage()
    {
      // The missing names are listed using List.toString, for example "[value, id]".
      return DesignTimeMessagesArb.
               format(31,
                      missingAttributes.toString());
    }
  }
  
  /**
   * Set the tag attribute values from the attribute values on the node in the
   * markup.  This just assigns what is in the node to the tag.
   * @param docContext document being rendered for which sourceNode is part
   * @param renderContext <code>RendererRenderContext</code> created by tagrenderer
   * @param servletRequest <code>HttpServletRequest</code> from to use to calculate the attribute values
   * @param tag Instance of the tag to set the attributes on.
   */
  protected void setTagAttributesFromNode(DesignTimeDocumentContext docContext, 
                                          RendererRenderContext renderContext,
                                          HttpServletRequest servletRequest,
                                          Object tag)
  {
    // get our TagRenderInterface
    TagRenderInterface tagRenderInterface = getTagRenderInterface(servletRequest);
    
    Node sourceNode = renderContext.getActionNode();
    XmlKey sourceNodeKey = getElementKey(sourceNode);
    
    // iterate over each attribute in the node
    NamedNodeMap attrs = sourceNode.getAttributes();
    int cnt = attrs.getLength();
    List<Attr> allAttrs = new ArrayList<Attr>(cnt);
    for (int i = 0; i < cnt; i++)
    {
      // Get the next attribute from the attribute map
      // Note: getNamespaceURI returns null because these are HTML
      //   nodes, so attribute namespaces are disregarded.
      //   (We don't support the XHTML syntax of having namespace-prefixed
      //    attributes.)
      allAttrs.add((Attr)attrs.item(i));
    }
    
    for (Attr attribute : allAttrs)
    {
      String attrNamespace = attribute.getNamespaceURI();
      if (attrNamespace != null)
      {
        continue; // not interested in namespace-qualified attributes
      }
     
      String attrName = attribute.getNodeName();
      XmlKey attrKey =
        getAttributeKey(docContext, sourceNodeKey, attrName);

      // allow for custom manipulation of the attribute value
      String attrValue =
        getTagAttributeFromNode(docContext, sourceNode, attribute, attrKey);
      if (attrValue != null)
      {
        // Was there explicit metadata for this attribute? 
        ValueAdapter valueAdapter = null;
        if (ELUtils.isEvalExpression(attrValue)) 
        {
          //allow the domain to determine the subclass to set it
          valueAdapter = getTagAttributeValueAdapter(docContext,
                                                     sourceNode,
                                                     attribute,
                                                     attrKey);
        }

        tagRenderInterface.
          setAttributeOnTag(docContext, renderContext, attrKey, attrValue, valueAdapter, servletRequest, tag);
      }
    }
  }
  
  /**
   * Returns the attribute value from the map if it exists, otherwise
   * the alternate value from the metadata.
   */
  private String getTagAttributeAlternateValue(DesignTimeDocumentContext docContext, Node sourceNode, Attr attr, XmlKey attrKey, Map<String, String> aMap) 
  {
    // Design-time attributes win over the metadata alternate value. Both are looked up by the
    // attribute's local name. For example, a design-time value "Sample" for "text" is used even if
    // the metadata also defines one.
    String attrValue = (aMap == null)?
                       null : aMap.get(attrKey.getLocalName());
    if (attrValue == null)
    {
      attrValue =
        getTagAttributeAlternateValue(docContext, sourceNode, attr, attrKey);
    }
    return attrValue;
  }

  private static class IncludeBorderONodeProcessor
    extends WrapperMarkupONodeProcessor
  {
    public IncludeBorderONodeProcessor()
    {
      super(false, DesignTimeMarkup.getIncludeWrapperFragment());
    }
    
    public List<ONode> process(DesignTimeDocumentContext docContext,
                               Node sourceNode,
                               OViewDocument viewDocument,
                               List<ONode> siblingNodes)
    {
      // A single node is bordered in place and the same list is returned. Two or more nodes are
      // handled by the superclass wrapper markup.
      if (siblingNodes.size() == 1)
      {
        processOneNode(docContext, siblingNodes.get(0));
        return siblingNodes;
      }
      return 
        super.process(docContext,
                      sourceNode,
                      viewDocument,
                      siblingNodes);
    }
    
    private void processOneNode(
      DesignTimeDocumentContext docContext,
      ONode viewNode)
    {
      // Only called when there is exactly one node to deal with.
      // If the node already has a border greater than zero, we assume
      // that the border is appropriate and leave it alone.
      try
      {
        String borderValue =
          PerfUtils.getNodeAttributeValueNoDefaulting(viewNode, "border");
        if (borderValue != null)
        {
          // Only a positive border is kept. Zero or a negative value such as "-1" is removed and
          // replaced by the style outline, and so is a non-numeric value.
          int border = Integer.parseInt(borderValue);
          if (border > 0)
          {
            // there is already a border around the node... just leave it alone.
            return; 
          }
          // the border is 0 and we need to remove the border in order to
          // view the content
          viewNode.removeAttribute("border");
        }
      }
      catch (NumberFormatException nfe)
      {
        DebugUtil.logSevereThrowable(docContext,
          "Error in showIncludeBorder", nfe);
            
        // remove the unparsable border
        viewNode.removeAttribute("border");
      }

      // keep everything the same and just add a green dashed border with 2 px padding and 2-px margin
      String style = PerfUtils.getNodeAttributeValueNoDefaulting(viewNode, "style");
      if (style == null)
      {
        style = "outline:green 1px dashed; padding:2px; margin:2px;";
      }
      else
      {
        // A leading semicolon is added so the outline stays separate from an existing style with
        // no trailing semicolon. For example, "color:red" becomes "color:red;outline:green 1px
        // dashed; padding:2px; margin:2px;".
        style += ";outline:green 1px dashed; padding:2px; margin:2px;";
      }
      viewNode.setAttribute("style", style);
    }
  }

  /**
   * Add any border or other none-attached modifications to the viewNodes.
   * 
   * @param docContext Design time context
   * @param viewDocument <code>OViewDocument</code> containing the viewObject
   * @param sourceNode node being rendered 
   * @param viewObject ONode or list of ONodes created for the sourceNode 
   * (does not represent any children of the sourceNode)
   * @see DesignTimeRenderer#process
   */
  public void process(DesignTimeDocumentContext docContext,
                      oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument viewDocument,
                      Node sourceNode,
                      Object viewObject)
  {
    // Add extra borders or other none-attached modifications here
    boolean isEmpty = true;
    // A node that does not allow children always counts as empty. It gets a border whenever
    // showBorderWhenEmpty is set, even though it could never have children.
    if (docContext.getXmlView().getXmlMetadataResolver().allowsChildren(sourceNode)) {
      if (docContext.getXmlView().getTreeTraversal().
            getChildCount(sourceNode) != 0)
      {
        isEmpty = false;
      }
    }
    boolean showOuterBorder = showOuterBorder(docContext, sourceNode);
    // An outer border is shown regardless of children. An empty-only border applies only when
    // there are no children in the tree traversal.
    if (showOuterBorder || 
          (isEmpty && showBorderWhenEmpty(docContext, sourceNode)))
    {
      if (viewObject instanceof ONode)
      {
        showBorder(docContext, (ONode)viewObject);
      }
      else if (viewObject instanceof List)
      {
        // flatten any layered ONodes
        List<ONode> viewNodes =
          DesignTimeUtil.consolidate((List)viewObject);
        for(ONode viewNode : viewNodes)
        {
          showBorder(docContext, viewNode);
        }
      }
    }
  }

  /**
   * Adds a border to an element viewNode unless it already has a positive
   * border.
   * Subclasses may provide otherwise.
   * @param docContext Design time context
   * @param viewNode node to show border around
   */
  protected void showBorder(DesignTimeDocumentContext docContext, ONode viewNode)
  {
    // only element content is handled
    boolean processShowBorder = viewNode.getOContentType() == 1;
    // include or delegated content does not have a single view node, so ignore...
    if (processShowBorder)
    {
      try
      {
        String borderValue =
          PerfUtils.getNodeAttributeValueNoDefaulting(viewNode, "border");
        if (borderValue != null)
        {
          // A positive border attribute is left untouched. Zero, negative or unparsable values are
          // removed so the style border below is used instead.
          int border = Integer.parseInt(borderValue);
          // if they have specified a border then carry on
          if (border > 0)
          {
            return; 
          }
          // ... else remove it and set via style.
          viewNode.removeAttribute("border");
        }
      }
      catch (NumberFormatException nfe)
      {
        DebugUtil.logSevereThrowable(docContext, "Error in showBorder", nfe);
        // remove the unparsable border
        viewNode.removeAttribute("border");
      }

      // use the style declaration so that we don't have to deal with
      // overrides...
      OElement elem = (OElement)viewNode;
      OCSSStyleDeclaration styleDecl = elem.getStyleDeclaration();
      // The border is set through the style declaration, and only when no border-width is present.
      // An explicit width means style and color are also left as authored, even if they are unset.
      if (styleDecl.getProperty("border-width") == null)
      {
        // only do this is nothing is currently specified
        styleDecl.setProperty("border-width", "1px", "");
        if (styleDecl.getProperty("border-style") == null)
        {
          styleDecl.setProperty("border-style", "solid", "");
        }
        if (styleDecl.getProperty("border-color") == null)
        {
          styleDecl.setProperty("border-color", "#D2D2D2", "");
        }
      }
    }
  }

  /**
   * Perform post processing on the ONodes mapped for the sourceNode by
   * the viewDocument.
   *
   * @param docContext Document being rendered
   * @param viewDocument generated view document
   * @param sourceNode node being processed
   * @param addressedNodesMap Map keyed by descendant sourceNodes created during the 
   * previous mapping traversal.
   * @see DesignTimeRenderer#postMap
   */  
  public void postMap(DesignTimeDocumentContext docContext,
                      oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument viewDocument,
                      Node sourceNode,
                      Map<java.lang.String, java.util.List<oracle.jdevimpl.webapp.model.content.dom.ONode>> addressedNodesMap)
  {
    if (getRenderAsInclude(docContext, sourceNode))
    {
      // Content rendered from an include is disabled in the view, so it cannot be edited as part
      // of this page.
      RenderUtils.disableViewNodes(viewDocument, sourceNode);
    }
    
    // apply in use edit style to a form
    if (DesignTimeUtil.getWebAppMetadataResolver(docContext).isForm(sourceNode))
    {
      // The page-root class is added only when the form maps to exactly one displayable element.
      // Otherwise no class is added.
      ONode viewNode = ModelUtil.findOnlyDisplayableElement(sourceNode, viewDocument);
      if (viewNode != null)
      {        
        ModelUtil.addNodeClass(viewNode,
                         "_oracleJdevWebAppEditorPageRoot");        
      }
    }
    
  }

  /** 
   * Build Xmlkey for an element.
   * @param node Node whose metadata we want to get
   * @return XMLKey
   */
  protected static XmlKey getElementKey(Node node)
  {
    return ImmutableXmlKey.createElementKey(node.getNamespaceURI(), 
                                            node.getLocalName());
  }

 
  /** 
   * Build Xmlkey for an attribute.
   * @param docContext Design time context.  Needed to provide information
   * about a namespace for the node 
   * @param sourceNode Node whose metadata we want to get
   * @param attrName String name of the node to get attribute key for
   * @return XMLKey
   * @see #getAttributeKey(DesignTimeDocumentContext, XmlKey, String) 
   * @see #getAttributeKey(DesignTimeDocumentContext, XmlKey, QualifiedName) 
   */
  protected static XmlKey getAttributeKey(DesignTimeDocumentContext docContext, 
                                          Node sourceNode, 
                                          String attrName)
  {
    XmlKey sourceNodeKey = getElementKey(sourceNode); 
    return getAttributeKey(docContext, sourceNodeKey, attrName);
  }


  /** 
   * Build Xmlkey for an attribute of an element.
   * @param docContext Design time context.  Needed to provide information
   * about a namespace for the node 
   * @param attrName the local name of the attribute.
   * @param sourceNodeKey the key for the element
   * @return XMLKey of source nodes with attribute of Name attrName
   * @see #getAttributeKey(DesignTimeDocumentContext, XmlKey, QualifiedName) 
   * @see #getAttributeKey(DesignTimeDocumentContext, Node, String) 
   */
  protected static XmlKey 
    getAttributeKey(DesignTimeDocumentContext docContext, 
                    XmlKey sourceNodeKey, 
                    String attrName)
  {
    GrammarResolver grammarResolver = docContext.getXmlContext().
                                        getGrammarResolver();
    XmlKey attrKey = 
      DerivedXmlKey.createAttributeKey(grammarResolver, sourceNodeKey, attrName);

    // Keys are interned, so equal attribute keys built on every render share one instance.
    return attrKey.intern(); 
  }

  /** 
   * Build Xmlkey for an attribute of an element.
   * @param docContext Design time context.  Needed to provide information
   * about a namespace for the node 
   * @param sourceNodeKey the key for the element
   * @param attrName the qualified name of the attribute.
   * @return an XMLKey for the attribute name and element key provided
   * @see #getAttributeKey(DesignTimeDocumentContext, XmlKey, String) 
   * @see #getAttributeKey(DesignTimeDocumentContext, Node, String) 
   */
  protected static XmlKey 
    getAttributeKey(DesignTimeDocumentContext docContext, 
                    XmlKey sourceNodeKey, 
                    QualifiedName attrName)
  {
    GrammarResolver grammarResolver = docContext.getXmlContext().
                                        getGrammarResolver();
    XmlKey attrKey = 
      DerivedXmlKey.createAttributeKey(grammarResolver, sourceNodeKey, attrName);
    // Interned for the same reason as the String overload, so both overloads yield the same shared
    // instance for equal keys.
    return attrKey.intern(); 
  }
}
