/*
 * Base node of the content model, holding the owning document, the parent, the content info, an
 * attribute map keyed by QualifiedName and a singly linked list of positions ordered by index.
 * Every attribute name goes through getAttrQName, so setting, reading and removing an attribute
 * all agree on the same key. Reads of absent attributes fall back to grammar default or fixed
 * values, using a resolver taken from the document when the node is attached. Child operations
 * throw unless a subclass overrides them. Positions are linked in order, moved to a replacement
 * node, or detached when the node is destroyed.
 */
package oracle.jdevimpl.webapp.model.content.dom;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.jdevimpl.webapp.grammar.GrammarUtils;
import oracle.jdevimpl.webapp.model.content.ContentInfoManager;
import oracle.jdevimpl.webapp.model.events.AttributeEvent;
import oracle.jdevimpl.webapp.model.range.PositionImpl;

import org.w3c.dom.Node;

/**
 * Generic implementation of an OContent node 
 *
 */
public abstract class GenericNode extends GenericContent
                                  implements ONode, InternalNode
{
  /**
   * Owning document; setDocument pushes changes down to every descendant, and cloneInner clears it
   * on the copy.
   */
  private GenericDocument _mDocument;
  /**
   * Null until the first getProperties() call creates it.
   */
  private Properties _mProperties;

  /**
   * previous() and next() require the parent's child list to contain this node; otherwise they
   * throw IllegalStateException.
   */
  OElement _mParent;
  private ContentInfoManager.NodeContentInfo _mContentInfo;

  /**
   * LinkedHashMap keeps attributes in the order they were first added; setting an existing
   * attribute again reuses its entry, so its place does not change. The map stays null until the
   * first attribute is added.
   */
  private Map<QualifiedName, AttributeContent> _mQualifiedAttributes;
  // The first position in this content node. A content node may have more
  // than one position, connected together in this list.
  protected PositionImpl _mFirstPosition;

  /**
   * Consulted only while the node has no document or is its own document; otherwise
   * getGrammarResolver asks the document.
   */
  private GrammarResolver m_Resolver;

  // SECTION: OContent interface

  protected void init(ContentInfoManager.NodeContentInfo contentInfo)
  {
    _mContentInfo = contentInfo;
  }

  public OContentInfo getContentInfo()
  {
    return _mContentInfo;
  }

  public OElement getParent()
  {
    return _mParent;
  }
  
  public void setParent(OElement parent)
  {
	  _mParent = parent;
  }

  // END SECTION: OContent interface

  // SECTION: ONode interface
  public ONode getSource()
  {
    return null;
  }
  
  public Node getSourceNode()
  {
    // Only generated content maps back to a DOM node: fixed-node content uses its fixed source,
    // and other generated content uses its foreign source. Anything else yields null.
    if (isGeneratedContent())
    {
      return isFixedNodeContent() ?
             getFixedDomNodeSource() : getForeignSourceDomNode();
    }    
    return null;
  }
  
  public ONode previous()
  {
    if (_mParent == null)
      return null;
    
    // A missing index means the tree is inconsistent, so the method fails instead of guessing;
    // index 0 is the first child and has no predecessor.
    int idx = _mParent.indexOf(this);
    if (idx == -1)
      throw new IllegalStateException(
        "Node has a parent, but the parent does not contain that child.");
    
    if (idx == 0)
      return null;
    
    return _mParent.getChildAt(idx-1);
  }

  public ONode next()
  {
    if (_mParent == null)
      return null;
    
    int idx = _mParent.indexOf(this);
    if (idx == -1)
      throw new IllegalStateException(
        "Node has a parent, but the parent does not contain that child.");
    
    int count = _mParent.getChildCount();
    // Example: with 3 children, index 2 is the last child and gives null, while index 1 returns
    // the child at index 2.
    if (idx == count-1)
      return null;
    
    return _mParent.getChildAt(idx+1);
  }

  public Properties getProperties()
  {
    if (_mProperties == null)
      _mProperties = new Properties();
    return _mProperties;
  }

  // END SECTION: ONode interface

  // SECTION: InternalNode interface

  public GenericDocument getDocument()
  {
    return _mDocument;
  }

  public void setDocument(GenericDocument document)
  {
    // The identity check stops repeated walks when the document is unchanged. Each child is cast
    // to InternalNode so the new document reaches the whole subtree. A null document leaves the
    // old resolver in m_Resolver.
    if (document != getDocument())
    {
      _mDocument = document;
      
      if (mayHaveChildren())
      {
        int count = getChildCount();
        for (int i = 0; i < count; i++)
          ((InternalNode) getChildAt(i)).setDocument(document);
      }
      if ((document != null) && (document != this))
      {
        m_Resolver = document.getGrammarResolver();
      }
    }
  }
  
  /**
   * Destroys the owned attribute contents, drops the resolver, and unchains this node's positions;
   * child nodes are not visited here.
   */
  public void destroy()
  {
    super.destroy();
    if (_mQualifiedAttributes != null)
    {
      for (Iterator attrs = _mQualifiedAttributes.values().iterator();
           attrs.hasNext(); )
        ((AttributeContent)attrs.next()).destroy();
    }
    m_Resolver = null;
    // destroy all the positions that point to the instance that has
    // just been destroyed
    destroyLocalPositions();
  }
  
  protected QualifiedName getAttrQName(String attributeNamespace,
                                       String attributeName)
  {
    // A null namespace defaults to the element's own namespace. In a case-insensitive namespace
    // the name is lowercased, so "CLASS" and "class" share one key. An empty name becomes "*".
    if (attributeNamespace == null)
      attributeNamespace = getContentInfo().getNamespaceUri();

    if (!GrammarUtils.areNamesCaseSensitive(getGrammarResolver(),
                                            attributeNamespace))
      attributeName = attributeName.toLowerCase();

    if ("".equals(attributeName))
      attributeName = "*";
    
    return QualifiedName.getQualifiedName(attributeNamespace, attributeName);    
  }

  public void setAttribute(String attributeName, String attributeValue)
  {
    setAttribute(null, attributeName, attributeValue);
  }

  public void setAttribute(String attributeName, ONode attributeValue)
  {
    setAttribute(null, attributeName, attributeValue);
  }

  public void setAttribute(String attributeNamespace, String attributeName, 
                           String attributeValue)
  {
    // Reuses the existing entry when one matches the resolved key, so a repeated set only replaces
    // the value.
    AttributeContent attrContent = addAttribute(attributeNamespace, attributeName);
    attrContent.setValue(attributeValue);
  }

  public void setAttribute(String attributeNamespace, String attributeName,
                           ONode attributeValue)
  {
    AttributeContent attrContent = addAttribute(attributeNamespace, attributeName);
    attrContent.setValue(attributeValue);    
  }
  
  private AttributeContent addAttribute(String namespace, String name)
  {
    QualifiedName qName = getAttrQName(namespace, name);
    AttributeContent attrContent = getAttribute(qName);
    if (attrContent == null)
    {
      attrContent = new AttributeContent();
      attrContent.setOwner(this);
      ContentInfoManager.AttributeContentInfo info =
        ContentInfoManager.getInstance().getAttributeContentInfo(qName);
      attrContent.init(info);
      // The display name keeps the caller's spelling, while the map key uses the folded name. For
      // example, "OnClick" in a case-insensitive namespace is keyed as "onclick" but stays named
      // "OnClick", even if it is later set again as "onclick".
      attrContent._mName = name == null ?
                           null : name.intern();
      if (_mQualifiedAttributes == null)
      {
        _mQualifiedAttributes = new LinkedHashMap<QualifiedName, AttributeContent>();
      }
      
      _mQualifiedAttributes.put(qName, attrContent);
    }
    return attrContent;
  }
  
  public String getAttributeValue(String attributeName)
  {
    return getAttributeValue(null, attributeName);
  }

  public String getAttributeValue(String namespace, String name)
  {
    // Pseudo-attribute names are matched exactly, before the real lookup; for foreign content the
    // name string itself is returned as a non-null marker.
    if (name.equals("_foreign-content"))
    {
      return isForeignContent() ? name : null;
    }
    else if (name.equals("_qual-content-name"))
    {
      return getQualifiedName();
    }
    else if (name.equals("_content-name"))
    {
      return getContentInfo().getName();
    }
    else
      return _getAttributeValue(namespace, name);
  }

  protected String _getAttributeValue(String namespace, String name)
  {
    // An absent attribute falls back to the grammar's default value, then its fixed value, then
    // null.
    QualifiedName qName = getAttrQName(namespace, name);
    OAttribute attr = getAttribute(qName);
    if (attr == null)
      return getAttributeDefaultOrFixedValue(qName);
    else
      return attr.getValue();    
  }

  private String getAttributeDefaultOrFixedValue(QualifiedName qName)
  {
    AttributeDef attribute = getAttributeDef(qName);
    if (attribute == null)
    {
      return null;
    }
    else
    {
      if (attribute.getDefaultValue() != null)
        return attribute.getDefaultValue();
      else
        return attribute.getFixedValue();
    }
  }
  
  protected AttributeDef getAttributeDef(QualifiedName qName)
  {
    GrammarResolver g = getGrammarResolver();
    if (g == null) return null;
    
    // The namespace's global attribute declarations are searched first, then the declarations of
    // this node's own element; with no resolver or no grammar the result is null.
    Grammar grammar = g.getGrammarForNamespace(qName.getNamespace());
    if (grammar == null)
    {
      return null;
    }

    AttributeDef attribute = grammar.getAttributeDefByName(qName.getName());

    if (attribute == null)
    {
      ElementDef element = grammar.getElementDefByName(getName());
      if (element != null)
      {
        attribute = element.getAttributeDefByName(qName.getName());
      }
    }
    return attribute;
  }
  
  protected GrammarResolver getGrammarResolver()
  {
    // Attached nodes always defer to the document's resolver, so it can change without updating
    // each node.
    if ((getDocument() != null) && (getDocument() != this))
      return getDocument().getGrammarResolver();
    else
      return m_Resolver;
  }
  
  protected void setGrammarResolver(GrammarResolver resolver)
  {
    m_Resolver = resolver;
  }

  public OAttribute getAttribute(String attributeName)
  {
    return getAttribute(null, attributeName);
  }

  public OAttribute getAttribute(String attributeNamespace, String attributeName)
  {
    QualifiedName qName = getAttrQName(attributeNamespace, attributeName);
    return getAttribute(qName);
  }

  protected AttributeContent getAttribute(QualifiedName attribute)
  {
    return _mQualifiedAttributes != null ?
           _mQualifiedAttributes.get(attribute) : null;
  }

  public void removeAttribute(String attributeName)
  {
    removeAttribute(null, attributeName);
  }

  public void removeAttribute(String attributeNamespace, String attributeName)
  {
    // The event is fired only when an entry was actually removed and the node belongs to a
    // document; it carries the old value and a null new value.
    if (_mQualifiedAttributes != null)
    {
      final QualifiedName qName =
        getAttrQName(attributeNamespace, attributeName);
      AttributeContent oldAttr = _mQualifiedAttributes.remove(qName);
      if (oldAttr != null && getDocument() != null)
      getDocument().fireAttributeEvent(new AttributeEvent((short) 1,
                                                          getDocument(),
                                                          oldAttr,
                                                          attributeName,
                                                          oldAttr.getValue(),
                                                          null));
    }
  }

  public int getAttributeCount()
  {
    return _mQualifiedAttributes != null ?
      _mQualifiedAttributes.size() : 0;
  }

  /**
   * Iterates over the live map values, in insertion order; a node with no attributes gives an
   * empty iterator rather than null.
   */
  public Iterator getElementAttributes()
  {
    return _mQualifiedAttributes != null ?
           _mQualifiedAttributes.values().iterator() :
           Collections.emptyList().iterator();
  }

  /**
   * The base class has no child storage. Callers such as setDocument and moveNestedPositions check
   * mayHaveChildren() first so they avoid these throwing methods.
   */
  public int getChildCount()
  {
    // Implemented in subclasses that may have children
    throw new UnsupportedOperationException(getQualifiedName());
  }

  public ONode getChildAt(int index)
  {
    // Implemented in subclasses that may have children
    throw new UnsupportedOperationException(getQualifiedName());
  }
  
  public int indexOf(ONode child)
  {
    throw new UnsupportedOperationException(getQualifiedName());
  }

  public void insertChildAt(ONode child, int index)
  {
    throw new UnsupportedOperationException(getQualifiedName());
  }

  public ONode replaceChildAt(ONode child, int index)
  {
    // Implemented in subclasses that may have children
    throw new UnsupportedOperationException(getQualifiedName());
  }

  public void replaceChild(ONode old, ONode newCont)
  {
    // Implemented in subclasses that may have children
    throw new UnsupportedOperationException(getQualifiedName());
  }
    
  public ONode removeChildAt(int index)
  {
    // Implemented in subclasses that may have children
    throw new UnsupportedOperationException(getQualifiedName());
  }
    
  public ONode removeChild(ONode child)
  {
    throw new UnsupportedOperationException(getQualifiedName());
  }

  public void appendChildTo(ONode node)
  {
    // Implemented in subclasses that may have children
    throw new UnsupportedOperationException(getQualifiedName());
  }
    
  public void normalize()
  {
    // Default implementation does nothing.
  }

  /**
   * A shallow Object.clone is followed by cloneInner, which re-detaches the copy; if cloning is
   * refused the result is null, and callers must handle that.
   */
  public OContent clone(int depth)
  {
    try
    {
      GenericNode clone = (GenericNode) this.clone();
      cloneInner(clone, depth);
      return clone;
    }
    catch (CloneNotSupportedException notCloneable)
    {
      return null;
    }
  }

  /**
   * Copies the content info and the attributes into the clone, but not the
   * document, the parent or the positions. The new GenericNode has no parent.
   */  
  protected void cloneInner(GenericNode clone, int depth)
  {
    // After the shallow clone, the copy's fields still point at this node's objects. A non-null
    // Properties is replaced with a new one built from it, so the two nodes stop sharing it, while
    // the content info is deliberately shared.
    super.cloneInner(clone, depth);
    // Clone the properties
    if (clone._mProperties != null)
      clone._mProperties = new Properties(clone._mProperties);
    clone._mDocument = null;
    clone._mContentInfo = _mContentInfo;

    if (_mQualifiedAttributes == null)
    {
      clone._mQualifiedAttributes = null;
    }
    else
    {
      // Each attribute is cloned to the same depth and re-owned by the copy; keys are reused and
      // null values are skipped.
      clone._mQualifiedAttributes =
        new LinkedHashMap<QualifiedName, AttributeContent>(_mQualifiedAttributes.size());
      for (Iterator<QualifiedName> keys = _mQualifiedAttributes.keySet().iterator();
           keys.hasNext(); )
      {
        QualifiedName key = keys.next();
        AttributeContent attribute = _mQualifiedAttributes.get(key);
        if (attribute != null)
        {
          AttributeContent clonedAttribute =
            (AttributeContent) attribute.clone(depth);
          // Without this, cloned attributes would still report the original node as their owner.
          clonedAttribute.setOwner(clone);
          clone._mQualifiedAttributes.put(key, clonedAttribute);
        }
      
      }
    }
    
    // The parent and the positions are not cloned, the parent needs to be
    // explicitly set
    clone._mParent = null;
    clone._mFirstPosition = null;
  }

  /**
   * Links the position into this node's list of positions, which is kept
   * ordered by index.
   */
  public void link(PositionImpl position)
  {
    // special case when there are no positions linked to this node
    if (_mFirstPosition == null)
    {
      // Positions are kept in ascending index order, and at equal indexes those with isOn false
      // come before those with isOn true. Example: linking index 5 off into [3 off, 5 on] gives [3
      // off, 5 off, 5 on], and linking 5 on into [3 off, 5 off] walks past the off entry and
      // appends, giving the same list. The loop always inserts, because a null next counts as
      // found.
      _mFirstPosition = position;
    }
    else
    {
      int index = position.getIndex();
      // if the index is smaller than the first position or equal but 
      // biased left, set it to the first position
      if (index < _mFirstPosition.getIndex() || 
          (index == _mFirstPosition.getIndex() && _mFirstPosition.isOn()))
      {
        position.setNext(_mFirstPosition);
        _mFirstPosition = position;
        return;
      }
      else // index is >= than first Position index and conflicts for on/off
      {
        boolean isOn = position.isOn();
        PositionImpl prev = _mFirstPosition, next;
        // iterate over the list till a position that is larger than the
        // position index is found and add the position there
        while (prev != null)
        {
          next = prev.getNext();
          boolean foundIndex = false;
          
          if (next == null || next.getIndex() > index)
            foundIndex = true;
          else if (next.getIndex() == index)
          {
            // check for On/off conflicts
            if (isOn && next.isOn() == false)
              foundIndex = false;
            else
              foundIndex = true;
          }
          // insert new Position in the list, just before node next
          if (foundIndex)
          {
            position.setNext(next);
            prev.setNext(position);
            break;
          }
          prev = next;
        }
      }
    }
  }

  public void unlink(PositionImpl position)
  {
    // The head is handled separately; a position that is not in the list leaves the list
    // unchanged. Clearing its next pointer lets the position be linked again later.
    if (_mFirstPosition != position)
    {
      PositionImpl curr = _mFirstPosition;
      while (curr != null)
      {
        if (curr.getNext() == position)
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

  public void moveInsidePositions(InternalNode node, int index)
  {
    // the nested positions in this node are the first ones given the fact
    // that the assumption is that position indexes in this instance are
    // smaller then those in the replacing node.
    moveNestedPositions(node, index);
    
    // Each position is unchained before updatePosition and node.link, so the target receives it
    // detached and files it into its own ordered list; this node ends with no positions.
    PositionImpl curr = _mFirstPosition, tmp;
    while (curr != null)
    {
      tmp = curr;
      // The successor must be read before setNext(null) breaks the chain.
      curr = curr.getNext();      
      tmp.setNext(null);
      // take over the updating of the position that used to be here first
      tmp.updatePosition((ONode)node, index, false);
      // now that the position is updated, link it to the new node
      node.link(tmp);
    }
    _mFirstPosition = null;
  }

  public void destroyPositions()
  {
    // destroy the positions that point to this node
    destroyLocalPositions();
    // Recurses through getChildren only for nodes that may have children, so leaf elements are
    // skipped.
    if (mayHaveChildren())
    {
      for (Iterator children = getChildren(); children.hasNext(); )
        ((InternalNode)children.next()).destroyPositions();
    }
  }

  private void moveNestedPositions(InternalNode node, int index)
  {
    // The count check also avoids building an iterator for an empty container.
    if (mayHaveChildren() && getChildCount() > 0)
    {
      for (Iterator children = getChildren(); children.hasNext(); )
        ((InternalNode)children.next()).moveInsidePositions(node, index);
    }
  }
  
    private boolean isLinked(PositionImpl pos)
    {
      PositionImpl curr = _mFirstPosition;
      while (curr != null)
      {
        if (curr == pos)
          return true;
        curr = curr.getNext();
      }
      return false;
    }
  
    private int destroyLocalPositions()
    {
      // Only breaks the next pointers and reports how many positions were chained; the positions
      // are not notified. Example: a list of 3 returns 3 and leaves the head null.
      if (_mFirstPosition != null)
      {
        int count = 0;
        PositionImpl curr = _mFirstPosition, tmp;
        while (curr != null)
        {
          tmp = curr.getNext();
          curr.setNext(null);
          curr = tmp;
          count++;
        }
        _mFirstPosition = null;
        return count;
      }
    
      return 0;
    }
  
    protected int _getLinkedPositionCount()
    {
      // Walks the whole chain, so the cost grows with the number of linked positions.
      PositionImpl curr = _mFirstPosition;
      int count = 0;
      while (curr != null)
      {
      count++;
      curr = curr.getNext();
      }
      return count;
    }
}
