/*
 * Provides the Table menu and runs its table-editing commands on the active XML view. The static
 * block registers the single controller with every table action, so the IDE calls update to enable
 * each one and handleEvent to run it. Both paths call findTarget, which maps the selection onto
 * the table's grid as a Target (the cells it covers and its row and column range), and isEnabled,
 * which checks that Target for the command. perform reads the Target under the view's read lock,
 * then lets apply edit the DOM inside one named transaction. That transaction is committed, or
 * rolled back if apply throws or the commit fails.
 */
package oracle.jdevimpl.webapp.html.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuManager;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;

/**
 * The table menu and the controller of its commands: insert rows above or below and columns
 * before or after the selected cell, delete its row or column or the whole table, merge the
 * selected cells, split a spanning cell. The commands work on the table that holds the selection
 * in the active view, each as one undoable transaction.
 */
public class TableIdeController implements Controller
{
  /**
   * Each id is looked up or created by its name through Ide.findOrCreateCmdID. TABLE_CMD_ID
   * belongs to the submenu itself and is never run by handleEvent.
   */
  public static final int TABLE_CMD_ID = Ide.findOrCreateCmdID("ve.html.table");
  public static final int INSERT_ROW_ABOVE_CMD_ID =
    Ide.findOrCreateCmdID("ve.html.table.insert-row-above");
  public static final int INSERT_ROW_BELOW_CMD_ID =
    Ide.findOrCreateCmdID("ve.html.table.insert-row-below");
  public static final int INSERT_COLUMN_BEFORE_CMD_ID =
    Ide.findOrCreateCmdID("ve.html.table.insert-column-before");
  public static final int INSERT_COLUMN_AFTER_CMD_ID =
    Ide.findOrCreateCmdID("ve.html.table.insert-column-after");
  public static final int DELETE_ROW_CMD_ID = Ide.findOrCreateCmdID("ve.html.table.delete-row");
  public static final int DELETE_COLUMN_CMD_ID =
    Ide.findOrCreateCmdID("ve.html.table.delete-column");
  public static final int MERGE_CELLS_CMD_ID = Ide.findOrCreateCmdID("ve.html.table.merge");
  public static final int SPLIT_CELL_CMD_ID = Ide.findOrCreateCmdID("ve.html.table.split");
  public static final int DELETE_TABLE_CMD_ID =
    Ide.findOrCreateCmdID("ve.html.table.delete-table");

  /**
   * Static fields initialise in the order written, so these actions exist before _sItemActions
   * gathers them and before the static block at the end registers the controller.
   */
  public static final IdeAction TableAction = getAction(TABLE_CMD_ID, HtmlArb.TABLE_MENU);
  public static final IdeAction InsertRowAboveAction =
    getAction(INSERT_ROW_ABOVE_CMD_ID, HtmlArb.TABLE_INSERT_ROW_ABOVE);
  public static final IdeAction InsertRowBelowAction =
    getAction(INSERT_ROW_BELOW_CMD_ID, HtmlArb.TABLE_INSERT_ROW_BELOW);
  public static final IdeAction InsertColumnBeforeAction =
    getAction(INSERT_COLUMN_BEFORE_CMD_ID, HtmlArb.TABLE_INSERT_COLUMN_BEFORE);
  public static final IdeAction InsertColumnAfterAction =
    getAction(INSERT_COLUMN_AFTER_CMD_ID, HtmlArb.TABLE_INSERT_COLUMN_AFTER);
  public static final IdeAction DeleteRowAction =
    getAction(DELETE_ROW_CMD_ID, HtmlArb.TABLE_DELETE_ROW);
  public static final IdeAction DeleteColumnAction =
    getAction(DELETE_COLUMN_CMD_ID, HtmlArb.TABLE_DELETE_COLUMN);
  public static final IdeAction MergeCellsAction =
    getAction(MERGE_CELLS_CMD_ID, HtmlArb.TABLE_MERGE_CELLS);
  public static final IdeAction SplitCellAction =
    getAction(SPLIT_CELL_CMD_ID, HtmlArb.TABLE_SPLIT_CELL);
  public static final IdeAction DeleteTableAction =
    getAction(DELETE_TABLE_CMD_ID, HtmlArb.TABLE_DELETE_TABLE);

  /**
   * The index order fixes the menu sections in buildMenu, which splits at indices 4 and 6.
   * isTableCommand also scans this array to recognise a command.
   */
  private static final IdeAction[] _sItemActions = {
    InsertRowAboveAction, InsertRowBelowAction, InsertColumnBeforeAction,
    InsertColumnAfterAction, DeleteRowAction, DeleteColumnAction, MergeCellsAction,
    SplitCellAction, DeleteTableAction };

