package oracle.jdevimpl.webapp.model.content;

import oracle.bali.xml.metadata.GlobalNodeTypeKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.ide.util.Assert;
import oracle.jdeveloper.xml.dtd.grammar.GrammarFactory;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.metadata.MetadataKeyProvider;
import oracle.jdevimpl.webapp.metadata.MetadataKeyProviderFactory;
import oracle.jdevimpl.webapp.model.content.dom.OAttribute;
import oracle.jdevimpl.webapp.model.content.dom.OContent;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * This class is decorated with convenience methods that deal with
 * key acquisition of metadata items from the model.
 */
public class MetadataUtils
{
  /**
   * Returns the metadata key of an element
   *
   * @param element element
   * @return element metadata key
   */
  public static  Object getElementMetadataKey(OElement element)
  {
    return getElementId(element);
  }

  /**
   * Returns the metadata key of an element
   *
   * @param namespaceURI namespace of element
   * @param localName local name of element
   *
   * @return element metadata key
   **/
  public static Object getElementMetadataKey(String namespaceURI,
                                 String localName)
  {
    return getElementId(namespaceURI, localName);
  }

  /**
   *  @return the xml metadata key of an attribute based on owner element
   *          or null
   *
   **/
  public static Object getAttributeMetadataKey(String namespaceURI,
                                 String attrLocalName, String elemLocalName)
  {
    return getAttributeId(namespaceURI, attrLocalName, elemLocalName);
  }

  /**
   *  @param attr attribute to get xml key - must have a parent element
   *  @return the xml key of attr based on owner
   *    element or null
   *
   **/
  public static Object getAttributeMetadataKey(OAttribute attr)
  {
    return getAttributeId(attr);
  }

  /**
   * Returns metadata key of specified content
   * @param content the content to create the key for
   * @return xml key or metadata item key for content
   *
   */
  public static Object getContentMetadataKey(OContent content)
  {
    return getContentId(content);
  }

  /**
   * Returns the BALI 'XmlKey' element metadata key for a
   * model-based xml element
   *
   * @param element model-based xml element
   * @return element BALI metadata key
   */
  public static XmlKey getElementXmlKey(OElement element)
  {
    // The key provider is chosen by the element's namespace, so elements in different namespaces
    // can resolve through different providers.
    String sNamespace =
       element.getContentInfo().getNamespaceUri();
    MetadataKeyProvider keyProvider = 
        MetadataKeyProviderFactory.getKeyProvider(sNamespace);
               
    return keyProvider.getMetadataElementKey(sNamespace, 
                              element.getContentInfo().getName());
  }

  /**
   * Returns the BALI 'XmlKey' element metadata key
   *
   * @param namespaceURI namespace of element
   * @param elementName local name of element
   *
   * @return element BALI metadata key
   **/
  public static XmlKey getElementXmlKey(String namespaceURI, 
                            String elementName)
  {
    MetadataKeyProvider keyProvider = 
       MetadataKeyProviderFactory.getKeyProvider(namespaceURI);
    
    return keyProvider.getMetadataElementKey(namespaceURI, elementName);
  }

  /**
   * Returns the BALI 'XmlKey' attribute metadata key
   *
   *
   * @return the xml metadata key of an attribute based on owner element
   *
   **/
  public static XmlKey getAttributeXmlKey(String namespaceURI,
                                 String attrLocalName, String elemLocalName)
  {
    MetadataKeyProvider keyProvider = 
       MetadataKeyProviderFactory.getKeyProvider(namespaceURI);
       
    // With no owner element name, the attribute is looked up in the global form with namespace and
    // attribute name only. getMetadataAttributeKey takes the element name before the attribute
    // name.
    return (elemLocalName != null)  
      ? keyProvider.getMetadataAttributeKey(namespaceURI, 
                                            elemLocalName, 
                                            attrLocalName)                
      : keyProvider.getMetadataAttributeKey (namespaceURI, attrLocalName);
  }

  /**
   * Returns the BALI 'XmlKey' attribute
   *   metadata key
   *
   *  @param attr attribute to get xml key - must have a parent element
   *
   **/

