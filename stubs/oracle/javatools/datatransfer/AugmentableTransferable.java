// Stand-in for the host IDE's augmentable transferable (oracle.javatools.datatransfer); not the host's code.
package oracle.javatools.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.Map;

/**
 * A ranked transferable that more data can be added to.
 */
public interface AugmentableTransferable extends ExtendedTransferable
{
    void augment(DataFlavor flavor, Object data, float rank, Map<?, ?> properties);

    void augment(TransferDataInfo info);
}
