package oracle.jdevimpl.webapp.editor.table;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import oracle.jdevimpl.webapp.html.table.TableCellInfo;
import oracle.jdevimpl.webapp.html.table.TableCellsInfo;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Utility class which builds a <code>TableView</code> fragment snapshot given
 * a view table generated from an html table node. The default implementation is such
 * that it makes no assumption on whether the view table is actually a view
 * representation of an html table node.
 */
public class DefaultTableView extends TableView
{
  /**
   * Creates a <code>DefaultTableView</code> with a view table grid and view table
   * units instances representing an html table node generated view table.
   * @param tableViewGrid
   * A view grid
   * @param viewTableUnits
   * A view table units.
   */
  public DefaultTableView(
    final TableViewGrid tableViewGrid,
    final TableCellsInfo<ONode> viewTableUnits)
  {
    // The grid and cell model are kept by reference; this view reads from them lazily and caches
    // the results, so it is only a snapshot if neither changes afterwards.
    m_TableViewGrid = tableViewGrid;
    m_ViewTableModel = viewTableUnits;
  }

  /**
   * Returns view grid instance that was given when this object was created.
   * @return
   * The view grid
   */
  protected final TableViewGrid getGrid()
  {
    return m_TableViewGrid;
  }

  /**
   * Returns view table units instance that was given when this object was created.
   * @return
   * The view table units.
   */
  protected final TableCellsInfo<ONode> getViewTableModel()
  {
    return m_ViewTableModel;
  }

  /**
   * The bounds come straight from the grid on every call and are never cached.
   */
  @Override
  public Rectangle getBounds()
  {
    return m_TableViewGrid.getTableBounds();
  }

  /**
   * Results are cached per view row index for the life of this object and never invalidated. A
   * null result (index out of range) is not cached, so it is recomputed on every call.
   */
  @Override
  public final Row getRowDetails(int rowIndex)
  {
    // Attempt to retrieve previously calculated and cached value
    Row viewRow = m_RowRegions.get(rowIndex);

    if (viewRow == null)
    {
      // Subclasses may map view indices onto grid indices; the default mapping is the identity.
      int gridRowIndex = getGridRowIndex(rowIndex);
      if (gridRowIndex >= 0 && gridRowIndex < m_TableViewGrid.getTotalRows())
      {
        viewRow = createRowView(gridRowIndex);

        m_RowRegions.put(rowIndex, viewRow);
      }
    }

    return viewRow;
  }

  /**
   * Cached per view column index like rows; out-of-range indices return null and are not cached.
   */
  @Override
  public final Column getColumnDetails(int columnIndex)
  {
    // Attempt to retrieve previously calculated and cached value
    Column viewColumn = m_ColumnRegions.get(columnIndex);

    if (viewColumn == null)
    {
      int gridColumnIndex = getGridColumnIndex(columnIndex);
      if (gridColumnIndex >= 0 && gridColumnIndex < m_TableViewGrid.getTotalColumns())
      {
        viewColumn = createColumnView(gridColumnIndex);

        m_ColumnRegions.put(columnIndex, viewColumn);
      }
    }

    return viewColumn;
  }

  /**
   * Two-level cache: view row index, then view column index. The per-row map is created even when
   * no cell is found, so an empty entry may remain.
   */
  @Override
  public final Cell getCellDetails(
    final int rowIndex,
    final int columnIndex)
  {
    Map<Integer, Cell> rowMap = m_CellRegions.get(rowIndex);

    if (rowMap == null)
    {
      rowMap = new HashMap<Integer, Cell>();

      // Cache row (values) for future use
      m_CellRegions.put(rowIndex, rowMap);
    }

    // Attempt to retrieve previously calculated and cached value
    Cell viewCell = rowMap.get(columnIndex);

    // Only non-null cells are cached; a slot with no cell info is looked up again on every call.
    if (viewCell == null)
    {
      // Attempt to use the provided view index
      Location cellLocation = getGridCellLocation(rowIndex, columnIndex);

      if (cellLocation != null)
      {
        viewCell = createCellView(cellLocation);

        // Cache value for future use
        rowMap.put(columnIndex, viewCell);
      }
    }

    return viewCell;
  }

  /**
   * Returns default view row instance for grid row index.
   * @param rowViewIndex
   * A view grid row index
   * @return
   * View row instance
   */
  protected Row createRowView(int rowViewIndex)
  {
    // A row always starts at x 0 and takes the full table width, whatever the columns are.
    int x = 0;
    int y = m_TableViewGrid.getRowY(rowViewIndex);
    int width = m_TableViewGrid.getTableWidth();
    int height = m_TableViewGrid.getRowHeight(rowViewIndex);

    return new Row(x, y, width, height);
  }

  /**
   * Returns default grid row index for row index
   * @param rowIndex
   * The view row index
   * @return
   * Grid row index
   */
  protected int getGridRowIndex(int rowIndex)
  {
    return rowIndex;
  }

