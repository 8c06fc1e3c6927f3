package oracle.jdevimpl.webapp.html.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of a column-based table's columns (a column group element), with the columns and the
 * groups nested in it.
 * @param <T> the node type
 */
public class TableCellGroupInfo<T>
{
  public TableCellGroupInfo(T cellGroupNode)
  {
    _cellGroupNode = cellGroupNode;
  }

  /**
   * @return the group's element
   */
  public T getCellGroupNode()
  {
    return _cellGroupNode;
  }

  /**
   * @return the groups nested in this one
   */
  public List<TableCellGroupInfo<T>> getCellGroups()
  {
    // A read-only view: groups added later show through it, but changes must go through
    // addCellGroup.
    return Collections.unmodifiableList(_cellGroups);
  }

  public void addCellGroup(TableCellGroupInfo<T> group)
  {
    _cellGroups.add(group);
  }

  /**
   * @return the column elements directly in this group
   */
  public List<T> getCells()
  {
    // Like the groups, a live read-only view of the cells added so far.
    return Collections.unmodifiableList(_cells);
  }

  public void addCell(T cell)
  {
    _cells.add(cell);
  }

  private final T _cellGroupNode;
  private final List<TableCellGroupInfo<T>> _cellGroups = new ArrayList<TableCellGroupInfo<T>>();
  private final List<T> _cells = new ArrayList<T>();
}
