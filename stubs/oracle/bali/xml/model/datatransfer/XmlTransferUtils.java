// Stand-in for the host IDE's XML data transfer (oracle.bali.xml.model.datatransfer); not the host's code.
package oracle.bali.xml.model.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Collections;
import java.util.List;

import oracle.bali.xml.dom.buffer.parser.DocumentParsing;
import oracle.bali.xml.metadata.XmlKey;
import oracle.javatools.datatransfer.DefaultExtendedTransferable;
import oracle.javatools.datatransfer.FetchMode;
import oracle.javatools.datatransfer.TransferDataInfo;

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
   * A transferable with copies of the nodes as a DocumentFragment (whose entry lists the nodes'
   * keys under {@link #KEY_XMLKEY_LIST}), and their markup as text.
   */
  public static Transferable createTransferable(Document document, List<Node> nodes,
                                                List<XmlKey> keys)
  {
    final DocumentFragment fragment = document.createDocumentFragment();
    final StringBuilder text = new StringBuilder();
    for (Node n : nodes)
    {
      fragment.appendChild(n.cloneNode(true));
      text.append(DocumentParsing.serializeNode(n));
    }
    DefaultExtendedTransferable transferable = new DefaultExtendedTransferable();
    transferable.augment(new TransferDataInfo(FLAVOR_DOCUMENTFRAGMENT, 1.0f,
                                              Collections.singletonMap(KEY_XMLKEY_LIST, keys))
    {
      // each request gets its own copy, so the data can be inserted again
      public Object getData(FetchMode mode, boolean cache)
      {
        return fragment.cloneNode(true);
      }
    });
    // the markup ranks below text a view offers for the same data (what its layout shows)
    transferable.augment(DataFlavor.stringFlavor, text.toString(), 0.001f, null);
    return transferable;
  }
}
