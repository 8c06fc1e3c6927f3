package oracle.jdevimpl.webapp.model.content.dom;

import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * The base node in a content tree. This class implements various things common
 * to content tree nodes.
 */
public interface ONode extends OContent
{
  /**
   * Returns whether this node's children are fully known. Must not return
   * true if getChildren() and getChildCount() cannot be used.
   * 
   * @return true if the children are fully known, false if they must be
   *          resolved.
   */
  boolean mayHaveChildren();

  /**
   * Returns an iterator over the node's children.
   * 
   * @return the children's iterator
   */
  Iterator getChildren();

  /**
   * Returns the node's parent.
   * 
   * @return the node's parent node, or null if it is not parented yet.
   */
  OElement getParent();

  /**
   * Returns the node's previous sibling or null if it has no parent or it
   * is the first child.
   * 
   * @return the previous sibling
   */
  ONode previous();

  /**
   * Returns the node's next sibling or null if it has no parent or it is
   * the last child.
   * 
   * @return the next sibling
   */
  ONode next();

  /**
   * Sets the value of an attribute, creating it if necessary.
   * 
   * @param ns
   *          attribute's namespace (can be null)
   * @param name
   *          attribute name
   * @param value
   *          value to set
   */
  void setAttribute(String ns, String name, String value);

  /**
   * Sets the value of an attribute, creating it if necessary. The value is an
   * ONode.
   * 
   * @param ns
   *          attribute's namespace (can be null)
   * @param name
   *          attribute name
   * @param value
   *          value to set
   */
  void setAttribute(String ns, String name, ONode value);

  /**
   * Sets the value of a non-namespace attribute, creating it if necessary.
   * 
   * @param name
   *          attribute name
   * @param value
   *          value to set
   */
  void setAttribute(String name, String value);

  /**
   * Sets the value of a non-namespace attribute, creating it if necessary. The
   * value is an ONode.
   * 
   * @param name
   *          attribute name
   * @param value
   *          value to set
   */
  void setAttribute(String name, ONode value);

  /**
   * Returns the node's attribute with the specified name.
   * 
   * @param name
   *          the name of the attribute to retrieve
   * @return the attribute corresponding to the name, or null
   */
  OAttribute getAttribute(String name);

  /**
   * Returns the node's attribute with the specified name.
   * 
   * @param name
   *          the name of the attribute to retrieve
   * @param namespace
   *          the namespace name (null for no namespace)
   * @return the attribute corresponding to the name, or null
   */
  OAttribute getAttribute(String name, String namespace);

  /**
   * Returns the value of the node's attribute. The namespace is not used.
   * 
   * @return the attribute's value, or null if the attribute is unspecified.
   */
  String getAttributeValue(String name);

  /**
   * Returns the value of the node's attribute.
   * 
   * @return the attribute's value, or null if the attribute is unspecified.
   */
  String getAttributeValue(String name, String namespace);

  /**
   * Removes an attribute from a node. The namespace is not used.
   * 
   * @param name
   *          name the name of the attribute to remove
   */
  void removeAttribute(String name);

  /**
   * Removes an attribute from a node.
   * 
   * @param name
   *          name the name of the attribute to remove
   * @param namespace
   *          the namespace name (set to null if none)
   */
  void removeAttribute(String name, String namespace);

  /**
   * Gets the node's number of attributes.
   * 
   * @return the number of attributes
   */
  public int getAttributeCount();

  /**
   * Gets an iterator over the node's attributes.
   * 
   * @return the attributes' iterator
   */
  Iterator getElementAttributes();

  /**
   * Returns the total length in characters of all this nodes children.
   * @return total character count
   */
  int getLastOffset();

  /**
   * Returns the number of children in this parent node.
   * 
   * @return the number of children.
   */
  int getChildCount();

  /**
   * Returns the child at the specified index in this parent node's child array.
   * 
   * @param childIndex
   * 
   * @return the child of this parent node at the specified index
   */
  ONode getChildAt(int childIndex);

  /**
   * Searches for the specified child in this parent node's child array and
   * returns the index of the child in the array.
   * 
   * @return the index of node
   */
  int indexOf(ONode node);

  /**
   * Inserts a child node at the specified index in this parent node's child
   * array.
   */
  void insertChildAt(ONode child, int index);

  /**
   * Replaces the child at the specified index in this parent node's child array.
   * 
   * @return the replaced child
   */
  ONode replaceChildAt(final ONode child, int index);

  /**
   * Replaces a child of this parent node with a new child.
   * 
   * @param child
   *          child to remove
   * @param newChild
   *          new child to put at the same index
   */
  void replaceChild(ONode child, ONode newChild);

  /**
   * Removes the child at the specified index from this parent node's child
   * array.
   * 
   * @return the removed child
   */
  ONode removeChildAt(int index);

  /**
   * Removes the specified child from this parent node's child array and returns
   * the removed child.
   * 
   * @return the removed child
   */
  ONode removeChild(ONode child);

  /**
   * Adds this node as child to the specified childParent.
   * 
   * @param childParent
   *          parent for this node
   */
  void appendChildTo(ONode childParent);

  /**
   * Normalizes a parent node and its children. Puts all text node (instances of
   * OTextContent) in the sub-tree rooted at the parent node in a "normal" form
   * where only markup (e.g., tags, comments, processing instructions, CDATA
   * sections, and entity references) separates any two contiguous text nodes.
   */
  void normalize();
  
  /** 
   * Returns whether this instance is part of a foreign content tree. A foreign
   * content tree is a tree for which the underlying content originates from 
   * somewhere else.
   */
  boolean isForeignContent();

  /**
   * Returns the ONode's equivalent in the source tree, or null if there is none.
   * 
   * @see #getSourceNode() 
   */
  ONode getSource();

  /**
   * Returns the ONode's underlying W3C source node, or null if there is none. 
   * 
   * @see #getSource() 
   */
  Node getSourceNode();

  
  /**
   * Returns the node's property set.
   * 
   * @return node's properties
   */
  Properties getProperties();
}
