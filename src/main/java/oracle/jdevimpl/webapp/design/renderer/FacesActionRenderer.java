package oracle.jdevimpl.webapp.design.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;
import javax.servlet.http.HttpServletRequest;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.XmlKey;
import oracle.javatools.util.ModelUtil;
import oracle.jdeveloper.webapp.design.RenderAsIncludeProvider;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.design.DesignTimeMarkup;
import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.RendererRenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.FacesMarkerDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.IncludeSensitiveDecoratorAdapter;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.ReplacementMarkupDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.SubNodeEditableDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.WrapperMarkupDecorator;
import oracle.jdevimpl.webapp.design.renderer.context.filters.FacesContextFilter;
import oracle.jdevimpl.webapp.design.renderer.context.filters.PartialRefreshFilter;
import oracle.jdevimpl.webapp.design.renderer.context.filters.ShowHideFilter;
import oracle.jdevimpl.webapp.design.renderer.el.ELUtils;
import oracle.jdevimpl.webapp.design.renderer.el.UserTextELUtils;
import oracle.jdevimpl.webapp.design.renderer.el.ValueAdapter;
import oracle.jdevimpl.webapp.design.renderer.el.valueadapters.BooleanStandbyValueProvider;
import oracle.jdevimpl.webapp.design.renderer.el.valueadapters.StandbyValueAdapter;
import oracle.jdevimpl.webapp.design.renderer.el.valueadapters.StandbyValueProvider;
import oracle.jdevimpl.webapp.design.renderer.el.valueadapters.StyleExpressionValueAdapter;
import oracle.jdevimpl.webapp.design.renderer.el.valueadapters.UserTextValueAdapter;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.design.renderer.utils.RenderUtils;
import oracle.jdevimpl.webapp.design.util.DesignTimeWebAppMetadataUtils;
import oracle.jdevimpl.webapp.design.util.PerfUtils;
import oracle.jdevimpl.webapp.html.table.TableCellsInfo;
import oracle.jdevimpl.webapp.html.table.TableUtil;
import oracle.jdevimpl.webapp.jsp.taglibraries.jsf.renderers.FacesMetadataMethods;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.GenericNode;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.traversal.MetadataNodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.xml.ElementNameFilter;
import oracle.jdevimpl.webapp.util.XMLFragmentParser;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * JSF renderer.
 */
public class FacesActionRenderer extends DesignTimeTagRenderer
{

  private static boolean DEBUG_RENDERS_CHILDREN = false;

  private static Boolean _isRendersChildrenNode(DesignTimeDocumentContext docContext,
                                                Node actionNode)
  {
    Boolean isRendersChildrenNode =
      DesignTimeWebAppMetadataUtils.getFacesRendersChildren(docContext,
                                                            actionNode);

    // The debug cache does not change the returned value. It only logs each qualified name once
    // per web app, and later nodes with the same name are not logged even if their values differ.
    if (DEBUG_RENDERS_CHILDREN)
    {
      @SuppressWarnings("unchecked")
      HashMap<String, Boolean> cache =
        (HashMap<String,Boolean>)docContext.getDesignTimeWebApp().getAttribute("_isRendersChildrenNode.CACHE");
      if (cache == null)
      {
        cache = new HashMap<String,Boolean>();
        docContext.getDesignTimeWebApp().setAttribute("_isRendersChildrenNode.CACHE", cache);
      }
    
      String qName = XmlDomUtils.getQualifiedName(actionNode); 
      if (!cache.containsKey(qName))
      {
        cache.put(qName, isRendersChildrenNode);
        DesignTimeUtil.logMessage("*****  _isRendersChildrenNode( " + qName + " ) : " + isRendersChildrenNode);
      }
    }

    return isRendersChildrenNode;
  }




  /**
   * For JSF core tags, the render root node is determined from the parent of
   * the tag.  Other tags use the super's render root node.
   */
  public Node getRenderRootNode(DesignTimeDocumentContext docContext,
                                Node jspNode)
  {
    String namespaceURI = jspNode.getNamespaceURI();
    // The root is resolved from the parent, so a JSF core tag uses the same render root as the
    // node that contains it.
    if (ModelUtil.areEqual("http://java.sun.com/jsf/core", namespaceURI))
      return docContext.determineRenderRootNode(jspNode.getParentNode());
    return super.getRenderRootNode(docContext, jspNode);
  }

  /**
   * Add default filters, including the FacesContextFilter.
   */
  protected void addFilters(DesignTimeDocumentContext docContext,
                            RenderContext renderContext)
  {
    renderContext.addFilter(FacesContextFilter.INSTANCE);
    super.addFilters(docContext, renderContext);
  }

  /**
   * All alternate render contexts provide a FacesContext.
   */
  public RenderContext createAlternateRenderContext(DesignTimeDocumentContext docContext,
                                                    DesignTimeRenderer dtr,
                                                    Node jspNode,
                                                    RenderContext.ContextType contextType,
                                                    Node alternateNode,
                                                    int actionLevel)
  {
    RenderContext renderContext = super.createAlternateRenderContext(docContext, dtr, jspNode, contextType, alternateNode, actionLevel);
    // The super may return null, and in that case the filter is not added and null is returned.
    if (renderContext != null)
    {
      renderContext.addFilter(FacesContextFilter.INSTANCE);
    }
    return renderContext;
  }

  /**
   * Create icon render context is overridden to account for the partial refresh
   * filter.  For Faces nodes the PartialRefreshFilter, the FacesContextFilter
   * and the ShowHideFilter are applied.  When the icon markup is not allowed
   * in the context node, a wrapper or replacement markup decorator is used to
   * supply the icon markup.
   */
  public RenderContext createIconRenderContext(DesignTimeDocumentContext docContext,
                                               Node contextNode,
                                               Node jspNode,
                                               RenderContext.ContextType contextType)
  {
    WebAppMetadataResolver mdResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    Node ancestorNode = getAncestorNode(docContext, jspNode);
    if (mdResolver != null && mdResolver.isFacesNamespace(ancestorNode.getNamespaceURI()))
    {
      boolean allowsChildren = mdResolver.allowsChildren(jspNode);
      // childCount is forced to 0 when children are not allowed, so such nodes never take the
      // wrapper branch below.
      int childCount = allowsChildren? docContext.getXmlView().getTreeTraversal().getChildCount(jspNode) : 0;
      Node iconFragment;
      // The parent form of the icon, which has an insertion point for children, is only used when
      // children are allowed, exist, and the node is visible. Otherwise the flat fragment is used.
      if (allowsChildren && childCount != 0 && DesignTimeUtil.isNodeVisible(jspNode))
      {
        iconFragment = _getNodeWhenRenderAsIcon(docContext, jspNode, true);
      }
      else
      {
        iconFragment = _getNodeWhenRenderAsIcon(docContext, jspNode, false);
      }
      // An icon fragment that does not parse shows as the plain icon of any tag.
      if (iconFragment == null)
      {
        return super.createIconRenderContext(docContext, contextNode, jspNode, contextType);
      }

      if (contextNode != null)
      {
        boolean isAllowable = DesignTimeWebAppMetadataUtils.isAllowableChildNode(docContext, contextNode, iconFragment);
        if (!isAllowable)
        {
          String fragment = getFragment(docContext, jspNode);
          if (childCount > 0)
          {
            // Not allowed and has children, use a wrapper markup decorator.
            RenderContext renderContext = new RenderContext(this, jspNode, contextType);
            renderContext.addFilter(PartialRefreshFilter.INSTANCE);
            renderContext.addFilter(FacesContextFilter.INSTANCE);
            renderContext.addFilter(ShowHideFilter.INSTANCE);
            renderContext.addDecorator(new IncludeSensitiveDecoratorAdapter(new WrapperMarkupDecorator(true, fragment)));
            return renderContext;
          }
          // Not allowed and has no children, use a replacement markup decorator with supporting fake child.
          Element fakeChild = _getPreferredFakeChild(docContext, contextNode);
          // With no preferred child to stand in for the icon, no icon context is created and null
          // is returned.
          if (fakeChild == null)
          {
            // No supporting fake child.
            return null;
          }
          else
          {
            // Supporting fake child, use replacement markup decorator.
            RenderContext renderContext = docContext.createAlternateRenderContext(this, jspNode, fakeChild, contextType);
            renderContext.addFilter(PartialRefreshFilter.INSTANCE);
            renderContext.addFilter(FacesContextFilter.INSTANCE);
            renderContext.addFilter(ShowHideFilter.INSTANCE);
            renderContext.addDecorator(new ReplacementMarkupDecorator(fragment, false));
            return renderContext;
          }
        }
      }

      RenderContext renderContext = docContext.createAlternateRenderContext(this, jspNode, iconFragment, RenderContext.ContextType.ALTERNATE_NODE);
      renderContext.addFilter(PartialRefreshFilter.INSTANCE);
      renderContext.addFilter(FacesContextFilter.INSTANCE);
      renderContext.addFilter(ShowHideFilter.INSTANCE);
      // Only the partial refresh filter is added to the child contexts. The Faces context and
      // show/hide filters are added only to this context.
      if (renderContext.hasChildren())
      {
        for (RenderContext child : renderContext.getChildren())
        {
          child.addFilter(PartialRefreshFilter.INSTANCE);
        }
      }

      return renderContext;
    }
    else
    {
      return super.createIconRenderContext(docContext, contextNode, jspNode, contextType);
    }
  }


  
  /**
   * Returns a new FacesMarkerDecorator for the specified renderer and node.
   *
   * @param docContext is the design time document context.
   * @param jspNode is the source node.
   * @return a FacesMarkerDecorator for this node using this renderer.
   */
  public Decorator createMarkerDecorator(DesignTimeDocumentContext docContext, Node jspNode)
  {
    return new FacesMarkerDecorator(this);
  }

