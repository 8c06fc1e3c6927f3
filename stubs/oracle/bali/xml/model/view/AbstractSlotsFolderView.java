// Stand-in for the host IDE's XML model views (oracle.bali.xml.model.view); not the host's code.
package oracle.bali.xml.model.view;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;

import oracle.bali.xml.dom.buffer.parser.DocumentParsing;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A filtered view that shows the slot children of a node (such as facets) grouped in a folder:
 * under each node whose key is a slot parent, the children whose slot key (getFakeSlotKey) is a
 * slot move into a folder node, its last child. A slot child's key is its slot key; the folder's
 * key is the slots folder key. The folder is an element of the view only; its DOM parent is the
 * slot parent.
 */
public abstract class AbstractSlotsFolderView extends FilteredView
{
  /** The icon of a slots folder. */
  public static final String SLOTS_FOLDER_ICON_LOCATION = "/oracle/bali/xml/model/view/slotsFolder.png";

  private static final String SLOTS_NAMESPACE = "http://xmlns.oracle.com/bali/xml/model/view/slots";
  private static final XmlKey SLOTS_FOLDER_KEY =
    ImmutableXmlKey.createElementKey(SLOTS_NAMESPACE, "slots-folder");

  /** The folder of each slot parent shown so far. */
  private final Map<Node, Element> _folders = new WeakHashMap<Node, Element>();

  protected AbstractSlotsFolderView()
  {
  }

  protected abstract boolean isSlot(XmlKey key);

  protected abstract boolean isSlotParent(XmlKey key);

  /**
   * The key standing for the slot node under the parent key.
   */
  protected abstract XmlKey getFakeSlotKey(XmlKey parentKey, Node slotNode);

  public boolean isSlotsFolderNode(Node node)
  {
    return node != null && Proxy.isProxyClass(node.getClass()) &&
      Proxy.getInvocationHandler(node) instanceof FolderHandler;
  }

  public boolean isSlotsFolderKey(XmlKey key)
  {
    return key != null && SLOTS_NAMESPACE.equals(key.getNamespace());
  }

  /**
   * The icon to show for the node; slot nodes keep theirs.
   */
  protected Icon processIconForSlots(Node node, XmlKey key, Icon icon)
  {
    return icon;
  }

  @Override
  protected XmlKey getModelNodeXmlKey(Node node)
  {
    if (isSlotsFolderNode(node))
      return SLOTS_FOLDER_KEY;
    return _slotKey(_filtered().getParentNode(node), node);
  }

  @Override
  protected TreeTraversal createTreeTraversal()
  {
    return new SlotsTreeTraversal();
  }

  private TreeTraversal _filtered()
  {
    return ((SlotsTreeTraversal)getTreeTraversal())._filtered;
  }

  /** The slot key of the child of the parent when it is a slot, else null. */
  private XmlKey _slotKey(Node parent, Node child)
  {
    if (parent == null || child == null || child.getNodeType() != Node.ELEMENT_NODE)
      return null;
    XmlKey parentKey = getNodeXmlKey(parent);
    if (parentKey == null || !isSlotParent(parentKey))
      return null;
    XmlKey slotKey = getFakeSlotKey(parentKey, child);
    return isSlot(slotKey) ? slotKey : null;
  }

  /** The slot children of the node, in order. */
  private List<Node> _slots(Node parent)
  {
    List<Node> slots = new ArrayList<Node>();
    if (isSlotsFolderNode(parent))
      return slots;
    TreeTraversal filtered = _filtered();
    for (Node c = filtered.getFirstChild(parent); c != null; c = filtered.getNextSibling(c))
    {
      if (_slotKey(parent, c) != null)
        slots.add(c);
    }
    return slots;
  }

  private Element _folder(Node parent)
  {
    synchronized (_folders)
    {
      Element folder = _folders.get(parent);
      if (folder == null)
      {
        Element element = DocumentParsing.createEmptyDocument().createElementNS(SLOTS_NAMESPACE, "slots-folder");
        folder = (Element)Proxy.newProxyInstance(Element.class.getClassLoader(), new Class<?>[] { Element.class },
                                                 new FolderHandler(element, parent));
        _folders.put(parent, folder);
      }
      return folder;
    }
  }

  private Node _folderParent(Node node)
  {
    return ((FolderHandler)Proxy.getInvocationHandler(node))._parent;
  }

  /**
   * A folder node: an element of its own document whose parent is the slot parent.
   */
  private static final class FolderHandler implements InvocationHandler
  {
    private final Element _element;
    private final Node _parent;

    FolderHandler(Element element, Node parent)
    {
      _element = element;
      _parent = parent;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      String name = method.getName();
      if ("getParentNode".equals(name))
        return _parent;
      if ("getOwnerDocument".equals(name))
        return _parent.getOwnerDocument();
      if ("equals".equals(name))
        return proxy == args[0];
      if ("hashCode".equals(name))
        return System.identityHashCode(proxy);
      if ("toString".equals(name))
        return "[slots of " + _parent.getNodeName() + "]";
      try
      {
        return method.invoke(_element, args);
      }
      catch (InvocationTargetException e)
      {
        throw e.getCause();
      }
    }
  }

  /**
   * The filtered tree with each slot parent's slots moved into its folder.
   */
  private final class SlotsTreeTraversal extends TreeTraversal
  {
    private final TreeTraversal _filtered = new FilteredViewTreeTraversal(AbstractSlotsFolderView.this);

    public Node getParentNode(Node node)
    {
      if (isSlotsFolderNode(node))
        return _folderParent(node);
      Node parent = _filtered.getParentNode(node);
      return _slotKey(parent, node) != null ? _folder(parent) : parent;
    }

    public Node getFirstChild(Node node)
    {
      if (isSlotsFolderNode(node))
      {
        List<Node> slots = _slots(_folderParent(node));
        return slots.isEmpty() ? null : slots.get(0);
      }
      for (Node c = _filtered.getFirstChild(node); c != null; c = _filtered.getNextSibling(c))
      {
        if (_slotKey(node, c) == null)
          return c;
      }
      return _slots(node).isEmpty() ? null : _folder(node);
    }

    public Node getLastChild(Node node)
    {
      if (isSlotsFolderNode(node))
      {
        List<Node> slots = _slots(_folderParent(node));
        return slots.isEmpty() ? null : slots.get(slots.size() - 1);
      }
      if (!_slots(node).isEmpty())
        return _folder(node);
      return _filtered.getLastChild(node);
    }

    public Node getNextSibling(Node node)
    {
      if (isSlotsFolderNode(node))
        return null;
      Node parent = _filtered.getParentNode(node);
      boolean slot = _slotKey(parent, node) != null;
      for (Node s = _filtered.getNextSibling(node); s != null; s = _filtered.getNextSibling(s))
      {
        if ((_slotKey(parent, s) != null) == slot)
          return s;
      }
      return (!slot && parent != null && !_slots(parent).isEmpty()) ? _folder(parent) : null;
    }

    public Node getPreviousSibling(Node node)
    {
      if (isSlotsFolderNode(node))
      {
        Node parent = _folderParent(node);
        for (Node c = _filtered.getLastChild(parent); c != null; c = _filtered.getPreviousSibling(c))
        {
          if (_slotKey(parent, c) == null)
            return c;
        }
        return null;
      }
      Node parent = _filtered.getParentNode(node);
      boolean slot = _slotKey(parent, node) != null;
      for (Node s = _filtered.getPreviousSibling(node); s != null; s = _filtered.getPreviousSibling(s))
      {
        if ((_slotKey(parent, s) != null) == slot)
          return s;
      }
      return null;
    }
  }
}
