package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.grammar.GrammarUtils;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ContentVisitor;
import oracle.jdevimpl.webapp.model.content.dom.InternalNode;
import oracle.jdevimpl.webapp.model.content.dom.OAttribute;
import oracle.jdevimpl.webapp.model.content.dom.OContent;
import oracle.jdevimpl.webapp.model.content.dom.OContentInfo;
import oracle.jdevimpl.webapp.model.content.dom.ODocument;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.Properties;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.range.PositionImpl;
import oracle.jdevimpl.webapp.util.BitArray;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Proxy over either an existing content node (m_Content) or a raw DOM node (m_SourceNode).
 * Whenever m_Content is set, most reads and writes delegate to it; otherwise attribute edits are
 * kept locally as mutations layered over the DOM source, and the source is never modified.
 */
public abstract class ONodeProxy
  extends OContentProxy
  implements ONode, InternalNode
{
  public ONodeProxy(ONode node)
  {
    super(node);
  }
  
  public ONodeProxy(Node node)
  {
    super(node);
  }
  
  /**
   * With no content node, the DOM node type is mapped to the OContent type codes also used by the
   * synthetic attributes below (4 for attributes). Any other DOM type throws.
   */
  public short getOContentType()
  {
    if (m_Content != null)
    {
      return super.getOContentType();
    }
    else
    {
      // Map the DOM node type of the source node to the content type
      int nType = m_SourceNode.getNodeType();
      switch(nType)
      {
        case Node.ATTRIBUTE_NODE:
          return 4;
        case Node.CDATA_SECTION_NODE:
        case Node.TEXT_NODE:
          return 2;
        case Node.COMMENT_NODE:
          return 3;
        case Node.DOCUMENT_NODE:
          return 0;
        case Node.DOCUMENT_TYPE_NODE:
          return 6;
        case Node.ELEMENT_NODE:
          return 1;
        case Node.PROCESSING_INSTRUCTION_NODE:
          return 5;
        default:
          throw new IllegalStateException("Node type not recognized");
      }
    }
  }
  
  /**
   * Returns the node that is the source for this node.
   * 
   * @return the source DOM node
   */
  public Node getSourceNode()
  {
    return ( m_Content != null ? ((ONode)m_Content).getSourceNode() : m_SourceNode );
  }
  
  protected Attr getSourceAttribute(String attributeName)
  {
    Node sourceNode = getSourceNode();
    if (sourceNode != null)
    {
      NamedNodeMap attrs = sourceNode.getAttributes();
      if (attrs != null)
      {
        Attr attr = (Attr)attrs.getNamedItem(attributeName);
        return attr;
      }
    }
    return null;
  }
  
  protected Attr getSourceAttribute(String attributeNamespace,
    String attributeName)
  {
    Node sourceNode = getSourceNode();
    if (sourceNode != null)
    {
      NamedNodeMap attrs = sourceNode.getAttributes();
      if (attrs != null)
      {
        Attr attr = (Attr)attrs.getNamedItemNS(attributeNamespace, attributeName);
        return attr;
      }
    }
    return null;
  }
  
  
  /**
   * @return the parent of this node or <b>null</b> if the node has no parent of
   * the parent does not allow access to children.
   */
  public OElement getParent()
  {
    return m_Parent;
  }
  
  /**
   * @return the sibling of this node that preceeds this node or <b>null</b> if
   * it the first node.
   */
  public ONode previous()
  {
    // An unparented node has no siblings. A parent that does not list this node is an inconsistent
    // tree and is reported as an error.
    if (m_Parent == null) return null;
    
    int idx = m_Parent.indexOf(this);
    if (idx == -1) throw new IllegalStateException("Node has a parent, but the parent does not contain that child.");
    if (idx == 0) return null;
    
    return m_Parent.getChildAt(idx - 1);
  }
  
  /**
   * @return the sibling of this node that follows this node or <b>null</b> if
   * it the last node.
   */
  public ONode next()
  {
    if (m_Parent == null) return null;
    
    int idx = m_Parent.indexOf(this);
    if (idx == -1) throw new IllegalStateException("Node has a parent, but the parent does not contain that child.");
    
    int count = m_Parent.getChildCount();
    // The last child has no following sibling.
    if (idx == count - 1) return null;
    
    return m_Parent.getChildAt(idx + 1);
  }
   
  /**
   * Sets an attribute in the namespace of this node to the given value.
   */
  public void setAttribute(String attributeName, String attributeValue)
  {
    if (m_Content != null)
    {
      ((ONode)m_Content).setAttribute(attributeName, attributeValue);
    }
    else
    {
      setAttribute(null, attributeName, attributeValue);
    }
  }
  
  /**
   * Not supported on a proxy.
   */
  public void setAttribute(String attributeName, ONode atributeValue)
  {
    throw new UnsupportedOperationException("setAttribute() is not supported on proxy.");
  }
  
  public void setAttribute(String attributeNamespace, String attributeName, String atributeValue)
  {
    if (m_Content != null)
    {
      ((ONode)m_Content).setAttribute(attributeNamespace, attributeName, atributeValue);
    }
    else
    {
      // Create underlined model if value is different from source
      QualifiedName qualifiedName = getAttrQName(attributeNamespace, attributeName);
     
      // Check value is same as DOM node
      String srcAttrValue = null;
      Attr attr = getSourceAttribute(attributeNamespace, attributeName);
      if ( attr != null )
      {
        srcAttrValue = attr.getNodeValue();
      }
      
      boolean sameAsSource = ModelUtil.areEqual(atributeValue, srcAttrValue);
     
      if ( sameAsSource )
      {
        if ( m_AttributeMutations == null )
        {
          return;
        }
        else
        {
          m_AttributeMutations.remove(qualifiedName);
          if (m_AttributeMutations.isEmpty())
            m_AttributeMutations = null;
          return;
        }
      }
      lazyAllocAttributeMutations();
      m_AttributeMutations.put(qualifiedName, atributeValue);
    }
  }
  
  public void setAttribute(String attributeNamespace, String attributeName, ONode atributeValue)
  {
    throw new UnsupportedOperationException("setAttribute() is not supported on proxy.");
  }
  
  public OAttribute getAttribute(String attributeName)
  {
    return getAttribute(null, attributeName);
  }
  
  public OAttribute getAttribute(String attributeNamespace, String attributeName)
  {
    QualifiedName qualifiedName = getAttrQName(attributeNamespace, attributeName);
    
    // A removal marker hides the attribute. A stored value cannot be wrapped as an OAttribute, so
    // that case throws instead of returning stale source data.
    if ( m_AttributeMutations != null )
    {
      Object mutation = m_AttributeMutations.get(qualifiedName);
      if (mutation == ATTRIBUTE_REMODED)
        return null;
      if (mutation != null)
        throw new UnsupportedOperationException("getAttribute() is not implemented for cloned properties.");
    }
    if (m_Content != null)
    {
      return ((ONode)m_Content).getAttribute(attributeNamespace, attributeName);
    }
    else
    {
      Attr attr = getSourceAttribute(attributeNamespace, attributeName);
      if (attr == null)
        return null;
      return _getOAttribute(attr, attributeNamespace, attributeName);
    }
  }
  
  /**
   * 
   * @param attr
   * @param attrNs
   * @param attrName
   */
  private OAttribute _getOAttribute(Attr attr, String attrNs, String attrName)
  {
    // Create an attribute proxy
    OAttributeProxy xAttribute = new OAttributeProxy(attr, this);
    
    return xAttribute;
  }
  
  /**
   * Returns te value of an attribute in the namespace of this node.
   * @param attributeName
   * @return value or <b>null</b> if undefined
   */
  public String getAttributeValue(String attributeName)
  {
    return getAttributeValue(null, attributeName);
  }
  
  
  /**
   * 
   * @param attributeNamespace
   * @param attributeName
   * @return value or <b>null</b> if undefined
   */
  public String getAttributeValue(
    String attributeNamespace,
    String attributeName)
  {
      if (m_AttributeMutations != null)
      {
        QualifiedName qualifiedName = getAttrQName(attributeNamespace, attributeName);
        Object mutation = m_AttributeMutations.get(qualifiedName);
        // A mutation (a value or a removal) takes precedence over both the content node and the
        // DOM source.
        if (mutation != null)
          return (mutation == ATTRIBUTE_REMODED ? null : (String)mutation);
      }
      return getAttributeValue(attributeNamespace, attributeName, false);
  }
    
  /**
   * Return attribute value equal to attribute 'name' in current element without a namespace. 
   * 
   * @param attrName The name of the attribute
   * @param specified If true, only the specified attribute defined in the dom or defined deltas
   * will be returned. Otherwise, return a defaulted value specified in the schema.
   * @return the value of the attribute 'name'
   */
  protected String getAttributeValue( String attrName, boolean specified )
  {
    return getAttributeValue(null,  attrName, specified);
  }
  
  /**
   * Return attribute value equal to attribute 'name' in current element with a namespace. 
   * 
   * @param namespace The namespace of the attribute
   * @param name The name of the attribute
   * @param specified If true, only the specified attribute defined in the dom or defined deltas
   * will be returned. Otherwise, return a defaulted value specified in the schema.
   * @return the value of the attribute 'name'
   */
  protected String getAttributeValue( String namespace, String name, boolean specified  )
  {
    
    QualifiedName qName = getAttrQName(namespace, name);
    
    return getAttributeValue(namespace, qName, specified);
  }
  
  /**
   * Return attribute value equal to specified qName. 
   * 
   * @param ns The namespace of the attribute. Note: 
   *           A qName could have the same qualified name but different namespace.
   *           For example: for attribute: xsi:version1="1.1" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
   *                        For attribute: _version1="1.1" which have the same qualified name 'version1', we want 
   *                        to differentiate them.
   * @param attrQName The qName of the attribute
   * @param specified If true, only the specified attribute defined in the dom or defined deltas
   * will be returned. Otherwise, return a defaulted value specified in the schema.
   * @return the value of the attribute 'name'
   */
  protected String getAttributeValue( String ns, QualifiedName attrQName, boolean specified  )
  {
    
    // The pseudo attribute names are answered only for unspecified lookups. Mutations and source
    // values are never consulted for them.
    if (!specified)
    {
      String name = attrQName.getName();
       // Pseudo attributes computed from the node itself rather than read from the source.
       if (name.equals("_foreign-content")) 
       {
         return isForeignContent() ? name :  null;
       }
       else if (name.equals("_qual-content-name")) 
       {
         return getQualifiedName();
       }
       else  if (name.equals("_content-name")) 
       {
         return getContentInfo().getName();
       }
    }

    // If there is a mutation return that first.
    if (m_AttributeMutations != null)
    {
      Object mutation = m_AttributeMutations.get(attrQName);
      if (mutation != null)
      {
        // A removed attribute still falls back to the grammar default or fixed value when
        // unspecified values are allowed.
        if (mutation == ATTRIBUTE_REMODED)
          return ( specified ? null : getAttributeDefaultOrFixedValue(attrQName));
        return (String)mutation;
      }
    }
    
    // When a content node exists it answers for the attribute. The DOM source is read only when
    // there is no content.
    ONode source = this.getSource();
    if ( source != null )
    {
        String value = source.getAttributeValue(ns,  attrQName.getName());
        if ( value==null && !specified ) 
          value = getAttributeDefaultOrFixedValue(attrQName);//get the defaulted value from the Grammar    
        return value;
    }
    
    Node sourceNode = getSourceNode();
    if ( sourceNode instanceof Element )
    {
      Attr attr = getSourceAttribute(ns, attrQName.getName());
      if (attr == null)
      {
        if (specified)
          return null;
        return getAttributeDefaultOrFixedValue(attrQName);
      }
            
      return attr.getValue();
    }
    
    return null;
  }
  
  /**
   * Return default or fixed value of the element's attribute defined in metadata.
   * 
   * @param qName
   * @return the default value, else the fixed value, or <b>null</b>
   */
  private String getAttributeDefaultOrFixedValue(QualifiedName qName)
  {
    AttributeDef attribute = getAttributeDef(qName);
    if (attribute == null)
      return null;
    
    // The default value is preferred. The fixed value is used only when no default exists.
    return ( attribute.getDefaultValue() != null ? 
               attribute.getDefaultValue() : attribute.getFixedValue());
  }
  
  /**
   * Return Metadata attributDef correspond to this qName first in grammar, then in element.
   * 
   * @param qName
   * @return the attribute definition or <b>null</b>
   */
  private AttributeDef getAttributeDef(QualifiedName qName)
  {
    Grammar grammar = null;
    GrammarResolver grResolver = getGrammarResolver();
    if (grResolver != null)
    {
      grammar = grResolver.getGrammarForNamespace(qName.getNamespace());
    }
    if (grammar == null)
      return null;
    
    // Global attribute definitions in the namespace's grammar win over the definition local to
    // this element's name.
    AttributeDef attribute = grammar.getAttributeDefByName(qName.getName());
    if (attribute == null)
    {
      ElementDef element = grammar.getElementDefByName(this.getName());
      if (element != null)
      {
        attribute = element.getAttributeDefByName(qName.getName());
      }
    }
    return attribute;
  }
  
  
  /**
   * Removes an attribute in the namespace of this node.
   */
  public void removeAttribute(String attributeName)
  {
    removeAttribute(null, attributeName);
  }
  
  /**
   * Removes the attribute with the given namespace and attribute name.
   */
  public void removeAttribute(String attributeNamespace, String attributeName)
  {
    if (m_Content != null)
    {
        throw new UnsupportedOperationException("removeAttribute() is not supported on proxy.");
    }
    else
    {
      QualifiedName qualifiedName = getAttrQName(attributeNamespace, attributeName);
      Attr attr = getSourceAttribute(attributeNamespace, attributeName);
      // If the source has no such attribute, removal only drops any pending added value. A removal
      // marker is recorded only to hide an attribute that exists in the source.
      if (attr == null)
      {
        if (m_AttributeMutations != null)
        {
          m_AttributeMutations.remove(qualifiedName);
          if (m_AttributeMutations.isEmpty())
            m_AttributeMutations = null;
        }
        return;
      }
      lazyAllocAttributeMutations();
      m_AttributeMutations.put(qualifiedName, ATTRIBUTE_REMODED);
    }
  }
  
  private List getElementAttributesIncludingMutations()
  {
    Iterator sourceAttributeIterator;
    if ( m_Content != null )
    {
        sourceAttributeIterator = ((ONode)m_Content).getElementAttributes();
    }
    else
    {
      // Add mutations to the list. The mutations can be added or removed.
      // The added attributes will replace the source attributes. However,
      // the removed attributes will affect only this node.
      NamedNodeMap attrs = getSourceNode().getAttributes();

      sourceAttributeIterator = new AttributeIterator(attrs);
      
    }
    
    // Only reached when m_AttributeMutations is non-null (getAttributeCount and
    // getElementAttributes check first). The copy is consumed below, so the live mutation map is
    // left unchanged.
    HashMap<QualifiedName, Object> attributeMutationsCopy = (HashMap)m_AttributeMutations.clone();

    ArrayList attributes = new ArrayList();
    while (sourceAttributeIterator.hasNext())
    {
      OAttribute attribute = (OAttribute)sourceAttributeIterator.next();
   
      QualifiedName qualifiedName = getAttrQName(attribute.getContentInfo().getNamespaceUri(), attribute.getName());
      // A source attribute with no mutation is kept as is. A removal marker hides it and is
      // dropped from the copy so it is not treated as an addition later. A changed value leaves
      // the entry in the copy, so the source attribute is skipped here and re-added as a synthetic
      // attribute below.
      Object mutation = attributeMutationsCopy.get(qualifiedName);
      if (mutation == null)
      {
        attributes.add(attribute);
      }
      else if (mutation == ATTRIBUTE_REMODED)
      {
        attributeMutationsCopy.remove(qualifiedName);
      }
      
    }
    
    // Whatever non-removal entries remain are values added or changed on this proxy. Each becomes
    // a lightweight OAttribute whose value is read and written back through this node. Most other
    // operations on it throw.
    for (final Iterator<Map.Entry<QualifiedName, Object>> iterator = attributeMutationsCopy.entrySet().iterator(); iterator.hasNext();)
    {
      final Map.Entry<QualifiedName, Object> entry = iterator.next();
      Object mutation = entry.getValue();
      if (mutation != ATTRIBUTE_REMODED)
      {
        OAttribute attribute = new OAttribute()
        {

          public short getOContentType()
          {
            return 4;
          }

          public ODocument getDocument()
          {
            throw new UnsupportedOperationException();
          }

          public OContentInfo getContentInfo()
          {
            throw new UnsupportedOperationException();
          }

          public String getName()
          {
            return entry.getKey().getName();
          }

          public String getPrefix()
          {
            throw new UnsupportedOperationException();
          }

          public String getQualifiedName()
          {
            return entry.getKey().getQualifiedName();
          }

          public OContent clone(int level)
          {
            throw new UnsupportedOperationException();
          }

          public boolean getFlag(short flag)
          {
            throw new UnsupportedOperationException();
          }

          public void setFlag(short flag)
          {
            throw new UnsupportedOperationException();
          }

          public void unsetFlag(short flag)
          {
            throw new UnsupportedOperationException();
          }

          public boolean isGeneratedContent()
          {
            throw new UnsupportedOperationException();
          }

          public ONode getForeignSource()
          {
            throw new UnsupportedOperationException();
          }

          public Node getForeignSourceDomNode()
          {
            throw new UnsupportedOperationException();
          }

          public void preAccept(ContentVisitor visitor)
          {
            throw new UnsupportedOperationException();
          }

          public void postAccept(ContentVisitor visitor)
          {
            throw new UnsupportedOperationException();
          }

          public ONode getOwner()
          {
            return ONodeProxy.this;
          }

          public boolean isString()
          {
            return true;
          }

          public String getValue()
          {
            // Looks the name up in the entry's namespace through the mutation map, so the
            // attribute always reflects the current mutation.
            return ONodeProxy.this.getAttributeValue(entry.getKey().getNamespace(), getName());
          }

          public void setValue(String value)
          {
            ONodeProxy.this.setAttribute(entry.getKey().getNamespace(), getName(), value);
          }

          public ONode getONodeValue()
          {
            throw new UnsupportedOperationException();
          }

          public void setValue(ONode value)
          {
            throw new UnsupportedOperationException();
          }
        };
        attributes.add(attribute);
      }
    }


    return attributes;
  }
  
  /**
   * @return the count of attributes defined for this element.
   */
  public int getAttributeCount()
  {
    if (m_AttributeMutations != null)
    {
      return getElementAttributesIncludingMutations().size();
    }
    else
    {
      if (m_Content != null)
      {
        return ((ONode)m_Content).getAttributeCount();
      }
      NamedNodeMap attrs = getSourceNode().getAttributes();
      return ( attrs == null ? 0 : attrs.getLength());
    }
  }

  /**
   * @return returns the Iterable collection of attributes for this element.
   */
  public Iterator getElementAttributes()
  {
    if (m_AttributeMutations != null)
    {
      return getElementAttributesIncludingMutations().iterator();
    }
    else
    {
      if (m_Content != null)
      {
        return ((ONode)m_Content).getElementAttributes();
      }
      NamedNodeMap attrs = getSourceNode().getAttributes();
      return new AttributeIterator(attrs);
    }
  }
  
  protected QualifiedName getAttrQName(String attributeNamespace, String attributeName)
  {
    // A null namespace means the namespace of this node. In grammars that are not case sensitive
    // the name is lower-cased, so "Class" and "class" map to the same mutation key. An empty name
    // becomes "*".
    if (attributeNamespace == null)
    {
      attributeNamespace = getContentInfo().getNamespaceUri();
    }
    
    GrammarResolver grResolver = getGrammarResolver();
    if (grResolver != null && !GrammarUtils.areNamesCaseSensitive(grResolver, attributeNamespace))
      attributeName = attributeName.toLowerCase();
    if ("".equals(attributeName))
   	  attributeName = "*";
    return QualifiedName.getQualifiedName(attributeNamespace, attributeName);
  }
  
  
  private class AttributeIterator
    implements Iterator
  {
    private NamedNodeMap _mAttrMap;
    private int _mCurIndex, _mLength;

    public AttributeIterator(NamedNodeMap attrMaps)
    {
      _mAttrMap = attrMaps;
      // Non-element source nodes have no attribute map
      _mLength = ( attrMaps == null ? 0 : attrMaps.getLength() );
    }

    public boolean hasNext()
    {
      if (_mCurIndex == _mLength)
        return false;
      return true;
    }

    /**
     * No bounds check is made here, so callers must check hasNext first. Each call wraps the DOM
     * attribute in a new proxy whose owner is this node.
     */
    public Object next()
    {
      Attr attr = (Attr)_mAttrMap.item(_mCurIndex);
      _mCurIndex++;
      return new OAttributeProxy(attr, ONodeProxy.this);
    }

    public void remove()
    {

    }
  }
  
         
  //-------------------------------------------------------------------------
  //--------------------- Utility methods ------------------------
  //-------------------------------------------------------------------------

  // Interface with JDevXmlContext
  
  protected JDevXmlContext getJDevXmlContext()
  {
    // Use the context of this node's document, else that of the content's document.
    if (getDocument() instanceof OViewDocument)
    {
      OViewDocument d = (OViewDocument)getDocument();
      if (d.getContext() != null)
        return d.getContext().getXmlContext();
    }
    if ( m_Content != null && m_Content.getDocument() instanceof OViewDocument)
    {
      OViewDocument d = (OViewDocument)m_Content.getDocument();
      if (d.getContext() != null)
        return d.getContext().getXmlContext();
    }
    
    return null;
  }
  
  /**
   * Returns the grammar provider of the JDev XML context, or <b>null</b>.
   */
  protected GrammarProvider getGrammarProvider()
  {
    JDevXmlContext xmlContext = getJDevXmlContext();
    if (xmlContext != null)
      return xmlContext.getGrammarProvider();
    return null;
  }
  
  protected GrammarResolver getGrammarResolver()
  {
    JDevXmlContext xmlContext = getJDevXmlContext();
    if (xmlContext != null)
      return xmlContext.getGrammarResolver();
    return null;
  }
  
  public int getChildCount()
  {
    return 0;
  }

  public ONode getChildAt(int index)
  {
    throw new UnsupportedOperationException();
  }

  public int indexOf(ONode child)
  {
    throw new UnsupportedOperationException();
  }

  public void insertChildAt(ONode child, int index)
  {
    throw new UnsupportedOperationException();
  }

  public ONode replaceChildAt(ONode child, int index)
  {
    throw new UnsupportedOperationException();
  }
  
  public void replaceChild(ONode oldChild, ONode newChild)
  {
    throw new UnsupportedOperationException();
  }


  public ONode removeChildAt(int index)
  {
    throw new UnsupportedOperationException();
  }

  public ONode removeChild(ONode oldChild)
  {
    throw new UnsupportedOperationException();
  }

  public void appendChildTo(ONode child)
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Returns <Code>true</Code> if the contents of element represent markup defined in a grammar other then that of the source document.
   * 
   * @return True if this node is foreign.
   */
  public boolean isForeignContent()
  {
    return ( m_Content != null ? ((ONode)m_Content).isForeignContent() : false);
  }

  /**
   * If this proxy was created over an existing content,
   * it will return that node, otherwise it will return <b>null</b>.
   */
  public ONode getSource()
  {
    if (m_Content != null)
    {
      return (ONode)m_Content;
    }
    return null;
  }
  
  public void normalize()
  {
  }
  
  /**
   * Returns false if the view context reports that the source node has no children.
   * @return false if the view context reports that the source node has no children. 
   */
  public boolean mayHaveChildren()
  {
    if ( m_Content != null)
    {
      return ((ONode)m_Content).mayHaveChildren();
    }
    
    
    // Without content or a view document, children are assumed possible.
    ODocument doc = getDocument();
    if ( doc instanceof OViewDocument )
    {
      if (getSourceNode()!=null)
      {
        return ((OViewDocument)doc).getContext().mayHaveChildren(getSourceNode());
      }
    }
    return true;
  }
  
  public Iterator getChildren()
  {
    return ( m_Content != null ? ((ONode)m_Content).getChildren() : null );
  }
  
  public void setParent(OElement parent)
  {
    m_Parent = parent;
  }
  
  //--------------------------- InternalNode Implementation
  
  public void link(PositionImpl position)
  {
    // Positions form a singly linked list ordered by index. Linking the same position twice is
    // ignored, so the list never holds duplicates.
    if (isLinked(position))
      return;

    // First position of this node
    if ( _mFirstPosition == null )
    {
      _mFirstPosition = position;
    }
    else
    {
      // The position is managed. Insert the Position
      int index = position.getIndex();
      // Add the position at the head of the list
      if ( index < _mFirstPosition.getIndex() || 
            ( index == _mFirstPosition.getIndex() && _mFirstPosition.isOn() ) )
      {
        position.setNext( _mFirstPosition );
        _mFirstPosition = position;
      }
      else
      {
        // Insertion position
        boolean isOn = position.isOn();
        PositionImpl prev = _mFirstPosition;
        while ( prev != null )
        {
          PositionImpl next = prev.getNext();

          boolean chain = false;
          // The new position is inserted before the first successor with a greater index. With an
          // equal index, a position that is not "on" goes before it, and an "on" position goes
          // only before another "on". For example, inserting an "on" position at index 5 into
          // 3,5(off),7 puts it after the 5.
          if ( next == null || ( next.getIndex() > index ) )
          {
            chain = true;
          }
          else if ( next.getIndex() == index && ( !isOn || next.isOn() ) )
          {
            chain = true;
          }

          if ( chain )
          {
            // Found position to insert
            position.setNext(next);
            prev.setNext(position);
            break;
          }
          prev = next;
        }
      }
    }
  }

  /**
   * Remove the specified instance of position from the list of positions of this node, 
   * if it is present.
   * <br>
   * Destroy associations between the position argument and this InternalNode.
   * 
   * @param position the position to unregister.
   */
  public void unlink(PositionImpl position)
  {
    // Removing a position that is not in the list does nothing. In every case the removed
    // position's next link is cleared.
    if ( _mFirstPosition != position )
    {
      PositionImpl curr = _mFirstPosition;
      while ( curr != null )
      {
        if ( curr.getNext() == position )
        {
          curr.setNext(position.getNext());
          position.setNext(null);
          break;
        }
        curr = curr.getNext();
      }
    }
    else
    {
      _mFirstPosition = position.getNext();
      position.setNext(null);
    }
  }

  /**
   * Set Flag.
   * @param index
   * @param fire whether to fire a flag event on the document
   */
  protected void setFlag( short index, boolean fire )
  {
    _mFlags.set(index);
    if ( fire && m_Document != null )
      m_Document.fireFlagEvent(this);
  }

  /**
   * Set Flag.
   * @param index
   */
  public void setFlag( short index ) throws ArrayIndexOutOfBoundsException
  {
    if (m_Content != null)
    {
      ((InternalNode)m_Content).setFlag(index);
    }
    else
    {
      setFlag(index, true);
    }
  }

  /**
   * Unset Flag.
   * @param index
   */
  public void unsetFlag( short index ) throws ArrayIndexOutOfBoundsException
  {
    if (m_Content != null)
    {
      ((InternalNode)m_Content).unsetFlag(index);
    }
    else
    {
      _mFlags.unset(index);
      if (m_Document != null)
        m_Document.fireFlagEvent(this);
    }
  }

  /**
   * Check Flag.
   * @param index
   * @return true if the flag is set
   */
  public boolean getFlag( short index ) throws ArrayIndexOutOfBoundsException
  {
    // Flag index 2 always reads as set on a proxy, whatever the content or local bits hold.
    if (index == 2 )
      return true;
    if (m_Content != null)
    {
      return m_Content.getFlag(index);
    }
    return _mFlags.get(index);
  }

  /**
   * Transfer all local Positions and those of the children
   * to the given node, at the given index.
   * <br>
   * Clear all bindings for this node.
   * 
   * @param node to transfer inside Positions to.
   * @param index first of all inside position.
   */
  public void moveInsidePositions(InternalNode node, int index)
  {
    // early notification
    moveNestedPositions(node, index);

    PositionImpl curr = _mFirstPosition;
    while ( curr != null )
    {
      PositionImpl tmp = curr;
      curr = curr.getNext();

      tmp.setNext(null);
      tmp.updatePosition((ONode)node, index, false);
      node.link(tmp);
    }
    _mFirstPosition = null;
  }

  /**
   * Do a deep destroy of all inside IntPositions.
   * <br>Clear all local positions
   * <br>Notify all children
   */
  public void destroyPositions()
  {
    destroyLocalPositions();

    Iterator children = getChildren();
    if ( children != null )
    {
      while ( children.hasNext() )
        ((InternalNode)children.next()).destroyPositions();
    }
  }

  /**
   * Give early notification of transfered Positions to the children.
   */
  protected void moveNestedPositions(InternalNode node, int index)
  {
    // A proxy reports zero children unless a subclass overrides getChildCount, so nested positions
    // move only when a subclass exposes children.
    if ( getChildCount() > 0 )
    {
      Iterator children = getChildren();
      if ( children != null )
      {
        while ( children.hasNext() )
          ((InternalNode)children.next()).moveInsidePositions(node, index);
      }
    }
  }

  /**
   * Check if the specified Position is linked to this node.
   * @param pos
   * @return true if linked.
   */
  protected boolean isLinked(PositionImpl pos)
  {
    PositionImpl curr = _mFirstPosition;
    while ( curr != null )
    {
      if ( curr == pos )
        return true;
      curr = curr.getNext();
    }
    return false;
  }

  /**
   * Destroy all positions listed in this Node.
   * <br> Does NOT affect nested Nodes.
   * 
   * @return the number of positions effected.
   */
  protected int destroyLocalPositions()
  {
    if ( _mFirstPosition != null )
    {
      int count = 0;
      PositionImpl curr = _mFirstPosition;
      while ( curr != null )
      {
        PositionImpl tmp = curr.getNext();
        curr.setNext(null);
        curr = tmp;
        ++count;
      }
      _mFirstPosition = null;
      return count;
    }
    return 0;
  }

  
  
  /**
   * This is a static, shared cache keyed by icon path. Its values are weak references, so icons
   * can be collected once unused. A cleared entry is removed and the icon is loaded again.
   */
  private static HashMap m_IconURIToWeakIconMap = new HashMap();

  protected Icon loadIcon(String iconURL)
  {
    WeakReference iconWearRef = (WeakReference)m_IconURIToWeakIconMap.get(iconURL);
    if (iconWearRef != null)
    {
      Icon icon = (Icon)iconWearRef.get();
      if (icon !=  null)
        return icon;
      m_IconURIToWeakIconMap.remove(iconURL);
    }
    
    try
    {
      // The path is resolved first as a classpath resource, then as an existing file. Any failure
      // yields null rather than an exception.
      URL url = MetadataUtils.class.getResource(iconURL);
      if (url == null)
      {
        File file = new File(iconURL);
        if (file.exists())
          url = file.toURL();
      }
      if (url == null)
        return null;
      
      Toolkit toolkit = Toolkit.getDefaultToolkit();
      Image image = toolkit.getImage(url);
      if (image == null)
        return null;
      Icon icon = new ImageIcon(image);
      m_IconURIToWeakIconMap.put(iconURL, new WeakReference(icon));
      return icon;
    }
    catch (Exception ex)
    {
      return null;
    }
    
  }  
  
  // Lazy allocator for attribute mutations.
  private void lazyAllocAttributeMutations()
  {
    if (m_AttributeMutations == null)
      m_AttributeMutations = new HashMap();
  }
  
  public Properties getProperties()
  {
    return (m_Content != null) ? ((ONode)m_Content).getProperties() : null;
  }
  
  //----------------------------- ONode interface
  
  public OContent clone(int depth)
  {
    try
    {
      // The clone gets its own copy of the mutation map and the flags. It starts with no parent
      // and no positions, so it is never linked into the original's tree or position list.
      ONodeProxy clone = (ONodeProxy)clone();
      cloneInner(clone, depth);
      return clone;
    }
    catch (CloneNotSupportedException notCloneable)
    {
      return null;
    }
  }
  
  protected void cloneInner(ONodeProxy clone, int depth) throws CloneNotSupportedException
  {
    super.cloneInner(clone, depth);
    
    // Clone the attributes
    if (m_AttributeMutations == null)
      clone.m_AttributeMutations = null;
    else
      clone.m_AttributeMutations = (HashMap)m_AttributeMutations.clone();
    
    clone.m_Parent = null;
    clone._mFirstPosition = null;
    clone._mFlags = new BitArray(_mFlags);
  }
  
  /**
   * A sentinel compared by identity. It marks an attribute hidden on this proxy and can never
   * collide with a real String value.
   */
  private final static Object ATTRIBUTE_REMODED = new Object();
  private HashMap<QualifiedName, Object> m_AttributeMutations;
  private OElement m_Parent;
  protected PositionImpl _mFirstPosition;
  
  // Local flag field, used when there is no content to delegate to
  private BitArray _mFlags = new BitArray( (short)16 );
  
}
