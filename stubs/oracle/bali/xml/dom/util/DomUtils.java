// Stand-in for the host IDE's DOM utilities (oracle.bali.xml.dom.util); not the host's code.
package oracle.bali.xml.dom.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.NodeFilterTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversalTreeWalker;
import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Static helpers over W3C DOM nodes. Where a method takes a node and an ancestor, the node
 * comes first.
 */
public final class DomUtils
{
  private DomUtils()
  {
  }

  /**
   * True if node lies strictly inside ancestor.
   */
  public static boolean isDescendant(Node node, Node ancestor)
  {
    return isDescendant(DocumentTreeTraversal.INSTANCE, node, ancestor);
  }

  /**
   * True if node lies strictly inside ancestor in the traversal.
   */
  public static boolean isDescendant(TreeTraversal traversal, Node node, Node ancestor)
  {
    if (node == null || ancestor == null || node == ancestor)
      return false;
    for (Node p = traversal.getParentNode(node); p != null; p = traversal.getParentNode(p))
    {
      if (p == ancestor)
        return true;
    }
    return false;
  }

  /**
   * True if node is ancestor or lies inside it.
   */
  public static boolean isNodeOrDescendant(Node node, Node ancestor)
  {
    return node != null && (node == ancestor || isDescendant(node, ancestor));
  }

  public static boolean isNodeOrDescendant(TreeTraversal traversal, Node node, Node ancestor)
  {
    return node != null && (node == ancestor || isDescendant(traversal, node, ancestor));
  }

  /**
   * The deepest node that is or contains both nodes; null if either is null or they are in
   * different trees.
   */
  public static Node lowestCommonAncestor(Node a, Node b)
  {
    return lowestCommonAncestor(DocumentTreeTraversal.INSTANCE, a, b);
  }

  public static Node lowestCommonAncestor(TreeTraversal traversal, Node a, Node b)
  {
    if (a == null || b == null)
      return null;
    for (Node x = a; x != null; x = traversal.getParentNode(x))
    {
      if (isNodeOrDescendant(traversal, b, x))
        return x;
    }
    return null;
  }

  /**
   * True if the node belongs to a document's tree (its top ancestor is a Document).
   */
  public static boolean isInDocumentHierarchy(Node node)
  {
    if (node == null)
      return false;
    Node n = node;
    Node p;
    while ((p = DocumentTreeTraversal.INSTANCE.getParentNode(n)) != null)
      n = p;
    return n.getNodeType() == Node.DOCUMENT_NODE;
  }

  public static Document getOwnerDocument(Node node)
  {
    if (node == null)
      return null;
    if (node.getNodeType() == Node.DOCUMENT_NODE)
      return (Document)node;
    return node.getOwnerDocument();
  }

  /**
   * The local name, or the node name for nodes created without namespace support.
   */
  public static String getLocalName(Node node)
  {
    if (node == null)
      return null;
    String local = node.getLocalName();
    if (local != null)
      return local;
    String name = node.getNodeName();
    if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      int colon = name.indexOf(':');
      if (colon >= 0)
        return name.substring(colon + 1);
    }
    return name;
  }

  public static boolean isElement(Node node)
  {
    return isNodeType(node, Node.ELEMENT_NODE);
  }

  public static boolean isText(Node node)
  {
    return node != null &&
           (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE);
  }

  public static boolean isNodeType(Node node, short nodeType)
  {
    return node != null && node.getNodeType() == nodeType;
  }

  /**
   * The child at the index, or null.
   */
  public static Node getChildAtIndex(Node parent, int index)
  {
    if (parent == null || index < 0)
      return null;
    return parent.getChildNodes().item(index);
  }

  /**
   * The child at the index in the traversal, or null.
   */
  public static Node getChildAtIndex(TreeTraversal traversal, Node parent, int index)
  {
    if (parent == null || index < 0)
      return null;
    return ((traversal == null) ? DocumentTreeTraversal.INSTANCE : traversal).getChild(parent, index);
  }

  /**
   * True if the node's top ancestor in the traversal is a Document.
   */
  public static boolean isInDocumentHierarchy(TreeTraversal traversal, Node node)
  {
    if (node == null)
      return false;
    TreeTraversal t = (traversal == null) ? DocumentTreeTraversal.INSTANCE : traversal;
    Node n = node;
    Node p;
    while ((p = t.getParentNode(n)) != null)
      n = p;
    return n.getNodeType() == Node.DOCUMENT_NODE;
  }

  /**
   * The index of the node among its parent's children, or -1 when it has no parent.
   */
  public static int getChildIndex(Node node)
  {
    return getChildIndex(DocumentTreeTraversal.INSTANCE, node);
  }

  public static int getChildIndex(TreeTraversal traversal, Node node)
  {
    if (node == null)
      return -1;
    if (traversal == DocumentTreeTraversal.INSTANCE)
    {
      if (node.getParentNode() == null)
        return -1;
      int i = 0;
      for (Node s = node.getPreviousSibling(); s != null; s = s.getPreviousSibling())
        i++;
      return i;
    }
    return traversal.getChildIndex(node);
  }

  /**
   * Inserts the child at the index among the parent's children (appends past the end).
   */
  public static Node insertChildAtIndex(Node child, Node parent, int index)
  {
    Node ref = getChildAtIndex(parent, index);
    if (ref == child)
      return child;
    return parent.insertBefore(child, ref);
  }

  /**
   * The attribute with the qualified name on the element, or null.
   */
  public static Attr getAttribute(Element element, QualifiedName qName)
  {
    if (element == null || qName == null)
      return null;
    Attr a = element.getAttributeNodeNS(qName.getNamespace(), qName.getName());
    if (a == null && qName.getNamespace() == null)
      a = element.getAttributeNode(qName.getName());
    return a;
  }

  /**
   * The namespace URIs of the elements and attributes in the node's subtree.
   */
  public static Set<String> getNamespacesInSubtree(Node node)
  {
    Set<String> result = new LinkedHashSet<String>();
    _collectNamespaces(node, result);
    return result;
  }

  private static void _collectNamespaces(Node node, Set<String> result)
  {
    if (node == null)
      return;
    if (node.getNodeType() == Node.ELEMENT_NODE)
    {
      if (node.getNamespaceURI() != null)
        result.add(node.getNamespaceURI());
      NamedNodeMap attrs = node.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++)
      {
        Node a = attrs.item(i);
        String ns = a.getNamespaceURI();
        if (ns != null && !"http://www.w3.org/2000/xmlns/".equals(ns))
          result.add(ns);
      }
    }
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
      _collectNamespaces(c, result);
  }

  public static NodeList collectionToNodeList(Collection<? extends Node> nodes)
  {
    return new ArrayNodeList(new ArrayList<Node>(nodes));
  }

  /**
   * A TreeWalker rooted at the node over the traversal, showing the node types of the mask
   * that the filter accepts.
   */
  public static TreeWalker createTreeWalker(final Node root, int whatToShow, NodeFilter filter,
                                            TreeTraversal traversal)
  {
    final TreeTraversal t =
      (filter == null && (whatToShow == -1 || whatToShow == NodeFilter.SHOW_ALL)) ?
      ((traversal == null) ? DocumentTreeTraversal.INSTANCE : traversal) :
      new NodeFilterTreeTraversal(traversal, whatToShow, filter);
    return new TreeTraversalTreeWalker()
    {
      protected TreeTraversal getTreeTraversal()
      {
        return t;
      }

      public Node getRoot()
      {
        return root;
      }
    };
  }
}