  /**
   * Create a wrapper markup decorator.
   */
  protected Decorator createWrapperDecorator(DesignTimeDocumentContext docContext, Node jspNode, String wrapperFragment)
  {
    return new IncludeSensitiveDecoratorAdapter(new WrapperMarkupDecorator(false, wrapperFragment));
  }

  /**
   * Create children render contexts with extra information.
   */
  public void createChildrenRenderContexts(DesignTimeDocumentContext docContext,
                                           RenderContext renderContext)
  {
    Node sourceNode = renderContext.getActionNode();
    // The ancestor source node is only pushed for the duration of the super's call that creates
    // the children.
    docContext.pushAttribute("ancestor_renderer_source", sourceNode);
    super.createChildrenRenderContexts(docContext, renderContext);
    docContext.popAttribute("ancestor_renderer_source");
  }

  /**
   * Create a fake child render context.  If the fake child is for an
   * outputLink, install a replacement markup decorator supplying custom
   * markup for the empty outputLink.
   */
  protected RenderContext createFakeChildRenderContext(DesignTimeDocumentContext docContext,
                                                       Node jspNode,
                                                       Node fakeChildNode)
  {
    RenderContext renderContext = super.createFakeChildRenderContext(docContext, jspNode, fakeChildNode);
    // The check is on the parent's local name only, without its namespace.
    if ("outputLink".equals(jspNode.getLocalName()))
    {
      String fakeMarkup = FacesUtils.getFakeMarkupForEmptyOutputLink(docContext, this, jspNode);
      renderContext.addDecorator(new ReplacementMarkupDecorator(fakeMarkup, true));
    }
    return renderContext;
  }

  /**
   * Return the render context for hidden nodes.  Unless the parent renderer
   * shows a children border, the super's version of this method is used.
   * Otherwise the hidden node is rendered as a hidden panelGroup.
   */
  public RenderContext createInvisibleElementRenderContext(DesignTimeDocumentContext docContext,
                                                           Node jspNode)
  {
    Node parentNode = jspNode.getParentNode();
    RenderContext parentContext = docContext.findRenderContext(parentNode);
    if (parentContext != null)
    {
      DesignTimeRenderer parentRenderer = parentContext.getRenderer();
      if (! (parentRenderer instanceof DesignTimeTagRenderer) ||
          ! ((DesignTimeTagRenderer)parentRenderer).showChildrenBorder(docContext, parentNode))
      {
        // The super has a method for creating this context with filtering.
        return super.createInvisibleElementRenderContext(docContext, jspNode);
      }
    }

    // This path is also taken when the parent has no render context.
    String invisibleElement = "<h:panelGroup xmlns:h=\"http://java.sun.com/jsf/html\" style=\"display:none\"/>";
    RenderContext renderContext = docContext.createAlternateRenderContext(this,
                                                                          jspNode,
                                                                          invisibleElement,
                                                                          RenderContext.ContextType.ALTERNATE_NODE);

    renderContext.addDecorator(SubNodeEditableDecorator.INSTANCE);
    return renderContext;
  }


  /**
   * Determine if the node should display an outer border.
   * Either the super class wants it shown
   * or this is a jsf table or panel node.
   */
  protected boolean showOuterBorder(DesignTimeDocumentContext docContext, Node jspNode)
  {
    if (super.showOuterBorder(docContext, jspNode))
      return true;
    if (FacesUtils.isTable(docContext, jspNode) || FacesUtils.isPanel(docContext, jspNode))
      return true;
    return false;
  }

  /**
   * Process a tag source node to initialize a tag model wrapper value object
   * or other value used during the mapping process.
   */
  public void process(DesignTimeDocumentContext docContext,
                      OViewDocument viewDocument,
                      Node sourceNode,
                      Object viewObject)
  {
    boolean isBindingSet = false;
    String attrValue = ((Element) sourceNode).getAttribute("binding");
    if (attrValue != null && attrValue.length() > 0)
    {
      isBindingSet = true;
    }

    boolean isValueSet = false;
    attrValue = ((Element) sourceNode).getAttribute("value");
    if (attrValue != null && attrValue.length() > 0)
    {
      isValueSet = true;
    }

    // A placeholder is needed when binding or value is set, or when the metadata supplies a value
    // attribute. The DOM returns "" for a missing attribute, so the length check is what matters.
    boolean handleEmptySpan = isBindingSet || isValueSet;
    if (!handleEmptySpan)
    {
      Map<String, String> dtAttrs = getTagAttributesFromMetadata(docContext, sourceNode);
      String value = dtAttrs.get("value");
      handleEmptySpan = (value != null);
    }

    if (handleEmptySpan)
    {
      String inlineAttrName = FacesUtils.getInlineAttribute(docContext, sourceNode);
      // With an inline attribute, the placeholder is only set when that attribute is empty.
      // Without one, it is always set, with the flag false.
      if (inlineAttrName != null)
      {
        String inlineAttrValue = ((Element) sourceNode).getAttribute(inlineAttrName);
        if (inlineAttrValue == null || inlineAttrValue.length() == 0)
        {
          FacesUtils.setEmptySPANPlaceHolder(docContext, viewDocument, sourceNode, true);
        }
      }
      else
      {
        FacesUtils.setEmptySPANPlaceHolder(docContext, viewDocument, sourceNode, false);
      }
    }

    super.process(docContext, viewDocument, sourceNode, viewObject);
  }

  /**
   * Post map the tag (side effect implicit mapping if needed).
   */
  public void postMap(DesignTimeDocumentContext docContext,
                      OViewDocument viewDocument,
                      Node jspNode,
                      Map<String, List<ONode>> addressedNodesMap)
  {
    // Implicit id and "for" mapping runs before the table, select and placeholder steps, and the
    // super's postMap runs last.
    _postMapImplicitMapping(docContext, viewDocument, jspNode, addressedNodesMap);

    // Do special post-map processing for jsf:verbatim component.
    String namespaceURI = jspNode.getNamespaceURI();
    if ("http://java.sun.com/jsf/core".equals(namespaceURI) && FacesUtils.isVerbatim(jspNode))
    {
      FacesUtils.setEmptySPANPlaceHolder(docContext, viewDocument, jspNode, false);
    }

    if ("http://java.sun.com/jsf/html".equals(namespaceURI))
    {
      // Support select item inline.
      if (FacesUtils.isSelectOne(docContext, jspNode))
      {
        _postMapSelectOne(docContext, viewDocument, jspNode);
      }
      else if (FacesUtils.isSelectMany(docContext, jspNode))
      {
        _postMapSelectMany(docContext, viewDocument, jspNode);
      }
    }

    // Tables never take the render-as-include branch, so their view nodes are handled only by
    // _postMapTable.
    if (FacesUtils.isTable(docContext, jspNode))
    {
      _postMapTable(docContext, viewDocument, jspNode, addressedNodesMap);
    }
    else if (getRenderAsInclude(docContext, jspNode))
    {
      // Disable upward selection from tags that are rendered as includes.
      RenderUtils.disableViewNodes(viewDocument, jspNode);
    }

    String inlineAttribute = FacesUtils.getInlineAttribute(docContext, jspNode);

    if (inlineAttribute != null)
    {
      String inlineAttrValue = ((Element) jspNode).getAttribute(inlineAttribute);
      if (inlineAttrValue == null || inlineAttrValue.length() == 0)
      {
        FacesUtils.setEmptySPANPlaceHolder(docContext, viewDocument, jspNode, true);
      }
    }

    // Call postMap on the super.
    super.postMap(docContext, viewDocument, jspNode, addressedNodesMap);
  }


