package oracle.jdevimpl.webapp.editor.table;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Artificial grid representing total view region occupied by an html table element.
 */
public interface TableViewGrid
{
  /**
   * Return view (spanned) total columns for grid
   * @return Total columns
   */
  public int getTotalColumns();

  /**
   * Return view (spanned) total rows for grid
   * @return Total rows
   */
  public int getTotalRows();

  /**
   * Return true if the specified view column has a specified width (in pixels)
   */
  public boolean isColWidthInPixel(int col);

  /**
   * Return true if the specified view column has a specified width (in percentage)
   */
  public boolean isColWidthInPercentage(int col);

  /**
   * Return the column's width as a percentage of the table
   * The returned value is the width scaled from 0 to 100*/
  public int getColPercentage(int col);

  /**
   * Return the column's width in pixel.
   */
  public int getColWidth(int col);

  /**
   * Return the column's x position.
   */
  public int getColX(int col);

  /**
   * Table width minus extra spacing
   */
  public int getWidthMinusExtra();

  /**
   * Return the row's y position.
   */
  public int getRowY(int row);

  /**
   * Return the row's height
   */
  public int getRowHeight(int row);

  /**
   * Table bounds is defined by it's location and dimension.
   * {@link #getTableLocation()} and {@link #getTableWidth()} and
   * {@link #getTableHeight()} are methods that get the various
   * parts of this table's bounds, respectively.
   * @return Table bounds.
   */
  public Rectangle getTableBounds();

  /**
   * Returns table location
   * @return Table location
   */
  public Point getTableLocation();
  
  /**
   * Return the table's width
   */
  public int getTableWidth();

  /**
   * Return the table's height
   */
  public int getTableHeight();

  /**
   * Release this grid.
   */
  public void release();

}
