// Stand-in for the host IDE's text-buffer locators (oracle.bali.xml.dom.buffer.locator); not the host's code.
package oracle.bali.xml.dom.buffer.locator;

/**
 * A span of the scanned text, by character offsets.
 */
public class SimpleLocator
{
  private final int _start;
  private final int _end;

  public SimpleLocator(int startOffset, int endOffset)
  {
    _start = startOffset;
    _end = endOffset;
  }

  public int getStartOffset()
  {
    return _start;
  }

  public int getEndOffset()
  {
    return _end;
  }

  public String toString()
  {
    return "[" + _start + ", " + _end + ")";
  }
}
