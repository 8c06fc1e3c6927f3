package oracle.jdevimpl.webapp.html.table;

/**
 * What a selection in a table covers: whole rows, whole columns, and its first cell.
 */
public class TableSelectionData
{
}