  /**
   * Check a child of a node before trying to render a placeholder for it.
   * No placeholder is rendered if the node does not allow children, if the
   * child is a JSF core selectItem or selectItems, or if the node is an
   * outputText, outputFormat, outputLink or outputLabel.
   */
  public boolean canRenderChildPlaceHolder(DesignTimeDocumentContext docContext, Node jspNode, Node jspNodeChild)
  {
    if (!docContext.getXmlView().getXmlMetadataResolver().allowsChildren(jspNode))
      return false;
      
    String name = jspNode.getLocalName();
    String childNamespaceURI = jspNodeChild.getNamespaceURI();
    String childName = jspNodeChild.getLocalName();
    if (ModelUtil.areEqual("http://java.sun.com/jsf/core", childNamespaceURI) 
        && (childName.equals("selectItem") || childName.equals("selectItems")))
    {
      // Don't render selectItem or selectItems inside of source, these will be rendered inside destination.
      return false;
    }
    if (name.equals("outputText") || name.equals("outputFormat") || name.equals("outputLink") || name.equals("outputLabel"))
      return false;
    return true;
  }

  /**
   * If a RenderAsIncludeProvider is registered for the node, create an
   * f:subview as a fake parent of the jspNode, so that a UI component can be
   * created for the placement and placeholder mapping.
   */
  protected RenderContext getCustomParentRenderContext(DesignTimeDocumentContext docContext, 
                                                       Node jspNode)
  {
    QualifiedName nodeQName = QualifiedName.getQualifiedName(jspNode.getNamespaceURI(), 
                                                             jspNode.getLocalName());
    RenderAsIncludeProvider provider = 
      DesignTimeEngine._mINSTANCE.getRenderAsIncludeProvider(nodeQName);                           
    if (provider != null)
    {
      // The f:subview fake parent gives the node a UI component for placement and placeholder
      // mapping.
      return docContext.createAlternateRenderContext(this, 
                                                     jspNode, 
                                                     "<f:subview xmlns:f=\"http://java.sun.com/jsf/core\"/>", 
                                                     RenderContext.ContextType.FAKE_PARENT);
    }
    return super.getCustomParentRenderContext(docContext, jspNode);
  }

  /**
   * Set tag attributes.  An "id" attribute is always set on the tag for the
   * live render pass.
   */
  protected void setTagAttributes(DesignTimeDocumentContext docContext,
                                  RendererRenderContext renderContext,
                                  HttpServletRequest servletRequest,
                                  Object tag) throws MissingRequiredTagAttributesException
  {
    try
    {
      super.setTagAttributes(docContext, renderContext, servletRequest, tag);
    }
    finally
    {
      // The finally block sets the id even when the super throws
      // MissingRequiredTagAttributesException, and the exception is still thrown afterwards.
      String idValue = renderContext.getNodeId(docContext, servletRequest);
      setTagIdAttribute(docContext, renderContext, servletRequest, tag, idValue);
    }
  }

  /**
   * Override to set tag attributes not specified in the JSP source.  This
   * case include the Faces "id" attirbute which is set on the tag and also
   * on the action node.
   */
  protected void setTagAttributesFromNode(DesignTimeDocumentContext docContext,
                                          RendererRenderContext renderContext,
                                          HttpServletRequest servletRequest,
                                          Object tag)
  {
    try
    {
      super.setTagAttributesFromNode(docContext, renderContext, servletRequest, tag);
    }
    finally
    {
      String idValue = renderContext.getNodeId(docContext, servletRequest);
      setTagIdAttribute(docContext, renderContext, servletRequest, tag, idValue);
      ((Element)renderContext.getActionNode()).setAttributeNS(null, "id", idValue);
    }
  }

  private void setTagIdAttribute(DesignTimeDocumentContext docContext,
                                 RendererRenderContext renderContext,
                                 HttpServletRequest servletRequest,
                                 Object tag,
                                 String idValue)
  {
    // Put the id in the specialized map.
    docContext.addId(idValue, servletRequest);

    // Set the id on the tag.
    XmlKey attrKey = getAttributeKey(docContext, renderContext.getActionNode(), "id");
    WebAppMetadataResolver metadataResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    if (metadataResolver.getGrammarComponent(attrKey) == null)
    {
      // The grammar component is not known to the current grammar, so the
      // attribute is not set on the tag instance.
      return;
    }
    TagRenderInterface tagRenderInterface =
        getTagRenderInterface(servletRequest);
    tagRenderInterface.setAttributeOnTag(
        docContext, renderContext, attrKey, idValue, null, servletRequest, 
        tag);
  }

  /**
   * Override attribute retrieval to filter some attributes.  A binding
   * attribute whose value is not an EL expression is rejected.  A converter
   * attribute that is not an EL expression and cannot be created is
   * rejected.  A rendered attribute is only passed if it is "true", "false"
   * or an expression on requestContext.agent.  Non-positive or invalid
   * "rows" values of a table are replaced with 3.
   */
  
  protected String getTagAttributeFromNode(DesignTimeDocumentContext docContext,
                                           Node jspNode,
                                           Attr attr,
                                           XmlKey attrKey)
  {
    String attrValue = super.getTagAttributeFromNode(docContext, jspNode, attr, attrKey);

    String attrName = attrKey.getLocalName();

    // Short circuit to avoid unnecessary work.
    boolean isEvalExpression = ELUtils.isEvalExpression(attrValue); 

    if ("binding".equals(attrName))
    {
      // If not an EL expression, prevent setting the binding.
      if (!isEvalExpression)
        return null;
    }
    else if ("converter".equals(attrName))
    {
      if (!isEvalExpression)
      {
        // Attempt to create the converter to see if it is valid.
        if (!canEvaluateConverter(docContext, jspNode, attrValue))
          return null;
      }
    }
    else if ("rendered".equals(attrName))
    {
      if (!isEvalExpression)
      {
        // Literal values other than "true" and "false", such as "yes", are dropped. So is any EL
        // expression that does not reference requestContext.agent, such as "#{bean.show}".
        if (!"false".equals(attrValue) && !"true".equals(attrValue))
          return null;
      } else {
        // Only pass through browser agent expressions.
        if (attrValue.indexOf("requestContext.agent") == -1)
        {
          return null; 
        }
      }
    }
    else if ("rows".equals(attrName) && !isEvalExpression && FacesUtils.isTable(docContext, jspNode))
    {
      // Non-positive or invalid "rows" values default to 3 for the
      // design time page.
      try
      {
        // Non-positive or unparsable values become "3". For example, "0", "-2" and "abc" all give
        // "3", while "10" is passed through. A null value makes parseInt throw
        // NumberFormatException, so it also gives "3".
        if (Integer.parseInt(attrValue) > 0)
        {
          return attrValue;
        }
        else
        {
          return "3";
        }
      }
      catch (NumberFormatException nfe)
      {
        return "3";
      }

    }

    return attrValue;
  }


  protected static final class ConverterDataProvider
    implements UserTextELUtils.DataProvider
  {
    private final Node sourceNode;

    public ConverterDataProvider(Node sourceNode)
    {
      this.sourceNode = sourceNode;
    }


    @Override
    public Object getData()
    {
      // The first convertDateTime or convertNumber child decides the data. Without one, string
      // data is used.
      for (Node childNode = sourceNode.getFirstChild();
           childNode != null; childNode = childNode.getNextSibling())
      {
        String nodeName = childNode.getLocalName();
        if ("convertDateTime".equals(nodeName))
          return UserTextELUtils.DATE_DATA_PROVIDER.getData();
        if ("convertNumber".equals(nodeName))
          return UserTextELUtils.NUMBER_DATA_PROVIDER.getData();
      }
      return UserTextELUtils.STRING_DATA_PROVIDER.getData();
    }

  }

  protected UserTextELUtils.DataProvider getTagAttributeUserTextDataProvider(
      DesignTimeDocumentContext docContext, Node sourceNode, XmlKey attrKey)
  {
    String attrName = attrKey.getLocalName();

    // We'll attempt to determine text based on an appropraite converter.
    if (DesignTimeWebAppMetadataUtils.isInlineAttribute(docContext, attrKey))
    {
      if ("value".equals(attrName))
      {
        return new ConverterDataProvider(sourceNode);
      }
      else
      {
        return UserTextELUtils.STRING_DATA_PROVIDER;
      }
    }
    else if ("value".equals(attrName) && FacesUtils.isSelectOne(docContext,
        sourceNode))
    {
      return UserTextELUtils.STRING_DATA_PROVIDER;
    }

    return null;
  }
  
