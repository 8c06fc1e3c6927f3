package oracle.jdevimpl.webapp.html.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The grid of a table's cells. A row-based table (HTML) lists its rows, each with its slots; a
 * slot covered by a cell spanning from above or from the left holds an info that points at that
 * cell. A column-based table lists its columns, each with its cells.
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

  /**
   * @param type rows or columns
   * @param canHaveCells whether the table's rows or columns hold cells
   * @param tableNode the table
   * @param count the number of rows (row-based) or columns (column-based)
   */
  public TableCellsInfo(Type type, boolean canHaveCells, T tableNode, int count)
  {
    _type = type;
    _canHaveCells = canHaveCells;
    _tableNode = tableNode;
    // Each pre-created line starts empty with no row or column element; _lines and _lineNodes are
    // kept the same length throughout.
    for (int i = 0; i < count; i++)
    {
      _lines.add(new ArrayList<TableCellInfo<T>>());
      _lineNodes.add(null);
    }
  }

  public Type getType()
  {
    return _type;
  }

  public boolean canHaveCells()
  {
    return _canHaveCells;
  }

  public T getTableNode()
  {
    return _tableNode;
  }

  /**
   * @return the number of rows
   */
  public int getRowCount()
  {
    if (_type == Type.ROW_BASED)
      return _lines.size();
    // Columns can differ in length, so the row count is the longest column.
    int max = 0;
    for (List<TableCellInfo<T>> column : _lines)
      max = Math.max(max, column.size());
    return max;
  }

  /**
   * @return the number of rows of a column
   */
  public int getRowCount(int colIndex)
  {
    if (_type == Type.COLUMN_BASED)
      return (colIndex >= 0 && colIndex < _lines.size()) ? _lines.get(colIndex).size() : 0;
    // Rows can be ragged; only rows wide enough to reach the column are counted.
    int count = 0;
    for (List<TableCellInfo<T>> row : _lines)
    {
      if (colIndex < row.size())
        count++;
    }
    return count;
  }

  /**
   * @return the number of columns: the width of the widest row
   */
  public int getColCount()
  {
    if (_type == Type.COLUMN_BASED)
      return _lines.size();
    // The width is the longest row; a shorter row simply has fewer slots.
    int max = 0;
    for (List<TableCellInfo<T>> row : _lines)
      max = Math.max(max, row.size());
    return max;
  }

  /**
   * @return the number of slots of a row
   */
  public int getColCount(int rowIndex)
  {
    if (_type == Type.ROW_BASED)
      return (rowIndex >= 0 && rowIndex < _lines.size()) ? _lines.get(rowIndex).size() : 0;
    int count = 0;
    for (List<TableCellInfo<T>> column : _lines)
    {
      if (rowIndex < column.size())
        count++;
    }
    return count;
  }

  public TableCellInfo<T> getTableCellInfoAt(int rowIndex, int colIndex)
  {
    // Row-based lines are rows and positions are columns; column-based ones the other way round.
    // An index outside the grid, or a padded gap, gives null.
    int line = (_type == Type.ROW_BASED) ? rowIndex : colIndex;
    int pos = (_type == Type.ROW_BASED) ? colIndex : rowIndex;
    if (line < 0 || line >= _lines.size() || pos < 0)
      return null;
    List<TableCellInfo<T>> slots = _lines.get(line);
    return pos < slots.size() ? slots.get(pos) : null;
  }

  /**
   * Puts the info into the slot its row and column name; the grid grows as needed.
   */
  public void setTableCellInfo(TableCellInfo<T> cellInfo)
  {
    int line = (_type == Type.ROW_BASED) ? cellInfo.getRowIndex() : cellInfo.getColIndex();
    int pos = (_type == Type.ROW_BASED) ? cellInfo.getColIndex() : cellInfo.getRowIndex();
    // Growing pads missing lines and slots with empty lists and nulls: setting (3,5) in an empty
    // row-based grid leaves 4 rows, with slots 0 to 4 of row 3 null.
    while (_lines.size() <= line)
    {
      _lines.add(new ArrayList<TableCellInfo<T>>());
      _lineNodes.add(null);
    }
    List<TableCellInfo<T>> slots = _lines.get(line);
    while (slots.size() <= pos)
      slots.add(null);
    slots.set(pos, cellInfo);
  }

  /**
   * @return the cell that starts at the slot, or null
   */
  public T getCellNodeAt(int rowIndex, int colIndex)
  {
    TableCellInfo<T> info = getTableCellInfoAt(rowIndex, colIndex);
    return info != null ? info.getCellNode() : null;
  }

  /**
   * @return the row element of a row-based table's row
   */
  public T getRowNodeAt(int rowIndex)
  {
    if (_type != Type.ROW_BASED || rowIndex < 0 || rowIndex >= _lineNodes.size())
      return null;
    return _lineNodes.get(rowIndex);
  }

  public void setRowNodeAt(T rowNode, int rowIndex)
  {
    setLineNode(rowNode, rowIndex);
  }

  /**
   * @return the column element of a column-based table's column
   */
  public T getColNodeAt(int colIndex)
  {
    if (_type != Type.COLUMN_BASED || colIndex < 0 || colIndex >= _lineNodes.size())
      return null;
    return _lineNodes.get(colIndex);
  }

  public void setColNodeAt(T colNode, int colIndex)
  {
    setLineNode(colNode, colIndex);
  }

  /**
   * @return the row holding the node (the row element, a cell of it or a node in a cell), or -1
   */
  public int getRowIndex(T node)
  {
    if (_type == Type.ROW_BASED)
    {
      // Row elements are checked first, since they contain their cells, so the row element itself,
      // which no cell holds, is found too.
      for (int i = 0; i < _lineNodes.size(); i++)
      {
        if (_lineNodes.get(i) != null && TableUtil.isSelfOrAncestor(_lineNodes.get(i), node))
          return i;
      }
    }
    // For column-based tables, or a node in no known row element, the row is that of the slot
    // whose cell holds the node.
    TableCellInfo<T> info = getTableCellInfo(node);
    return info != null ? info.getRowIndex() : -1;
  }

  /**
   * @return the column holding the node (a column element, a cell or a node in a cell), or -1
   */
  public int getColIndex(T node)
  {
    if (_type == Type.COLUMN_BASED)
    {
      for (int i = 0; i < _lineNodes.size(); i++)
      {
        if (_lineNodes.get(i) != null && TableUtil.isSelfOrAncestor(_lineNodes.get(i), node))
          return i;
      }
    }
    TableCellInfo<T> info = getTableCellInfo(node);
    return info != null ? info.getColIndex() : -1;
  }

  /**
   * @return the info of the cell that is or holds the node, or null
   */
  public TableCellInfo<T> getTableCellInfo(T node)
  {
    for (List<TableCellInfo<T>> slots : _lines)
    {
      for (TableCellInfo<T> info : slots)
      {
        // Slots without a cell node are skipped; the first cell in line order that holds the node
        // wins.
        if (info != null && info.getCellNode() != null &&
            TableUtil.isSelfOrAncestor(info.getCellNode(), node))
          return info;
      }
    }
    return null;
  }

  /**
   * @return the column groups of a column-based table
   */
  public List<TableCellGroupInfo<T>> getCellGroups()
  {
    return Collections.unmodifiableList(_cellGroups);
  }

  public void addCellGroup(TableCellGroupInfo<T> group)
  {
    _cellGroups.add(group);
  }

  private void setLineNode(T node, int index)
  {
    // Both lists grow together so slots and line elements stay index-aligned.
    while (_lineNodes.size() <= index)
    {
      _lines.add(new ArrayList<TableCellInfo<T>>());
      _lineNodes.add(null);
    }
    _lineNodes.set(index, node);
  }

  private final Type _type;
  private final boolean _canHaveCells;
  private final T _tableNode;
  private final List<List<TableCellInfo<T>>> _lines = new ArrayList<List<TableCellInfo<T>>>();
  private final List<T> _lineNodes = new ArrayList<T>();
  private final List<TableCellGroupInfo<T>> _cellGroups = new ArrayList<TableCellGroupInfo<T>>();
}
