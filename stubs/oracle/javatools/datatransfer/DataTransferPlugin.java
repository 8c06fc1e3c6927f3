// Stand-in for the host IDE's data-transfer plug-ins (oracle.javatools.datatransfer); not the host's code.
package oracle.javatools.datatransfer;

/**
 * Adds the data of one kind (a drag image, table cells, ...) to a transferable being built.
 */
public interface DataTransferPlugin
{
    void augment(AugmentableTransferable transferable);
}
