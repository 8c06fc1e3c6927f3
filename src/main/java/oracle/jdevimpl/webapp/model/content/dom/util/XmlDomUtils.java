package oracle.jdevimpl.webapp.model.content.dom.util;

import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomRange;

import org.w3c.dom.Node;

/**
 * DOM helpers of the visual editor: the model's selection, DOM positions, nodes found by
 * metadata key.
 */
public final class XmlDomUtils
{
  private XmlDomUtils()
  {
  }

  /**
   * What a model's selection holds: selected nodes, a range (start before end), or a cursor.
   */
  public static class SelectionState
  {
    /** The selected nodes, or null. */
    public List<Node> nodes;
    /** The selected range, start before end, or null. */
    public DomRange range;
    /** The cursor, or null. */
    public DomPosition cursor;
    /** Whether nothing is selected. */
    public boolean empty;
    /** Whether the range was selected from its end to its start. */
    public boolean reversedRange;
  }

  /**
   * A position as a node and an index: a character offset in a text node, a child index in
   * any other node.
   */
  public static class Position
  {
    public Node node;
    public int index;

    public Position()
    {
    }

    public Position(Node node, int index)
    {
      this.node = node;
      this.index = index;
    }
  }
}
