// Stand-in for the host IDE's DOM tree traversal (oracle.bali.xml.dom.traversal); not the host's code.
package oracle.bali.xml.dom.traversal;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * The plain DOM tree.
 */
public class DocumentTreeTraversal extends TreeTraversal
{
  public static final DocumentTreeTraversal INSTANCE = new DocumentTreeTraversal();

  public DocumentTreeTraversal()
  {
  }

  public Node getParentNode(Node node)
  {
    if (node == null)
      return null;
    if (node.getNodeType() == Node.ATTRIBUTE_NODE)
      return ((Attr)node).getOwnerElement();
    return node.getParentNode();
  }

  public Node getFirstChild(Node node)
  {
    return (node == null) ? null : node.getFirstChild();
  }

  public Node getLastChild(Node node)
  {
    return (node == null) ? null : node.getLastChild();
  }

  public Node getNextSibling(Node node)
  {
    return (node == null) ? null : node.getNextSibling();
  }

  public Node getPreviousSibling(Node node)
  {
    return (node == null) ? null : node.getPreviousSibling();
  }

  public Node getChild(Node parentNode, int childIndex)
  {
    return (parentNode == null) ? null : parentNode.getChildNodes().item(childIndex);
  }

  public int getChildCount(Node parentNode)
  {
    return (parentNode == null) ? 0 : parentNode.getChildNodes().getLength();
  }
}