  public static XmlKey getAttributeXmlKey(OAttribute attr)
  {
    ONode owner = attr.getOwner();
 
    // For an attribute without an owner element, the key is built from the attribute's own
    // namespace and name. With an owner element, the owner's namespace is used instead.
    if (owner != null && owner instanceof OElement)
    {
      OElement ownerElement = (OElement)owner;
      String namespaceUri = ownerElement.getContentInfo().getNamespaceUri();

      MetadataKeyProvider keyProvider = 
        MetadataKeyProviderFactory.getKeyProvider(namespaceUri);
      
      return keyProvider.getMetadataAttributeKey(namespaceUri, 
                                    ownerElement.getContentInfo().getName(), 
                                    attr.getName());
    }

    else  
    {
      String namespaceUri = attr.getContentInfo().getNamespaceUri();

      MetadataKeyProvider keyProvider = 
        MetadataKeyProviderFactory.getKeyProvider(namespaceUri);
     
      return keyProvider.getMetadataAttributeKey (namespaceUri, attr.getName());
    }
  }

  
  /**
   * Maps the numeric content type from getOContentType to a BALI key. The codes match the type
   * constants of the node classes, e.g. AttributeContent returns 4 and CommentContent returns 3.
   * An unknown code is logged and falls back to DOCUMENT_KEY rather than returning null.
   */
  public static XmlKey getXmlKey(OContent content)
  {
    switch (content.getOContentType())
    {
      case 0: // document
        return GlobalNodeTypeKey.DOCUMENT_KEY;

      case 1: // element
        // The cast relies on every node reporting type 1 being an OElement. The same holds for
        // type 4 and OAttribute.
        return MetadataUtils.getElementXmlKey((OElement)content);

      case 2: // text
        return GlobalNodeTypeKey.TEXT_KEY;

      case 3: // comment
        return GlobalNodeTypeKey.COMMENT_KEY;

      case 4: // attribute
        return MetadataUtils.getAttributeXmlKey((OAttribute)content);

      case 5: // processing instruction
        return GlobalNodeTypeKey.PROCESSING_INSTRUCTION_KEY;

      case 6: // document type
        return GlobalNodeTypeKey.DOCUMENT_TYPE_KEY;

      default:
        Assert.println("Getting metadata key for unknown " + "content type.");
        return GlobalNodeTypeKey.DOCUMENT_KEY;
    }
  }

  /**
   * Returns metadata XML key of the element.
   * @deprecated use properly mapped instanceof: getMetadataElementKey()
   * @param element the element
   * @return metadata XML key of the element
   */
  @Deprecated
  public static  Object getElementId(OElement element) 
  {
    String sNamespace =
       element.getContentInfo().getNamespaceUri();
    
    MetadataKeyProvider keyProvider = 
        MetadataKeyProviderFactory.getKeyProvider(sNamespace);
    
    return keyProvider.getUniqueElementId(sNamespace, 
                              element.getContentInfo().getName());
  }
  
  /**
   * @deprecated use properly mapped instanceof: getMetadataElementKey()
   */
   @Deprecated
   public static Object getElementId(String namespaceURI,
                                 String localName)
  {
    MetadataKeyProvider keyProvider = 
        MetadataKeyProviderFactory.getKeyProvider(namespaceURI);
      
    return keyProvider.getUniqueElementId(namespaceURI, localName);
  }

  /**
   * @deprecated use properly mapped instanceof: getMetadataAttributeKey()
   * @return the xml metadata key of an attribute based on owner element
   *
   **/
  @Deprecated
  public static Object getAttributeId(String namespaceURI,
                                 String attrLocalName, String elemLocalName)
  {
    MetadataKeyProvider keyProvider = 
       MetadataKeyProviderFactory.getKeyProvider(namespaceURI);
       
    // getUniqueAttributeId takes the attribute name before the element name, the reverse of
    // getMetadataAttributeKey.
    return (elemLocalName != null) 
            ? keyProvider.getUniqueAttributeId(namespaceURI, 
                                            attrLocalName, 
                                            elemLocalName) 
            : keyProvider.getUniqueAttributeId(namespaceURI, attrLocalName);
  }

  /**
   * @deprecated use properly mapped instanceof: getMetadataAttributeKey()
   *
   **/
  @Deprecated
  public static Object getAttributeId(OAttribute attr)
  {
    ONode owner = attr.getOwner();

    if (owner != null && owner instanceof OElement)
    { 
      
      OElement ownerElement = (OElement)owner;
      String namespaceUri = ownerElement.getContentInfo().getNamespaceUri();
      
      MetadataKeyProvider keyProvider = 
        MetadataKeyProviderFactory.getKeyProvider(namespaceUri);
      
      return keyProvider.getUniqueAttributeId(namespaceUri, 
                                    attr.getName(), 
                                    ownerElement.getContentInfo().getName());     
    }
    
    else
    {    
      String namespaceUri = attr.getContentInfo().getNamespaceUri();
      MetadataKeyProvider keyProvider = 
        MetadataKeyProviderFactory.getKeyProvider(namespaceUri);
      
      return keyProvider.getUniqueAttributeId(namespaceUri, attr.getName());
    }
  }


