/*
 * Wraps a DOM element as an OElement: each query delegates to m_Content when it is set, and
 * otherwise reads the id, class and style attributes through getAttributeValue. The proxy keeps
 * its own child list, and every insert, replace and remove updates the parent and document links
 * of the moved nodes. Positions held in the _mFirstPosition chain are shifted by insertedChildren
 * and deletedChildren so they keep pointing at the same children. A NodeEvent is fired only while
 * the element belongs to a document, and clone copies the child tree down to a requested depth.
 */
package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.SimpleType;
import oracle.jdeveloper.xml.dtd.grammar.GrammarFactory;
import oracle.jdevimpl.webapp.model.content.dom.ContentVisitor;
import oracle.jdevimpl.webapp.model.content.dom.GenericDocument;
import oracle.jdevimpl.webapp.model.content.dom.InternalNode;
import oracle.jdevimpl.webapp.model.content.dom.OContent;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleDeclarationImpl;
import oracle.jdevimpl.webapp.model.events.NodeEvent;
import oracle.jdevimpl.webapp.model.range.PositionImpl;

import org.w3c.css.sac.CSSException;
import org.w3c.dom.Element;

public class OElementProxy
  extends ONodeProxy
  implements OElement
{
  public OElementProxy(OElement elt)
  {
    super(elt);
  }

  public OElementProxy(Element xpe)
  {
    super(xpe);
  }

  /**
   * Reads the inline attribute named by STYLE_ATTR_NAME.
   */
  public OCSSStyleDeclaration getStyleDeclaration()
  {
    return getStyleDeclaration(STYLE_ATTR_NAME);
  }

  public OCSSStyleDeclaration getStyleDeclaration(String sStyle)
  {
    if (m_Content != null)
    {
      return ((OElement) m_Content).getStyleDeclaration(sStyle);
    }

    String sStyleVal = getAttributeValue(sStyle, true);

    OCSSStyleDeclarationImpl styleDecl =
      new OCSSStyleDeclarationImpl(this, sStyle);

    // A CSS parse error is swallowed, so a declaration object is still returned when the attribute
    // text is malformed.
    try
    {
      styleDecl.setCssText(sStyleVal);
    }
    catch (CSSException parseExc)
    {}

    return styleDecl;
  }

  public String getID()
  {
    if (m_Content != null)
    {
      return ((OElement) m_Content).getID();
    }

    // The qualified name is resolved once and cached for later calls.
    if (_mIdAttrName == null)
    {
      _mIdAttrName = getAttrQName(null, "id");
    }

    String id = getAttributeValue(null, _mIdAttrName, true);

    if (id != null)
    {
      // Check if id is id compliant
      try
      {
        // The value is checked against the built-in type returned for 0, and a value that fails
        // validation is reported as no id at all.
        SimpleType type = GrammarFactory.getBuiltInType(0);
        type.validateValue(id);
      }
      catch (GrammarException gre)
      {
        // Return null
        id = null;
      }
    }

    return id;
  }

  public String[] getClasses()
  {
    if (m_Content != null)
    {
      return ((OElement) m_Content).getClasses();
    }

    if (_mClassesAttrName == null)
    {
      _mClassesAttrName = getAttrQName(null, "class");
    }

    String classesVal = getAttributeValue(null, _mClassesAttrName, true);

    if (classesVal == null)
      return null;

    // Splits on StringTokenizer's default whitespace delimiters, so "a  b\tc" gives {"a", "b",
    // "c"}; an empty attribute gives an empty array, while a missing one gives null.
    StringTokenizer tokenizer = new StringTokenizer(classesVal);

    String[] classes = new String[tokenizer.countTokens()];

    for (int i = 0; i < classes.length; i++)
    {
      classes[i] = tokenizer.nextToken();
    }

    return classes;
  }

  public boolean isClassDefined(String className)
  {
    if (m_Content != null)
    {
      return ((OElement) m_Content).isClassDefined(className);
    }

    String[] classes = getClasses();

    if (null != classes)
    {
      for (int i = 0; i < classes.length; i++)
      {
        // An exact, case-sensitive match, so "Foo" does not match "foo".
        if (classes[i].compareTo(className) == 0)
        {
          return true;
        }
      }
    }

    return false;
  }

  public void setDocument(GenericDocument doc)
  {
    // Re-setting the same document does nothing, so registered style sheets are not removed and
    // added again.
    if (doc != getDocument())
    {
      // Style sheets must be removed from the old document's styles manager before
      // super.setDocument replaces it, and they are registered only when the node also has a
      // parent.
      if ((getDocument() != null) && (getParent() != null))
      {
        getDocument().getStylesManager().removeStyleSheetFromNode(this);
      }

      super.setDocument(doc);

      // Children
      int childrenCount = getChildCount();

      // Children are moved to the new document before this element registers its style sheets with
      // it.
      for (int i = 0; i < childrenCount; i++)
      {
        ((InternalNode) getChildAt(i)).setDocument(doc);
      }

      if ((getDocument() != null) && (getParent() != null))
      {
        getDocument().getStylesManager().addStyleSheetFromNode(this);
      }
    }
  }

  public void preAccept(ContentVisitor aVisitor)
  {
    aVisitor.preVisit(this);
  }

  public void postAccept(ContentVisitor aVisitor)
  {
    aVisitor.postVisit(this);
  }

  public int getChildCount()
  {
    return m_Children.size();
  }

  public Iterator getChildren()
  {
    return m_Children.iterator();
  }

  public ONode getChildAt(int index)
  {
    // An index past the end gives null, but a negative index reaches ArrayList.get and throws
    // IndexOutOfBoundsException.
    if (index >= m_Children.size())
    {
      return null;
    }

    return (ONode) m_Children.get(index);
  }

  public int indexOf(ONode child)
  {
    return m_Children.indexOf(child);
  }

  /**
   * Positions are shifted after the child is detached from its old parent, because that removal
   * can shift positions in this element.
   */
  public void insertChildAt(ONode newChild, int index)
  {
    // Checking if this can have children
    if (mayHaveChildren() == false)
    {
      throw new UnsupportedOperationException();
    }

    // Is it  already a child of another node
    OElement oldParent = newChild.getParent();
    if (oldParent != null)
    {
      // When the node moves forward within this element, its removal shifts later children left by
      // one. For example, moving A in [A, B, C] to index 3 turns index into 2, and inserting into
      // [B, C] gives [B, C, A].
      if (oldParent == this && m_Children.indexOf(newChild) < index)
      {
        index--;
      }
      oldParent.removeChild(newChild);
    }

    // Adjust inside positions
    insertedChildren(index, 1);

    // Add new child
    InternalNode iChild = (InternalNode) newChild;

    m_Children.add(index, newChild);

    iChild.setParent(this);
    iChild.setDocument(m_Document);

    // Fire event
    if (m_Document != null)
    {
      m_Document.fireNodeEvent(new NodeEvent((short) 0,
                                             m_Document, this, newChild,
                                             index));
    }
  }

  public ONode replaceChildAt(ONode newChild, int index)
  {
    // Checking if this can have children
    if (mayHaveChildren() == false)
    {
      throw new UnsupportedOperationException();
    }

    // Is it  already a child of another node
    OElement oldParent = newChild.getParent();

    if (oldParent != null)
    {
      // Uses the same forward-move adjustment as insertChildAt, so index names the slot after the
      // detach.
      if (oldParent == this && m_Children.indexOf(newChild) < index)
      {
        index--;
      }
      oldParent.removeChild(newChild);
    }

    // Add new child
    InternalNode iChild = (InternalNode) newChild;

    // An index outside the list makes ArrayList.get throw IndexOutOfBoundsException.
    ONode oldChild = (ONode) m_Children.get(index);

    if (oldChild == null)
      throw new IllegalArgumentException();

    // Remove old child
    deletedChildren(index, 1);

    InternalNode iOldChild = (InternalNode) oldChild;

    iOldChild.moveInsidePositions(this, index);

    m_Children.remove(index);

    m_Children.add(index, newChild);

    iChild.setParent(this);
    iChild.setDocument(m_Document);

    // Fire event
    if (m_Document != null)
    {
      m_Document.fireNodeEvent(new NodeEvent((short) 1,
                                             m_Document, this, newChild,
                                             oldChild, index));
    }

    // adjust inside positions
    insertedChildren(index, 1);
    // The old child is detached only after the event, so listeners still see it with its parent
    // and document.
    iOldChild.setDocument(null);
    iOldChild.setParent(null);

    return oldChild;
  }

  public void replaceChild(ONode oldChild, ONode newChild)
  {
    // Checking if this can have children
    if (mayHaveChildren() == false)
    {
      throw new UnsupportedOperationException();
    }

    // indexOf matches with equals and takes the first occurrence; a node that is not a child is
    // rejected.
    int index = m_Children.indexOf(oldChild);
    if (index == -1)
    {
      throw new IllegalArgumentException();
    }
    
    replaceChildAt(newChild, index);
  }

  public ONode removeChildAt(int index)
  {
    // Checking if this can have children
    if (mayHaveChildren() == false)
    {
      throw new UnsupportedOperationException();
    }

    // Remove old child
    deletedChildren(index, 1);

    ONode oldChild = (ONode) m_Children.remove(index);
    if (m_Document != null)
    {
      m_Document.fireNodeEvent(new NodeEvent((short) 2,
                                             m_Document, this, oldChild,
                                             index));
    }

    InternalNode imp = (InternalNode) oldChild;

    imp.setDocument(null);
    imp.setParent(null);

    return oldChild;
  }

  public ONode removeChild(ONode child)
  {
    // Checking if this can have children
    if (mayHaveChildren() == false)
    {
      throw new UnsupportedOperationException();
    }

    int index = m_Children.indexOf(child);
    if (index == -1)
    {
      throw new IllegalArgumentException();
    }
    
    return removeChildAt(index);
  }

  public void appendChildTo(ONode child)
  {
    // Checking if this can have children
    if (mayHaveChildren() == false)
    {
      throw new UnsupportedOperationException();
    }

    OElement oldParent = child.getParent();

    if (oldParent != null)
    {
      oldParent.removeChild(child);
    }

    ONode newChild = child;

    // The node goes to the end, so the event index is read from the count after the add; for a
    // previously empty element it is 0.
    m_Children.add(newChild);

    InternalNode imp = (InternalNode) newChild;

    imp.setParent(this);
    imp.setDocument(m_Document);

    // Fire event
    if (m_Document != null)
    {
      m_Document.fireNodeEvent(new NodeEvent((short) 0,
                                             m_Document, this, newChild,
                                             getChildCount() - 1));
    }
  }

  /**
   * Offsets inside an element count children, so the last offset is the slot after the final
   * child.
   */
  public int getLastOffset()
  {
    return getChildCount();
  }

  /**
   * Walks the position chain, which the early breaks require to be ordered by ascending index.
   * With offset 2 and count 1, a position at 1 stays, one at 2 moves to 3 only if it is on, and
   * one at 4 moves to 5.
   */
  protected void insertedChildren(int offset, int count)
  {
    PositionImpl pos = _mFirstPosition;

    // Adjust inside positions
    // Don't add on real positions
    while (pos != null)
    {
      if (pos.getIndex() >= offset)
      {
        break;
      }

      pos = pos.getNext();
    }

    while (pos != null)
    {
      if (pos.getIndex() > offset)
      {
        break;
      }

      if (pos.isOn())
      {
        pos.updatePosition(this, offset + count, true);
      }

      pos = pos.getNext();
    }

    while (pos != null)
    {
      pos.updatePosition(this, pos.getIndex() + count, pos.isOn());

      pos = pos.getNext();
    }
  }

  /**
   * Positions inside the removed range [offset, offset + count) collapse to offset and are marked
   * not on, and later ones move down by count. With offset 1 and count 2, positions at 1 and 2
   * become 1 and a position at 5 becomes 3.
   */
  protected void deletedChildren(int offset, int count)
  {
    PositionImpl pos = _mFirstPosition;

    // adjust inside positions
    while (pos != null)
    {
      if (pos.getIndex() >= offset)
      {
        break;
      }

      pos = pos.getNext();
    }

    while (pos != null)
    {
      if (pos.getIndex() >= (offset + count))
      {
        break;
      }

      pos.updatePosition(this, offset, false);

      pos = pos.getNext();
    }

    while (pos != null)
    {
      pos.updatePosition(this, pos.getIndex() - count, pos.isOn());

      pos = pos.getNext();
    }
  }

  /**
   * Returns null only if clone throws CloneNotSupportedException.
   */
  public OContent clone(int depth)
  {
    try
    {
      OElementProxy retElem = (OElementProxy) clone();

      cloneInner(retElem, depth);

      return retElem;
    }
    catch (CloneNotSupportedException cnse)
    {
    }

    return null; //this should be never called
  }

  protected void cloneInner(OElementProxy retElem, int depth)
    throws CloneNotSupportedException
  {
    super.cloneInner(retElem, depth);

    // Object.clone shares the child list, so the copy always gets a fresh one. Depth 0 copies no
    // children, -1 copies the whole subtree, and depth 2 copies children and grandchildren only.
    if (depth == 0)
    {
      retElem.m_Children = new ArrayList();
    }
    else
    {
      if (depth != -1)
      {
        depth--;
      }

      int numChildren = m_Children.size();

      retElem.m_Children = new ArrayList(numChildren);

      for (int i = 0; i < numChildren; i++)
      {
        ONode child = (ONode) m_Children.get(i);

        ONode newChild = (ONode) child.clone(depth);

        InternalNode iChild = (InternalNode) newChild;

        // The cloned children point at the copy as parent, and no document is set on them here.
        iChild.setParent(retElem);

        retElem.m_Children.add(newChild);
      }
    }
  }

  /**
   * The children in offset order; indexes here are the ones positions and events refer to.
   */
  private ArrayList<ONode> m_Children = new ArrayList<ONode>(2);
  private QualifiedName    _mIdAttrName;
  private QualifiedName    _mClassesAttrName;

  private static final String STYLE_ATTR_NAME   = "style";
}
