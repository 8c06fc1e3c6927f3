package oracle.jdevimpl.webapp.design.util;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.FixedAttributeElementDef;
import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.SimpleType;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.grammar.util.JavaTypeManager;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlContext;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.html.table.TableUtil;
import oracle.jdevimpl.webapp.jsp.JspMetadataResolver;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility methods for handling web app metadata, specifically related to design time
 * concerns.
 */
public class DesignTimeWebAppMetadataUtils
{
  /**
   * Returns the web app metadata resolver.
   * @param docContext The DesignTimeDocumentContext.
   * @return The metadata resolver.
   */
  public static WebAppMetadataResolver getMetadataResolver(DesignTimeDocumentContext docContext)
  {
    WebAppMetadataResolver metadataResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    return metadataResolver;
  }
  
  /**
   * Returns the list of template elements for a given namespace.
   * @param docContext The DesignTimeDocumentContext.
   * @param namespace The namespace.
   * @return The list of templates.
   */
  public static List<String> getTemplateElements(DesignTimeDocumentContext docContext,
                                                 String namespace)
  {
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).getTemplateElements(namespace);
  }
  
  /**
   * Returns the name of the fragment wrapper element for a given namespace.
   * @param docContext The DesignTimeDocumentContext.
   * @param namespace The namespace.
   * @return The name of the fragment wrapper element. Returns null if it is not supported.
   */
  public static String getFragmentWrapperElement(DesignTimeDocumentContext docContext,
                                                 String namespace)
  {
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).getFragmentWrapperElement(namespace);
  }
  
  /**
   * Gets the fake element needed for a JSP node for display in design time.
   * @param docContext The DesignTimeDocumentContext.
   * @param foreignSourceNode The foreign source JSP node which needs a fake child element.
   * @return The fake child element.
   */
  public static String getFakeChildElement(DesignTimeDocumentContext docContext,
                                             Node foreignSourceNode)
  {
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).getFakeChildElement(foreignSourceNode);
  }
  
  /**
   * Returns the design time attributes defined in the metadata for an html node.
   * @param docContext The DesignTimeDocumentContext.
   * @param foreignSourceNode The foreign source node element for which the design time attribute
   *     names and values should be returned.
   * @return The HTML design time attributes.
   */
  public static Map<String, String> getTagAttributesFromMetadata(DesignTimeDocumentContext docContext,
                                                                 Node foreignSourceNode)
  {
    // We look in the metadata for the dtAttribute entries in the design time properties.
    WebAppMetadataResolver metadataResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    // Names and values come from separate calls and are only meaningful together when both lists
    // are in the same order.
    List<String> names = metadataResolver.getDesignTimeTagAttributeNames(foreignSourceNode);
    List<String> values = metadataResolver.getDesignTimeTagAttributeValues(foreignSourceNode);
    Map<String, String> dtAttributes = new HashMap<String, String>();
    // The two lists are paired by position, so a length mismatch gives no reliable pairing; an
    // empty map is returned rather than a partial or shifted one.
    if (names.size() != values.size())
    {
      // Error!
      return dtAttributes;
    }
    // Walks the values in step with the names; with equal sizes checked above, next() never runs
    // out. A repeated name keeps the value paired with its last occurrence.
    Iterator<String> valueIter = values.iterator();
    for (String attrName : names)
    {
      dtAttributes.put(attrName, valueIter.next());
    }

    return dtAttributes;
  }

  /**
   * Returns if an empty tag should render a border.
   * @param docContext The DesignTimeDocumentContext.
   * @param foreignSourceNode The node.
   * @return If we should render a border.
   */
  public static boolean showBorderWhenEmpty(DesignTimeDocumentContext docContext,
                                      Node foreignSourceNode)
  {
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).showBorderWhenEmpty(foreignSourceNode);    
  }
  
  /**
   * Returns if a border should be drawn around the entire tree when the node is included,
   * forwarded, composite, etc.
   * @param docContext The DesignTimeDocumentContext.
   * @param foreignSourceNode The node in the tree.
   * @return If the tree should have a border drawn around it.
   */
  public static boolean showOuterBorder(DesignTimeDocumentContext docContext,
                                         Node foreignSourceNode)
   {
     return DesignTimeUtil.getWebAppMetadataResolver(docContext).showOuterBorder(foreignSourceNode);
   }

  /**
   * Returns if a border should be drawn around the page fragment that the node represents.
   * @param docContext The DesignTimeDocumentContext.
   * @param foreignSourceNode The node.
   * @return If we should render an inner border.
   */
  public static boolean showPageBorder(DesignTimeDocumentContext docContext,
                                     Node foreignSourceNode)
  {
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).showPageBorder(foreignSourceNode);    
  }
  
  /**
   * Returns if we should render a border around the part of the tree that should be
   * included by the Node.
   * @param docContext The DesignTimeDocumentContext.
   * @param foreignSourceNode The node.
   * @return If we should render an inner border.
   */
  public static boolean showIncludeBorder(DesignTimeDocumentContext docContext,
                                          Node foreignSourceNode)
  {
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).showIncludeBorder(foreignSourceNode);    
  }
  
  public static boolean showChildrenBorder(DesignTimeDocumentContext docContext,
                                           Node foreignSourceNode)
  {
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).showChildrenBorder(foreignSourceNode);    
  }

  /**
   * Returns whether or not the node should be rendered as an icon.
   * @param docContext The DesignTimeDocumentContext.
   * @param foreignSourceNode The node.
   * @return True if it should be rendered as an icon.
   */
  public static boolean renderAsIcon(DesignTimeDocumentContext docContext,
                                     Node foreignSourceNode)
  {
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).renderAsIcon(foreignSourceNode);
  }
  
  /**
   * Returns whether or not the node should not be rendered at all in design time.
   * @param docContext The DesignTimeDocumentContext.
   * @param foreignSourceNode The node.
   * @return True if it is not rendered.
   */
  public static boolean renderNone(DesignTimeDocumentContext docContext,
                                   Node foreignSourceNode)
  {
    WebAppMetadataResolver metadataResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    // A node counts as not rendered if either the metadata marks it so or it is a layout refresh
    // ignore element; the first match short-circuits.
    if (metadataResolver.renderNone(foreignSourceNode))
    {
      return true;
    }
    
    // also check for layout refresh ignore
    if (metadataResolver.isLayoutRefreshIgnoreElement((Element) foreignSourceNode))
    {
      return true;
    }
    return false;
  }
   
  /**
   * Returns whether we should always render, even if the element does not otherwise render
   * anything.
   * @param docContext The DesignTimeDocumentContext.
   * @param jspNode The node.
   * @return True if we should render.
   */
  public static boolean renderAlways(DesignTimeDocumentContext docContext,
                                     Node jspNode)
  { 
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).renderAlways(jspNode);
  }

  /**
   * Returns whether the node should not be visible in design time, for reasons determined 
   * at runtime. This is currently based on the showHideAttributeName.
   * @param docContext The DesignTimeDocumentContext.
   * @param foreignSourceNode The node.
   * @return True if it should not be rendered.
   */
  public static boolean hideInDesignView(DesignTimeDocumentContext docContext,
                                         Node foreignSourceNode) {
    // check show/hide attribute value
    WebAppMetadataResolver metadataResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    XmlKey xmlKey = metadataResolver.getNodeXmlKey(foreignSourceNode);
    String showHideAttributeName = metadataResolver.getShowHideAttributeName(foreignSourceNode,
      xmlKey);
    // Without a show/hide attribute in the metadata the node is never hidden by this check.
    if (showHideAttributeName != null)
    {
      // see if the attribute has a specific value; the value is 'false' if the subtree is
      // not rendered at runtime
      String rendered = docContext.getXmlView().getDesignTimeAttrValue(foreignSourceNode, showHideAttributeName);
      return "false".equals(rendered);
    }
    
    return false;
  }
   
  /**
   * Returns whether we should only render the children of an element, and not the element
   * in itself. This should only be true for elements that also use fallback: xml content.
   * @param docContext The DesignTimeDocumentContext.
   * @param jspNode The node.
   * @return True if we should only render the children.
   */
  public static boolean renderOnlyChildren(DesignTimeDocumentContext docContext,
                                           Node jspNode)
  {
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).renderOnlyChildren(jspNode);
  }
  
  public static boolean acceptsFacesUIComponents(DesignTimeDocumentContext docContext, Node foreignSourceNode)
  {
    // The JSP resolver can be absent for non-JSP documents, so every JSP-only query falls back to
    // false or null.
    JspMetadataResolver metadataResolver = DesignTimeUtil.getJspMetadataResolver(docContext);
    if (metadataResolver != null)
      return metadataResolver.acceptsFacesUIComponents(foreignSourceNode);
    
    return false;
  }
  
  public static Boolean getFacesRendersChildren(DesignTimeDocumentContext docContext,
                                                Node foreignSourceNode)
  {
    WebAppMetadataResolver metadataResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    // Returns a Boolean so null can mean "not a faces component" or "no resolver", distinct from
    // an explicit false.
    if (metadataResolver == null)
      return null;
    
    XmlKey xmlKey = metadataResolver.getNodeXmlKey(foreignSourceNode);
    // Only faces UI components carry a renders-children value; any other key yields null.
    if (!metadataResolver.isFacesUIComponent(xmlKey)) {
      return null;
    }
    return metadataResolver.getFacesRendersChildren(xmlKey);
  }
  
  public static String getAlternateElement(DesignTimeDocumentContext docContext,
                                            Node foreignSourceNode)
  {
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).getAlternateElement(foreignSourceNode);
  }
  
  public static boolean getRenderAsInclude(DesignTimeDocumentContext docContext,
                                           Node foreignSourceNode)
  {
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).renderAsInclude(foreignSourceNode);
  }
  
  public static boolean usesCustomVisualization(DesignTimeDocumentContext docContext,
                                                Node foreignSourceNode)
  {
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).usesCustomVisualization(foreignSourceNode);
  }
  
  /**
   * Returns whether the body of this node is tag dependent, i.e. whether the tag handler
   * will pull the content immediately.
   * 
   * @param docContext The DesignTimeDocumentContext.
   * @param foreignSourceNode The node.
   * @return True if it is tag dependent.
   */
  public static boolean hasTagDependentBody(DesignTimeDocumentContext docContext,
                                            Node foreignSourceNode)
  {
    JspMetadataResolver metadataResolver = DesignTimeUtil.getJspMetadataResolver(docContext);
    if (metadataResolver != null)
      return metadataResolver.hasTagDependentBody(foreignSourceNode);
    
    return false;    
  }
  
  /**
   * Returns whether the tag supports dynamic attributes as xmlKey.
   * @param docContext The DesignTimeDocumentContext.
   * @param xmlKey The tag's key.
   * @return True if it has dynamic attributes.
   */
  public static boolean hasDynamicAttributes(DesignTimeDocumentContext docContext,
                                             XmlKey xmlKey)
  {
    JspMetadataResolver metadataResolver = DesignTimeUtil.getJspMetadataResolver(docContext);
    
    if (metadataResolver == null)
    {
      return false;
    }
    
    return metadataResolver.hasDynamicAttributes(xmlKey);
    
  }
  
  /**
   * Return the value for a child tag attribute if this child tag is the favorite property
   * for a certain tag (e.g. inputText for value).
   * 
   * @param docContext The DesignTimeDocumentContext.
   * @param jspNode The node.
   * @return The favorite property value, or null if this node is not the favorite property
   *         for a certain tag.
   */
  public static String getFavoritePropertyValue(DesignTimeDocumentContext docContext,
                                                Node jspNode)
  {
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).getFavoritePropertyValue(jspNode);
  }
  
  /**
   * Returns if the tag identified by xmlKey is a url-based tag: fileTag or tagFile.
   * @param docContext The DesignTimeDocumentContext.
   * @param xmlKey The tag's key.
   * @return True if it is a url-based tag.
   */
  public static boolean isTagFileElement(DesignTimeDocumentContext docContext,
                                         XmlKey xmlKey)
  {
    JspMetadataResolver metadataResolver = DesignTimeUtil.getJspMetadataResolver(docContext);
    if (metadataResolver != null)
      return metadataResolver.isTagFileElement(xmlKey);
    
    return false;
    
  }
  
  /**
   * Returns if the given JSP node should be treated as a table.
   * @param docContext The DesignTimeDocumentContext.
   * @param jspNode The node.
   * @return True if it should be treated as a table.
   */
  public static boolean isTable(DesignTimeDocumentContext docContext,
                                Node jspNode)
  {
    WebAppMetadataResolver mdResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    // Both conditions must hold; a node that the metadata calls a table but is not a faces UI
    // component is not treated as one.
    return (mdResolver.isFacesUIComponent(jspNode) &&
            mdResolver.isTable(jspNode));
  }
  
  /**
   * Tells whether the jspNode is an html column within an html table or
   * a table column within a jsf table) 
   */
  public static boolean isColumn(DesignTimeDocumentContext docContext,
                                 Node jspNode)
  {
    WebAppMetadataResolver mdResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    // Same faces component gate as isTable, with the column test delegated to the table utilities
    // on the current XML view.
    return (mdResolver.isFacesUIComponent(jspNode) &&
            TableUtil.isColumn(docContext.getXmlView(), jspNode));
  }
  
  /**
   * Given a table column, returns its table parent (in case of HTML, that 
   * table column's parent, in case of ADF UI, the same table within which 
   * it is located). 
   */
  public static Node findTable(DesignTimeDocumentContext docContext,
                               Node jspNode)
  {
    WebAppMetadataResolver mdResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    return TableUtil.findTable(mdResolver, jspNode);
  }  
  
  /**
   * Returns the tag extension base url of the given opentag node.
   */
  public static URL getTagFileLocation(DesignTimeDocumentContext docContext,
                                       final XmlKey xmlKey)
  {
    JspMetadataResolver metadataResolver = DesignTimeUtil.getJspMetadataResolver(docContext);
    if (metadataResolver == null)
    {
      return null;
    }
    
    return metadataResolver.getTagFileURL(xmlKey);
  }
  
  public static String getTagClass(DesignTimeDocumentContext docContext,
                                   final XmlKey xmlKey)
  {
    JspMetadataResolver metadataResolver = DesignTimeUtil.getJspMetadataResolver(docContext);
    if (metadataResolver == null)
    {
      return null;
    }
    
    return metadataResolver.getTagClass(xmlKey);
  }

  /**
   * Returns if the attribute indicated by attrKey comes from inline css
   * content.
   * @param docContext The DesignTimeDocumentContext.
   * @param attrKey the XmlKey for the attribute
   * @return True if the attribute comes from inline css.
   */
  public static boolean isInlineAttribute(DesignTimeDocumentContext docContext,
                    XmlKey attrKey) {
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).isInlineAttribute(attrKey);
  }

  /**
   * Returns if the attribute indicated by attrKey is styled.
   * @param docContext The DesignTimeDocumentContext.
   * @param attrKey the XmlKey for the attribute
   * @return True if the attribute is styled.
   */
  public static boolean isStyleAttribute(DesignTimeDocumentContext docContext,
                    XmlKey attrKey) {
    return DesignTimeUtil.getWebAppMetadataResolver(docContext).isStyle(attrKey);
  }
  
  /**
   * Returns if the attribute indicated by attrKey should be ignored. This should
   * only be the case for things like setPropertyActionlistener.value which needs
   * to remain non-visible.
   * @param docContext The DesignTimeDocumentContext.
   * @param attrKey the XmlKey for the attribute
   * @return True if the attribute should be ignored.
   */
  public static boolean isIgnoreAttribute(DesignTimeDocumentContext docContext,
                    XmlKey attrKey)
  {
    // An attribute is ignored here only when it is a layout refresh ignore attribute.
    WebAppMetadataResolver metadataResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    // also check for layout refresh ignore
    if (metadataResolver.isLayoutRefreshIgnoreAttribute(attrKey))
    {
      return true;
    }
    return false;
  }
  
  public static String getAlternateAttributeValue(DesignTimeDocumentContext docContext,
                                                  Node jspNode, Attr attr, XmlKey attrKey)
  {               
    return DesignTimeUtil.getEditorMetadataResolver(docContext).getAlternateAttributeValue(docContext, 
            jspNode, attr, attrKey); 
  }
  
  public static Object getFallbackAttributeValue(DesignTimeDocumentContext docContext,
                                                 Node jspNode, Attr attr,
                                                 Object expressionValue)
  {    
    return DesignTimeUtil.getEditorMetadataResolver(docContext).getFallbackValue(docContext, 
                                                                                                    jspNode, 
                                                                                                    attr, 
                                                                                                    expressionValue);
  }
  
    /**
  * Return the tag attribute default value
  * @param docContext
  * @param attr
  * @return Returns the default tag attribute value.
  */
    public static String getDefaultAttributeValue(DesignTimeDocumentContext docContext,
                                                Attr attr) 
    {  
       WebAppMetadataResolver metadataResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);    
       return metadataResolver.getDefaultValue(attr);                                      
    }  
  
  /**
   * Get the grammar info for a JSP tag.
   */
  public static HashMap<String,Boolean> getTagAttributeRequirements(DesignTimeDocumentContext docContext,
                                            XmlKey xmlKey) 
  { 
    // The grammar component may be missing for an unknown key; the cast assumes that whatever is
    // found is an ElementDef.
    ElementDef elementDef = (ElementDef) docContext.getXmlContext().getModel().getGrammarComponent(xmlKey);  
    HashMap<String,Boolean> map = new HashMap<String, Boolean>();
    // With no element definition the map is empty, never null.
    if (elementDef != null)
    {
      Iterator iter = elementDef.getAttributeDefs().iterator();
      while (iter.hasNext()) 
      {
        AttributeDef attrDef = (AttributeDef)iter.next();
        // Null entries in the attribute definitions are skipped rather than stored under a null
        // name.
        if (attrDef != null)
        {
          // Each attribute name maps to whether the grammar marks it required; a later definition
          // with the same name replaces an earlier one.
          map.put(attrDef.getName(), attrDef.isRequired());
        }
      }
    }
    return map;
  }
  
  /**
  * Returns the preferred child whose xmlKey is both defined in the 
  * metadata to be the preferred xml key and in the getCreatableChildrenXMLKeys
  * on the parent node. If there is not a match, it returns null.
  * @param docContext The DesignTimeDocumentContext.
  * @param jspNode The parent jsp node.
  * @return XmlKey The preferred xmlKey.
  */
  public static XmlKey getPreferredChildXmlKey(DesignTimeDocumentContext docContext,
                                               Node jspNode)
  {
    WebAppMetadataResolver metadataResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    List<XmlKey> preferredChildren = metadataResolver.getPreferredChildrenXmlKeys(jspNode);
    // No preferred keys means no preferred child at all, so the creatable children lookup is
    // skipped.
    if (!preferredChildren.isEmpty())
    {      
      XmlKey nodeKey = metadataResolver.getNodeXmlKey(jspNode);
      Collection<XmlKey> allValidKeys = 
        metadataResolver.getCreateableChildrenXmlKeys(null, nodeKey);    
      // Copied into a set so each preferred key is a constant-time lookup.
      HashSet<XmlKey> allValidKeysSet = new HashSet<XmlKey>(allValidKeys);
      
      // Preferred keys are tried in metadata order; the first that is also creatable wins, so
      // reordering the metadata changes the result.
      for (XmlKey preferredChild:preferredChildren)
      {
        if (allValidKeysSet.contains(preferredChild))
        {
          return preferredChild;
        }
      }
    }
    return null;
  }
    
  /**
  * Returns true is the jspNode does not define any preferred children keys,
  * or the childNode is one of them.
  * @param docContext The DesignTimeDocumentContext.
  * @param jspNode The parent jsp node.
  * @param childNode proposed to be dropped.
  */
  public static boolean isPreferredChildNode(DesignTimeDocumentContext docContext,
                    Node jspNode, Node childNode)
  {
    WebAppMetadataResolver metadataResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    List<XmlKey> preferredChildren = metadataResolver.getPreferredChildrenXmlKeys(jspNode);
    // An empty preference list places no restriction, so any child counts as preferred.
    if (preferredChildren.isEmpty())
    {
      return true;
    }
    
    XmlKey childKey = metadataResolver.getNodeXmlKey(childNode); 
    for (XmlKey preferredChild:preferredChildren){
      if (preferredChild.equals(childKey)){
        return true;
      }
    }
    return false;
  }
  
  /**
  * Returns true is the jspNode does not define any allowable children keys,
  * or the childNode is one of them. This check is opposite of preferredChildren
  * in that the children specified here are ones we really never want to see 
  * dropped onto this container.
  * @param docContext The DesignTimeDocumentContext.
  * @param jspNode The parent jsp node (the parent of the child node).
  * @param childNode The jsp node proposed to be dropped.
  */
  public static boolean isAllowableChildNode(DesignTimeDocumentContext docContext,
                    Node jspNode, Node childNode)
  {              
    WebAppMetadataResolver metadataResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    XmlKey childKey = metadataResolver.getNodeXmlKey(childNode); 
    List allowableChildren = metadataResolver.getAllowableChildrenKeys(jspNode);
    // An empty allowable list also places no restriction; otherwise the child's key must match one
    // entry exactly.
    if (allowableChildren.isEmpty())
    {
      return true;
    }
        
    Iterator iter = allowableChildren.iterator();
    while (iter.hasNext())
    {
      XmlKey allowableKey = (XmlKey)iter.next();
      // childKey is the receiver, so a child whose key resolves to null throws here when the list
      // is non-empty.
      if (childKey.equals(allowableKey))
      {
        return true;
      }
    }   
    return false;
  }
  
  /**
   * Returns the class of the attribute value, if specified through 
   * {@code<f:attribute>}.
   * @param docContext the document context
   * @param jspNode the owner node of the attribute
   * @param attrName the attribute name
   * @return the class type of the attribute, or null if not specified
   */
  public static Class getFixedAttributeClass(DesignTimeDocumentContext docContext,
                                             Node jspNode, 
                                             String attrName)
  {
    WebAppMetadataResolver metadataResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    XmlContext xmlContext = docContext.getXmlContext();
    XmlKey jspNodeGrammarKey = metadataResolver.getNodeXmlKey(jspNode);
    // Each lookup below can come back empty; any missing step yields null, meaning no fixed type
    // for the attribute.
    ElementDef jspNodeElementDef = 
      (ElementDef)xmlContext.getModel().getGrammarComponent(jspNodeGrammarKey);
    if (jspNodeElementDef == null)
    {
      return null;
    }
    ElementDef attributeElementDef = 
      jspNodeElementDef.getElementDefByName("http://java.sun.com/jsf/core","attribute");
    if (attributeElementDef == null)
    {
      return null;
    }    
    GrammarResolver grammarResolver = xmlContext.getGrammarResolver();
    // Resolves the f:attribute definition specialised for the given attribute name, if the grammar
    // provides one.
    FixedAttributeElementDef fixedAttributeElementDef = 
      grammarResolver.getFixedAttributeElementDef(attributeElementDef, 
                                                  grammarResolver.getFixedAttributeName(attributeElementDef), 
                                                  attrName);
    if (fixedAttributeElementDef == null)
    {
      return null;
    }    
    AttributeDef attributeDef = 
      fixedAttributeElementDef.getAttributeDefByName("value");
    if (attributeDef == null)
    {
      return null;
    }

    // See if there is a specified typed type
    SimpleType attributeType = attributeDef.getType();
    // Make sure we have a simple type
    if (attributeType.getVariety() != 0)
    {
      return null;
    }
    
    try
    {
      // Get the simple type's Java class
      return JavaTypeManager.getInstance().getJavaClass(attributeType);
    }
    catch (GrammarException ge)
    {
      // A type that cannot be mapped is logged and treated the same as an unspecified type.
      DebugUtil.logSevereThrowable(docContext, "Error determining attribute type", ge);
      return null;
    }
  }

  /**
   * Returns the inline attribute name if one exists for this element,
   * or null otherwise.
   * @param docContext The DesignTimeDocumentContext.
   * @param jspNode The node.
   * @return The inline attribute.
   */
  public static String getInlineAttribute(DesignTimeDocumentContext docContext, Node jspNode)
  {
    WebAppMetadataResolver metadataResolver = DesignTimeUtil.getWebAppMetadataResolver(docContext);
    // Only the first inline attribute is reported, even when the element has several.
    Attr attr = MetadataUtils.getFirstInlineAttribute(metadataResolver, jspNode);
    if (attr != null)
    {
      return attr.getLocalName();
    }
    else
    {
      return null;
    }
  }
  
}
