package oracle.jdevimpl.webapp.html.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Table helpers over the source DOM: finding a table, building its grid (rows and cells with
 * their spans, or columns), the keys of its rows, cells and columns, and selecting rows and
 * columns. Which elements are rows, cells and columns comes from the metadata resolver.
 */
public class TableUtil
{
  public TableUtil()
  {
  }

  // --------------------------------------------------------------------- finding tables

  /**
   * @return the nearest table that is or contains the node, or null
   */
  public static Node findTable(WebAppMetadataResolver resolver, Node node)
  {
    // The node itself counts, so callers that want a table element's enclosing table pass its
    // parent.
    for (Node n = node; n != null; n = n.getParentNode())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE && resolver.isTable(n))
        return n;
    }
    return null;
  }

  /**
   * @return the key of the table a row, row group, cell or column key belongs to, or null if the
   *   key is none of these
   */
  public static XmlKey findRowOrColumnTableKey(WebAppMetadataResolver resolver, XmlKey key)
  {
    if (key == null)
      return null;
    XmlKey tableKey = resolver.getTableKey(key);
    if (tableKey == null)
      return null;
    if (getRows(resolver, tableKey).contains(key) || getColumns(resolver, tableKey).contains(key))
      return tableKey;
    return null;
  }

  /**
   * @return true if the key is a column of its table
   */
  public static boolean isTableColumn(WebAppMetadataResolver resolver, XmlKey key)
  {
    XmlKey tableKey = resolver.getTableKey(key);
    return tableKey != null && getColumns(resolver, tableKey).contains(key);
  }

  /**
   * @return true if the node is a column of the table it is in
   */
  public static boolean isColumn(XmlView view, Node node)
  {
    XmlMetadataResolver mdr = view.getXmlMetadataResolver();
    if (!(mdr instanceof WebAppMetadataResolver) || node == null)
      return false;
    WebAppMetadataResolver resolver = (WebAppMetadataResolver)mdr;
    Node table = findTable(resolver, node.getParentNode());
    return table != null &&
           getColumns(resolver, table).contains(resolver.getNodeXmlKey(node));
  }

  /**
   * @return true if every node is a row, row group, cell or column of a table
   */
  public static boolean isTableContentOnly(WebAppMetadataResolver resolver, Node[] nodes)
  {
    if (nodes == null || nodes.length == 0)
      return false;
    for (Node node : nodes)
    {
      Node table = (node != null) ? findTable(resolver, node.getParentNode()) : null;
      if (table == null)
        return false;
      XmlKey key = resolver.getNodeXmlKey(node);
      XmlKey tableKey = resolver.getNodeXmlKey(table);
      if (!getRows(resolver, tableKey).contains(key) &&
          !getRowGroups(resolver, tableKey).contains(key) &&
          !getCells(resolver, tableKey).contains(key) &&
          !getColumns(resolver, tableKey).contains(key))
        return false;
    }
    return true;
  }

  // --------------------------------------------------------------------- keys

  public static Collection<XmlKey> getRows(WebAppMetadataResolver resolver, XmlKey tableKey)
  {
    return resolver.getTableRowKeys(tableKey);
  }

  public static Collection<XmlKey> getRowGroups(WebAppMetadataResolver resolver, XmlKey tableKey)
  {
    return resolver.getTableRowGroupKeys(tableKey);
  }

  public static Collection<XmlKey> getCells(WebAppMetadataResolver resolver, XmlKey tableKey)
  {
    return resolver.getTableCellKeys(tableKey);
  }

  public static List<XmlKey> getColumns(WebAppMetadataResolver resolver, XmlKey tableKey)
  {
    // A fresh list each call, so changing it does not change the resolver's keys.
    return new ArrayList<XmlKey>(resolver.getTableColumnKeys(tableKey));
  }

  public static List<XmlKey> getColumns(WebAppMetadataResolver resolver, Node tableNode)
  {
    return getColumns(resolver, resolver.getNodeXmlKey(tableNode));
  }

  public static List<XmlKey> getColumnGroups(WebAppMetadataResolver resolver, Node tableNode)
  {
    return new ArrayList<XmlKey>(
      resolver.getTableColumnGroupKeys(resolver.getNodeXmlKey(tableNode)));
  }

  // --------------------------------------------------------------------- the grid

  /**
   * Builds the grid of a table: by rows when its metadata names rows (or names no columns), by
   * columns otherwise.
   */
  public static TableCellsInfo<Node> getTableCellsInfo(WebAppMetadataResolver resolver,
                                                       Node tableNode)
  {
    if (tableNode == null)
      return null;
    XmlKey tableKey = resolver.getNodeXmlKey(tableNode);
    Collection<XmlKey> rowKeys = getRows(resolver, tableKey);
    List<XmlKey> columnKeys = getColumns(resolver, tableKey);
    // A table is column-based only when it has column keys and no row keys. A table with neither
    // is built as row-based.
    if (rowKeys.isEmpty() && !columnKeys.isEmpty())
      return getColumnBasedCellsInfo(resolver, tableNode, tableKey, columnKeys);

    List<Node> rows = new ArrayList<Node>();
    accumulate(resolver, tableNode, rowKeys, getRowGroups(resolver, tableKey), rows);
    // The layout shows the head's rows first and the foot's rows last, wherever they are written.
    rows.sort(Comparator.comparingInt(row -> groupOrder(MetadataUtils.getNodeId(row.getParentNode()))));
    Collection<XmlKey> cellKeys = getCells(resolver, tableKey);
    TableCellsInfo<Node> grid =
      new TableCellsInfo<Node>(TableCellsInfo.Type.ROW_BASED, !cellKeys.isEmpty(), tableNode,
                               rows.size());
    int rowIndex = 0;
    for (Node row : rows)
    {
      List<Node> cells = new ArrayList<Node>();
      accumulate(resolver, row, cellKeys, Collections.<XmlKey>emptyList(), cells);
      // Spans from the rows above must be in place before the row's own cells are positioned, so
      // the new cells skip the slots those spans take.
      carryRowSpans(grid, rowIndex);
      positionCells(grid, row, rowIndex, cells);
      rowIndex++;
    }
    return grid;
  }

  private static TableCellsInfo<Node> getColumnBasedCellsInfo(WebAppMetadataResolver resolver,
                                                              Node tableNode, XmlKey tableKey,
                                                              List<XmlKey> columnKeys)
  {
    Collection<XmlKey> groupKeys = resolver.getTableColumnGroupKeys(tableKey);
    List<Node> columns = new ArrayList<Node>();
    accumulate(resolver, tableNode, columnKeys, groupKeys, columns);
    TableCellsInfo<Node> grid =
      new TableCellsInfo<Node>(TableCellsInfo.Type.COLUMN_BASED, true, tableNode,
                               columns.size());
    for (int i = 0; i < columns.size(); i++)
    {
      Node column = columns.get(i);
      grid.setColNodeAt(column, i);
      // Each column is one cell: the column element holds the cell's content.
      TableCellInfo<Node> info = new TableCellInfo<Node>(0, i);
      info.setCellNode(column);
      grid.setTableCellInfo(info);
    }
    // Only the table's direct children start groups. Groups inside groups are built by recursion.
    for (Node child = tableNode.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (groupKeys.contains(resolver.getNodeXmlKey(child)))
        grid.addCellGroup(buildCellGroup(resolver, child, columnKeys, groupKeys));
    }
    return grid;
  }

  private static TableCellGroupInfo<Node> buildCellGroup(WebAppMetadataResolver resolver,
                                                         Node groupNode,
                                                         List<XmlKey> columnKeys,
                                                         Collection<XmlKey> groupKeys)
  {
    TableCellGroupInfo<Node> group = new TableCellGroupInfo<Node>(groupNode);
    for (Node child = groupNode.getFirstChild(); child != null; child = child.getNextSibling())
    {
      XmlKey key = resolver.getNodeXmlKey(child);
      if (columnKeys.contains(key))
        group.addCell(child);
      else if (groupKeys.contains(key))
        group.addCellGroup(buildCellGroup(resolver, child, columnKeys, groupKeys));
    }
    return group;
  }

  /**
   * Collects, in document order, the descendants whose key is one of the wanted keys, looking
   * through elements of the pass-through keys and through elements that are not table content
   * (forms, foreign tags), but not into nested tables.
   */
  private static void accumulate(WebAppMetadataResolver resolver, Node parent,
                                 Collection<XmlKey> wanted, Collection<XmlKey> passThrough,
                                 List<Node> result)
  {
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;
      XmlKey key = resolver.getNodeXmlKey(child);
      // A nested table is neither wanted nor passed through unless its key is a pass-through key,
      // so its rows and cells stay out of this table.
      if (wanted.contains(key))
        result.add(child);
      else if (passThrough.contains(key) || !resolver.isTable(child))
        accumulate(resolver, child, wanted, passThrough, result);
    }
  }

  /**
   * @return 0 for a table head, 2 for a table foot, 1 for any other row group (as laid out)
   */
  protected static int groupOrder(Object groupKey)
  {
    return HtmlMetadataKeys.THEAD_EL.equals(groupKey) ? 0 : HtmlMetadataKeys.TFOOT_EL.equals(groupKey) ? 2 : 1;
  }

  /**
   * Copies the row spans of the previous row into this row.
   */
  private static void carryRowSpans(TableCellsInfo<Node> grid, int rowIndex)
  {
    if (rowIndex == 0)
      return;
    int size = grid.getColCount(rowIndex - 1);
    for (int i = 0; i < size; i++)
    {
      TableCellInfo<Node> above = grid.getTableCellInfoAt(rowIndex - 1, i);
      // A slot is carried while its base cell's span reaches this row. For a cell at row 0 and
      // column 1 with rowspan 3 and colspan 2, rows 1 and 2 get slots at columns 1 and 2, and row
      // 3 gets none.
      if (above == null || above.getRowSpanning() == TableCellInfo.Spanning.NONE)
        continue;
      TableCellInfo<Node> base = above.getBaseTableCellInfo();
      int lastRow = base.getRowIndex() + base.getRowSpan() - 1;
      if (base.getRowSpan() > 1 && lastRow >= rowIndex)
      {
        TableCellInfo<Node> info = new TableCellInfo<Node>(rowIndex, i);
        // The slot under the base cell's own column keeps the base's column spanning. Slots to its
        // right are spanned into in both directions.
        info.setRowColSpanning(TableCellInfo.Spanning.INTO,
                               base.getColIndex() == i ? base.getColSpanning() :
                               TableCellInfo.Spanning.INTO);
        info.setRowColSpan(base.getRowSpan(), base.getColSpan());
        info.setSpanningTableCellInfo(base);
        grid.setTableCellInfo(info);
      }
    }
  }

  private static void positionCells(TableCellsInfo<Node> grid, Node row, int rowIndex,
                                    List<Node> cells)
  {
    grid.setRowNodeAt(row, rowIndex);
    // colPos starts at -1, so the first search starts at column 0.
    int colPos = -1;
    for (Node cell : cells)
    {
      int colSpan = getColSpan(cell);
      int rowSpan = getRowSpan(cell);
      colPos = findCellBoxPosInRow(grid, rowIndex, colPos + 1, colSpan);
      TableCellInfo<Node> base = new TableCellInfo<Node>(rowIndex, colPos);
      base.setCellNode(cell);
      base.setRowColSpan(rowSpan, colSpan);
      if (rowSpan > 1)
        base.setRowSpanning(TableCellInfo.Spanning.FROM);
      if (colSpan > 1)
        base.setColSpanning(TableCellInfo.Spanning.FROM);
      grid.setTableCellInfo(base);
      for (int i = 1; i < colSpan; i++)
      {
        TableCellInfo<Node> spanned = new TableCellInfo<Node>(rowIndex, colPos + i);
        spanned.setRowColSpanning(base.getRowSpanning(), TableCellInfo.Spanning.INTO);
        spanned.setRowColSpan(rowSpan, colSpan);
        spanned.setSpanningTableCellInfo(base);
        grid.setTableCellInfo(spanned);
      }
      // colPos moves to the cell's last slot. For example, with slot 0 carried from above, a
      // colspan-2 cell lands at 1..2, and the next search starts at 3.
      colPos += colSpan - 1;
    }
  }

  /**
   * Finds the first column, at or after colPos, where colSpan free slots follow one another in
   * the row (slots taken by cells spanning from rows above are skipped).
   */
  protected static int findCellBoxPosInRow(TableCellsInfo grid, int rowIndex, int colPos,
                                           int colSpan)
  {
    // Each slot found taken moves pos just past it, so the search only moves right.
    int pos = Math.max(colPos, 0);
    while (true)
    {
      boolean free = true;
      for (int i = 0; i < colSpan; i++)
      {
        if (grid.getTableCellInfoAt(rowIndex, pos + i) != null)
        {
          free = false;
          pos = pos + i + 1;
          break;
        }
      }
      if (free)
        return pos;
    }
  }

  /**
   * @return the span a rowspan or colspan value gives: 1 for a missing, ill-formed or
   *   non-positive value
   */
  protected static int getSpanValue(String spanStr)
  {
    if (spanStr == null)
      return 1;
    try
    {
      int value = Integer.parseInt(spanStr.trim());
      // Zero or negative values give 1, as do values that do not parse. " 3 " gives 3.
      return value > 0 ? value : 1;
    }
    catch (NumberFormatException e)
    {
      return 1;
    }
  }

  public static int getColSpan(Node cell)
  {
    return (cell instanceof Element) ? getSpanValue(attribute((Element)cell, "colspan")) : 1;
  }

  public static int getRowSpan(Node cell)
  {
    return (cell instanceof Element) ? getSpanValue(attribute((Element)cell, "rowspan")) : 1;
  }

  private static String attribute(Element cell, String name)
  {
    // A missing attribute gives null rather than the DOM's empty value, so it takes the default
    // span.
    return cell.hasAttribute(name) ? cell.getAttribute(name) : null;
  }

  // --------------------------------------------------------------------- lookups

  public static TableCellInfo<Node> getTableCellInfoFromNode(TableCellsInfo<Node> grid, Node node)
  {
    return grid.getTableCellInfo(node);
  }

  public static int getRowIndexFromNode(TableCellsInfo<Node> grid, Node node)
  {
    return grid.getRowIndex(node);
  }

  public static int getColIndexFromNode(TableCellsInfo<Node> grid, Node node)
  {
    return grid.getColIndex(node);
  }

  public static TableCellGroupInfo<Node> findCellGroupInfo(TableCellsInfo<Node> grid, Node node)
  {
    for (TableCellGroupInfo<Node> group : grid.getCellGroups())
    {
      TableCellGroupInfo<Node> found = findCellGroupInfo(group, node);
      if (found != null)
        return found;
    }
    return null;
  }

  private static TableCellGroupInfo<Node> findCellGroupInfo(TableCellGroupInfo<Node> group,
                                                            Node node)
  {
    // Nested groups are searched first, so the innermost group holding the node is returned.
    for (TableCellGroupInfo<Node> nested : group.getCellGroups())
    {
      TableCellGroupInfo<Node> found = findCellGroupInfo(nested, node);
      if (found != null)
        return found;
    }
    if (group.getCellGroupNode() != null && isSelfOrAncestor(group.getCellGroupNode(), node))
      return group;
    return null;
  }

  /**
   * @return the column elements of a column-based table, in order; null for a row-based one
   */
  public static List<Node> accumulateColumns(TableCellsInfo<Node> grid)
  {
    if (grid.getType() != TableCellsInfo.Type.COLUMN_BASED)
      return null;
    List<Node> columns = new ArrayList<Node>();
    for (int i = 0; i < grid.getColCount(); i++)
      columns.add(grid.getColNodeAt(i));
    return columns;
  }

  /**
   * @return the cells (or columns), in reading order, each at the slot where it starts
   */
  private static List<Node> getCellsInOrder(TableCellsInfo<Node> grid)
  {
    List<Node> cells = new ArrayList<Node>();
    if (grid.getType() == TableCellsInfo.Type.COLUMN_BASED)
    {
      cells.addAll(accumulateColumns(grid));
      return cells;
    }
    for (int row = 0; row < grid.getRowCount(); row++)
    {
      int cellCount = 0;
      for (int col = 0; col < grid.getColCount(row); col++)
      {
        Node cell = grid.getCellNodeAt(row, col);
        if (cell != null)
        {
          cells.add(cell);
          cellCount++;
        }
      }
      // A row without cells can still be moved to.
      if (cellCount == 0 && grid.getRowNodeAt(row) != null)
        cells.add(grid.getRowNodeAt(row));
    }
    return cells;
  }

  /**
   * @return the cell (or column) after the one holding the node, or null at the table's end
   */
  public static Node getNextCellOrGroup(TableCellsInfo<Node> grid, Node node)
  {
    List<Node> cells = getCellsInOrder(grid);
    int index = indexOfHolder(cells, node);
    if (index < 0)
      return cells.isEmpty() ? null : cells.get(0);
    return index + 1 < cells.size() ? cells.get(index + 1) : null;
  }

  /**
   * @return the cell (or column) before the one holding the node, or null at the table's start
   */
  public static Node getPreviousCellOrGroup(TableCellsInfo<Node> grid, Node node)
  {
    List<Node> cells = getCellsInOrder(grid);
    int index = indexOfHolder(cells, node);
    return index > 0 ? cells.get(index - 1) : null;
  }

  private static int indexOfHolder(List<Node> cells, Node node)
  {
    // The innermost holder wins, so that a node in a nested table's cell is not taken for the
    // outer cell.
    int found = -1;
    for (int i = 0; i < cells.size(); i++)
    {
      if (isSelfOrAncestor(cells.get(i), node))
        found = i;
    }
    return found;
  }

  // --------------------------------------------------------------------- selection

  /**
   * Replaces the selection with a row.
   */
  public static void setRowSelection(AbstractModel model, TableCellsInfo<Node> grid, int row)
  {
    model.getSelection().clear();
    selectRow(model, grid, row);
  }

  /**
   * Replaces the selection with a column.
   */
  public static void setColumnSelection(AbstractModel model, TableCellsInfo<Node> grid, int col)
  {
    model.getSelection().clear();
    selectColumn(model, grid, col);
  }

  /**
   * Adds a row to the selection: the row element of a row-based table, or the cells of that row.
   */
  public static void selectRow(AbstractModel model, TableCellsInfo<Node> grid, int row)
  {
    Node rowNode = grid.getRowNodeAt(row);
    if (rowNode != null)
    {
      addToSelection(model, rowNode);
      return;
    }
    // Without a row element, every slot of the row is added. A cell spanning several slots is
    // added once, because addToSelection skips duplicates.
    for (int col = 0; col < grid.getColCount(row); col++)
      addToSelection(model, grid.getCellNodeAt(row, col));
  }

  /**
   * Adds a column to the selection: the column element of a column-based table, or the cells
   * that start in that column.
   */
  public static void selectColumn(AbstractModel model, TableCellsInfo<Node> grid, int col)
  {
    Node colNode = grid.getColNodeAt(col);
    if (colNode != null)
    {
      addToSelection(model, colNode);
      return;
    }
    // Each row's slot at this column is added, so a cell spanning into the column from the left is
    // included once.
    for (int row = 0; row < grid.getRowCount(); row++)
      addToSelection(model, grid.getCellNodeAt(row, col));
  }

  private static void addToSelection(AbstractModel model, Node node)
  {
    // Null slots and nodes already selected are skipped.
    if (node != null && !model.getSelection().contains(node))
      model.getSelection().add(node);
  }

  // --------------------------------------------------------------------- helpers

  /**
   * @return true if the possible ancestor is the node or one of its ancestors; for nodes that are
   *   not DOM nodes only identity counts
   */
  static boolean isSelfOrAncestor(Object ancestor, Object node)
  {
    if (ancestor == node)
      return true;
    // Objects that are not DOM nodes are matched by identity only.
    if (!(ancestor instanceof Node) || !(node instanceof Node))
      return false;
    for (Node n = ((Node)node).getParentNode(); n != null; n = n.getParentNode())
    {
      if (n == ancestor)
        return true;
    }
    return false;
  }
}
