package oracle.jdevimpl.webapp.common.datatransfer;

/**
 * Data transfer plug-in that carries table rows or columns.
 */
public class TableDataTransferPlugin
{
}