  /**
   * Returns default view column instance for grid column index.
   * @param gridColumnIndex
   * A view grid column index
   * @return
   * View column instance
   */
  protected Column createColumnView(int gridColumnIndex)
  {
    int x = m_TableViewGrid.getColX(gridColumnIndex);
    int y = 0;
    int width = m_TableViewGrid.getColWidth(gridColumnIndex);
    int height = m_TableViewGrid.getTableHeight();

    Column column = new Column(x, y, width, height);

    // Only columns carry the percentage flag from the grid; rows and cells keep the default of
    // false.
    column.setSizeInPercentage(m_TableViewGrid.isColWidthInPercentage(gridColumnIndex));

    return column;
  }

  /**
   * Returns default grid column index for the give column index
   * @param columnIndex
   * View column index
   * @return
   * A grid column index
   */
  protected int getGridColumnIndex(int columnIndex)
  {
    return columnIndex;
  }

  /**
   * Returns default view cell instance for grid cell location.
   * @param cellLocation
   * grid cell location
   * @return
   * Cell view instance
   */
  protected Cell createCellView(Location cellLocation)
  {
    int x = m_TableViewGrid.getColX(cellLocation.column);
    int y = m_TableViewGrid.getRowY(cellLocation.row);

    // Spans are read at the base location, which is where the spanning cell's info sits.
    int columnSpan = getColumnSpan(cellLocation.row, cellLocation.column);
    int rowSpan = getRowSpan(cellLocation.row, cellLocation.column);
    int width, height;

    if (columnSpan == 1)
    {
      width = m_TableViewGrid.getColWidth(cellLocation.column);
    }
    else
    {
      // Width runs from this column's x to the right edge of the last spanned column, so spacing
      // between columns is included. Example: column 2 with span 3, colX(2)=100, colX(4)=220,
      // colWidth(4)=50 gives 220+50-100 = 170.
      width = m_TableViewGrid.getColWidth(cellLocation.column + columnSpan - 1) +
              m_TableViewGrid.getColX(cellLocation.column + columnSpan - 1) - x;
    }

    if (rowSpan == 1)
    {
      height = m_TableViewGrid.getRowHeight(cellLocation.row);
    }
    else
    {
      // Height runs from this row's y to the bottom edge of the last spanned row, the same way as
      // width.
      height = m_TableViewGrid.getRowHeight(cellLocation.row + rowSpan - 1) +
               m_TableViewGrid.getRowY(cellLocation.row + rowSpan - 1) - y;
    }

    return new Cell(x, y, width, height);
  }

  /**
   * Returns default location for table view index
   * @param rowIndex View row index
   * @param columnIndex View column index
   * @return
   * Null or base grid cell location
   */
  protected Location getGridCellLocation(int rowIndex, int columnIndex)
  {
    rowIndex = getGridRowIndex(rowIndex);
    columnIndex = getGridColumnIndex(columnIndex);

    // Both indices are already translated to grid indices before the model lookup.
    TableCellInfo<ONode> viewCell = m_ViewTableModel.getTableCellInfoAt(rowIndex, columnIndex);
    if (viewCell != null)
    {
      Location location = new Location(viewCell.getBaseRowIndex(), viewCell.getBaseColIndex());

      return location;
    }

    return null;
  }

  /**
   * Returns the number of rows a cell spans.
   * @param gridRowIndex
   * Grid row index
   * @param gridColumnIndex
   * Grid column index
   * @return
   * default row span
   */
  protected int getRowSpan(int gridRowIndex, int gridColumnIndex)
  {
    TableCellInfo<ONode> viewCell = m_ViewTableModel.getTableCellInfoAt(gridRowIndex, gridColumnIndex);
    if (viewCell != null)
    {
      return viewCell.getRowSpan();
    }

    // No cell info at this slot is treated as an unspanned cell.
    return 1;
  }

  /**
   * Returns the number of columns a cell spans.
   * @param gridRowIndex
   * Grid row index
   * @param gridColumnIndex
   * Grid column index
   * @return
   * default column span
   */
  protected int getColumnSpan(int gridRowIndex, int gridColumnIndex)
  {
    TableCellInfo<ONode> viewCell = m_ViewTableModel.getTableCellInfoAt(gridRowIndex, gridColumnIndex);
    if (viewCell != null)
    {
      return viewCell.getColSpan();
    }

    return 1;
  }

  /**
   * Base grid row and column indices of a cell.
   */
  protected static final class Location
  {
    /**
     * Create instance
     * @param baseRowIndex Base grid row index
     * @param baseColIndex Base grid column index
     */
    protected Location(
      final int baseRowIndex,
      final int baseColIndex)
    {
      this.row = baseRowIndex;
      this.column = baseColIndex;
    }

    /**
     * Grid row index
     */
    public final int row;
    /**
     * Grid column index
     */
    public final int column;
  }

  private final TableViewGrid m_TableViewGrid;

  private final TableCellsInfo<ONode> m_ViewTableModel;

  private Map<Integer, Row> m_RowRegions = new HashMap<Integer, Row>();
  private Map<Integer, Column> m_ColumnRegions = new HashMap<Integer, Column>();
  private Map<Integer, Map<Integer, Cell>> m_CellRegions = new HashMap<Integer, Map<Integer, Cell>>();
}
