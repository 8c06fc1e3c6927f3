package oracle.jdevimpl.webapp.html.table;

/**
 * The table menu and the controller of its commands.
 */
public class TableIdeController
{
}
