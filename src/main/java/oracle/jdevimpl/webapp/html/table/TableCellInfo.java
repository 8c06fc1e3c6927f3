package oracle.jdevimpl.webapp.html.table;

/**
 * One slot of a table's grid: the cell that starts there, or the cell that spans into it.
 * @param <T> the node type (source DOM node or view node)
 */
public class TableCellInfo<T>
{
  /**
   * How a slot takes part in a span: a cell that spans FROM this slot, a slot a cell spans INTO,
   * or NONE.
   */
  public enum Spanning
  {
    NONE,
    FROM,
    INTO
  }

  public TableCellInfo(int rowIndex, int colIndex)
  {
    _rowIndex = rowIndex;
    _colIndex = colIndex;
  }

  private final int _rowIndex;
  private final int _colIndex;
}
