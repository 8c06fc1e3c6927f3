// Stand-in for the host IDE's XML model views (oracle.bali.xml.model.view); not the host's code.
package oracle.bali.xml.model.view;

import javax.swing.Icon;

import oracle.bali.xml.metadata.XmlKey;

import org.w3c.dom.Node;

/**
 * A filtered view that can show the slot children of a node (such as facets) grouped in a
 * folder. Subclasses say which keys are slots and slot parents; this stand-in adds no folder
 * nodes to the tree, so isSlotsFolderNode is false for every real node.
 */
public abstract class AbstractSlotsFolderView extends FilteredView
{
  /** The icon of a slots folder. */
  public static final String SLOTS_FOLDER_ICON_LOCATION = "/oracle/bali/xml/model/view/slotsFolder.png";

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
    return false;
  }

  public boolean isSlotsFolderKey(XmlKey key)
  {
    return false;
  }

  /**
   * The icon to show for the node; slot nodes keep theirs.
   */
  protected Icon processIconForSlots(Node node, XmlKey key, Icon icon)
  {
    return icon;
  }
}
