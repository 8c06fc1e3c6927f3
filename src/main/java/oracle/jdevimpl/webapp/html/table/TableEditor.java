package oracle.jdevimpl.webapp.html.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The table edits on the source DOM: insert and delete rows and columns, merge and split cells.
 * Each edit works on the table's grid, so rowspan and colspan are kept right. The caller runs it
 * inside a transaction.
 */
public final class TableEditor
{
  private TableEditor()
  {
  }

  /**
   * Inserts rows (in a row-based table) or columns (in a column-based table) next to the one
   * holding the target.
   * @param count how many to insert
   * @param before true to insert before the target's row or column, false after it
   * @return the first new row or column, or null if the target is not in the table's grid
   */
  public static Node insertGroup(WebAppMetadataResolver resolver, Node tableNode, Node target,
                                 int count, boolean before)
  {
    TableCellsInfo<Node> grid = TableUtil.getTableCellsInfo(resolver, tableNode);
    if (grid == null)
      return null;
    if (grid.getType() == TableCellsInfo.Type.COLUMN_BASED)
    {
      int col = grid.getColIndex(target);
      // A target outside the grid puts the new columns first or last, depending on before.
      if (col < 0)
        col = before ? 0 : grid.getColCount() - 1;
      Node column = grid.getColNodeAt(col);
      if (column == null)
        return null;
      Node first = null;
      // The reference node stays fixed, so each new column lands after the previous one and they
      // keep their order; a null reference appends at the end.
      Node ref = before ? column : column.getNextSibling();
      for (int i = 0; i < count; i++)
      {
        // Shallow clone: the new column copies the element and its attributes, not its children.
        Node newColumn = column.cloneNode(false);
        column.getParentNode().insertBefore(newColumn, ref);
        if (first == null)
          first = newColumn;
      }
      return first;
    }
    int row = grid.getRowIndex(target);
    // Likewise, a target in no row puts the new rows first or last.
    if (row < 0)
      row = before ? 0 : grid.getRowCount() - 1;
    return insertRows(grid, row, count, before);
  }

  /**
   * Inserts rows above or below a row. A cell spanning across the new rows' place grows instead
   * of getting a new cell.
   * @return the first new row, or null
   */
  public static Node insertRows(TableCellsInfo<Node> grid, int row, int count, boolean before)
  {
    Node rowNode = grid.getRowNodeAt(row);
    if (rowNode == null)
      return null;
    int colCount = grid.getColCount();
    Node first = null;
    Node ref = before ? rowNode : rowNode.getNextSibling();
    // Across all the new rows a spanning cell grows only once, by count: rowspan 3 becomes 5 for
    // two new rows.
    Set<TableCellInfo<Node>> grown = new HashSet<TableCellInfo<Node>>();
    for (int n = 0; n < count; n++)
    {
      Element newRow = createLike(rowNode, rowNode.getLocalName() != null ?
                                           rowNode.getLocalName() : rowNode.getNodeName());
      for (int col = 0; col < colCount; col++)
      {
        TableCellInfo<Node> info = grid.getTableCellInfoAt(row, col);
        TableCellInfo<Node> base = (info != null) ? info.getBaseTableCellInfo() : null;
        // Inserting above, a cell crosses if it starts higher; inserting below, if it ends lower.
        // A cell over rows 1 to 3 crosses an insert after row 2 but not one after row 3.
        boolean crosses = base != null &&
          (before ? base.getRowIndex() < row
                  : base.getRowIndex() + base.getRowSpan() - 1 > row);
        if (crosses)
        {
          if (grown.add(base))
            setSpan((Element)base.getCellNode(), "rowspan", base.getRowSpan() + count);
          continue;
        }
        // Every slot not crossed by a span gets a fresh cell, so each new row is as wide as the
        // grid.
        newRow.appendChild(createLike(rowNode, cellName(base)));
      }
      rowNode.getParentNode().insertBefore(newRow, ref);
      if (first == null)
        first = newRow;
    }
    return first;
  }

  /**
   * Inserts a column before or after a column of a row-based table. A cell spanning across the
   * new column's place grows instead of getting a new cell.
   * @return the first new cell, or null
   */
  public static Node insertColumn(TableCellsInfo<Node> grid, int col, boolean before)
  {
    Node first = null;
    Set<TableCellInfo<Node>> grown = new HashSet<TableCellInfo<Node>>();
    for (int row = 0; row < grid.getRowCount(); row++)
    {
      Node rowNode = grid.getRowNodeAt(row);
      if (rowNode == null)
        continue;
      TableCellInfo<Node> info = grid.getTableCellInfoAt(row, col);
      TableCellInfo<Node> base = (info != null) ? info.getBaseTableCellInfo() : null;
      if (base != null)
      {
        // The same rule as for rows: a cell over columns 2 to 4 crosses a column inserted before
        // column 3.
        boolean crosses = before ? base.getColIndex() < col
                                 : base.getColIndex() + base.getColSpan() - 1 > col;
        if (crosses)
        {
          if (grown.add(base))
            setSpan((Element)base.getCellNode(), "colspan", base.getColSpan() + 1);
          continue;
        }
      }
      Element cell = createLike(rowNode, cellName(base));
      int newCol = before ? col : col + 1;
      // The new cell goes before the first cell that starts at or right of its column; a null
      // reference appends it at the row's end.
      rowNode.insertBefore(cell, firstCellFrom(grid, row, newCol));
      if (first == null)
        first = cell;
    }
    return first;
  }