  private static IdeAction getAction(int cmdId, int labelId)
  {
    String label = HtmlArb.getString(labelId);
    return EditorKeys.getAction(cmdId, label, HtmlArb.getMnemonic(labelId), null, -1, null,
                                false, null, null);
  }

  public static TableIdeController getInstance()
  {
    return _sInstance;
  }

  /**
   * Builds the Table menu. The context menu and the dynamic (Design) menu each get their own
   * menu, built once.
   * @param contextMenu true for the context menu
   */
  public static synchronized JMenu buildMenu(MenuManager mgr, boolean contextMenu)
  {
    // The menu is cached per kind, so a later call returns the first menu built even if it passes
    // another MenuManager. The synchronized modifier keeps two callers from building the same menu
    // twice.
    JMenu menu = contextMenu ? _sContextMenu : _sDynamicMenu;
    if (menu != null)
      return menu;
    if (mgr != null)
      menu = mgr.createSubMenu(HtmlArb.getString(HtmlArb.TABLE_MENU),
                               HtmlArb.getMnemonic(HtmlArb.TABLE_MENU), 101.0f);
    else
      menu = new JMenu();
    menu.setAction(TableAction);
    // Worked weights: items 0 to 3 get 1.00 to 1.03, items 4 and 5 get 2.04 and 2.05, and items 6
    // to 8 get 3.06 to 3.08. The section weight passed to add is 1, 2 or 3.
    float weight = 1.0f;
    for (int i = 0; i < _sItemActions.length; i++)
    {
      // Insert, delete and cell commands form three sections.
      if (i == 4 || i == 6)
        weight += 1.0f;
      if (mgr != null)
        mgr.add(mgr.createMenuItem(_sItemActions[i], weight + i * 0.01f), menu, weight);
      else
        menu.add(_sItemActions[i]);
    }
    if (contextMenu)
      _sContextMenu = menu;
    else
      _sDynamicMenu = menu;
    return menu;
  }

  /**
   * Returns false for commands it does not own so other controllers can handle them. For
   * TABLE_CMD_ID, isEnabled falls through to true, so the submenu is enabled exactly when the
   * selection is in a table of a writable view.
   */
  public boolean update(IdeAction action, Context context)
  {
    int cmdId = action.getCommandId();
    if (!isTableCommand(cmdId))
      return false;
    XmlView view = getView(context);
    boolean enabled = false;
    if (view != null)
    {
      // findTarget walks the DOM and builds the grid, so it runs under the read lock. The lock is
      // released even if it throws.
      view.acquireReadLock();
      try
      {
        Target target = findTarget(view);
        enabled = target != null && !view.isReadOnly() && isEnabled(cmdId, target);
      }
      finally
      {
        view.releaseReadLock();
      }
    }
    action.setEnabled(enabled);
    return true;
  }

  public boolean handleEvent(IdeAction action, Context context)
  {
    int cmdId = action.getCommandId();
    // The Table id only opens the submenu and has nothing to perform.
    if (!isTableCommand(cmdId) || cmdId == TABLE_CMD_ID)
      return false;
    XmlView view = getView(context);
    if (view == null)
      return false;
    return perform(view, cmdId);
  }

  /**
   * Runs a table command on the selection of the view as one transaction.
   * @return true if the table changed
   */
  public boolean perform(XmlView view, int cmdId)
  {
    Target target;
    // The Target is read under the read lock, which is released before the transaction starts.
    view.acquireReadLock();
    try
    {
      target = findTarget(view);
    }
    finally
    {
      view.releaseReadLock();
    }
    // perform is public and can run without a prior update, so the enabling check is repeated here
    // on the fresh Target.
    if (target == null || !isEnabled(cmdId, target))
      return false;

    boolean ok = false;
    view.startTransaction(HtmlArb.getString(labelOf(cmdId)));
    try
    {
      // apply returns the node to select after the edit, or null to leave the selection as it is.
      Node select = apply(cmdId, target);
      if (select != null)
        XmlDomUtils.setSelection(view, select);
      view.commitTransaction();
      ok = true;
    }
    catch (XmlCommitException e)
    {
      // A failed commit leaves ok false, so the finally block rolls back and perform returns
      // false.
      e.printStackTrace();
    }
    finally
    {
      if (!ok)
        view.rollbackTransaction();
    }
    return ok;
  }

