// Stand-in for the host IDE's XML add-in (oracle.bali.xml.addin); not the host's code.
package oracle.bali.xml.addin.palette;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the palette item handler of each editor class.
 */
public final class XMLPaletteManager
{
  private XMLPaletteManager()
  {
  }

  public static void registerItemHandler(XMLPaletteItemHandler handler, Class editorClass)
  {
    synchronized (_sHandlers)
    {
      _sHandlers.put(editorClass, handler);
    }
  }

  /** The handler of the editor class or of its nearest superclass, or null. */
  public static XMLPaletteItemHandler getItemHandler(Class editorClass)
  {
    synchronized (_sHandlers)
    {
      for (Class c = editorClass; c != null; c = c.getSuperclass())
      {
        XMLPaletteItemHandler handler = _sHandlers.get(c);
        if (handler != null)
          return handler;
      }
      return null;
    }
  }

  private static final Map<Class, XMLPaletteItemHandler> _sHandlers =
    new HashMap<Class, XMLPaletteItemHandler>();
}
