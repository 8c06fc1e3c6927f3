// Stand-in for the host IDE's DOM positions (oracle.bali.xml.dom.position); not the host's code.
package oracle.bali.xml.dom.position;

import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;

/**
 * An immutable range between two positions, start first.
 */
public class DomRange
{
  private final DomPosition _start;
  private final DomPosition _end;

  private DomRange(DomPosition start, DomPosition end)
  {
    _start = start;
    _end = end;
  }

  /**
   * A range over the two positions, put in document order through the traversal.
   */
  public static DomRange create(DomPosition start, DomPosition end, TreeTraversal traversal)
  {
    if (start == null || end == null)
      throw new IllegalArgumentException("null range end");
    if (traversal == null)
      traversal = DocumentTreeTraversal.INSTANCE;
    if (start != end && start.isComparableTo(end) && start.compare(traversal, end) > 0)
      return new DomRange(end, start);
    return new DomRange(start, end);
  }

  public DomPosition getStart()
  {
    return _start;
  }

  public DomPosition getEnd()
  {
    return _end;
  }

  /**
   * True if start and end are the same position.
   */
  public boolean isEmptyRange()
  {
    return _start.equals(_end) ||
           (_start.isComparableTo(_end) &&
            _start.compare(DocumentTreeTraversal.INSTANCE, _end) == 0);
  }

  /**
   * True if both ends lie in the value of the same attribute.
   */
  public boolean isInsideAttributeValue()
  {
    return _start.hasAttributeQName() && _end.hasAttributeQName() &&
           _start.getTargetNode() == _end.getTargetNode() &&
           _start.getAttributeQName().equals(_end.getAttributeQName());
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof DomRange))
      return false;
    DomRange r = (DomRange)o;
    return _start.equals(r._start) && _end.equals(r._end);
  }

  public int hashCode()
  {
    return _start.hashCode() * 31 + _end.hashCode();
  }

  public String toString()
  {
    return "DomRange[" + _start + " - " + _end + "]";
  }
}