  private static Node apply(int cmdId, Target t)
  {
    TableCellsInfo<Node> grid = t.grid;
    // Row inserts anchor on the first covered row when inserting above and on the last when
    // inserting below. lastRow includes row spans: a cell at row 2 with rowspan 3 gives lastRow 4,
    // so the new row goes after row 4.
    if (cmdId == INSERT_ROW_ABOVE_CMD_ID || cmdId == INSERT_ROW_BELOW_CMD_ID)
    {
      boolean before = cmdId == INSERT_ROW_ABOVE_CMD_ID;
      // A column-based grid has no row indexes, so row and column inserts there both go through
      // insertGroup, placed relative to the selected node.
      if (grid.getType() == TableCellsInfo.Type.COLUMN_BASED)
        return TableEditor.insertGroup(t.resolver, grid.getTableNode(), t.node, 1, before);
      return TableEditor.insertRows(grid, before ? t.firstRow : t.lastRow, 1, before);
    }
    if (cmdId == INSERT_COLUMN_BEFORE_CMD_ID || cmdId == INSERT_COLUMN_AFTER_CMD_ID)
    {
      boolean before = cmdId == INSERT_COLUMN_BEFORE_CMD_ID;
      if (grid.getType() == TableCellsInfo.Type.COLUMN_BASED)
        return TableEditor.insertGroup(t.resolver, grid.getTableNode(), t.node, 1, before);
      return TableEditor.insertColumn(grid, before ? t.firstCol : t.lastCol, before);
    }
    if (cmdId == DELETE_ROW_CMD_ID)
    {
      TableEditor.deleteRows(grid, t.firstRow, t.lastRow);
      return null;
    }
    if (cmdId == DELETE_COLUMN_CMD_ID)
    {
      // Each deletion changes the table, so the grid is rebuilt before every column. Going from
      // the last column down keeps the lower indexes valid; for columns 1 to 3 it deletes 3, then
      // 2, then 1.
      for (int col = t.lastCol; col >= t.firstCol; col--)
        TableEditor.deleteColumn(TableUtil.getTableCellsInfo(t.resolver, grid.getTableNode()),
                                 col);
      return null;
    }
    if (cmdId == MERGE_CELLS_CMD_ID)
      return TableEditor.mergeCells(grid, t.cells);
    if (cmdId == SPLIT_CELL_CMD_ID)
    {
      // isEnabled lets split run only with exactly one cell. The cell stays selected only if
      // splitCell reports a change.
      Node cell = t.cells.get(0);
      return TableEditor.splitCell(grid, cell) ? cell : null;
    }
    if (cmdId == DELETE_TABLE_CMD_ID)
    {
      Node table = grid.getTableNode();
      // The table is detached from its parent, and with nothing left to select apply returns null.
      table.getParentNode().removeChild(table);
      return null;
    }
    return null;
  }

  private static boolean isEnabled(int cmdId, Target t)
  {
    // Merging is offered only on row-based grids.
    if (cmdId == MERGE_CELLS_CMD_ID)
      return t.grid.getType() == TableCellsInfo.Type.ROW_BASED &&
             TableEditor.canMergeCells(t.grid, t.cells);
    if (cmdId == SPLIT_CELL_CMD_ID)
    {
      if (t.cells.size() != 1)
        return false;
      TableCellInfo<Node> info = t.grid.getTableCellInfo(t.cells.get(0));
      // Split needs a cell spanning more than one row or column.
      return info != null && (info.getRowSpan() > 1 || info.getColSpan() > 1);
    }
    if (cmdId == DELETE_ROW_CMD_ID || cmdId == INSERT_ROW_ABOVE_CMD_ID ||
        cmdId == INSERT_ROW_BELOW_CMD_ID)
      return t.firstRow >= 0 || t.grid.getType() == TableCellsInfo.Type.COLUMN_BASED;
    if (cmdId == DELETE_COLUMN_CMD_ID || cmdId == INSERT_COLUMN_BEFORE_CMD_ID ||
        cmdId == INSERT_COLUMN_AFTER_CMD_ID)
      return t.firstCol >= 0;
    // Delete Table and the submenu id need only a Target.
    return true;
  }

  /**
   * The table the selection is in, and the rows, columns and cells it covers.
   */
  private static final class Target
  {
    /**
     * node is the first selected node and anchors column-based inserts. cells holds each covered
     * cell once, in selection order. An index of -1 means no row or column was found.
     */
    WebAppMetadataResolver resolver;
    TableCellsInfo<Node> grid;
    Node node;
    List<Node> cells = new ArrayList<Node>();
    int firstRow = -1, lastRow = -1, firstCol = -1, lastCol = -1;
  }

