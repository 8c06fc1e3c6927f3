// Stand-in for the host IDE's data-transfer plug-in factories (oracle.javatools.datatransfer); not the host's code.
package oracle.javatools.datatransfer;

/**
 * Makes the plug-in for a transferable being built; may answer null.
 */
public interface DataTransferPluginFactory
{
    DataTransferPlugin createPlugin(AugmentableTransferable transferable);
}