  public final UserTextValueAdapter getTagAttributeUserTextValueAdapter(
      DesignTimeDocumentContext docContext, Node sourceNode, XmlKey attrKey)
  {
    UserTextELUtils.DataProvider dataProvider = getTagAttributeUserTextDataProvider(docContext, sourceNode, attrKey);
    if (dataProvider != null)
    {
      // The comparison is by identity. Only the shared string provider uses the shared adapter
      // instance, keyed by the inline attribute name, which may be null.
      if (dataProvider == UserTextELUtils.STRING_DATA_PROVIDER)
        return UserTextValueAdapter.INSTANCE(FacesUtils
            .getInlineAttribute(docContext, sourceNode));
      else
        return new UserTextValueAdapter(dataProvider, FacesUtils
            .getInlineAttribute(docContext, sourceNode) != null);
    }
    return null;
  }


  /**
   * Supplies the fallback table model as the standby value of a table's
   * value attribute.
   */
  static final class TableValueStandbyValueProvider implements StandbyValueProvider
  {
    private final Node jspNode;

    public TableValueStandbyValueProvider(Node jspNode)
    {
      this.jspNode = jspNode;
    }

    public Object getStandbyValue(ELContext context)
    {
      // The ELContext must hold the DesignTimeDocumentContext under its class key for the fallback
      // model to be found.
      DesignTimeDocumentContext docContext =
        (DesignTimeDocumentContext)context.getContext(DesignTimeDocumentContext.class);

      return FacesMetadataMethods.getFallbackTableModel(docContext, jspNode, null);
    }
  }


  protected ValueAdapter getTagAttributeValueAdapter(DesignTimeDocumentContext docContext,
                                                     Node sourceNode,
                                                     Attr attr,
                                                     XmlKey attrKey)
  {
    // User-text adapters take precedence, then style attributes. Only after that is the super's
    // adapter used, and for rendered and table value attributes it is wrapped.
    ValueAdapter valueAdapter = getTagAttributeUserTextValueAdapter(docContext, sourceNode, attrKey);
    if (valueAdapter != null)
    {
      return valueAdapter;
    }

    String attrName = attrKey.getLocalName();

    if (DesignTimeWebAppMetadataUtils.isStyleAttribute(docContext, attrKey))
    {
      return new StyleExpressionValueAdapter((Element)sourceNode, attrName);
    }

    valueAdapter = super.getTagAttributeValueAdapter(docContext, sourceNode, attr, attrKey);
    if ("rendered".equals(attrName))
    {
      // The rendered attribute falls back to true.
      return new StandbyValueAdapter(valueAdapter, BooleanStandbyValueProvider.TRUE);
    }

    if ("value".equals(attrName) && FacesUtils.isTable(docContext, sourceNode))
    {
      // When the table value cannot be evaluated, the fallback table model from the metadata
      // stands in.
      return new StandbyValueAdapter(valueAdapter, new TableValueStandbyValueProvider(sourceNode));
    }

    return valueAdapter;
  }

  
  /**
   * Create fake children for columns and tables that contain only facets.
   */
  protected boolean addFakeChild(DesignTimeDocumentContext docContext, Node jspNode)
  {
    // A column or table that holds only facets reports that it needs a fake child.
    if (FacesUtils.isColumn(docContext, jspNode) && FacesUtils.containsOnlyFacets(docContext, jspNode))
      return true;
      
    if (FacesUtils.isTable(docContext, jspNode) && FacesUtils.containsOnlyFacets(docContext, jspNode))
      return true;
      
    return super.addFakeChild(docContext, jspNode);
  }
  
  protected static Object getCurrentFacesContext(DesignTimeDocumentContext docContext)
  {
    return FacesUtils.getCurrentFacesContext(docContext);
  }

 /**
  * Get the node list of all <td> tables for the dataTable select
  * component
  * @param docContext the design time document context
  * @param viewNode the view node for checking
  * @return the list of the td view nodes
  */
  private List<ONode> _getSelectTds(DesignTimeDocumentContext docContext, ONode viewNode) {
    List<ONode> selectTdsList = new ArrayList<ONode>();
    // Anything other than a table view node gives an empty list, never null.
    if("table".equalsIgnoreCase(viewNode.getName())) {
      Object[] selectTds = { HtmlMetadataKeys.TD_EL};
      NodeFilter filter = new MetadataNodeFilter(selectTds);
      NodeIterator iter = docContext.getViewDocument().createNodeIterator(viewNode, filter);
      ONode n = null;      
      ONode prev = null;
      while ((n = iter.nextNode()) != null ) {
        // Only the last collected td is compared. A td inside it, for example in a nested table,
        // is skipped, so only outer cells are listed, provided the iterator returns cells in
        // document order.
        if (prev != null && 
          ModelQueryUtils.isAncestor(prev, n))
          continue;
        selectTdsList.add(n);
        prev = n;
      }
      iter.detach();
    }
    return selectTdsList;
  }
  
  /**
   * Get the node list of all <option> tables for the dataTable select
   * component
   * @param docContext the design time document context
   * @param viewNode the view node for checking
   * @return the list of the option view nodes
   */
  private List<ONode> _getSelectOptions(DesignTimeDocumentContext docContext, ONode viewNode) {
    List<ONode> selectOptionsList = new ArrayList<ONode>();
    // Anything other than a select view node gives an empty list, never null.
    if("select".equalsIgnoreCase(viewNode.getName())) {
      Object[] selectOptions = { HtmlMetadataKeys.OPTION_EL};
      NodeFilter filter = new MetadataNodeFilter(selectOptions);
      NodeIterator iter = docContext.getViewDocument().createNodeIterator(viewNode, filter, true);
      ONode n = null;      
      while ((n = iter.nextNode()) != null ) {
        selectOptionsList.add(n);
      }
      iter.detach();
    }
    return selectOptionsList;
  }

  /**
   * Add the oracle.custom.sourcenode attribute and property to the node
   * specified by viewNode and to its children.
   * @param viewNode the view node.
   * @param customSourceNode the source node used as a custom sourcenode.
   * @param customSourceNodeAddress the custom source node address.
   */
  private void _setSelectionSource(ONode viewNode, Node customSourceNode, String customSourceNodeAddress) {
    // Do not decorate text node.
    if(ModelQueryUtils.isTextNode(viewNode) || ModelQueryUtils.isCommentNode(viewNode))
      return;
    
    // Do not decorate nodes having the property
    if (PerfUtils.getNodeAttributeValueNoDefaulting(viewNode, "oracle.template.viewnode") != null)
      return;
    
    // Both the address attribute and the source node property are set. Template-row nodes and
    // their whole subtrees are left untouched, and text and comment nodes are never decorated.
    viewNode.setAttribute("oracle.custom.sourcenode", customSourceNodeAddress);
    viewNode.getProperties().setProperty("oracle.custom.sourcenode", customSourceNode);
    
    // Decorate the children.
    if(viewNode.mayHaveChildren()) {
      for(int i = 0; i < viewNode.getChildCount(); ++i) {
        _setSelectionSource(viewNode.getChildAt(i), customSourceNode, customSourceNodeAddress);
      }
    }
  }
  
  /**
  * Add the oracle.template.viewnode attribute and property to the node
  * specified by viewNode and to its children.
   * @param viewNode the view node.
   * @param templateRowNode the row of the dataTable source used as a template node.
   * @param templateRowNodeAddress the source node address of the row.
  */
  private void _setViewNodeAsTemplateRow(ONode viewNode, Node templateRowNode, String templateRowNodeAddress) {
    // Do not decorate text node.
    if(ModelQueryUtils.isTextNode(viewNode) || ModelQueryUtils.isCommentNode(viewNode))
      return;
    
    // Template marking is applied without any check, so a node that is already a selection source
    // also becomes a template node.
    viewNode.setAttribute("oracle.template.viewnode", templateRowNodeAddress);
    viewNode.getProperties().setProperty("oracle.template.viewnode", templateRowNode);
    
    // Decorate the children.
    if(viewNode.mayHaveChildren()) {
      for(int i = 0; i < viewNode.getChildCount(); ++i) {
        _setViewNodeAsTemplateRow(viewNode.getChildAt(i), templateRowNode, templateRowNodeAddress);
      }
    }
  }
  