  private static Target findTarget(XmlView view)
  {
    XmlMetadataResolver mdr = view.getXmlMetadataResolver();
    if (!(mdr instanceof WebAppMetadataResolver))
      return null;
    WebAppMetadataResolver resolver = (WebAppMetadataResolver)mdr;
    XmlDomUtils.SelectionState state = XmlDomUtils.analyzeSelection(view.getSelection());
    List<Node> nodes = new ArrayList<Node>();
    // Explicit node selection comes first, then the cursor's container, then the start of a range.
    if (state.nodes != null && !state.nodes.isEmpty())
      nodes.addAll(state.nodes);
    else if (state.cursor != null)
      nodes.add(state.cursor.getContainerNode());
    else if (state.range != null)
      nodes.add(state.range.getStart().getContainerNode());
    if (nodes.isEmpty() || nodes.get(0) == null)
      return null;

    Node table = TableUtil.findTable(resolver, nodes.get(0));
    if (table == null)
      return null;
    Target t = new Target();
    t.resolver = resolver;
    t.node = nodes.get(0);
    t.grid = TableUtil.getTableCellsInfo(resolver, table);
    // Whole columns (the cells that start in them) end at their own last column, not where a
    // cell of them spans to.
    TableSelectionData data =
      TableSelectionData.createTableSelectionData(resolver, nodes.toArray(new Node[0]));
    boolean columns = data != null && data.areColumns();
    for (Node node : nodes)
    {
      // Every node must lie in the same nearest table as the first, compared by identity. A node
      // in a nested or different table makes the whole Target null.
      if (TableUtil.findTable(resolver, node) != table)
        return null;
      TableCellInfo<Node> info = t.grid.getTableCellInfo(node);
      int row = t.grid.getRowIndex(node);
      int col = t.grid.getColIndex(node);
      // Several selected nodes can map to the same cell, so contains keeps each cell once.
      if (info != null && !t.cells.contains(info.getCellNode()))
        t.cells.add(info.getCellNode());
      // A cell at row 1 with rowspan 2 extends the range to row 2.
      int lastRow = (info != null) ? info.getRowIndex() + info.getRowSpan() - 1 : row;
      // A cell at column 1 with colspan 3 gives lastCol 3, but only 1 when whole columns are
      // selected.
      int lastCol = (info != null && !columns) ? info.getColIndex() + info.getColSpan() - 1 : col;
      if (row >= 0)
      {
        // -1 marks "not yet seen", so the first index found is taken as it is rather than compared
        // with -1.
        t.firstRow = (t.firstRow < 0) ? row : Math.min(t.firstRow, row);
        t.lastRow = Math.max(t.lastRow, lastRow);
      }
      if (col >= 0)
      {
        t.firstCol = (t.firstCol < 0) ? col : Math.min(t.firstCol, col);
        t.lastCol = Math.max(t.lastCol, lastCol);
      }
    }
    return t;
  }

  private static XmlView getView(Context context)
  {
    if (context == null)
      return null;
    JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);
    // With no XML context for the IDE context there is no view, and the callers then disable or
    // decline the command.
    return (xmlContext != null) ? xmlContext.getActiveView() : null;
  }

  private static boolean isTableCommand(int cmdId)
  {
    if (cmdId == TABLE_CMD_ID)
      return true;
    for (IdeAction action : _sItemActions)
    {
      if (action.getCommandId() == cmdId)
        return true;
    }
    return false;
  }

  private static int labelOf(int cmdId)
  {
    if (cmdId == INSERT_ROW_ABOVE_CMD_ID) return HtmlArb.TABLE_INSERT_ROW_ABOVE;
    if (cmdId == INSERT_ROW_BELOW_CMD_ID) return HtmlArb.TABLE_INSERT_ROW_BELOW;
    if (cmdId == INSERT_COLUMN_BEFORE_CMD_ID) return HtmlArb.TABLE_INSERT_COLUMN_BEFORE;
    if (cmdId == INSERT_COLUMN_AFTER_CMD_ID) return HtmlArb.TABLE_INSERT_COLUMN_AFTER;
    if (cmdId == DELETE_ROW_CMD_ID) return HtmlArb.TABLE_DELETE_ROW;
    if (cmdId == DELETE_COLUMN_CMD_ID) return HtmlArb.TABLE_DELETE_COLUMN;
    if (cmdId == MERGE_CELLS_CMD_ID) return HtmlArb.TABLE_MERGE_CELLS;
    if (cmdId == SPLIT_CELL_CMD_ID) return HtmlArb.TABLE_SPLIT_CELL;
    // Any id not listed above gets the Delete Table label.
    return HtmlArb.TABLE_DELETE_TABLE;
  }

  private TableIdeController()
  {
  }

  /**
   * This is declared before the static block, so it is already built when the block registers it.
   */
  private static final TableIdeController _sInstance = new TableIdeController();

  private static JMenu _sContextMenu;
  private static JMenu _sDynamicMenu;

  /**
   * Registering with every action makes the IDE route update and handleEvent for these commands to
   * this controller.
   */
  static
  {
    TableAction.addController(_sInstance);
    for (IdeAction action : _sItemActions)
      action.addController(_sInstance);
  }
}
