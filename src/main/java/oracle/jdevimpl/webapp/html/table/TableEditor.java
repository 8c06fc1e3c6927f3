package oracle.jdevimpl.webapp.html.table;

/**
 * The table edits: insert and delete rows and columns, merge and split cells.
 */
public final class TableEditor
{
  private TableEditor()
  {
  }
}
