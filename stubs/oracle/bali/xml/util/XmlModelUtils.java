// Stand-in for the host IDE's XML model utilities (oracle.bali.xml.util); not the host's code.
package oracle.bali.xml.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlContext;

import org.w3c.dom.Node;

/**
 * Editing operations over a model's selection.
 */
public final class XmlModelUtils
{
  private XmlModelUtils()
  {
  }

  /**
   * Deletes what is selected: the range selection if there is one, else the selected nodes.
   * @return the deleted nodes (empty when nothing was selected), or null if the deletion
   *         failed
   */
  public static Collection deleteSelection(AbstractModel model, String transactionName,
                                           boolean updateSelection)
  {
    try
    {
      Selection sel = model.getSelection();
      DomRange range = sel.getRangeSelection();
      if (range != null && !range.isEmptyRange())
        return model.deleteNodes(transactionName, range, updateSelection);
      List<Node> nodes = sel.getSelectedNodesList();
      if (!nodes.isEmpty())
        return model.deleteNodes(transactionName, nodes, updateSelection);
      return Collections.EMPTY_LIST;
    }
    catch (XmlCommitException e)
    {
      return null;
    }
  }

  /**
   * Asks the creator for a new node of the key for the position.
   */
  public static Node invokeCreator(NodeCreator creator, XmlContext context, XmlKey key,
                                   DomPosition position, Object data)
  {
    return (creator == null) ? null : creator.createNode(context, key, position, data);
  }
}
