/*
 * Tracks one table cell slot: row and column span counts, a NONE, FROM or INTO status for each
 * axis, and a reference to another CellInfo set through setSpanningCellInfo. All state changes go
 * through package-level setters, so only code in this package can alter a record.
 */
package oracle.jdevimpl.webapp.view.box;

public class CellInfo
{

  public static final int COL_SPANNING_NONE = 0;
  public static final int COL_SPANNING_FROM = 1;
  public static final int COL_SPANNING_INTO = 2;

  public static final int ROW_SPANNING_NONE = 0;
  public static final int ROW_SPANNING_FROM = 1;
  public static final int ROW_SPANNING_INTO = 2;

  private int _mColStatus;
  private int _mRowStatus;
  private CellInfo _mSpanningCellInfo;
  private int _mColSpan;
  private int _mRowSpan;

  public CellInfo()
  {
    // Starting from clear makes a new record identical to a reset one: spans of 1, both statuses
    // NONE, and no linked cell.
    clear();
  }

  /**
   * Lets a record be reused; the linked CellInfo is only dropped, and its own state is left as it
   * was.
   */
  void clear()
  {
    _mRowSpan = 1;
    _mColSpan = 1;
    _mColStatus = COL_SPANNING_NONE;
    _mRowStatus = ROW_SPANNING_NONE;
    _mSpanningCellInfo = null;
  }

  int getColStatus()
  {
    return _mColStatus;
  }

  int getRowStatus()
  {
    return _mRowStatus;
  }

  boolean isRowStatusNone()
  {
    return _mRowStatus == ROW_SPANNING_NONE;
  }

  void setRowColStatus(int rowStatus, int colStatus)
  {
    _mRowStatus = rowStatus;
    _mColStatus = colStatus;
  }

  void setRowStatus(int rowStatus)
  {
    _mRowStatus = rowStatus;
  }

  void setColStatus(int colStatus)
  {
    _mColStatus = colStatus;
  }

  void setRowColSpan(int rowSpan, int colSpan)
  {
    _mRowSpan = rowSpan;
    _mColSpan = colSpan;
  }

  void setSpanningCellInfo(CellInfo spanningCellInfo)
  {
    _mSpanningCellInfo = spanningCellInfo;
  }

  CellInfo getSpanningCellInfo()
  {
    return _mSpanningCellInfo;
  }

  int getRowSpan()
  {
    return _mRowSpan;
  }

  int getColSpan()
  {
    return _mColSpan;
  }
    
}
