package oracle.jdevimpl.webapp.controller;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.jdevimpl.webapp.view.PositionInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * <code>CommandContextImpl</code> implements the context under which a
 * command shall be handled. Typically, a CommandHandler asks for the DOM
 * Document to handle commands by manipulating the DOM-Document.
 */
class CommandContextImpl implements CommandContext
{

  /**
   * @see oracle.jdevimpl.webapp.controller.CommandContext#getInputData()
   */
  public Object getInputData()
  {
    return inputData;
  }

  /**
   * @see oracle.jdevimpl.webapp.controller.CommandContext#getPositionInfo()
   */
  public PositionInfo getPositionInfo()
  {
    return positionInfo;
  }

  /**
   * @see oracle.jdevimpl.webapp.controller.CommandContext#getDomDocument()
   */
  public Document getDomDocument()
  {
    // The document is taken from the original node, not the bubbled one; with no original node the
    // result is null.
    Node node = getOriginalNode();
    if (node != null)
    {
      return DomUtils.getOwnerDocument(node);
    }
    else
    {
      return null;
    }
  }

  /**
   * @see oracle.jdevimpl.webapp.controller.CommandContext#getNode()
   */
  public Node getNode()
  {
    return currentNode;
  }

  public Node getOriginalNode()
  {
    return originalNode;
  }

  /**
   * @see oracle.jdevimpl.webapp.controller.CommandContext#isBubbled()
   */
  public boolean isBubbled()
  {
    // Identity comparison: the context counts as bubbled as soon as the current node is any node
    // other than the original.
    return (currentNode != originalNode);
  }

  public String toString()
  {
    // Throws if the original node is null.
    return "Original node: " + getOriginalNode().getNodeName() + "\nPosition info : " + getPositionInfo() + "\nbubbled : " + isBubbled() + "\nInput data : " + getInputData();
  }

  Object inputData;

  PositionInfo positionInfo;

  Node originalNode;

  Node currentNode;

}