  private void _mapIfImplicit(DesignTimeDocumentContext docContext,
                              Map<String, List<ONode>> addressedNodeMap,
                              ONode node)
  {
    // Nodes whose subtree mapping was removed, or that were already mapped here, carry this flag.
    // They are not added to the map again, but their children are still visited below.
    boolean skipThisNode = node.getFlag((short) 14) || 
      node.getFlag((short) 14);

    String address = null;
    if(!skipThisNode) {
      //mapping for id
      address = PerfUtils.getNodeAttributeValueNoDefaulting(node, "id");

      if(address == null) {
        //mapping for "for"
        address = PerfUtils.getNodeAttributeValueNoDefaulting(node, "for");
      }
    }
    
    // Map the target if available.
    if (address != null)
    {
      // Flagging the node before it is added keeps a later pass from mapping it a second time.
      node.setFlag((short) 14);
      // Keep only the part after the LAST colon of the id.
      int indexOfColon = address.lastIndexOf(":");
      if (indexOfColon != -1)
        address = address.substring(indexOfColon + 1);

      // Strip out the dte_ prefix of the ids to reveal the actual JSP id.
      if(address.startsWith("dte_")) {
        address = address.substring(4);
        // Strip out the child_ prefix if present.
        if(address.startsWith("child_")) {
          // Strip "child_" together with the segment after it, up to the next underscore; the
          // search starts at index 7 so the underscore ending "child_" is never the one found.
          // Example: "form1:dte_child_3_out1_2" is cut to "dte_child_3_out1_2", then to
          // "child_3_out1_2", then to "out1_2", and the next step leaves "out1". With no
          // underscore after index 7, indexOf gives -1 and the string stays unchanged.
          address = address.substring(address.indexOf("_", 7) + 1);
        }
        // Strip out the suffix after the first underscore to get the actual id.
        int indexOfUnderscore = address.indexOf("_");
        if(indexOfUnderscore != -1) {
          address = address.substring(0, indexOfUnderscore);
        }
      }
      
      List<ONode> addressedViewNodes = addressedNodeMap.get(address);
      if (addressedViewNodes == null)
      {
        addressedViewNodes = new ArrayList<ONode>();
        addressedNodeMap.put(address, addressedViewNodes);
      }

      // Make sure we don't create duplicates
      if (!addressedViewNodes.contains(node)) {
        addressedViewNodes.add(node);
      }
    }

    // Recursion runs even for skipped nodes, so addressed descendants of a flagged node are still
    // mapped.
    if (node.mayHaveChildren())
    {
      Iterator iter = node.getChildren();
      while (iter.hasNext())
      {
        _mapIfImplicit(docContext, addressedNodeMap, (ONode)iter.next());
      }
    }

  }


  private void _postMapImplicitMapping(DesignTimeDocumentContext docContext,
                                      OViewDocument viewDocument,
                                      Node jspNode,
                                      Map<String, List<ONode>> addressedNodeMap)
  {
    Object dtrNodeObject = viewDocument.getViewNodesFromSourceNode(jspNode);
    if (dtrNodeObject != null)
    {
      if (dtrNodeObject instanceof List<?>)
      {
        // The source node may map to one view node or to a list of them, and each one is mapped
        // with its subtree.
        for (ONode node : (List<ONode>)dtrNodeObject)
        {
          _mapIfImplicit(docContext, addressedNodeMap, node);
        }
      }
      else
      {
        _mapIfImplicit(docContext, addressedNodeMap, (ONode)dtrNodeObject);
      }
    }
  }

  /**
   * Disables ONodes in and around the table. 
   * Column based tables are processed column by column.
   * Otherwise the td view nodes of the table that are not inside TH, THEAD
   * or TFOOT nodes are disabled, except those of the first data row, which
   * are marked as the template row.
   * 
   * @param docContext the design time document context.
   * @param viewDocument the view document.
   * @param tableNode the table node.
   * @param addressedNodesMap a map of addressed nodes.
   */
  private void _postMapTable(DesignTimeDocumentContext docContext,
                             OViewDocument viewDocument,
                             Node tableNode,
                             Map<String, List<ONode>> addressedNodesMap)
  {
    // The address of the table node.
    String tableNodeAddress = DesignTimeUtil.getAddress(tableNode);
    // The web app metadata resolver.
    WebAppMetadataResolver mdResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    // Get the column structure of the table.
    TableCellsInfo<Node> table = TableUtil.getTableCellsInfo(mdResolver, 
                                                             tableNode);
                                                             
    // The assert only runs when assertions are enabled. Otherwise a null result fails on the next
    // line.
    assert table!=null;
    
    if (table.getType() == TableCellsInfo.Type.COLUMN_BASED)
    {
      // _postMapTableColumn will be called on all column
      // children to handle the mapping particulars.
      for (int colIndex = 0; colIndex < table.getColCount(); colIndex++)
      {
        Node columnNode = table.getColNodeAt(colIndex);
        if (columnNode != null)
        {
          _postMapTableColumn(docContext, viewDocument, tableNode, columnNode, addressedNodesMap);
        }
      }
    }
    else
    {
      ONode viewNode = _getFirstViewNode(viewDocument, tableNode);
      if (viewNode != null)
      {
        // Collect the TH, THEAD and TFOOT nodes whose td descendants are excluded.
        ArrayList<ONode> excludeList = new ArrayList<ONode>();
        Object[] excludeNodeItems = { HtmlMetadataKeys.TH_EL, HtmlMetadataKeys.THEAD_EL, HtmlMetadataKeys.TFOOT_EL };
        NodeFilter filter = new MetadataNodeFilter(excludeNodeItems);
        NodeIterator iter = docContext.getViewDocument().createNodeIterator(viewNode, filter);
        for (ONode n = iter.nextNode(); n != null; n = iter.nextNode())
        {
          Object key = MetadataUtils.getContentMetadataKey(n);
          if (key != null 
             &&       
             (
                 key.equals(HtmlMetadataKeys.TH_EL) ||
                 key.equals(HtmlMetadataKeys.THEAD_EL) ||
                 key.equals(HtmlMetadataKeys.TFOOT_EL)
              )
          )
          {
            excludeList.add(n);
          }
        }
        
        iter.detach();

        // The first data row is preserved as the template row.
        ONode firstDataRow = null;
        // List of disabled nodes: their nested <td> nodes need no disabling.
        List<ONode> disabledViewNodes = new ArrayList<ONode>();

        Object[] nodeItems = { HtmlMetadataKeys.TD_EL };
        NodeFilter tdFilter = new MetadataNodeFilter(nodeItems);
        NodeIterator tdIter = docContext.getViewDocument().createNodeIterator(viewNode, tdFilter);
        for (ONode n = tdIter.nextNode(); n != null; n = tdIter.nextNode())
        {
          // Get the source node which the view node is mapping.
          Node sourceNode = n.getSourceNode();

          // Get the table ancestor of the view node.
          ONode sourceNodeTable = 
            oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.getAncestor(n, 
                                                                                HtmlMetadataKeys.TABLE_EL);
          // Skip <td> elements of nested tables that do not belong to the
          // current table.
          if (
             (sourceNode != tableNode)
             &&
             (sourceNodeTable != null)
             &&
             (sourceNodeTable.getSourceNode() != tableNode)
            )
            continue;
          
          if (PerfUtils.getNodeAttributeValueNoDefaulting(viewNode, "oracle.template.viewnode") != null 
              || 
              PerfUtils.getNodeAttributeValueNoDefaulting(viewNode, "oracle.custom.sourcenode") != null)
            continue;
            
          boolean skip = false;
          
          // A cell under a TH, THEAD or TFOOT node is a header or footer cell and is neither
          // disabled nor used as the template row.
          for (ONode excludeNode : excludeList)
          {
            if (ModelQueryUtils.isAncestor(n, excludeNode))
            {
               skip = true;
               break;
            }
          }
          
          if (skip)
            continue;
            
          // Check if the view node parent is the previously saved tr view node.
          skip = false;

          ONode parentRow = 
            oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.getAncestor(n, 
                                                                                HtmlMetadataKeys.TR_EL);
          // Keep one tr view node: the first encountered.
          if (!(skip = (firstDataRow != null)))
          {
            if (parentRow != null) {
              firstDataRow = parentRow;
              skip = true;
            }
          } 
          else
            skip = (firstDataRow == parentRow);
          
          if (skip)
          {
            // Cells of the first data row form the template row.
            _setViewNodeAsTemplateRow(n, tableNode, tableNodeAddress);
            continue;
          }

          // Check whether an ancestor of the view node is already disabled.
          boolean foundDisabledAncestor = false;
          // A cell nested inside a cell that was already disabled needs no work, because
          // _setSelectionSource has already recursed through its subtree.
          for (ONode disabledViewNode : disabledViewNodes)
          {
            if (ModelQueryUtils.isStrictlyAncestor(disabledViewNode, n))
            {
              foundDisabledAncestor = true;
              break;
            }
          }

          // If a disabled ancestor node is found, don't process the current node to disable.
          if (foundDisabledAncestor)
            continue;
          
          // Disable it by adding the class name.
          oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.addNodeClass(n,
                                                                               "_oracleJdevWebAppEditorDisabled");
          disabledViewNodes.add(n);
            
          // Cells without a source node use the table as their selection source, so selecting them
          // selects the table.
          if (sourceNode == null)
            sourceNode = tableNode;

          _setSelectionSource(n, 
                              sourceNode, 
                              DesignTimeUtil.getAddress(sourceNode));
        }        
        tdIter.detach();
        disabledViewNodes.clear();
        disabledViewNodes = null;
      
      }
    }

  }

