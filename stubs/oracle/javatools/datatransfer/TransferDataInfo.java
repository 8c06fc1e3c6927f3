// Stand-in for the host IDE's data-transfer entry (oracle.javatools.datatransfer); not the host's code.
package oracle.javatools.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * One piece of data a transferable offers: its flavor, how well it suits (a rank between 0 and 1,
 * higher is better), extra properties, and the data itself. Subclasses that make the data lazily
 * override {@link #fetchData(FetchMode)}.
 */
public class TransferDataInfo
{
    private final DataFlavor _flavor;
    private final float _rank;
    private final Map<?, ?> _properties;
    private Object _data;
    private boolean _fetched;

    public TransferDataInfo(DataFlavor flavor, Object data, float rank, Map<?, ?> properties)
    {
        _flavor = flavor;
        _data = data;
        _fetched = data != null;
        _rank = rank;
        _properties = properties != null ? properties : Collections.emptyMap();
    }

    protected TransferDataInfo(DataFlavor flavor, float rank, Map<?, ?> properties)
    {
        this(flavor, null, rank, properties);
    }

    public DataFlavor getDataFlavor()
    {
        return _flavor;
    }

    public float getSuitabilityRank()
    {
        return _rank;
    }

    public Map<?, ?> getProperties()
    {
        return _properties;
    }

    /** The property of that key (e.g. the list of XML keys of dragged nodes), or null. */
    public Object getMetadata(String key)
    {
        return _properties.get(key);
    }

    /**
     * The data, made if need be under the given mode; with cache true the result is kept for later
     * calls.
     */
    public synchronized Object getData(FetchMode mode, boolean cache) throws IOException
    {
        if (_fetched)
            return _data;
        Object data = fetchData(mode);
        if (cache && data != null)
        {
            _data = data;
            _fetched = true;
        }
        return data;
    }

    public Object getData() throws IOException
    {
        return getData(FetchMode.ALLOW_SIDE_EFFECTS, true);
    }

    /** Makes the data; the plain entry holds it already and answers null here. */
    protected Object fetchData(FetchMode mode) throws IOException
    {
        return null;
    }

    @Override
    public String toString()
    {
        return "TransferDataInfo[" + _flavor + ", rank " + _rank + "]";
    }
}
