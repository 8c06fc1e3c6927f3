/*
 * Adapts a TableBox to the TableViewGrid interface by forwarding each column, row and geometry
 * query to the wrapped box. After release drops the box, toString reports "released", but every
 * forwarding method would dereference null, so none may be called.
 */
package oracle.jdevimpl.webapp.view;

import java.awt.Point;
import java.awt.Rectangle;

import oracle.jdevimpl.webapp.editor.table.TableViewGrid;
import oracle.jdevimpl.webapp.view.box.TableBox;

/**
 * This class is an implementation of the interface TableViewGrid. 
 * It wraps the methods of the interface around the methods of the
 * TableBox class.
 */
public class TableViewImpl implements TableViewGrid
{
  TableViewImpl(TableBox tableBox)
  {
    _mTableBox = tableBox;
  }

  public int getTotalColumns()
  {
    return _mTableBox.getTotalColumns();
  }
  public boolean isColWidthInPixel(int column)
  {
    return _mTableBox.isColWidthInPixel(column);
  }
  public boolean isColWidthInPercentage(int column)
  {
    return _mTableBox.isColWidthInPercentage(column);
  }
  public int getColPercentage(int column)
  {
    return _mTableBox.getColPercentage(column);
  }
  public int getColWidth(int column)
  {
    return _mTableBox.getColWidth(column);
  }
  public int getColX(int column)
  {
    // The grid's column x comes from the box's getColXValue.
    return _mTableBox.getColXValue(column);
  }
  public int getWidthMinusExtra()
  {
    return _mTableBox.getWidthMinusExtra();
  }
  
  public int getTotalRows()
  {
    return _mTableBox.getTotalRows();
  }
  public int getRowY(int row)
  {
    return _mTableBox.getRowY(row);
  }
  public int getRowHeight(int row)
  {
    return _mTableBox.getRowHeight(row);
  }
  
  public Point getTableLocation()
  {
    // Returns the table's absolute origin, not its position relative to its parent.
    return _mTableBox.getAbsOrigin(null);
  }
  public int getTableWidth()
  {
    return _mTableBox.getWidth();
  }
  public int getTableHeight()
  {
    return _mTableBox.getHeight();
  }
  public Rectangle getTableBounds()
  {
    // The bounds come from the box's absolute size rectangle.
    return _mTableBox.getAbsSize(null);
  }
  
  public void release()
  {
    _mTableBox = null;
  }
  
  /**
   * Lists every column and then every row; a one-column, one-row table gives "Columns:
   * [X=0,Width=50] , Rows: [Y=0,Height=20] ".
   */
  public String toString()
  {
    if (_mTableBox == null)
      return "released";
    
    StringBuffer cols = new StringBuffer("Columns: ");
    for (int i = 0; i < getTotalColumns(); i++)
    {
      int x = getColX(i);
      int w = getColWidth(i);
      
      cols.append("[X=");
      cols.append(x);
      cols.append(",Width=");
      cols.append(w);
      cols.append("] ");
    }
    
    StringBuffer rows = new StringBuffer("Rows: ");
    for (int i = 0; i < getTotalRows(); i++)
    {
      int y = getRowY(i);
      int h = getRowHeight(i);
      
      rows.append("[Y=");
      rows.append(y);
      rows.append(",Height=");
      rows.append(h);
      rows.append("] ");
    }
    
    return cols.toString() + ", " + rows.toString();
  }
  
  private TableBox _mTableBox;
}
