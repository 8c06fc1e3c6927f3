package oracle.jdevimpl.webapp.html.table;

/**
 * A group of a column-based table's columns (a column group element) and its nested groups.
 * @param <T> the node type
 */
public class TableCellGroupInfo<T>
{
}
