// Stand-in for the host IDE's XML whitespace handling (oracle.bali.xml.dom.whitespace); not the host's code.
package oracle.bali.xml.dom.whitespace;

import org.w3c.dom.Node;

/**
 * Decides how whitespace in a document's text is kept when it is parsed.
 */
public class WhitespaceHandler
{
  public WhitespaceHandler()
  {
  }

  /**
   * True if whitespace-only text under the parent is kept; this default keeps it.
   */
  public boolean isWhitespacePreserved(Node parent)
  {
    return true;
  }
}
