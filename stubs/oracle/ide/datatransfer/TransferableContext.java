// Stand-in for the host IDE's data transfer (oracle.ide.datatransfer); not the host's code.
package oracle.ide.datatransfer;

public class TransferableContext
{
}