  /**
   * Deletes rows. Cells spanning into them shrink; cells that start in them and span further
   * down move to the next row that stays.
   */
  public static void deleteRows(TableCellsInfo<Node> grid, int firstRow, int lastRow)
  {
    Set<TableCellInfo<Node>> shrunk = new HashSet<TableCellInfo<Node>>();
    for (int row = firstRow; row <= lastRow; row++)
    {
      for (int col = 0; col < grid.getColCount(row); col++)
      {
        TableCellInfo<Node> info = grid.getTableCellInfoAt(row, col);
        if (info == null)
          continue;
        TableCellInfo<Node> base = info.getBaseTableCellInfo();
        // Each cell is handled once, and single-row cells are left to be removed with their row.
        if (!shrunk.add(base) || base.getRowSpan() <= 1)
          continue;
        int start = base.getRowIndex();
        int end = start + base.getRowSpan() - 1;
        // The deleted rows of the cell's span: a cell over rows 1 to 4 that loses rows 2 and 3 has
        // 2 rows covered and keeps rowspan 2.
        int covered = Math.min(end, lastRow) - Math.max(start, firstRow) + 1;
        int newSpan = base.getRowSpan() - covered;
        // The cell's whole span is deleted, so it goes with its rows.
        if (newSpan <= 0)
          continue;
        setSpan((Element)base.getCellNode(), "rowspan", newSpan);
        if (start >= firstRow)
        {
          // The cell starts in a deleted row: move it down to the first row kept.
          Node target = grid.getRowNodeAt(lastRow + 1);
          if (target != null)
            target.insertBefore(base.getCellNode(),
                                firstCellFrom(grid, lastRow + 1, base.getColIndex()));
        }
      }
    }
    // Rows are removed last, after every spanning cell that starts in them has been moved out.
    for (int row = firstRow; row <= lastRow; row++)
    {
      Node rowNode = grid.getRowNodeAt(row);
      if (rowNode != null && rowNode.getParentNode() != null)
        rowNode.getParentNode().removeChild(rowNode);
    }
  }

  /**
   * Deletes a column: cells spanning across it shrink, the others are removed.
   */
  public static void deleteColumn(TableCellsInfo<Node> grid, int col)
  {
    if (grid.getType() == TableCellsInfo.Type.COLUMN_BASED)
    {
      Node column = grid.getColNodeAt(col);
      if (column != null && column.getParentNode() != null)
        column.getParentNode().removeChild(column);
      return;
    }
    // A cell spanning several rows meets the column in each of them but shrinks only once.
    Set<TableCellInfo<Node>> done = new HashSet<TableCellInfo<Node>>();
    for (int row = 0; row < grid.getRowCount(); row++)
    {
      TableCellInfo<Node> info = grid.getTableCellInfoAt(row, col);
      if (info == null)
        continue;
      TableCellInfo<Node> base = info.getBaseTableCellInfo();
      if (!done.add(base))
        continue;
      Node cell = base.getCellNode();
      if (base.getColSpan() > 1)
        setSpan((Element)cell, "colspan", base.getColSpan() - 1);
      else if (cell.getParentNode() != null)
        cell.getParentNode().removeChild(cell);
    }
  }

  /**
   * @return true if the cells (at least two) fill a rectangle of the grid, so they can be merged
   */
  public static boolean canMergeCells(TableCellsInfo<Node> grid, Collection<Node> cells)
  {
    return mergedArea(grid, cells) != null;
  }

  /**
   * Merges the cells into the first (top-left) one, which then spans them all; their content
   * moves into it.
   * @return the merged cell, or null if the cells do not fill a rectangle of the grid
   */
  public static Node mergeCells(TableCellsInfo<Node> grid, Collection<Node> cells)
  {
    int[] area = mergedArea(grid, cells);
    if (area == null)
      return null;
    int top = area[0], left = area[1], bottom = area[2], right = area[3];
    Element target = (Element)grid.getCellNodeAt(top, left);
    for (int row = top; row <= bottom; row++)
    {
      for (int col = left; col <= right; col++)
      {
        Node cell = grid.getCellNodeAt(row, col);
        if (cell == null || cell == target)
          continue;
        // Children move in order, so the merged cell holds the other cells' content after its own,
        // row by row.
        while (cell.getFirstChild() != null)
          target.appendChild(cell.getFirstChild());
        cell.getParentNode().removeChild(cell);
      }
    }
    // A span of 1 removes the attribute, so a merge within one row leaves no rowspan.
    setSpan(target, "rowspan", bottom - top + 1);
    setSpan(target, "colspan", right - left + 1);
    return target;
  }

