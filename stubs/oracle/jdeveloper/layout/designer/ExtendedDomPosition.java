// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;

import org.w3c.dom.Node;

/**
 * A DOM position with a flag telling whether it stands for the node it points at ("on" the
 * node, as for a node selection) or for the insertion point itself.
 */
public class ExtendedDomPosition
{
  /** The position. */
  public final DomPosition position;

  /** True if the position stands for the node it points at. */
  public final boolean isOn;

  /** A position on the node. */
  public ExtendedDomPosition(Node node)
  {
    this(DomPositionFactory.before(node), true);
  }

  /** An insertion position (not on a node). */
  public ExtendedDomPosition(DomPosition position)
  {
    this(position, false);
  }

  public ExtendedDomPosition(DomPosition position, boolean isOn)
  {
    this.position = position;
    this.isOn = isOn;
  }

  /**
   * The node the position is about: the node it is on (the element for an attribute position),
   * or else the container of the insertion point.
   */
  public Node getRelatedDomNode()
  {
    if (position == null)
      return null;
    if (isOn && !position.hasTextOffset())
      return position.getTargetNode();
    return position.getContainerNode();
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof ExtendedDomPosition))
      return false;
    ExtendedDomPosition other = (ExtendedDomPosition)o;
    return isOn == other.isOn &&
      (position == null ? other.position == null : position.equals(other.position));
  }

  public int hashCode()
  {
    return (position == null ? 0 : position.hashCode()) + (isOn ? 1 : 0);
  }

  public String toString()
  {
    return "ExtendedDomPosition[" + position + (isOn ? ", on" : "") + "]";
  }
}
