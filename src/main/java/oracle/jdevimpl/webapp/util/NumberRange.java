package oracle.jdevimpl.webapp.util;

/**
 * A range of offsets, [start, end). A start of -1 means the range begins before the node.
 */
public class NumberRange
{
  public int start;
  public int end;

  public NumberRange(int start, int end)
  {
    this.start = start;
    this.end = end;
  }

  /**
   * Printed half-open: [3, 7) covers offsets 3 to 6.
   */
  public String toString()
  {
    return "[" + start + ", " + end + ")";
  }
}
