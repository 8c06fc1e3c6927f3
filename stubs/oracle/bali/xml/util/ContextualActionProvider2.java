// Stand-in for the host IDE's XML model utilities (oracle.bali.xml.util); not the host's code.
package oracle.bali.xml.util;

import java.util.List;

import javax.swing.Action;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlContext;

import org.w3c.dom.Node;

/**
 * Supplies the actions that apply to a node (or a node within an owner node).
 */
public interface ContextualActionProvider2
{
  List<Action> getContextualActions(Param param);

  /**
   * What the actions are asked for.
   */
  public static final class Param
  {
    private final XmlContext _context;
    private final Node _owner;
    private final XmlKey _ownerKey;
    private final Node _node;
    private final XmlKey _nodeKey;

    private Param(XmlContext context, Node owner, XmlKey ownerKey, Node node, XmlKey nodeKey)
    {
      _context = context;
      _owner = owner;
      _ownerKey = ownerKey;
      _node = node;
      _nodeKey = nodeKey;
    }

    public static Param create(XmlContext context, Node owner, XmlKey ownerKey, Node node,
                               XmlKey nodeKey)
    {
      return new Param(context, owner, ownerKey, node, nodeKey);
    }

    public static Param createWithoutOwner(XmlContext context, Node node, XmlKey nodeKey)
    {
      return new Param(context, null, null, node, nodeKey);
    }

    public XmlContext getContext()
    {
      return _context;
    }

    public Node getOwnerNode()
    {
      return _owner;
    }

    public XmlKey getOwnerKey()
    {
      return _ownerKey;
    }

    public Node getNode()
    {
      return _node;
    }

    public XmlKey getNodeKey()
    {
      return _nodeKey;
    }
  }
}