  /**
   * @return the top row, left column, bottom row and right column the cells fill, or null if
   *   they are fewer than two or leave a slot of that rectangle out
   */
  private static int[] mergedArea(TableCellsInfo<Node> grid, Collection<Node> cells)
  {
    List<TableCellInfo<Node>> infos = new ArrayList<TableCellInfo<Node>>();
    int top = Integer.MAX_VALUE, left = Integer.MAX_VALUE, bottom = -1, right = -1;
    for (Node cell : cells)
    {
      TableCellInfo<Node> info = grid.getTableCellInfo(cell);
      // A node inside a cell, rather than the cell itself, fails this check.
      if (info == null || info.getCellNode() != cell)
        return null;
      infos.add(info);
      top = Math.min(top, info.getRowIndex());
      left = Math.min(left, info.getColIndex());
      bottom = Math.max(bottom, info.getRowIndex() + info.getRowSpan() - 1);
      right = Math.max(right, info.getColIndex() + info.getColSpan() - 1);
    }
    if (infos.size() < 2)
      return null;
    // Every slot of the rectangle must belong to one of the cells.
    for (int row = top; row <= bottom; row++)
    {
      for (int col = left; col <= right; col++)
      {
        TableCellInfo<Node> slot = grid.getTableCellInfoAt(row, col);
        // Cells match by their starting slot's info; cells at (0,0) and (1,1) leave (0,1)
        // uncovered, so they fail.
        if (slot == null || !infos.contains(slot.getBaseTableCellInfo()))
          return null;
      }
    }
    return new int[] { top, left, bottom, right };
  }

  /**
   * Splits a spanning cell back into single cells: the cell keeps its place and content, new
   * empty cells fill the slots it covered.
   * @return true if the cell spanned anything
   */
  public static boolean splitCell(TableCellsInfo<Node> grid, Node cell)
  {
    TableCellInfo<Node> info = grid.getTableCellInfo(cell);
    if (info == null || info.getCellNode() != cell ||
        (info.getRowSpan() <= 1 && info.getColSpan() <= 1))
      return false;
    Element element = (Element)cell;
    String name = cell.getLocalName() != null ? cell.getLocalName() : cell.getNodeName();
    for (int row = info.getRowIndex(); row < info.getRowIndex() + info.getRowSpan(); row++)
    {
      Node rowNode = grid.getRowNodeAt(row);
      if (rowNode == null)
        continue;
      // In the cell's own row the new cells follow it directly; in lower rows they go before the
      // first cell that starts right of the span.
      Node ref = (row == info.getRowIndex()) ? cell.getNextSibling() :
                 firstCellFrom(grid, row, info.getColIndex() + info.getColSpan());
      // The cell keeps the first slot of its own row.
      int firstCol = (row == info.getRowIndex()) ? 1 : 0;
      for (int i = firstCol; i < info.getColSpan(); i++)
        rowNode.insertBefore(createLike(rowNode, name), ref);
    }
    element.removeAttribute("rowspan");
    element.removeAttribute("colspan");
    return true;
  }

  /**
   * @return the cell element that starts in the row at or after the column, or null (the row's
   *   end) - the place to insert a cell for that column
   */
  private static Node firstCellFrom(TableCellsInfo<Node> grid, int row, int col)
  {
    // Slots without a cell node of their own are skipped, since they give no element to insert
    // before.
    for (int c = Math.max(col, 0); c < grid.getColCount(row); c++)
    {
      TableCellInfo<Node> info = grid.getTableCellInfoAt(row, c);
      if (info != null && info.getCellNode() != null && info.getRowIndex() == row)
        return info.getCellNode();
    }
    return null;
  }

  /**
   * New cells are data cells, whatever the cell beside them is.
   */
  private static String cellName(TableCellInfo<Node> base)
  {
    return "td";
  }

  /**
   * Creates an element in the namespace and with the prefix of the given node.
   */
  private static Element createLike(Node like, String localName)
  {
    Document doc = like.getOwnerDocument();
    String prefix = like.getPrefix();
    String qName = (prefix != null && prefix.length() > 0) ? prefix + ":" + localName : localName;
    // A prefixed XHTML parent gives a name such as "h:td" in its namespace; an unprefixed one
    // gives a plain name.
    return doc.createElementNS(like.getNamespaceURI(), qName);
  }

  private static void setSpan(Element cell, String name, int value)
  {
    // 1 is the default span, so it is written as no attribute at all.
    if (value <= 1)
      cell.removeAttribute(name);
    else
      cell.setAttribute(name, String.valueOf(value));
  }
}
