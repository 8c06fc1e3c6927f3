// Stand-in for the host IDE's ranked transferable (oracle.javatools.datatransfer); not the host's code.
package oracle.javatools.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Iterator;
import java.util.List;

/**
 * A transferable that can offer several pieces of data per flavor, each with a rank.
 */
public interface ExtendedTransferable extends Transferable
{
    /** The flavors, best ranked first. */
    Iterator<DataFlavor> getOrderedFlavorIterator();

    /** The entries of one flavor, best ranked first; empty if none. */
    List<TransferDataInfo> getDataInfos(DataFlavor flavor);

    /** The best ranked entry of the flavor, or null. */
    TransferDataInfo getHighestRankedData(DataFlavor flavor);
}
