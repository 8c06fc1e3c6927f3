// Stand-in for the host IDE's XML data transfer (oracle.bali.xml.model.datatransfer); not the host's code.
package oracle.bali.xml.model.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;

import oracle.bali.xml.dom.buffer.parser.DocumentParsing;
import oracle.bali.xml.metadata.XmlKey;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * The data flavors of XML data transfer: a DOM DocumentFragment, and an XmlKey (a node to be
 * created, as dragged from a palette); and a transferable holding copies of nodes.
 */
public final class XmlTransferUtils
{
  public static final DataFlavor FLAVOR_DOCUMENTFRAGMENT =
    _flavor(DocumentFragment.class, "XML document fragment");
  public static final DataFlavor FLAVOR_XMLKEY = _flavor(XmlKey.class, "XML key");

  /** Metadata key under which the list of XmlKeys a transfer would create is given. */
  public static final String KEY_XMLKEY_LIST = "XmlTransferUtils.XMLKEY_LIST";

  private XmlTransferUtils()
  {
  }

  private static DataFlavor _flavor(Class c, String name)
  {
    return new DataFlavor(c, name);
  }

  /**
   * A transferable with copies of the nodes as a DocumentFragment, and their markup as text.
   */
  public static Transferable createTransferable(Document document, List<Node> nodes)
  {
    final DocumentFragment fragment = document.createDocumentFragment();
    final StringBuilder text = new StringBuilder();
    for (Node n : nodes)
    {
      fragment.appendChild(n.cloneNode(true));
      text.append(DocumentParsing.serializeNode(n));
    }
    return new Transferable()
    {
      public DataFlavor[] getTransferDataFlavors()
      {
        return new DataFlavor[] { FLAVOR_DOCUMENTFRAGMENT, DataFlavor.stringFlavor };
      }

      public boolean isDataFlavorSupported(DataFlavor flavor)
      {
        return FLAVOR_DOCUMENTFRAGMENT.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
      }

      public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
      {
        if (FLAVOR_DOCUMENTFRAGMENT.equals(flavor))
          return fragment.cloneNode(true);
        if (DataFlavor.stringFlavor.equals(flavor))
          return text.toString();
        throw new UnsupportedFlavorException(flavor);
      }
    };
  }
}
