// Stand-in for the host IDE's data transfer (oracle.ide.datatransfer); not the host's code.
package oracle.ide.datatransfer;

import java.awt.datatransfer.DataFlavor;

import oracle.ide.Context;

/** Transfers an IDE context (e.g. nodes dragged from a navigator). */
public class TransferableContext
{
    public static final DataFlavor contextFlavor =
        new DataFlavor(Context.class, "IDE context");
}
