package oracle.jdevimpl.webapp.model.content.dom.util;

import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.model.content.dom.OContent;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

import org.w3c.dom.Node;

public class ModelQueryUtils {

  
  /**
   * Returns 'true' if ONode 'ancestor' is an ancestor of ONode child.
   * @param ancestor
   * @param child
   * @return Returns 'true' if ONode 'ancestor' is an ancestor of ONode child.
   */
  public static boolean isStrictlyAncestor(ONode ancestor, ONode child) {
    // Starts from the parent, so a node is never its own strict ancestor; a null child throws.
    ONode parent = child.getParent();      
    for (; parent != null; parent = parent.getParent()) {
      if (parent == ancestor) return true;
    }
    return false;
  }

  /**
   * Returns 'true' if 'parentNode' is 'childNode' itself or one of its ancestors.
   */
  public static boolean isAncestor(ONode childNode, ONode parentNode) {
    // Starts from childNode itself, so passing the same node twice returns true.
    ONode parent = childNode;      
    for (; parent != null; parent = parent.getParent()) {
      if (parent == parentNode) return true;
    }
    return false;
  }

  public static boolean isBlock(WebAppMetadataResolver metaData, Node node) {
    return metaData.isBlock(node);
  }
    
  /**
   * Unlike isOrHasBlock, node itself is not tested; only its children and their subtrees are.
   */
  public static boolean contiansBlockElement(WebAppMetadataResolver metaData, Node node) {
    if (metaData.allowsChildren(node)) {
      Node childNode = node.getFirstChild();
      for (;childNode != null; childNode = childNode.getNextSibling()) {
        if (isOrHasBlock(metaData, childNode)) return true;
      }
    }
    return false;
  }

  /**
   * Depth-first search: true when node itself is a block or any descendant reachable through nodes
   * that allow children is one.
   */
  public static boolean isOrHasBlock(WebAppMetadataResolver metaData, Node node) {
    if (isBlock(metaData, node)) return true;
    if (metaData.allowsChildren(node)) {
      Node childNode = node.getFirstChild();
      for (;childNode != null; childNode = childNode.getNextSibling()) {
        if (isOrHasBlock(metaData, childNode)) return true;
      }
    }
    return false;
  }

  
  /**
   * Return 'true' if the Content node is a Text  node.
   * @param content
   * @return Return 'true' if the Content node is a Text  node.
   */
  public static boolean isTextNode(OContent content) {
    return (content.getOContentType() == 2);
  }  

  public static boolean isTextNode(Node content) {
    return (content.getNodeType() == Node.TEXT_NODE);
  }
  
  /**
   * Return 'true' if the Content node is a Comment  node.
   * 
   * @param content
   * @return Return 'true' if the Content node is a Comment  node.
   */
  public static boolean isCommentNode(OContent content) {
    // Content type 3 or a node named "jspComment" both count as comments, matching the Node
    // overload.
    return (content.getOContentType() == 3 || 
           content.getName().equals("jspComment"));
  }   
  public static boolean isCommentNode(Node node) {
    // These two results are discarded; only the calls below decide the result.
    node.getLocalName();
    node.getNodeName();
    // A node counts as a comment either by DOM type or by a local name of "jspComment";
    // getLocalName() may be null for nodes created without a namespace, hence the guard.
    return (node.getNodeType() == Node.COMMENT_NODE || 
           (node.getLocalName() != null && node.getLocalName().equals("jspComment")));
  } 
  /**
   * Return 'true' if the Content node is a Element  node.
   * 
   * @param content
   * @return 'true' if the Content node is a Element  node.
   */
  public static boolean isElementNode(OContent content) {
    return (content.getOContentType() == 1);
  } 
  public static boolean isElementNode(Node node) {
    return (node.getNodeType() == Node.ELEMENT_NODE);
  }
  
  /**
   * Return 'true' if the Content node is a Document  node.
   * 
   * @param content
   * @return Return 'true' if the Content node is a Document  node.
   */
  public static boolean isDocumentNode(OContent content) {
    return (content.getOContentType() == 0);
  }   
  
  /**
   * Return 'true' if the Content node is a Attribute node.
   * 
   * @param content
   * @return Return 'true' if the Content node is a Attribute node.
   */
  public static boolean isAttributeNode(OContent content) {
    return (content.getOContentType() == 4);
  }     

  /**
   * Returns 'true' if every node in the subtree has the same source node as 'root'.
   */
  public static boolean isSubtreeGeneratedBySingleNode(ONode root) {
    // A subtree whose root has a null source node passes only if every descendant's source is also
    // null.
    Node sourceNode = root.getSourceNode();
    return _subtreeGeneratedBySingleNode(root, sourceNode);
  }
  
  /**
   * Recursive check that root and all its descendants share exactly sourceNode, compared by
   * reference; stops at the first mismatch and only descends into nodes whose mayHaveChildren() is
   * true.
   */
  private static boolean _subtreeGeneratedBySingleNode(ONode root, Node sourceNode) {
    if (root.getSourceNode() != sourceNode) return false;
    
    if (root.mayHaveChildren()) {
      int childCount = root.getChildCount();
      for (int i=0;i<childCount;i++) {
        ONode child = root.getChildAt(i);
        if (! _subtreeGeneratedBySingleNode(child, sourceNode)) {
          return false;
        }
      }
    }

    return true;
  }
}
