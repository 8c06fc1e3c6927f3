// Stand-in for the host IDE's XML add-in (oracle.bali.xml.addin); not the host's code.
package oracle.bali.xml.addin.palette;

import oracle.bali.xml.metadata.XmlKey;
import oracle.ide.Context;

/**
 * Handles a palette item chosen for an editor: inserts the item's node into the document.
 */
public abstract class XMLPaletteItemHandler
{
  protected XMLPaletteItemHandler()
  {
  }

  /** Inserts a new node of the key into the document of the context's editor; true if it did. */
  public abstract boolean insertItem(Context context, XmlKey entryKey);
}