  /**
   * Post maps a column of a column based table, aligning the cell structure
   * with the logical structure of the Faces table and disabling overflow cells.
   * @param docContext the design time document context.
   * @param viewDocument the view document.
   * @param tableNode the table node.
   * @param columnNode the column node.
   * @param addressedNodesMap a map of addressed nodes.
   */
  private void _postMapTableColumn(DesignTimeDocumentContext docContext,
                                   OViewDocument viewDocument,
                                   Node tableNode,
                                   Node columnNode,
                                   Map<String, List<ONode>> addressedNodesMap)
  {
    // Get all the mapped view nodes of the column
    Object oColumnViewNodes = viewDocument.getViewNodesFromSourceNode(columnNode);

    List<ONode> columnViewNodes = new ArrayList<ONode>();
    // Both the single-node and list forms of the mapping are copied into a new list, which later
    // steps remove entries from.
    if(oColumnViewNodes instanceof List)
      columnViewNodes.addAll((List)oColumnViewNodes);
    else if(oColumnViewNodes != null)
      columnViewNodes.add((ONode)oColumnViewNodes);

    // Process the children of the column if exists.
    Node columnChild = columnNode.getFirstChild();
    if(columnChild != null) {
      _postMapTableColumnChildren(docContext,
                                  viewDocument,
                                  tableNode,
                                  columnNode,
                                  columnChild,
                                  columnViewNodes,
                                  addressedNodesMap);
    } else {
      // Empty column: disable all the view nodes, except one.
      _postMapTableColumnEmpty(docContext,
                               viewDocument,
                               tableNode,
                               columnNode,
                               columnViewNodes,
                               addressedNodesMap);
    }
  }
  
  /**
   * Processes the children of the Faces table column.
   * 
   * @param docContext the design time document context.
   * @param viewDocument the view document.
   * @param tableNode the table node.
   * @param columnNode the column node.
   * @param firstColumnChild the first child node of the column.
   * @param columnViewNodes the list of column view nodes to process.
   * @param addressedNodesMap a map of addressed nodes.
   */
  private void _postMapTableColumnChildren(DesignTimeDocumentContext docContext,
                                           OViewDocument viewDocument,
                                           Node tableNode,
                                           Node columnNode,
                                           Node firstColumnChild,
                                           List<ONode> columnViewNodes,
                                           Map<String, List<ONode>> addressedNodesMap)
  {
    Node columnChild = firstColumnChild; 
    // The do-while expects a non-null first child, which both callers check.
    do {
      // Nested columns are handled as columns of their own. Facets are skipped. Components that
      // only render their children are treated as transparent, and their children are processed
      // against the same column and the same list of view nodes.
      if (FacesUtils.isColumn(docContext, columnChild))
      {
        // Column child of column.
        _postMapTableColumn(docContext, viewDocument, tableNode, columnChild, addressedNodesMap);
      }
      else if (FacesUtils.isFacet(docContext, columnChild))
      {
        // Facet child of column, ignore.
      }
      else if (getRenderOnlyChildren(docContext, columnChild))
      {
        // Component rendering only its children: process its children.
        Node columnChildChild = columnChild.getFirstChild();
        if (columnChildChild != null)
        {
          _postMapTableColumnChildren(docContext, viewDocument, tableNode, columnNode,
                                      columnChildChild, columnViewNodes, addressedNodesMap);
        }
        else
        {
          _postMapTableColumnEmpty(docContext, viewDocument, tableNode, columnNode,
                                   columnViewNodes, addressedNodesMap);
        }

      }
      else
      {
        // Regular child of column
        _postMapTableColumnChild(docContext, viewDocument, tableNode, columnNode,
                                 columnChild, columnViewNodes, addressedNodesMap);
      }
      columnChild = columnChild.getNextSibling();
    } while (columnChild != null);
  }
  
  /**
   * Marks one view node of an empty column as the template row and disables
   * the other view nodes of the column, skipping TH, THEAD and TFOOT nodes.
   * 
   * @param docContext the design time document context.
   * @param viewDocument the view document.
   * @param tableNode the table node.
   * @param columnNode the column node.
   * @param columnViewNodes the list of column view nodes to process.
   * @param addressedNodesMap a map of addressed nodes.
   */
  private void _postMapTableColumnEmpty(DesignTimeDocumentContext docContext,
                                        OViewDocument viewDocument,
                                        Node tableNode,
                                        Node columnNode,
                                        List<ONode> columnViewNodes,
                                        Map<String, List<ONode>> addressedNodesMap)
  {
    String tableNodeAddress = DesignTimeUtil.getAddress(tableNode);
    String columnNodeAddress = DesignTimeUtil.getAddress(columnNode);
    
        ONode firstNode = null;
        Iterator<ONode> iter = columnViewNodes.iterator();
        while (iter.hasNext()) {
          ONode columnViewNode = iter.next();
          String nodeName = columnViewNode.getName();

          // Header and footer nodes are matched by exact name and never take part in the
          // keep-or-disable choice.
          if (!nodeName.equals(HtmlMetadataKeys.TH_EL_NAME)   &&
              !nodeName.equals(HtmlMetadataKeys.THEAD_EL_NAME) &&
              !nodeName.equals(HtmlMetadataKeys.TFOOT_EL_NAME)
              ) {
            if (firstNode == null) {
              firstNode = columnViewNode;
            } else {
              final int compare = oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.compare(firstNode, columnViewNode);

              final ONode disableNode;
              // A positive comparison moves the kept node to the current one and disables the one
              // kept before. At the end exactly one non-header view node stays enabled.
              if (compare > 0) {
                // Keep the current node and disable the previous first.
                disableNode = firstNode;
                firstNode = columnViewNode;
              } else {
                // Disable this view node
                disableNode = columnViewNode;
              }
  
              // Unmap the fake children in the disabled subtree.
              _removeFakeChildrenMappings(tableNode,
                                          disableNode,
                                          viewDocument,
                                          addressedNodesMap, 
                                          docContext);
  
              // Mark as disabled
              oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.addNodeClass(disableNode,
                                                                                   "_oracleJdevWebAppEditorDisabled");
              _setSelectionSource(disableNode, 
                                  columnNode, 
                                  columnNodeAddress);
            }
          }

        }
        // Mark the kept node as the template row.
        if (firstNode != null)
        {
          _setViewNodeAsTemplateRow(firstNode,
                                    tableNode,
                                    tableNodeAddress);
        }
  }
  
