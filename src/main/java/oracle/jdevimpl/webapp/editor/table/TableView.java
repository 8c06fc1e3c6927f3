package oracle.jdevimpl.webapp.editor.table;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Extend this class to provide a lightweight/snapshot view of the table view fragment
 * generated for a particular document type. A <code>TableView</code>
 * provides a way to query a table view as a whole.
 * 
 * This class should be used to provide a snapshot to the table view in question
 * through one of these queries:
 *  1. {@link #getBounds()}
 *  2. {@link #getRowDetails(int)}
 *  3. {@link #getColumnDetails(int)}
 *  4. {@link #getCellDetails(int, int)}
 */
public abstract class TableView
{
  /**
   * @return Rectangle occupied by the table
   */
  public abstract Rectangle getBounds();

  /**
   * Get row (area/geometry) information.
   * @param rowIndex
   * @return <code>Row</code> information, or null for an invalid query.
   */
  public abstract Row getRowDetails(int rowIndex);

  /**
   * Get the column (area/geometry) information.
   * @param columnIndex
   * @return <code>Column</code> information, or null for an invalid query.
   */
  public abstract Column getColumnDetails(int columnIndex);

  /**
   * Get the cell (area/geometry) information.
   * @param rowIndex
   * @param columnIndex
   * @return <code>Cell</code> information, or null for an invalid query.
   */
  public abstract Cell getCellDetails(int rowIndex, int columnIndex);
  
  /**
   * Bounds of an entire table row.
   */
  public static class Row extends Rectangle 
  {
    /**
     * Row is a Rectangle, so callers use its x, y, width and height directly. equals and hashCode
     * are inherited from Rectangle and ignore the percentage flag.
     */
    public Row(Rectangle r) {
      super(r);
    }

    public Row(int x, int y, int width, int height) {
      super(x, y, width, height);
    }

    public Row(int width, int height) {
      super(width, height);
    }

    public Row(Point p, Dimension d) {
      super(p, d);
    }

    public Row(Point p) {
      super(p);
    }

    public Row(Dimension d) {
      super(d);
    }

    /**
     * @param sizeInPercentage true or false
     */
    public void setSizeInPercentage(boolean sizeInPercentage)
    {
      // The flag only marks how the size was specified; it does not change the stored pixel
      // geometry.
      this.sizeInPercentage = sizeInPercentage;
    }

    /**
     * Return true if this row has defined it's 
     * measures a percentage.
     * @return true or false
     */
    public boolean isSizeInPercentage()
    {
      return sizeInPercentage;
    }

    /*
     * true if measures are in percentage, false for pixels (default)
     */
    private boolean sizeInPercentage;
  }
  
  /**
   * Bounds of an entire table column.
   */
  public static class Column extends Rectangle 
  {
    /**
     * Column mirrors Row: Rectangle geometry plus a percentage flag, and equality ignores the
     * flag.
     */
    public Column(Rectangle r) {
      super(r);
    }

    public Column(int x, int y, int width, int height) {
      super(x, y, width, height);
    }

    public Column(int width, int height) {
      super(width, height);
    }

    public Column(Point p, Dimension d) {
      super(p, d);
    }

    public Column(Point p) {
      super(p);
    }

    public Column(Dimension d) {
      super(d);
    }

    /**
     * @param sizeInPercentage true or false
     */
    public void setSizeInPercentage(boolean sizeInPercentage)
    {
      this.sizeInPercentage = sizeInPercentage;
    }

    /**
     * Return true if this column has defined it's 
     * measures a percentage.
     * @return true or false
     */
    public boolean isSizeInPercentage()
    {
      return sizeInPercentage;
    }

    /*
     * true if measures are in percentage, false for pixels (default)
     */
    private boolean sizeInPercentage;
  }
  
  /**
   * A cell that occupies some space. This cell may be spanning multiple rows and 
   * columns, otherwise only occupying one unit space (one row spanned and one column spanned).
   */
  public static class Cell extends Rectangle 
  {
    /**
     * Cell mirrors Row. A spanned cell's rectangle covers every row and column it spans.
     */
    public Cell(Rectangle r) {
      super(r);
    }

    public Cell(int x, int y, int width, int height) {
      super(x, y, width, height);
    }

    public Cell(int width, int height) {
      super(width, height);
    }

    public Cell(Point p, Dimension d) {
      super(p, d);
    }

    public Cell(Point p) {
      super(p);
    }

    public Cell(Dimension d) {
      super(d);
    }

    /**
     * @param sizeInPercentage true or false
     */
    public void setSizeInPercentage(boolean sizeInPercentage)
    {
      this.sizeInPercentage = sizeInPercentage;
    }

    /**
     * Return true if this cell has defined it's
     * measures a percentage.
     * @return true or false
     */
    public boolean isSizeInPercentage()
    {
      return sizeInPercentage;
    }

    /*
     * true if measures are in percentage, false for pixels (default)
     */
    private boolean sizeInPercentage;
  }
}
