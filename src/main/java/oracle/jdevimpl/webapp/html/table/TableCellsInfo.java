package oracle.jdevimpl.webapp.html.table;

/**
 * The grid of a table's cells, by rows (HTML tables) or by columns (tables whose metadata names
 * column elements).
 * @param <T> the node type (source DOM node or view node)
 */
public class TableCellsInfo<T>
{
  /**
   * Whether the table's cells are grouped in rows or in columns.
   */
  public enum Type
  {
    ROW_BASED,
    COLUMN_BASED
  }

  public TableCellsInfo(Type type, boolean canHaveCells, T tableNode, int count)
  {
    _type = type;
    _canHaveCells = canHaveCells;
    _tableNode = tableNode;
  }

  private final Type _type;
  private final boolean _canHaveCells;
  private final T _tableNode;
}
