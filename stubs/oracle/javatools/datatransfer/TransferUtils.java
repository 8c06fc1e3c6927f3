// Stand-in for the host IDE's data-transfer helpers (oracle.javatools.datatransfer); not the host's code.
package oracle.javatools.datatransfer;

import java.awt.datatransfer.Transferable;

/**
 * Helpers for ranked transferables.
 */
public final class TransferUtils
{
    private TransferUtils()
    {
    }

    /** The transferable itself if it can be augmented, else an augmentable copy of its entries. */
    public static AugmentableTransferable asAugmentableTransferable(Transferable t)
    {
        if (t instanceof AugmentableTransferable)
            return (AugmentableTransferable)t;
        return new DefaultExtendedTransferable(t);
    }

    /** The transferable itself if it is ranked, else a ranked copy of its entries. */
    public static ExtendedTransferable asExtendedTransferable(Transferable t)
    {
        if (t instanceof ExtendedTransferable)
            return (ExtendedTransferable)t;
        return new DefaultExtendedTransferable(t);
    }

    /** A rank just below the given one: half of it. */
    public static float lowerRank(float rank)
    {
        return rank / 2f;
    }
}
