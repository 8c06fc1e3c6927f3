// Stand-in for the host IDE's ranked transferable (oracle.javatools.datatransfer); not the host's code.
package oracle.javatools.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The plain augmentable transferable: its entries by flavor, best ranked first. Built empty, or
 * over a plain transferable whose flavors become entries of rank 1.
 */
public class DefaultExtendedTransferable implements AugmentableTransferable
{
    private final LinkedHashMap<DataFlavor, List<TransferDataInfo>> _infos =
        new LinkedHashMap<DataFlavor, List<TransferDataInfo>>();

    public DefaultExtendedTransferable()
    {
    }

    public DefaultExtendedTransferable(final Transferable base)
    {
        if (base instanceof ExtendedTransferable)
        {
            ExtendedTransferable ext = (ExtendedTransferable)base;
            for (Iterator<DataFlavor> it = ext.getOrderedFlavorIterator(); it.hasNext(); )
            {
                for (TransferDataInfo info : ext.getDataInfos(it.next()))
                    augment(info);
            }
        }
        else if (base != null)
        {
            for (final DataFlavor flavor : base.getTransferDataFlavors())
            {
                augment(new TransferDataInfo(flavor, 1.0f, null)
                {
                    protected Object fetchData(FetchMode mode) throws IOException
                    {
                        try
                        {
                            return base.getTransferData(flavor);
                        }
                        catch (UnsupportedFlavorException e)
                        {
                            throw new IOException(e);
                        }
                    }
                });
            }
        }
    }

    public void augment(DataFlavor flavor, Object data, float rank, Map<?, ?> properties)
    {
        augment(new TransferDataInfo(flavor, data, rank, properties));
    }

    public synchronized void augment(TransferDataInfo info)
    {
        List<TransferDataInfo> list = _infos.get(info.getDataFlavor());
        if (list == null)
        {
            list = new ArrayList<TransferDataInfo>();
            _infos.put(info.getDataFlavor(), list);
        }
        int i = 0;
        while (i < list.size() && list.get(i).getSuitabilityRank() >= info.getSuitabilityRank())
            i++;
        list.add(i, info);
    }

    public synchronized Iterator<DataFlavor> getOrderedFlavorIterator()
    {
        List<DataFlavor> flavors = new ArrayList<DataFlavor>(_infos.keySet());
        Collections.sort(flavors, (a, b) -> Float.compare(rank(b), rank(a)));
        return flavors.iterator();
    }

    private float rank(DataFlavor flavor)
    {
        List<TransferDataInfo> list = _infos.get(flavor);
        return list == null || list.isEmpty() ? 0f : list.get(0).getSuitabilityRank();
    }

    public synchronized List<TransferDataInfo> getDataInfos(DataFlavor flavor)
    {
        List<TransferDataInfo> list = _infos.get(flavor);
        return list == null ? Collections.<TransferDataInfo>emptyList()
                            : new ArrayList<TransferDataInfo>(list);
    }

    public synchronized TransferDataInfo getHighestRankedData(DataFlavor flavor)
    {
        List<TransferDataInfo> list = _infos.get(flavor);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        List<DataFlavor> flavors = new ArrayList<DataFlavor>();
        for (Iterator<DataFlavor> it = getOrderedFlavorIterator(); it.hasNext(); )
            flavors.add(it.next());
        return flavors.toArray(new DataFlavor[flavors.size()]);
    }

    public synchronized boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return _infos.containsKey(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        TransferDataInfo info = getHighestRankedData(flavor);
        if (info == null)
            throw new UnsupportedFlavorException(flavor);
        return info.getData(FetchMode.ALLOW_SIDE_EFFECTS, true);
    }
}
