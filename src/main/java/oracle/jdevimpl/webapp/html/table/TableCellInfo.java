package oracle.jdevimpl.webapp.html.table;

/**
 * One slot of a table's grid: the cell that starts there, or a slot that a cell above or to the
 * left spans into.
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

  /**
   * Indices are the slot's own place in the grid; a slot starts as a single, non-spanning slot
   * with no cell.
   */
  public TableCellInfo(int rowIndex, int colIndex)
  {
    _rowIndex = rowIndex;
    _colIndex = colIndex;
  }

  public int getRowIndex()
  {
    return _rowIndex;
  }

  public int getColIndex()
  {
    return _colIndex;
  }

  /**
   * @return the row of the slot where the cell covering this slot starts
   */
  public int getBaseRowIndex()
  {
    // A slot spanned into reports where the covering cell starts; slot (2,1) covered by a cell
    // starting at (1,1) gives row 1.
    return _spanningCell != null ? _spanningCell.getRowIndex() : _rowIndex;
  }

  /**
   * @return the column of the slot where the cell covering this slot starts
   */
  public int getBaseColIndex()
  {
    return _spanningCell != null ? _spanningCell.getColIndex() : _colIndex;
  }

  /**
   * @return the cell that starts at this slot, null for a slot another cell spans into
   */
  public T getCellNode()
  {
    return _cellNode;
  }

  public void setCellNode(T cellNode)
  {
    _cellNode = cellNode;
  }

  public int getRowSpan()
  {
    return _rowSpan;
  }

  public int getColSpan()
  {
    return _colSpan;
  }

  /**
   * Both default to 1, meaning the cell covers only its own slot.
   */
  public void setRowColSpan(int rowSpan, int colSpan)
  {
    _rowSpan = rowSpan;
    _colSpan = colSpan;
  }

  public Spanning getRowSpanning()
  {
    return _rowSpanning;
  }

  public Spanning getColSpanning()
  {
    return _colSpanning;
  }

  public void setRowSpanning(Spanning rowSpanning)
  {
    _rowSpanning = rowSpanning;
  }

  public void setColSpanning(Spanning colSpanning)
  {
    _colSpanning = colSpanning;
  }

  public void setRowColSpanning(Spanning rowSpanning, Spanning colSpanning)
  {
    _rowSpanning = rowSpanning;
    _colSpanning = colSpanning;
  }

  /**
   * @return for a slot a cell spans into, the info of the slot where that cell starts
   */
  public TableCellInfo<T> getSpanningTableCellInfo()
  {
    return _spanningCell;
  }

  public void setSpanningTableCellInfo(TableCellInfo<T> spanningCell)
  {
    _spanningCell = spanningCell;
  }

  /**
   * @return the info of the slot where the cell covering this slot starts (this one or the
   *   spanning one)
   */
  public TableCellInfo<T> getBaseTableCellInfo()
  {
    // Never null, so callers can read spans and the cell node from the result without checking.
    return _spanningCell != null ? _spanningCell : this;
  }

  private final int _rowIndex;
  private final int _colIndex;
  private T _cellNode;
  private int _rowSpan = 1;
  private int _colSpan = 1;
  private Spanning _rowSpanning = Spanning.NONE;
  private Spanning _colSpanning = Spanning.NONE;
  private TableCellInfo<T> _spanningCell;
}
