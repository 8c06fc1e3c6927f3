// Stand-in for the host IDE's XML metadata (oracle.bali.xml.metadata); not the host's code.
package oracle.bali.xml.metadata;

import java.util.List;

import oracle.bali.xml.grammar.QualifiedName;

/**
 * Identifies the kind of a node for metadata look-ups: its DOM node type and, for elements
 * and attributes, its namespace and local name.
 */
public interface XmlKey
{
  /** The DOM node type (org.w3c.dom.Node constants). */
  short getNodeType();

  /** The namespace of the element or attribute, or null. */
  String getNamespace();

  /** The local name of the element or attribute, or null for other node types. */
  String getLocalName();

  /** The qualified name of the element (for an attribute key, of its owner element). */
  QualifiedName getElementQName();

  /** The qualified name of the attribute, or null for a non-attribute key. */
  QualifiedName getAttributeQName();

  /** The key of the parent, or null when the key is not derived from a parent. */
  XmlKey getParentKey();

  /**
   * The element names from the outermost parent key down to this key's element; for an
   * attribute key the last name also carries the attribute's name.
   */
  List<QualifiedName> getElementQNamePath();

  /**
   * The one shared instance of the keys equal to this one.
   */
  XmlKey intern();
}