  /**
   *  Arbitrates the mapping of the column child node to its view nodes.
   *  The view nodes with the preferred parent stay mapped to the column
   *  child; the mappings of the other view nodes are removed and their
   *  parents are collected.  Column view nodes under the preferred parent
   *  are marked as the template row, column view nodes under the other
   *  parents are disabled.
   *
   * @param docContext the design time document context.
   * @param viewDocument the view document.
   * @param tableNode the table node.
   * @param columnNode the column node.
   * @param columnChild the column node child.
   * @param columnViewNodes the list of column view nodes to process.
   * @param addressedNodesMap a map of addressed nodes.
   */
  private void _postMapTableColumnChild(DesignTimeDocumentContext docContext,
                                        OViewDocument viewDocument,
                                        Node tableNode,
                                        Node columnNode,
                                        Node columnChild,
                                        List<ONode> columnViewNodes,
                                        Map<String, List<ONode>> addressedNodesMap)
  {
    String tableNodeAddress = DesignTimeUtil.getAddress(tableNode);
    String columnNodeAddress = DesignTimeUtil.getAddress(columnNode);

    ONode firstParent = null;
    HashSet<ONode> otherParents = new HashSet<ONode>();

    Object mappedColumnChild = viewDocument.getViewNodesFromSourceNode(columnChild);
    if (mappedColumnChild instanceof List)
    {
      // Node maps to more than one view node.
      List<ONode> viewNodes = (List<ONode>)mappedColumnChild;
      
      // Sets the first(common) parent
      ONode firstNode = viewNodes.get(0);
      firstParent = firstNode.getParent();

      ArrayList<ONode> firstNodes = new ArrayList<ONode>();

      int len = viewNodes.size();
      
      firstNodes.add(firstNode);

      for (int i=1; i < len; i++) 
      {
        final ONode currentNode = viewNodes.get(i);
        final ONode currentParent = currentNode.getParent();

        // Compare the parent to the first-saved one
        final int compare = oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.compare(firstParent, currentParent);
        if (compare > 0)
        {
          // Found a preferred parent: remove the mappings of the nodes
          // collected so far.
          otherParents.add(firstParent);
          
          // Mappings of every node kept under the old preferred parent are dropped, and that
          // parent counts as an "other" parent from now on.
          _removeSubtreeMappings(columnNode,
                                firstNodes,
                                viewDocument,
                                addressedNodesMap,
                                docContext);

          firstNodes.clear();

          firstNodes.add(currentNode);
          firstParent = currentParent;

        } 
        else if (compare == 0)
        {
          // Equally good
          firstNodes.add(currentNode);
        }
        else 
        {
          // Found an inferior one - remove its mapping
          otherParents.add(currentParent);
          _removeSubtreeMapping(columnNode,
                                currentNode,
                                viewDocument,
                                addressedNodesMap,
                                docContext);
        }
      }
      // The column child is remapped to the nodes under the preferred parent only.
      DesignTimeUtil.mapdtrNodes(viewDocument,
                                 columnChild,
                                 firstNodes);
    }
    else if (mappedColumnChild instanceof ONode)
    {
      // Single node mapped
          firstParent = ((ONode)mappedColumnChild).getParent();
    }
    else 
    {
      // Not mapped, ignore.
      return;
    }


    if (!columnViewNodes.isEmpty())
    {
      Iterator<ONode> iter = columnViewNodes.iterator();
      while (iter.hasNext())
      {
        ONode columnViewNode = iter.next();

        // Column view nodes under the preferred parent become the template row. Nodes under
        // another parent are disabled. Any others stay in the list for the following column
        // children.
        if (ModelQueryUtils.isAncestor(firstParent, columnViewNode)) 
        {
          _setViewNodeAsTemplateRow(columnViewNode, 
                                    tableNode, 
                                    tableNodeAddress);

          // No longer need to be processed
          iter.remove();
        }
        else 
        {
          // Disable the node if it is under one of the other parents.
          for (ONode otherParent : otherParents)
          {
            if (ModelQueryUtils.isAncestor(otherParent, columnViewNode)) {
              oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.addNodeClass(columnViewNode,
                                                                                   "_oracleJdevWebAppEditorDisabled");
              _setSelectionSource(columnViewNode, 
                                  columnNode, 
                                  columnNodeAddress);
              // No need to process further.
              iter.remove();
              break;
            }
          }
        }
      }
  }
  }


  /**
   * Removes the mappings of the fake children in the view node subtree.
   * @param viewNode the view node.
   */
  private void _removeFakeChildrenMappings(Node targetNode,
                                           ONode viewNode,
                                           OViewDocument viewDocument,
                                           Map<String, List<ONode>> addressedNodesMap, 
                                           DesignTimeDocumentContext docContext)
    
  {
      String id = 
        PerfUtils.getNodeAttributeValueNoDefaulting(viewNode,"id");

      // Any id that contains "dte_child_", not only one that starts with it, marks a fake child,
      // and the mapping of its whole subtree is removed without descending further.
      if (id!=null && id.contains("dte_child_"))
      {     
        // A fake child: remove the mapping of the whole subtree.
        _removeSubtreeMapping(targetNode,viewNode,
                              viewDocument, addressedNodesMap, docContext);
        
      }
      else
      {
        
        // Mark as visited
        viewNode.setFlag((short) 14);

        if (viewNode.mayHaveChildren())
        {
          final int len = viewNode.getChildCount();
          for (int i=0;i<len;i++)
          {
            _removeFakeChildrenMappings(targetNode,
                                        viewNode.getChildAt(i), 
                    viewDocument, addressedNodesMap, docContext);
          }
        }
      }
  
  }

  /**
   * Map the selectItems or selectItem children of a select component to the
   * rendered td or option view nodes.
   *
   * @param docContext the document context
   * @param viewDocument the view document
   * @param jspNode the select component source node
   */

  private void _postMapSelectOne(DesignTimeDocumentContext docContext,
                                 OViewDocument viewDocument,
                                 Node jspNode)
  {
    ONode viewNode = _getFirstViewNode(viewDocument, jspNode);
      
    if (viewNode != null)
      {
        List<ONode> list = _getSelectTds(docContext, viewNode);
        // Radio and checkbox layouts render td cells, and listboxes and menus render options.
        // Options are only searched when no td is found.
        if (list.isEmpty()) {
          list = _getSelectOptions(docContext, viewNode);
        }
        if(!list.isEmpty()) {
          Node child;
          // Filter selectItems because they need to be linked to select tag 
          // source node.
          org.w3c.dom.traversal.NodeFilter selectItemsFilter = 
            new ElementNameFilter("http://java.sun.com/jsf/core", 
                                  "selectItems");
          TreeTraversal traversal = docContext.getXmlView().getTreeTraversal();

          // loop through all children to find matching filter
          child = traversal.getFirstChild(jspNode);
          // This finds the first f:selectItems child. All rendered cells or options are then
          // mapped to that one child, and any f:selectItem children are ignored.
          for(; child != null && 
                selectItemsFilter.acceptNode(child) != 
                org.w3c.dom.traversal.NodeFilter.FILTER_ACCEPT; 
                child = traversal.getNextSibling(child));
          
          if (child != null) {
            DesignTimeUtil.mapdtrNodes(viewDocument, 
                                          child, 
                                          list);
          } else {
            // Match selectItem children with list values by index order
            org.w3c.dom.traversal.NodeFilter selectItemFilter = 
              new ElementNameFilter("http://java.sun.com/jsf/core", 
                                    "selectItem");

            int currentIndex = 0;
                          
            traversal = docContext.getXmlView().getTreeTraversal();
            // Without selectItems, the n-th f:selectItem child is mapped to the n-th rendered cell
            // or option. There must not be more selectItem children than list entries, or list.get
            // throws.
            for(child = traversal.getFirstChild(jspNode);
                child != null; 
                child = traversal.getNextSibling(child))
              {
                if(selectItemFilter.acceptNode(child) == 
                   org.w3c.dom.traversal.NodeFilter.FILTER_ACCEPT)
                  {
                    DesignTimeUtil.mapdtrNode(viewDocument, 
                                              child, 
                                              list.get(currentIndex));
                    currentIndex ++;
                  }
              }
          }
        }
      }
  }
  
  private void _postMapSelectMany(DesignTimeDocumentContext docContext,
                                  OViewDocument viewDocument,
                                  Node jspNode)
  {
    _postMapSelectOne(docContext, viewDocument, jspNode);
  }

  private ONode _getFirstViewNode(OViewDocument viewDocument, 
                                  Node jspNode)
  {
    ONode viewNode = null;
    
    Object viewObject = viewDocument.getViewNodesFromSourceNode(jspNode);
    if (viewObject != null)
      {
        if (viewObject instanceof ONode)
          {
            viewNode = (ONode)viewObject;
          }
        else
          {
            // From a list, the first candidate whose content type is 1 is used. If there is none,
            // or the list is empty, the result is null.
            if(!((List)viewObject).isEmpty())
              {
                // Take the first view node of content type 1.
                for (Iterator<ONode> iter = ((List<ONode>)viewObject).iterator(); iter.hasNext(); )
                  {
                    ONode candidate = iter.next();
                    if (candidate.getOContentType() == 1)
                      {
                        viewNode = candidate;
                        break;
                      }
                  }
              }
          }
      }

    return viewNode;
  }



  /**
   * Returns true if markers should be rendered for the action node.
   */
  public static boolean getRenderMarkers(DesignTimeDocumentContext docContext,
                                         HttpServletRequest servletRequest,
                                         Node actionNode)
  {
    // Any components that render children should not get any markers.
    Boolean rendersChildren = _isRendersChildrenNode(docContext, actionNode);
    if (rendersChildren != null && rendersChildren) {
        return false;
    }

    // Now also verify the parent, walking up the action nodes until one is
    // found whose rendersChildren setting is known.
    DesignTimeDocumentContext mainDocContext = docContext.getMainDesignTimeDocumentContext(servletRequest);
    Boolean parentRendersChildren = null;
    Node parentNode = mainDocContext.peekActionNode();
    Node parentRendersChildrenNode = parentNode;
    // Action nodes whose rendersChildren value is unknown are skipped, and the walk goes up the
    // main context's action stack until it finds a known value.
    while (parentRendersChildrenNode != null)
    {
      parentRendersChildren = _isRendersChildrenNode(docContext, parentRendersChildrenNode);
      if (parentRendersChildren != null) 
        break;

      parentRendersChildrenNode = mainDocContext.peekActionNode(parentRendersChildrenNode);
    }
    
    // If no ancestor has a known value, the node is treated as a root tag and gets markers.
    if (parentRendersChildren == null)
    {
      // Unknown type of parent can be assumed to be a root tag (no action node)
      return true;
    }

    // Facets of a parent that renders its children are not marked.
    if (parentRendersChildren && 
        FacesUtils.isFacet(docContext, actionNode))
      return false;
    boolean parentAcceptsUIComponents = DesignTimeWebAppMetadataUtils.acceptsFacesUIComponents(docContext, parentRendersChildrenNode);
    return parentAcceptsUIComponents;
  }

