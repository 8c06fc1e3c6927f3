package oracle.jdevimpl.webapp.util;

import java.io.Serializable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Identifies a node of a document by its path (child indices from the document down) and its
 * name, so it can be found again in a later parse of the same page; carries the node's
 * design-time attributes.
 */
public class NodeCacheInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private int[] _mPath;
  private String _mNodeName;
  private List<AttrCacheInfo> _mAttrs = new ArrayList<AttrCacheInfo>();

  public static NodeCacheInfo createNodeCacheInfo(Node node)
  {
    NodeCacheInfo info = new NodeCacheInfo();
    updateNodePath(info, node);
    return info;
  }

  /**
   * Records the node's current path and name in info.
   */
  public static void updateNodePath(NodeCacheInfo info, Node node)
  {
    List<Integer> path = new ArrayList<Integer>();
    // Stops below the document node, so the first index is the position among the document's own
    // children.
    for (Node n = node; n != null && n.getParentNode() != null; n = n.getParentNode())
    {
      int index = 0;
      // Counts every preceding sibling, text and comments included, so a change in whitespace
      // shifts the index.
      for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling())
        index++;
      // Each index goes in front while walking up. A path of [1, 0, 3] is the fourth child of the
      // first child of the document's second child.
      path.add(0, index);
    }
    info._mPath = new int[path.size()];
    for (int i = 0; i < info._mPath.length; i++)
      info._mPath[i] = path.get(i);
    info._mNodeName = node.getNodeName();
  }

  /**
   * The node at info's path in doc, or null when the path leads nowhere or to a node of another
   * name.
   */
  public static Node resolveNodeCacheInfo(NodeCacheInfo info, Document doc)
  {
    if (info == null || doc == null || info._mPath == null)
      return null;
    // Walks down from the document, the reverse of updateNodePath.
    Node node = doc;
    for (int index : info._mPath)
    {
      Node child = node.getFirstChild();
      for (int i = 0; child != null && i < index; i++)
        child = child.getNextSibling();
      if (child == null)
        return null;
      node = child;
    }
    // The name check catches a path that now reaches a different node. A null stored name skips
    // the check.
    if (info._mNodeName != null && !info._mNodeName.equals(node.getNodeName()))
      return null;
    return node;
  }

  public List<AttrCacheInfo> getAttrCacheInfo()
  {
    return _mAttrs;
  }

  public void setAttrCacheInfo(List<AttrCacheInfo> attrs)
  {
    // A null is replaced with an empty list, so getAttrCacheInfo returns a list after this call.
    _mAttrs = (attrs == null) ? new ArrayList<AttrCacheInfo>() : attrs;
  }
}
