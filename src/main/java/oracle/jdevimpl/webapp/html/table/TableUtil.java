package oracle.jdevimpl.webapp.html.table;

/**
 * Table helpers over the source DOM: the grid of a table, its rows, columns and groups, and
 * selecting rows and columns.
 */
public class TableUtil
{
  public TableUtil()
  {
  }
}
