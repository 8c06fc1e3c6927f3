// Stand-in for the host IDE's text-buffer locators (oracle.bali.xml.dom.buffer.locator); not the host's code.
package oracle.bali.xml.dom.buffer.locator;

/**
 * Makes the locators a scanner hands out (a real one would keep them up to date as the
 * text changes).
 */
public interface LocatorManager
{
  default SimpleLocator createLocator(int startOffset, int endOffset)
  {
    return new SimpleLocator(startOffset, endOffset);
  }
}
