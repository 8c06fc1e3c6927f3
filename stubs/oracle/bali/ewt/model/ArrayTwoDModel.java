// Stand-in for the host IDE's array grid model (oracle.bali.ewt.model); not the host's code.
package oracle.bali.ewt.model;

/**
 * A {@link TwoDModel} over an array of columns by rows.
 */
public class ArrayTwoDModel implements TwoDModel
{
    private final Object[][] _data;
    private final int _columns;
    private final int _rows;

    public ArrayTwoDModel(int columns, int rows)
    {
        _columns = columns;
        _rows = rows;
        _data = new Object[columns][rows];
    }

    public int getRowCount()
    {
        return _rows;
    }

    public int getColumnCount()
    {
        return _columns;
    }

    public Object getData(int column, int row)
    {
        return _data[column][row];
    }

    public void setData(int column, int row, Object data)
    {
        _data[column][row] = data;
    }
}