  /**
   * Creates a converter (to determine appropriateness).
   */
  private boolean canEvaluateConverter(DesignTimeDocumentContext docContext, Node jspNode, String attrValue)
  {
    try
    {
      // Any Throwable, including reflection failures, is reported as a converter that cannot be
      // used.
      Object converter = FacesUtils.invokeOnFacesApplicationObject(docContext,
                                                                   "createConverter",
                                                                   new Class[] {String.class},
                                                                   new Object[] {attrValue});
      return converter != null;
    }
    catch (Throwable t)
    {
      // Log a message.
      docContext.logMessage(jspNode, DesignTimeMessagesArb.format(28, attrValue, XmlDomUtils.getQualifiedName(jspNode)));
      return false;
    }
  }


  /**
   * Returns a child suitable for validating that the render context node is allowed inside
   * of the provided actionNode.
   * @param docContext the document context.
   * @param jspNode the jsp source node.
   * @return the preferred fake child or null.
   */
  private Element _getPreferredFakeChild(DesignTimeDocumentContext docContext, Node jspNode)
  {
    XmlKey preferredChild = DesignTimeWebAppMetadataUtils.getPreferredChildXmlKey(docContext, jspNode);
    if (preferredChild != null)
    {
      Document ownerDocument = DomUtils.getOwnerDocument(jspNode);
      // The fake child is created in the node's owner document but is not attached to the tree.
      Element fakeChild = ownerDocument.createElementNS(preferredChild.getNamespace(), preferredChild.getLocalName());
      return fakeChild;
    }
    return null;
  }




  /**
   * Returns the node parsed from the fragment for icon render.
   */
  private Node _getNodeWhenRenderAsIcon(DesignTimeDocumentContext docContext, Node jspNode, boolean isParent)
  {
    String fragment = _getFragmentWhenRenderAsIcon(docContext, jspNode, isParent);
    Document doc = XMLFragmentParser.parse(fragment);
    // The fragment holds a single root element, which is returned here; null when it does not
    // parse.
    return doc == null ? null : (Node)doc.getFirstChild();
  }

  /**
   * Returns a fragment for icon render.  The fragment is either returned for
   * a parent or for the non-parent case.  When not including children, the
   * fragment is supplied by invoking getFragment.  In the case of a parent, a
   * panelGroup fragment with a container label and an insertion point for
   * the children is returned.
   */
  private String _getFragmentWhenRenderAsIcon(DesignTimeDocumentContext docContext, Node jspNode, boolean isParent)
  {
    if (isParent)
    {
      String tagDisplayImage = getNodeIcon(docContext, jspNode);
      String tagDisplayValue = DesignTimeUtil.getShowValue(docContext, jspNode);
      String containerLabelMarkup = DesignTimeMarkup.getContainerLabelMarkup(tagDisplayImage, tagDisplayValue);

      StringBuilder sb = new StringBuilder();
      sb.append("<h:panelGroup ora_dte=\"ora_dte\" xmlns:h=\"http://java.sun.com/jsf/html\" style=\"")
        .append("font-size:16px;max-width:1px;margin:1px;padding-bottom:3px;padding-right:4px;border:1px black solid;")
        .append("\">");
      sb.append("<h:outputText ora_dte=\"ora_dte\" value=\"")
        .append(RenderUtils.escape(containerLabelMarkup))
        .append("\" escape=\"false\"/>");
      // The dte_insertion attribute marks the inner panelGroup where children are inserted.
      sb.append("<h:panelGroup ora_dte=\"ora_dte\" style=\"").append("min-height:1em;")
        .append("inline-white-space: nowrap;margin-left:2px;padding-left:5px;padding-right:5px;margin-right:2px;")
        .append("\" ").append("dte_insertion").append("=\"")
        .append("dte_insertion").append("\" >");
      sb.append("</h:panelGroup>");
      sb.append("</h:panelGroup>");
      return sb.toString();
    }
    else
    {
      String value = getFragment(docContext, jspNode);
      // Only the first children marker is removed. For example, "<a/><!-- oracle.DTE.CHILDREN
      // --><b/>" becomes "<a/><b/>".
      int childrenPlaceHolderMarker = value.indexOf("<!-- oracle.DTE.CHILDREN -->");
      if (childrenPlaceHolderMarker != -1)
      {
        // Remove the children placeholder marker.
        String v = value.substring(0, childrenPlaceHolderMarker);
        v += value.substring(childrenPlaceHolderMarker + "<!-- oracle.DTE.CHILDREN -->".length());
        value = v;
      }
      // The markup is escaped so it fits inside the value attribute, and escape="false" then
      // outputs it as markup.
      value = RenderUtils.escape(value);
      return "<h:outputText xmlns:h=\"http://java.sun.com/jsf/html\" " + 
             "value=\"" + value + "\" escape=\"false\"/>";
    }
  }
  
  /**
   * Removes the source mappings of the given view node subtrees.
   */

  private void _removeSubtreeMappings(Node targetNode,
                                      List<ONode> viewNodes,
                                      OViewDocument viewDoc,
                                      Map<String, List<ONode>> addressedNodesMap, 
                                      DesignTimeDocumentContext docContext)
  {

    for (ONode viewNode : viewNodes) {
      _removeSubtreeMapping(targetNode, viewNode, viewDoc, addressedNodesMap, docContext);
    }
  }

  private void _removeSubtreeMapping(Node targetNode,
                                     ONode viewNode,
                                     OViewDocument viewDoc,
                                     Map<String, List<ONode>> addressedNodesMap, 
                                     DesignTimeDocumentContext docContext)
  {
    // Children are unmapped before the node itself, so every node of the subtree loses its
    // mapping.
    if (viewNode.mayHaveChildren())
    {
      for (int i=0;i<viewNode.getChildCount();i++)
      {
        _removeSubtreeMapping(targetNode,viewNode.getChildAt(i), viewDoc, addressedNodesMap, docContext);
      }
    }

    Node sourceNode = viewNode.getSourceNode();
    viewNode.setFlag((short) 14);
        
    // Mappings that point at the target node itself are kept, but the node's foreign source DOM
    // node is still cleared below.
    if (sourceNode!=null && sourceNode!=targetNode) 
    {
      // Remove the addressedNodesMap references.
      String nodeID = DesignTimeRenderer.INSTANCE.getNodeId(sourceNode);
      if (nodeID != null)
      {
        // Only the "dte_" prefix is removed here, so the key matches those built by _mapIfImplicit
        // only when the rest has no further prefix or suffix.
        if (nodeID.startsWith("dte_"))
        {
          nodeID = nodeID.substring(4);
        }
        List<ONode> addressedNodes = addressedNodesMap.get(nodeID);
        if (addressedNodes != null)
        {
          addressedNodes.remove(viewNode);
          // Empty lists are removed so that the map never holds an address without view nodes.
          if (addressedNodes.isEmpty())
            addressedNodesMap.remove(nodeID);
        }
      }
          
      
      // Remove the source to view node mapping.
      Object sourceMap = viewDoc.getViewNodesFromSourceNode(sourceNode);

      if (sourceMap instanceof ONode)
      {
        // A single mapping is cleared only when it points to this view node. A mapping to some
        // other node is left as it is.
        if (sourceMap == viewNode)
        {
          viewDoc.mapSourceNodeToViewNode(sourceNode, null);
        }
      }
      else if (sourceMap instanceof List)
      {
        List<ONode> mappedList = (List)sourceMap;
        if (mappedList.contains(viewNode)) 
        {
          // The mapped list is not changed in place. A copy without this view node is installed as
          // the new mapping.
          List<ONode> newMap = new LinkedList<ONode>(mappedList);
              
          newMap.remove(viewNode);
          viewDoc.mapSourceNodeToViewNodes(sourceNode, newMap); 
        }
      }
    }
    ((GenericNode)viewNode).setForeignSourceDomNode((Node)null);
  }

}
