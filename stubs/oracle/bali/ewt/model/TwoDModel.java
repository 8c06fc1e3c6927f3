// Stand-in for the host IDE's two-dimensional data model (oracle.bali.ewt.model); not the host's code.
package oracle.bali.ewt.model;

/**
 * Values in a grid of rows and columns.
 */
public interface TwoDModel
{
    int getRowCount();

    int getColumnCount();

    Object getData(int column, int row);

    void setData(int column, int row, Object data);
}