  /**
   * Returns id representing the node name.
   * For document, document type, comment and text pseudo names (starting
   * with '#'), returns the matching global id; any other name is treated
   * as an element name.
   * @param  namespaceURI namespace of node
   * @param  nodeName   name of node (local)
   * @deprecated use properly mapped instanceof: getMetadataElementKey() 
   * @return Object ID of the content
   */
  @Deprecated
  public static Object getNodeId(String namespaceURI, String nodeName)
  {
    // nodeName must not be null. With assertions disabled, a null name fails with a
    // NullPointerException in startsWith.
    assert nodeName != null;
    // A '#' name other than the four listed falls through to the element lookup, so
    // "#cdata-section" is treated as an element name.
    if (nodeName.startsWith("#"))
    { // text node, doctype node, comment node
      if ("#document".equals(nodeName))
        return getDocumentId();
      else if ("#document-type".equals(nodeName))
        return getDocTypeId();
      else if ("#comment".equals(nodeName))
        return getCommentId();
      else if ("#text".equals(nodeName))
        return getTextId();
    }
    // assume element
    return getElementId(namespaceURI, nodeName);
  }

  /**
   * Returns metadata key representing the content.
   * For elements, returns elementID(), and for text content, commentID() and
   * textID(). For unknown (new) 'contentTypes', returns empty string.
   *
   * @deprecated use properly mapped instanceof: getXmlKey()
   *
   * @param  content
   * @return id representing the xml content
   */
  @Deprecated
  public static Object getContentId(OContent content)
  {
    Object id;
    // Unlike getXmlKey, a processing instruction (5) resolves as an element id from its own
    // namespace and name. An unknown type yields "" instead of a document id.
    switch (content.getOContentType())
    {
      case 0: // document
        return getDocumentId();
      case 1: // element
        return getElementId((OElement)content);
      case 2: // text
        return getTextId();
      case 3: // comment
        return getCommentId();
      case 4: // attribute
        return getAttributeId((OAttribute)content);
      case 5: // processing instruction
        return getElementId(content.getContentInfo().getNamespaceUri(),
                            content.getContentInfo().getName());
      case 6: // document type
        return getDocTypeId();
      default:
        // should not arrive here, as content type should be within range
        // already managed
        Assert.println("Getting metadata key for unknown "+
                 "content type.");
        id = "";
        break;
    }
    
    return id;
  }

  /**
   * @return global text id
   */
  private static Object getTextId()
  {
    // built-in text type
    return GrammarFactory.getBuiltInType(3);
  }

  /**
   * @return global comment id
   */
  private static Object getCommentId()
  {
    // The comment, document and document type ids are element ids in the null namespace under
    // reserved names such as "_comment". Only the text id comes from the grammar's built-in type.
    return getElementMetadataKey(null, "_comment");
  }

  /**
   * @return global document id
   */
  private static Object getDocumentId()
  {
    return getElementMetadataKey(null, "_document");
  }

  /**
   * @return global doc type id
   */
  private static Object getDocTypeId()
  {
    return getElementMetadataKey(null, "_document-type");
  }

  /**
   * Returns whether the node is reported as block by the resolver.
   * The document is always treated as block.
   */
  public static boolean isBlockElement(WebAppMetadataResolver resolver,
                                       ONode node)
  {
    // The document (type 0) returns before any key lookup, so it counts as both block and inline.
    if (node.getOContentType() == 0)
    {
      return true;
    }
    XmlKey key = MetadataUtils.getXmlKey(node);
    return resolver.isBlock(key);
  }

  /**
   * Returns whether the node is reported as inline by the resolver.
   * The document is always treated as inline.
   */
  public static boolean isInlineElement(WebAppMetadataResolver resolver,
                                        ONode node)
  {
    // Same short cut as isBlockElement, so a document is also inline.
    if (node.getOContentType() == 0)
    {
      return true;
    }
    XmlKey key = MetadataUtils.getXmlKey(node);
    return resolver.isInline(key);
  }

}
