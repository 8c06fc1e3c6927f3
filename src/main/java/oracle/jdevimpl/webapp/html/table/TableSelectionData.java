package oracle.jdevimpl.webapp.html.table;

import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;

import org.w3c.dom.Node;

/**
 * What a selection of nodes in a table covers: whole rows (row elements, or all the cells of
 * rows), whole columns (column elements, or all the cells of columns), and where its first cell
 * is.
 */
public class TableSelectionData
{
  private TableSelectionData(TableCellsInfo<Node> grid, boolean rows, boolean columns,
                             int firstRow, int firstCol)
  {
    _grid = grid;
    _rows = rows;
    _columns = columns;
    _firstRow = firstRow;
    _firstCol = firstCol;
  }

  /**
   * Analyses selected nodes.
   * @return the data, or null if the nodes are not all rows, cells or columns of one table
   */
  public static TableSelectionData createTableSelectionData(WebAppMetadataResolver resolver,
                                                            Node[] nodes)
  {
    if (nodes == null || nodes.length == 0 || nodes[0] == null)
      return null;
    // The search starts from the parent, so the nodes' enclosing table is found rather than a
    // selected table element itself.
    Node table = TableUtil.findTable(resolver, nodes[0].getParentNode());
    if (table == null || !TableUtil.isTableContentOnly(resolver, nodes))
      return null;
    TableCellsInfo<Node> grid = TableUtil.getTableCellsInfo(resolver, table);
    if (grid == null)
      return null;

    int firstRow = Integer.MAX_VALUE;
    int firstCol = Integer.MAX_VALUE;
    boolean allRowNodes = true;
    boolean allColNodes = true;
    boolean[] rowsSeen = new boolean[grid.getRowCount()];
    boolean[] colsSeen = new boolean[grid.getColCount()];
    int cellCount = 0;
    for (Node node : nodes)
    {
      if (TableUtil.findTable(resolver, node.getParentNode()) != table)
        return null;
      int row = grid.getRowIndex(node);
      int col = grid.getColIndex(node);
      // A node counts as a row only if it is the grid's own row element at that index, and
      // likewise for columns.
      boolean isRow = row >= 0 && grid.getRowNodeAt(row) == node;
      boolean isCol = col >= 0 && grid.getColNodeAt(col) == node;
      allRowNodes &= isRow;
      allColNodes &= isCol;
      if (isRow)
      {
        firstRow = Math.min(firstRow, row);
        // A whole row starts at column 0, and a whole column (below) starts at row 0.
        firstCol = 0;
        continue;
      }
      if (isCol)
      {
        firstCol = Math.min(firstCol, col);
        firstRow = 0;
        continue;
      }
      TableCellInfo<Node> cell = grid.getTableCellInfo(node);
      // A node that is not a row, not a column and not the start node of a cell, such as a row
      // group, makes the whole result null.
      if (cell == null || cell.getCellNode() != node)
        return null;
      cellCount++;
      firstRow = Math.min(firstRow, cell.getRowIndex());
      firstCol = Math.min(firstCol, cell.getColIndex());
      // Indexes outside the seen arrays are left unmarked.
      if (cell.getRowIndex() < rowsSeen.length)
        rowsSeen[cell.getRowIndex()] = true;
      if (cell.getColIndex() < colsSeen.length)
        colsSeen[cell.getColIndex()] = true;
    }

    boolean rows = allRowNodes;
    boolean columns = allColNodes;
    // The cell test applies only when every node is a cell. Mixed selections stay neither rows nor
    // columns.
    if (!rows && !columns && cellCount == nodes.length)
    {
      // Cells make whole rows when every selected row's cells are all selected and the rows have
      // no element of their own (a drop puts rows between rows), and whole columns likewise.
      rows = grid.getRowNodeAt(firstRow) == null && coversLines(grid, nodes, rowsSeen, true);
      columns = coversLines(grid, nodes, colsSeen, false);
    }
    if (firstRow == Integer.MAX_VALUE)
      firstRow = 0;
    if (firstCol == Integer.MAX_VALUE)
      firstCol = 0;
    return new TableSelectionData(grid, rows, columns, firstRow, firstCol);
  }

  /**
   * True when every non-empty slot of each seen line holds a selected node. Unseen lines are not
   * checked.
   */
  private static boolean coversLines(TableCellsInfo<Node> grid, Node[] nodes, boolean[] seen,
                                     boolean byRow)
  {
    java.util.List<Node> selected = java.util.Arrays.asList(nodes);
    for (int line = 0; line < seen.length; line++)
    {
      if (!seen[line])
        continue;
      int count = byRow ? grid.getColCount(line) : grid.getRowCount();
      for (int i = 0; i < count; i++)
      {
        Node cell = byRow ? grid.getCellNodeAt(line, i) : grid.getCellNodeAt(i, line);
        if (cell != null && !selected.contains(cell))
          return false;
      }
    }
    return true;
  }

  public TableCellsInfo<Node> getTableCellsInfo()
  {
    return _grid;
  }

  public Node getTableNode()
  {
    return _grid.getTableNode();
  }

  /**
   * @return true if the selection is made of whole rows
   */
  public boolean areRows()
  {
    return _rows;
  }

  /**
   * @return true if the selection is made of whole columns
   */
  public boolean areColumns()
  {
    return _columns;
  }

  public int getFirstCellRowIndex()
  {
    return _firstRow;
  }

  public int getFirstCellColIndex()
  {
    return _firstCol;
  }

  private final TableCellsInfo<Node> _grid;
  private final boolean _rows;
  private final boolean _columns;
  private final int _firstRow;
  private final int _firstCol;
}
