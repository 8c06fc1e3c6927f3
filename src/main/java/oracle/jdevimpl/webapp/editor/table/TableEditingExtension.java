package oracle.jdevimpl.webapp.editor.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.ide.util.Assert;
import oracle.javatools.util.Pair;
import oracle.jdeveloper.layout.designer.layer.DefaultLayer;
import oracle.jdeveloper.layout.designer.layer.DefaultLayerRegion;
import oracle.jdeveloper.layout.designer.layer.LayerConstants;
import oracle.jdeveloper.layout.designer.layer.LayerManager;
import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.common.html.ImageUtils;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.WebAppEditorMetadataResolver;
import oracle.jdevimpl.webapp.editor.html.table.ColumnBasedTablePositionHandleProvider;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.html.table.TableCellInfo;
import oracle.jdevimpl.webapp.html.table.TableCellsInfo;
import oracle.jdevimpl.webapp.html.table.TableSelectionData;
import oracle.jdevimpl.webapp.html.table.TableUtil;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.resource.VisualEditorArb;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;
import oracle.jdevimpl.webapp.view.plugin.GroupBoundsPainter;
import oracle.jdevimpl.webapp.view.plugin.PositionPainter;
import oracle.jdevimpl.webapp.view.plugin.PositionPainterProvider;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

public class TableEditingExtension implements EditorExtension {
    private static Cursor COLUMN_RESIZE_CURSOR = null;
    private static Cursor ROW_RESIZE_CURSOR = null;
    private static Cursor SELECT_TABLE_CURSOR = null;
    private static Cursor SELECT_ROW_CURSOR = null;
    private static Cursor SELECT_COLUMN_CURSOR = null;

    /**
     * Each cursor is loaded lazily once. On failure the finally block stores the predefined
     * fallback cursor, so a failed load is not retried.
     */
    private static Cursor getColumnResizeCursor() {
        if (COLUMN_RESIZE_CURSOR == null) {
            Cursor cursor = null;
            try
            {
                cursor =
                        ImageUtils.createCustomCursor(
                                LayerManager.class.getResource(
                                        "/oracle/jdeveloper/layout/designer/" +
                                        "resource/images/colResize.gif"),
                                new Point(8, 8),
                                HtmlArb.getString(288));
            } catch (Exception exc) {
                // Ignore - We'll use a predefined cursor.
                Assert.println("Exception loading Visual Editor's Table Column " +
                        "resize cursor.");
                Assert.printStackTrace(exc);
                cursor = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
            }
            finally
            {
                COLUMN_RESIZE_CURSOR = cursor;
            }
        }
        return COLUMN_RESIZE_CURSOR;
    }

    private static Cursor getRowResizeCursor() {
        if (ROW_RESIZE_CURSOR == null) {
            Cursor cursor = null;
            try
            {
                cursor =
                        ImageUtils.createCustomCursor(
                                LayerManager.class.getResource(
                                        "/oracle/jdeveloper/layout/designer/" +
                                        "resource/images/rowResize.gif"),
                                new Point(8, 8),
                                HtmlArb.getString(289));
            } catch (Exception exc) {
                // Ignore - We'll use a predefined cursor.
                Assert.println("Exception loading Visual Editor's Table Row " +
                        "resize cursor.");
                Assert.printStackTrace(exc);
                cursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            }
            finally
            {
                ROW_RESIZE_CURSOR = cursor;
            }
        }
        return ROW_RESIZE_CURSOR;
    }

    private static Cursor getSelectTableCursor() {
        if (SELECT_TABLE_CURSOR == null) {
            Cursor cursor = null;
            try
            {
                cursor =
                        ImageUtils.createCustomCursor(TableEditingExtension.class.getResource(
                                "/oracle/jdevimpl/icons/images/j2ee/selTable.gif"),
                                new Point(10, 14),
                                HtmlArb.getString(290));
            } catch (Exception exc) {
                // Ignore - We'll use a predefined cursor.
                Assert.println("Exception loading Visual Editor's table handling" +
                        " cursors.");
                Assert.printStackTrace(exc);
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            }
            finally
            {
                SELECT_TABLE_CURSOR = cursor;
            }
        }

        return SELECT_TABLE_CURSOR;
    }

    private static Cursor getSelectRowCursor() {
        if (SELECT_ROW_CURSOR == null) {
            Cursor cursor = null;
            try
            {
                cursor =
                        ImageUtils.createCustomCursor(TableEditingExtension.class.getResource(
                                "/oracle/jdevimpl/icons/images/j2ee/selRow.gif"),
                                new Point(16, 8),
                                HtmlArb.getString(291));
            } catch (Exception exc) {
                // Ignore - We'll use a predefined cursor.
                Assert.println("Exception loading Visual Editor's table-row handling" +
                        " cursors.");
                Assert.printStackTrace(exc);
                cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            }
            finally
            {
                SELECT_ROW_CURSOR = cursor;
            }
        }

        return SELECT_ROW_CURSOR;
    }

    private static Cursor getSelectColumnCursor() {
        if (SELECT_COLUMN_CURSOR == null) {
            Cursor cursor = null;
            try
            {
                cursor =
                        ImageUtils.createCustomCursor(TableEditingExtension.class.getResource(
                                "/oracle/jdevimpl/icons/images/j2ee/selCol.gif"),
                                new Point(8, 16),
                                HtmlArb.getString(292));
            } catch (Exception exc) {
                // Ignore - We'll use a predefined cursor.
                Assert.println("Exception loading Visual Editor's table-column " +
                        "handling cursors.");
                Assert.printStackTrace(exc);
                cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            }
            finally
            {
                SELECT_COLUMN_CURSOR = cursor;
            }
        }

        return SELECT_COLUMN_CURSOR;
    }

    // The intent/size of the selection area:
    private static final int SELECTION_AREA_WIDTH = 4;

    /**
     * This layer index sits just below the tables layer index.
     */
    public static final float TABLE_HANDLING_LAYER_INDEX =
            LayerConstants.decrement(LayerConstants.TABLES_LAYER_INDEX);

    public static final String TABLE_HANDLING_LAYER_ID =
            "design.table.handling";

    /**
     * Registers the painter provider, the column handle provider and the tables layer with the
     * editor.
     */
    public void initExtension(Editor editor) {
        m_Editor = editor;

        // Register the painter for displaying grouped cells
        m_PainterProvider = new DataTablePainterProvider();
        m_Editor.getViewManager().getPositionManager().addPainterProvider(
                m_PainterProvider);

        ColumnBasedTablePositionHandleProvider columnHandleProvider =
            new ColumnBasedTablePositionHandleProvider(m_Editor);
        // Add the column based position handle provider
        m_Editor.getViewManager().getPositionHandleFactory().addProvider(
                columnHandleProvider);

        LayerManager layerManager = m_Editor.getLayerManager();
        layerManager.addLayer(m_TablesLayer);
    }

    /**
     * Only the painter provider is removed here. The column handle provider and the tables layer
     * stay registered.
     */
    public void releaseExtension(Editor editor) {
        m_Editor.getViewManager().getPositionManager().removePainterProvider(
                m_PainterProvider);
        m_PainterProvider = null;
        m_Editor = null;
    }

    // Mapping of nodes to group bounds painters for the corresponding nodes.
    // Needed because if there are multiple view positions for a dom node being painted, it
    // needs to have just one painter for the phantom table region that encloses all such
    // view positions. This is for display of columns and cells in "table-column" containers
    private Map<Node,GroupBoundsPainter> m_ColumnPainters = new HashMap<Node,GroupBoundsPainter>();

    private PositionPainter handleGetPainter(EditPosition viewPosition,
                                             PositionInfo positionInfo,
                                             PositionManager manager) {
        // Only positions with DOM-based rendering get a group painter. This early return also
        // makes the later !isDomPositionOn() branch unreachable.
        if (!positionInfo.isDomPositionOn())
            return null;
        Node targetNode = positionInfo.getRelatedDomNode();
        AbstractModel model = getModel();
        // The table lookup and column-key check read the DOM, so they run under the model's read
        // lock. The painter map is used after the lock is released.
        model.acquireReadLock();
        try {
            WebAppMetadataResolver resolver=(WebAppMetadataResolver)model.getXmlMetadataResolver();
            Node tableNode = TableUtil.findTable(resolver, targetNode);
            if (tableNode == null)
                return null;

            // Is this a direct column in the table ?
            Collection<XmlKey> columnKeys = TableUtil.getColumns(resolver, tableNode);
            // Only nodes that are direct columns of their enclosing table get a group painter.
            if (!columnKeys.contains(model.getNodeXmlKey(targetNode)))
                return null; // Not a direct column of the table.
        }
        finally {
            model.releaseReadLock();
        }

        // Install a group bounds painter for columns with several view positions
        if ((viewPosition.isOn() && positionInfo.getViewPositions().length > 1)

           &&

           ((positionInfo.isDomPositionOn())

           //Either the node has actual rendering DOM associated with it
           //Or the node does not have any rendering DOM, which would be
           //the case if the positionInfo is one of the "dummy" placeholder nodes
           //of the actual content (as used by TableCellHandler)
        ||
           (!positionInfo.isDomPositionOn() &&
            targetNode.getChildNodes().getLength() == 0))
        ) {
            GroupBoundsPainter columnPainter = m_ColumnPainters.get(targetNode);

            // A live painter for this node is shared by returning its group painter. A released
            // one is replaced with a fresh painter.
            if ((columnPainter != null) &&
                !columnPainter.isReleased()) {
                return columnPainter.getGroupPainter();
            } else {
                columnPainter = new GroupBoundsPainter();
                // Entries are replaced but never removed, so the map keeps one entry per column
                // node painted.
                m_ColumnPainters.put(targetNode,columnPainter);
                return columnPainter;
            }
        }
        return null;
    }

    private LayoutXmlView getModel() {
        return m_Editor.getXmlViewContext().getXmlView();
    }

    // ------- new selection support

    private void select(List<Node> nodes) throws XmlCommitException {
        AbstractModel model = getModel();
        model.startTransaction(new TransactionOptions(HtmlArb.getString(293), true));
        boolean ok = false;
        try {
            // If every node is already selected, the selection is left alone, so a control-click
            // on a selected item does not change it. The transaction is still committed.
            if (!nodes.isEmpty()) {
                boolean allSelected = true;
                for (Node node : nodes)
                    allSelected = (allSelected && model.getSelection().contains(node));
                if (!allSelected)
                    XmlDomUtils.setSelection(model, nodes);
            }
            model.commitTransaction();
            ok = true;
        } finally {
            // Roll back on any failure, including unchecked exceptions, so a transaction is never
            // left open on the model.
            if (!ok)
                model.rollbackTransaction();
        }
    }

    /**
     * A null table node means nothing is selected and the transaction is rolled back rather than
     * committed.
     */
    private void select(TableCellsInfo<Node> table) {
        AbstractModel model = getModel();
        boolean ok = false;
        model.startTransaction(new TransactionOptions(HtmlArb.getString(294),
                                                      true));
        try {
            if (table.getTableNode() != null) {
                select(Collections.singletonList(table.getTableNode()));
                model.commitTransaction();
                ok = true;
            }
        } catch (XmlCommitException xce) {
            // You should have caught this as an assertion failure!
        } finally {
            if (!ok)
                model.rollbackTransaction();
        }
    }

    private void selectRow(TableCellsInfo<Node> table, int rowIndex) {
        AbstractModel model = getModel();
        boolean ok = false;
        model.startTransaction(new TransactionOptions(HtmlArb.getString(295),
                                                      true));
        try {
            TableUtil.selectRow(model, table, rowIndex);
            model.commitTransaction();
            ok = true;
        } catch (XmlCommitException xce) {
            // You should have caught this as an assertion failure!
        } finally {
            if (!ok)
                model.rollbackTransaction();
        }
    }

    private void selectColumn(TableCellsInfo<Node> table, int columnIndex) {
        AbstractModel model = getModel();
        boolean ok = false;
        model.startTransaction(new TransactionOptions(HtmlArb.getString(296),
                                                      true));
        try {
            TableUtil.selectColumn(model, table, columnIndex);
            model.commitTransaction();
            ok = true;
        } catch (XmlCommitException xce) {
            // You should have caught this as an assertion failure!
        } finally {
            if (!ok)
                model.rollbackTransaction();
        }
    }

    private void setSelection(TableCellsInfo<Node> table) {
        // TODO - There are 3 ways that the table can be selected:
        // 1. Move the cursor to one end of the table and select until the other.
        //    This will depend on the type of table selected.
        // 1. Move the document cursor to the middle of one cell and select the
        //    table, rows or column.  You can then extend, etc.
        // 2. Select the table handle marks.
        // 3. Select the table from the object navigator.
        // For now, just do #3 for case #2.
        AbstractModel model = getModel();
        if (table.getTableNode() != null) {
            XmlDomUtils.setSelection(model, (Node)table.getTableNode());
        }
    }

    private void setRowSelection(TableCellsInfo<Node> table, int rowIndex) {
        AbstractModel model = getModel();
        boolean ok = false;
        model.startTransaction(new TransactionOptions(HtmlArb.getString(297),
                                                      true));
        try {
            TableUtil.setRowSelection(model, table, rowIndex);
            model.commitTransaction();
            ok = true;
        } catch (XmlCommitException xce) {
            // You should have caught this as an assertion failure!
        } finally {
            if (!ok)
                model.rollbackTransaction();
        }
    }

    private void setColumnSelection(TableCellsInfo<Node> table, int columnIndex) {
        AbstractModel model = getModel();
        boolean ok = false;
        model.startTransaction(new TransactionOptions(HtmlArb.getString(298),
                                                      true));
        try {
            TableUtil.setColumnSelection(model, table, columnIndex);
            model.commitTransaction();
            ok = true;
        } catch (XmlCommitException xce) {
            // You should have caught this as an assertion failure!
        } finally {
            if (!ok)
                model.rollbackTransaction();
        }
    }

    private void extendSelection(TableCellsInfo<Node> table) {
        setSelection(table); // just set the selection for these
    }

    private void extendRowSelection(TableCellsInfo<Node> table,
                                    int startRowIndex,
                                    TableView tableView, Point currentPoint) {
        // Find the row index to extend the selection to (rows lie relative to the table):
        currentPoint.translate(-tableView.getBounds().x, -tableView.getBounds().y);
        int rowIndex = -1;
        for (int row = 0; row < table.getRowCount(); ++row) {
            TableView.Row rowDetails = tableView.getRowDetails(row);
            if (rowDetails != null) {
                // Take the first row whose bottom is at or below the pointer. The else branch
                // remembers the last row above it, so a point past every row picks the last
                // visible row.
                if (currentPoint.y <= (rowDetails.y + rowDetails.height)) {
                    rowIndex = row;
                    break;
                } else if (currentPoint.y >= rowDetails.y) {
                    rowIndex = row; // assign and continue looking
                }
            }
        }

        // -1 means no row has view details, so the selection falls back to the row the drag
        // started from.
        if (rowIndex == -1) { // no row found - reset to just the one
            setRowSelection(table, startRowIndex);
        } else {
            // We have a valid row index, select from start row to our row index:
            int start = Math.min(rowIndex, startRowIndex);
            int end = Math.max(rowIndex, startRowIndex);

            // Select from next row to final row:
            AbstractModel model = getModel();
            boolean ok = false;
            model.startTransaction(new TransactionOptions(HtmlArb.getString(299),
                                                          true));
            try {
                // Select first row, then extend to others:
                TableUtil.setRowSelection(model, table, start);
                // The first row replaces the selection and the later rows are added to it, giving
                // a contiguous range from start to end inclusive.
                for (int row = start + 1; row <= end; ++row)
                    TableUtil.selectRow(model, table, row);
                model.commitTransaction();
                ok = true;
            } catch (XmlCommitException xce) {
                // You should have caught this as an assertion failure!
            } finally {
                if (!ok)
                    model.rollbackTransaction();
            }
        }
    }

    private void extendRowSelection(TableCellsInfo<Node> table, int rowIndex) {
        AbstractModel model = getModel();
        WebAppMetadataResolver resolver =
            (WebAppMetadataResolver)model.getXmlMetadataResolver();
        XmlDomUtils.SelectionState state =
            XmlDomUtils.analyzeSelection(model.getSelection());
        // Only a node selection can be extended. An empty selection, a caret or a text range
        // starts a new single-row selection instead.
        if (state.empty || state.cursor != null || state.range != null)
            setRowSelection(table, rowIndex); // Not an extendable selection.
        else {
            TableSelectionData tableSelection =
                TableSelectionData.createTableSelectionData(resolver,
                                                            state.nodes.toArray(new Node[state.nodes.size()]));
            // Extension applies only when the current selection is whole rows of this same table.
            // The table node is compared by identity.
            if (tableSelection == null ||
                tableSelection.getTableNode() != table.getTableNode() ||
                !tableSelection.areRows())
                setRowSelection(table, rowIndex); // Not an extendable selection for us.
            else {
                // We have a valid row selection - now start from that selected row
                // and select to this other one:
                int startRowIndex = tableSelection.getFirstCellRowIndex();
                int start = Math.min(rowIndex, startRowIndex);
                int end = Math.max(rowIndex, startRowIndex);

                // Select from next row to final row:
                boolean ok = false;
                model.startTransaction(new TransactionOptions(HtmlArb.getString(299),
                                                              true));
                try {
                    // Select first row, then extend to others:
                    TableUtil.setRowSelection(model, table, start);
                    for (int row = start + 1; row <= end; ++row)
                        TableUtil.selectRow(model, table, row);
                    model.commitTransaction();
                    ok = true;
                } catch (XmlCommitException xce) {
                    // You should have caught this as an assertion failure!
                } finally {
                    if (!ok)
                        model.rollbackTransaction();
                }
            }
        }
    }

    private void extendColumnSelection(TableCellsInfo<Node> table,
                                       int startColumnIndex,
                                       TableView tableView,
                                       Point currentPoint) {
        // Find the column index to extend the selection to (columns lie relative to the table):
        currentPoint.translate(-tableView.getBounds().x, -tableView.getBounds().y);
        int columnIndex = -1;
        for (int column = 0; column < table.getColCount(); ++column) {
            TableView.Column columnDetails = tableView.getColumnDetails(column);
            if (columnDetails != null) {
                // Take the first column whose right edge reaches the pointer, or else the last
                // column to the left of it.
                if (currentPoint.x <= (columnDetails.x + columnDetails.width)) {
                    columnIndex = column;
                    break;
                } else if (currentPoint.x >= columnDetails.x) {
                    columnIndex = column; // assign and continue looking
                }
            }
        }

        if (columnIndex == -1) { // no column found - reset to just the one
            setColumnSelection(table, startColumnIndex);
        } else {
            // We have a valid column index, select from start column to our column index:
            int start = Math.min(columnIndex, startColumnIndex);
            int end = Math.max(columnIndex, startColumnIndex);

            // Select from next column to final column:
            AbstractModel model = getModel();
            boolean ok = false;
            model.startTransaction(new TransactionOptions(HtmlArb.getString(300),
                                                          true));
            try {
                // Select first column, then extend to others:
                TableUtil.setColumnSelection(model, table, start);
                for (int column = start + 1; column <= end; ++column)
                    TableUtil.selectColumn(model, table, column);
                model.commitTransaction();
                ok = true;
            } catch (XmlCommitException xce) {
                // You should have caught this as an assertion failure!
            } finally {
                if (!ok)
                    model.rollbackTransaction();
            }
        }
    }

    private void extendColumnSelection(TableCellsInfo<Node> table, int columnIndex,
                                       TableView tableView) {
        AbstractModel model = getModel();
        WebAppMetadataResolver resolver =
            (WebAppMetadataResolver)model.getXmlMetadataResolver();
        XmlDomUtils.SelectionState state =
            XmlDomUtils.analyzeSelection(model.getSelection());
        // Only a node selection can be extended; any other selection restarts at this column.
        if (state.empty || state.cursor != null || state.range != null)
            setColumnSelection(table, columnIndex); // Not an extendable selection.
        else {
            TableSelectionData tableSelection =
                TableSelectionData.createTableSelectionData(resolver,
                                                            state.nodes.toArray(new Node[state.nodes.size()]));
            // The current selection must be whole columns of the same table node, otherwise the
            // click selects just this column.
            if (tableSelection == null ||
                tableSelection.getTableNode() != table.getTableNode() ||
                !tableSelection.areColumns())
                setColumnSelection(table, columnIndex); // Not an extendable selection for us.
            else {
                // We have a valid column selection - now start from that selected column
                // and select to this other one:
                int startColumnIndex = tableSelection.getFirstCellColIndex();
                int start = Math.min(columnIndex, startColumnIndex);
                int end = Math.max(columnIndex, startColumnIndex);

                // Select from next column to final column:
                boolean ok = false;
                model.startTransaction(new TransactionOptions(HtmlArb.getString(300),
                                                              true));
                try {
                    // Select first column, then extend to others:
                    TableUtil.setColumnSelection(model, table, start);
                    for (int column = start + 1; column <= end; ++column)
                        TableUtil.selectColumn(model, table, column);
                    model.commitTransaction();
                    ok = true;
                } catch (XmlCommitException xce) {
                    // You should have caught this as an assertion failure!
                } finally {
                    if (!ok)
                        model.rollbackTransaction();
                }
            }
        }
    }

    // ------- new resize support

    private void startResize(TableCellsInfo<Node> table, boolean row,
                             int index) {
        // Row and column resizing share one set of offsets; m_RowResizing chooses which mouse axis
        // is tracked.
        m_RowResizing = row;
        m_ResizeInProgress = true;
        // Prevent the drawn handle from being drag-n-drop'ed:
        m_Editor.setCanStartDrag(false);
    }

    private void startRowResize(TableCellsInfo<Node> table, int rowIndex,
                                Rectangle resizeArea, TableView tableView,
                                TableHandler handler) {
        Pair<Integer,Integer> validRange =
            handler.getRowHeightRange(table, rowIndex, tableView, getModel());
        Rectangle tableBounds = tableView.getBounds();
        // Row y is relative to the table, so the table's y is added to get the row's top in view
        // coordinates, which is what the mouse y uses.
        int rowOffset = tableBounds.y + tableView.getRowDetails(rowIndex).y;
        m_MinOffset = rowOffset + ((Integer)validRange.getFirst()).intValue();
        // Integer.MAX_VALUE means there is no upper bound, and it is kept as is so that adding the
        // offset cannot overflow.
        m_MaxOffset = (Integer.MAX_VALUE == ((Integer)validRange.getSecond()).intValue()) ?
            Integer.MAX_VALUE : rowOffset + ((Integer)validRange.getSecond()).intValue();
        // -1 marks that no drag position has been recorded yet. mousePressed calls
        // updateResizeLocation straight away to replace it.
        m_CurrentOffset = -1;
        // Use the current resize handle:
        m_ResizeHandle = new Rectangle(tableBounds.width, resizeArea.height);
        m_ResizeHandle.setLocation(tableBounds.x, resizeArea.y);
        // Finish up:
        startResize(table, true, rowIndex);
    }

    private void startColumnResize(TableCellsInfo<Node> table, int columnIndex,
                                   Rectangle resizeArea, TableView tableView,
                                   TableHandler handler) {
        Pair<Integer,Integer> validRange =
            handler.getColumnWidthRange(table, columnIndex, tableView, getModel());
        Rectangle tableBounds = tableView.getBounds();
        // Column x is relative to the table, so the table's x is added to get view coordinates
        // matching mouse events.
        int columnOffset = tableBounds.x + tableView.getColumnDetails(columnIndex).x;
        m_MinOffset = columnOffset + ((Integer)validRange.getFirst()).intValue();
        m_MaxOffset = (Integer.MAX_VALUE == ((Integer)validRange.getSecond()).intValue()) ?
            Integer.MAX_VALUE : columnOffset + ((Integer)validRange.getSecond()).intValue();
        m_CurrentOffset = -1;
        // Use the current resize handle:
        m_ResizeHandle = new Rectangle(resizeArea.width, tableBounds.height);
        m_ResizeHandle.setLocation(resizeArea.x, tableBounds.y);
        // Finish up:
        startResize(table, false, columnIndex);
    }

    private void updateResizeLocation(int x, int y) {
        if (m_ResizeInProgress) {
            // Repaint the old handle area before it moves, and the new area after, so no trail is
            // left behind.
            invalidateRenderedHandle(); // Update previous location
            if (m_RowResizing) {
                // The offset is clamped to [m_MinOffset, m_MaxOffset]. The indicator is then
                // centred on it, so a 4-high handle at offset 100 sits at y = 98.
                m_CurrentOffset = Math.min(Math.max(m_MinOffset, y), m_MaxOffset);
                int newYOffset = m_CurrentOffset - m_ResizeHandle.height/2;
                m_ResizeHandle.setLocation(m_ResizeHandle.x, newYOffset);
            } else {
                m_CurrentOffset = Math.min(Math.max(m_MinOffset, x), m_MaxOffset);
                int newXOffset = m_CurrentOffset - m_ResizeHandle.width/2;
                m_ResizeHandle.setLocation(newXOffset, m_ResizeHandle.y);
            }
            invalidateRenderedHandle(); // Update new location
        }
    }

    private void finishRowResize(TableCellsInfo<Node> table, int rowIndex,
                                 TableView tableView, TableHandler handler) {
        // If no resize was started, nothing is resized, but finishResize still runs to reset state
        // and re-enable dragging.
        if (m_ResizeInProgress) {
            // Compute the new height and resize:
            int tableYOffset = tableView.getBounds().y;
            int rowOffset = tableYOffset + tableView.getRowDetails(rowIndex).y;
            // The new height is the clamped drag offset minus the row's top. For example, a row
            // top at 120 released at 170 gives a height of 50.
            int newHeight = m_CurrentOffset - rowOffset;
            handler.resizeRowHeight(table, rowIndex, tableView, newHeight, getModel());
        }
        finishResize();
    }

    private void finishColumnResize(TableCellsInfo<Node> table, int columnIndex,
                                    TableView tableView, TableHandler handler) {
        if (m_ResizeInProgress) {
            // Compute the new width and resize:
            int tableXOffset = tableView.getBounds().x;
            int columnOffset = tableXOffset + tableView.getColumnDetails(columnIndex).x;
            int newWidth = m_CurrentOffset - columnOffset;
            handler.resizeColumnWidth(table, columnIndex, tableView, newWidth, getModel());
        }
        finishResize();
    }

    private void cancelResize() {
        finishResize();
    }

    private void finishResize() {
        m_ResizeInProgress = false;
        invalidateRenderedHandle();
        // Invalidate before clearing m_ResizeHandle; invalidateRenderedHandle does nothing once
        // the handle is null.
        m_ResizeHandle = null;
        // Re-enable dragging on Objects:
        m_Editor.setCanStartDrag(true);
    }

    private void invalidateRenderedHandle() {
        if (m_ResizeHandle == null)
            return;
        m_Editor.getViewManager().repaint(m_ResizeHandle);
    }

    /**
     * Draws the resize indicator while a resize is running, and restores the graphics colour
     * afterwards for later painters.
     */
    private void handlePaintTableLayer(Component c, Graphics g,
                                       Rectangle bounds) {
        // Store the current color:
        Color oldColor = g.getColor();
        // Paint the resize handle, if it has been created:
        if (m_ResizeInProgress && m_ResizeHandle != null) {
            g.setColor(Color.lightGray);
            g.fillRect(m_ResizeHandle.x, m_ResizeHandle.y, m_ResizeHandle.width,
                       m_ResizeHandle.height);
        }
        // Restore the current color:
        g.setColor(oldColor);
    }

    // ----- Edit in place and resize/selection support:

    /**
     * Layer that attempts to be update table-related information on change
     * events. TODO: Only supported for 1-level tables for now (w/
     * regions for column operations).
     */
    private class TablesLayer extends DefaultLayer {

        // TableModels for All Tables in the Model:
        private List<TableCellsInfo<Node>> m_TableModels =
            new ArrayList<TableCellsInfo<Node>>(0);

        // FIXME: Push up to DefaultLayer to support "invalidate" call, etc.
        // Flag to fallback to GC for unsupported kinds of reflow, etc.
        private boolean m_RegionsValid;

        // Current Column and Row Resize and Selection Handles:
        private List<DefaultLayerRegion> m_RowColumnResizeHandles =
            new ArrayList<DefaultLayerRegion>(0);

        public TablesLayer() {
            super("design.tables",
                  LayerConstants.TABLES_LAYER_INDEX);
            setActive(true);
        }

        /**
         * Override to take a snapshot of the tables in the model.
         * @see oracle.jdeveloper.layout.designer.layer.DefaultLayer#installLayer(oracle.jdeveloper.layout.designer.layer.LayerManager)
         */
        public void installLayer(LayerManager layerManager) {
            super.installLayer(layerManager);
            // Take a snapshot of all the table models:
            collectTables(layerManager.getDesignerView());
        }

        /**
         * @see oracle.jdeveloper.layout.designer.layer.DefaultLayer#handleEventsWhenHidden()
         */
        protected boolean handleEventsWhenHidden() {
            // Events are not handled while hidden; the table snapshot is
            // refreshed in viewChangedWhileHidden().
            return false;
        }

        /**
         * @see oracle.jdeveloper.layout.designer
         *      .layer.DefaultLayer#handleViewChangeWhenShown()
         */
        protected void handleViewChangeWhenShown(XmlModelEvent event) {
            if (event.isDomDocumentChanged() || event.isDomTreeChanged())
                modelChanged(event.getModel());
        }

        /**
         * @see oracle.jdeveloper.layout.designer
         *      .layer.DefaultLayer#ignoreViewChangeWhenHidden(XmlModelEvent)
         */
        protected boolean ignoreViewChangeWhenHidden(XmlModelEvent event) {
            // DOM tree changes are never ignored while hidden, so the snapshot is refreshed once
            // the layer is shown again.
            if (event.isDomTreeChanged())
                return false;
            return super.ignoreViewChangeWhenHidden(event);
        }

        /**
         * @see oracle.jdeveloper.layout.designer
         *      .layer.DefaultLayer#viewChangedWhileHidden()
         */
        protected void viewChangedWhileHidden() {
            modelChanged(getLayerManager().getDesignerView());
        }

        /**
         * Re-get table models after a change event. TODO: Won't work
         * for e.g., nested tables. TODO: In future could use model
         * instead of snapshot when fired in before events.
         */
        private void modelChanged(AbstractModel model) {
            collectTables(model);
            // Trigger a relayout:
            getLayerManager().relayoutLayers();
        }

        /**
         * @see oracle.jdeveloper.layout.designer.layer.DefaultLayer#designReflown()
         */
        public void designReflown() {
            super.designReflown();
            // A design reflow makes all region bounds stale. They are rebuilt on the next
            // reflowLayer.
            clearRegions();
        }

        /**
         * @see oracle.jdeveloper.layout.designer.layer.DefaultLayer#reflowLayer(java.awt.geom.Area)
         */
        public Area reflowLayer(Area topLayersArea) {
            AbstractModel model = TableEditingExtension.this.getModel();
            // Regions are only recollected when invalid. Layer bounds are updated only when a
            // rebuild happened.
            if (this.collectRegions(model)) {
                regionsChanged();
            }
            // An empty area is returned, so this layer claims no space from the layers below it.
            return new Area();
        }

        /**
         * Return current resize and selection handle regions.
         * @see oracle.jdeveloper.layout.designer.layer.Layer#getActiveRegions()
         */
        public LayerMouseRegion[] getActiveRegions() {
            return m_RowColumnResizeHandles
                .toArray(new LayerMouseRegion[m_RowColumnResizeHandles.size()]);
        }

        /**
         * @see oracle.jdeveloper.layout.designer.layer.DefaultLayer#defaultPaintLayer(java.awt.Component, java.awt.Graphics, java.awt.Rectangle)
         */
        protected void defaultPaintLayer(Component c, Graphics g,
                                         Rectangle bounds) {
            handlePaintTableLayer(c, g, bounds);
            super.defaultPaintLayer(c, g, bounds);
        }

        // Get the tables in the provided Model:
        private void collectTables(AbstractModel model) {
            // Clear any previous regions that were collected:
            clearRegions();
            m_TableModels.clear();
            final WebAppMetadataResolver resolver=(WebAppMetadataResolver)model.getXmlMetadataResolver();
            Iterator<Node> tables =
                XmlDomUtils.findNodes(model, model.getDocument(),
                                      new NodeFilter() {
                                          // FILTER_SKIP rather than FILTER_REJECT, so the
                                          // descendants of non-table nodes are still searched.
                                          public short acceptNode(Node node) {
                                              if (resolver.isTable(node))
                                                  return NodeFilter.FILTER_ACCEPT;
                                              else
                                                  return NodeFilter.FILTER_SKIP;
                                          }
                                      });
            while (tables.hasNext()) {
                Node table = tables.next();
                m_TableModels.add(TableUtil.getTableCellsInfo(resolver, table));
            }
        }

        private void clearRegions() {
            m_RegionsValid = false;
            m_RowColumnResizeHandles.clear();
        }

        // Optimization - collect resize/drag handles on reflow:
        private boolean collectRegions(AbstractModel model) {
            if (!m_RegionsValid) {
                model.acquireReadLock();
                try {
                    WebAppEditorMetadataResolver resolver=
                        m_Editor.getXmlViewContext().getGui().getEditorMetadataResolver();
                    for (TableCellsInfo<Node> table : m_TableModels) {
                        TableHandler handler =
                            resolver.getTableHandler(table.getTableNode());
                        if (handler != null) {
                            TableView tableView =
                                handler.getTableView(table.getTableNode(),
                                                     m_Editor);
                            if (tableView != null && tableView.getBounds() != null)
                                addRegionsForTable(table, tableView, handler);
                        }
                    }
                } finally {
                    // Regions are marked valid even if collection throws, so a failing table does
                    // not trigger a rebuild on every reflow.
                    m_RegionsValid = true;
                    model.releaseReadLock();
                }
                return true;
            }
            return false;
        }

        /**
         * Callback for new Layer regions.
         */
        private void regionsChanged() {
            // The first region's own bounds object is used as the accumulator, so this relies on
            // getBounds returning a copy.
            Rectangle areaBounds = null;
            for (DefaultLayerRegion tableRegion : m_RowColumnResizeHandles) {
                Rectangle bounds = tableRegion.getBounds();
                // The layer bounds are the union of all handle rectangles. With no handles,
                // setBounds is given null.
                if (areaBounds == null)
                    areaBounds = bounds;
                else
                    areaBounds.add(bounds);
            }
            setBounds(areaBounds);
        }

        // Add the resize and selection regions of a table:
        private void addRegionsForTable(TableCellsInfo<Node> table,
                                        TableView tableView,
                                        TableHandler handler) {
            // Translate the info into DefaultLayerRegions, etc.
            // TODO: Only do this for 1-level tables for now:
            if (tableView != null) {
                Rectangle tableBounds = tableView.getBounds();
                // ROW SELECTION HANDLES - add first so they win the conflict:
                if (table.getRowCount() > 0)
                    addRegionsForRows(table, tableView, handler);
                else {
                    // Table Selection Handle for left:
                    int leftSelectionWidth = SELECTION_AREA_WIDTH;
                    // The left table handle widens to cover any margin before the first column,
                    // but is never narrower than SELECTION_AREA_WIDTH.
                    if (table.getColCount() > 0) {
                        // Get the width of the left most column:
                        int firstModelColumn =
                            handler.translateViewColumnIndex(0, tableView);
                        TableView.Column firstColumn =
                            tableView.getColumnDetails(firstModelColumn);
                        if (firstColumn != null)
                            leftSelectionWidth =
                                    Math.max(firstColumn.x, SELECTION_AREA_WIDTH);
                    }
                    TableSelectionHandle tableSelectionHandle =
                        new TableSelectionHandle(table);
                    tableSelectionHandle.setBounds(tableBounds.x, tableBounds.y,
                                                   leftSelectionWidth,
                                                   tableBounds.height);
                    m_RowColumnResizeHandles.add(tableSelectionHandle);
                }
                // COLUMN SELECTION HANDLES:
                if (table.getColCount() > 0)
                    addRegionsForColumns(table, tableView, handler);
                else {
                    // Table Selection Handle for top:
                    TableSelectionHandle tableSelectionHandle =
                        new TableSelectionHandle(table);
                    tableSelectionHandle.setBounds(tableBounds.x, tableBounds.y,
                                                   tableBounds.width,
                                                   SELECTION_AREA_WIDTH);
                    m_RowColumnResizeHandles.add(tableSelectionHandle);
                }
                // Right Table Edge Selection Handle:
                int rightSelectionWidth = SELECTION_AREA_WIDTH;
                // The right handle covers the space after the last column. For example, a table
                // 200 wide whose last column ends at x + width = 190 gets a handle 10 wide. If
                // that space is under 4, the handle is 4 wide.
                if (table.getColCount() > 0) {
                    // Get the width of the right most column:
                    int lastModelColumn =
                        handler.translateViewColumnIndex(table.getColCount() - 1,
                                                         tableView);
                    TableView.Column lastColumn =
                        tableView.getColumnDetails(lastModelColumn);
                    if (lastColumn != null)
                        rightSelectionWidth =
                                Math.max((tableBounds.width -
                                          (lastColumn.x + lastColumn.width)),
                                         SELECTION_AREA_WIDTH);
                }
                TableSelectionHandle tableSelectionHandle =
                    new TableSelectionHandle(table);
                tableSelectionHandle.setBounds(tableBounds.x +
                                               tableBounds.width - rightSelectionWidth,
                                               tableBounds.y, rightSelectionWidth,
                                               tableBounds.height);
                m_RowColumnResizeHandles.add(tableSelectionHandle);
                // Bottom Table Edge Selection Handle:
                tableSelectionHandle = new TableSelectionHandle(table);
                tableSelectionHandle.setBounds(tableBounds.x, tableBounds.y +
                                               tableBounds.height -
                                               SELECTION_AREA_WIDTH,
                                               tableBounds.width,
                                               SELECTION_AREA_WIDTH);
                m_RowColumnResizeHandles.add(tableSelectionHandle);
            }
        }

        // Add Row resize and selection regions:
        private void addRegionsForRows(TableCellsInfo<Node> table,
                                       TableView tableView,
                                       TableHandler handler) {
            Rectangle tableBounds = tableView.getBounds();
            int rowCount = table.getRowCount();

            // ROW RESIZE HANDLES
            if (handler.isRowResizeSupported(table.getTableNode(), TableEditingExtension.this.getModel())) {
                // Get the bounds to use for the row resize region (bounded
                // a certain amount by the actual row bounds):
                int xOffset = tableBounds.x + SELECTION_AREA_WIDTH;
                int width =
                    tableBounds.width - 2 * SELECTION_AREA_WIDTH;

                // Handle rows as such because of rowSpan attributes.
                for (int rowIndex = 0; rowIndex < rowCount - 1; ++rowIndex) {
                    // Get the model row - translate for hidden rows:
                    int modelRowIndex =
                        handler.translateViewRowIndex(rowIndex, tableView);
                    // Get the row height of the first row:
                    Rectangle rowView = tableView.getRowDetails(modelRowIndex);
                    // Rows whose view details are null are skipped, so no resize handle is made
                    // above a row that has no rendered height.
                    if (rowView != null) {
                        // Get the next row with a height:
                        int nextIndex = rowIndex + 1;
                        int nextModelRowIndex =
                            handler.translateViewRowIndex(nextIndex, tableView);
                        Rectangle nextRowView =
                            tableView.getRowDetails(nextModelRowIndex);
                        // Walk forward past rows with no rendered view, stopping at rowCount - 1,
                        // so the handle sits between this row and the next visible one.
                        while ((nextRowView == null) &&
                                (nextIndex < (rowCount - 1))) {
                            nextIndex++;
                            nextModelRowIndex =
                                    handler.translateViewRowIndex(nextIndex, tableView);
                            nextRowView = tableView.getRowDetails(nextModelRowIndex);
                        }
                        if (nextRowView != null) {
                            // We found a valid next row - see if there is some
                            // space available between the rows:
                            int rowBottom = rowView.y + rowView.height;
                            int nextRowStart = nextRowView.y;
                            // A handle is only made when the next row starts at or below this
                            // row's bottom; overlapping rows get no resize region.
                            if (rowBottom <= nextRowStart) {
                                int height = SELECTION_AREA_WIDTH;
                                int yOffset = rowBottom;
                                int diff = nextRowStart - rowBottom;
                                // When the gap is narrower than SELECTION_AREA_WIDTH, the handle
                                // keeps that width and is centred on the gap. For example, with a
                                // gap of 2, yOffset moves up by (4 - 2) / 2 = 1, so the 4-pixel
                                // handle straddles the 2-pixel gap.
                                if (diff < SELECTION_AREA_WIDTH)
                                    yOffset -=
                                            (SELECTION_AREA_WIDTH - diff)/2;
                                else
                                    height = diff;
                                // This should probably be true 99% of the time:
                                boolean avoidSpannedCells = false;
                                // Scan the cells of this row for any whose row span ends below the
                                // current row. A single such cell means one continuous handle
                                // would cut through a spanned cell.
                                for (int colIndex = 0;
                                     colIndex < table.getColCount(modelRowIndex);
                                     ++colIndex) {
                                    TableCellInfo<Node> cellInfo =
                                        table.getTableCellInfoAt(modelRowIndex,
                                                                 colIndex);
                                    if (cellInfo == null ||
                                        cellInfo.getRowSpanning() == // span's not set
                                        TableCellInfo.Spanning.NONE)
                                            continue;
                                    int endRowIndex =
                                        cellInfo.getBaseRowIndex() +
                                        cellInfo.getRowSpan() - 1;
                                    // endRowIndex is the last row the cell covers. For example, a
                                    // cell based at row 1 with rowSpan 3 ends at row 3, so it
                                    // conflicts with the boundary below row 1 and below row 2.
                                    if (endRowIndex > rowIndex) {
                                        // Potential conflict - need to avoid the
                                        // cells that coexist in this space:
                                        avoidSpannedCells = true;
                                        break;
                                    }
                                }
                                if (!avoidSpannedCells) {
                                    // Easy enough to just add a resize handle for this area:
                                    ResizeHandle rowResizeHandle =
                                        new ResizeHandle(table, handler, tableView,
                                                         modelRowIndex, true,
                                                         getRowResizeCursor(),
                                                         VisualEditorArb.getString(1));
                                    rowResizeHandle.setBounds(xOffset,
                                                              tableBounds.y + yOffset,
                                                              width,
                                                              height);
                                    m_RowColumnResizeHandles.add(rowResizeHandle);
                                } else {
                                    // More interesting - we need to split up this
                                    // row resize handle into many others that can
                                    // avoid the "anchor point" cells that span
                                    // vertically down - like avoiding corners, etc.
                                    int currentXOffset = xOffset;
                                    int remainingWidth = width;
                                    for (int colIndex = 0;
                                         colIndex < table.getColCount(modelRowIndex);) {
                                        TableCellInfo<Node> cellInfo =
                                            table.getTableCellInfoAt(modelRowIndex,
                                                                     colIndex);
                                        if (cellInfo == null) {
                                            ++colIndex;
                                            continue; // Ignore for now
                                        }
                                        if (cellInfo.getRowSpanning() != // spans set
                                            TableCellInfo.Spanning.NONE) {
                                            int endRowIndex =
                                                cellInfo.getBaseRowIndex() +
                                                cellInfo.getRowSpan() - 1;
                                            if (endRowIndex > rowIndex) {
                                                // Potential conflict - need to avoid the
                                                // cells that coexist in this space.
                                                Rectangle cellView =
                                                    tableView.getCellDetails(rowIndex,
                                                                             colIndex);
                                                // TODO: Handle above as well
                                                // for cells starting on #2+ row.
                                                if (cellView != null) {
                                                    int cellXOffset = tableBounds.x +
                                                            cellView.x;
                                                    // A piece is only emitted when there is space before
                                                    // the spanned cell. Adjacent spanned cells leave
                                                    // nothing between them, so no piece is made.
                                                    if (cellXOffset > currentXOffset) {
                                                        // Not adjacent to previous
                                                        // spanned cell - split off:
                                                        ResizeHandle rowResizeHandle =
                                                            new ResizeHandle(table,
                                                                             handler,
                                                                             tableView,
                                                                             modelRowIndex,
                                                                             true,
                                                                             getRowResizeCursor(),
                                                                             VisualEditorArb.getString(1));
                                                        rowResizeHandle.setBounds(currentXOffset,
                                                                                  tableBounds.y +
                                                                                  yOffset,
                                                                                  (cellXOffset -
                                                                                   currentXOffset),
                                                                                  height);
                                                        m_RowColumnResizeHandles.add(rowResizeHandle);
                                                        remainingWidth -=
                                                                rowResizeHandle.width;
                                                    }
                                                    // Ahead of the spanned cell
                                                    // to the next avoidable portion:
                                                    currentXOffset =
                                                            cellXOffset + cellView.width;
                                                    // The spanned cell's width is taken from the
                                                    // remainder whether or not a piece came before it.
                                                    // The trailing piece therefore covers only what lies
                                                    // right of the last spanned cell.
                                                    remainingWidth -= cellView.width;
                                                }
                                            }
                                        }
                                        // Move past the column span, no matter
                                        // whether there was a potential conflict:
                                        colIndex += cellInfo.getColSpan();
                                    }
                                    // Add the rest if it is not empty:
                                    if (remainingWidth > 0) {
                                        ResizeHandle rowResizeHandle =
                                            new ResizeHandle(table,
                                                             handler,
                                                             tableView,
                                                             modelRowIndex,
                                                             true,
                                                             getRowResizeCursor(),
                                                             VisualEditorArb.getString(1));
                                        rowResizeHandle.setBounds(currentXOffset,
                                                                  tableBounds.y +
                                                                  yOffset,
                                                                  remainingWidth,
                                                                  height);
                                        m_RowColumnResizeHandles.add(rowResizeHandle);
                                    }
                                } // end else
                            }
                        }
                    }
                }
            }

            // ROW SELECTION HANDLES
            int prevRowBottomOffset = tableBounds.y; // top
            // A caption is laid out in the table's box above the rows: the first strip starts below it.
            for (Node child = table.getTableNode().getFirstChild(); child != null; child = child.getNextSibling()) {
                Shape caption = "caption".equals(child.getNodeName()) ? m_Editor.getViewManager().getSourceNodeShape(child) : null;
                if (caption != null)
                    prevRowBottomOffset = (int)caption.getBounds().getMaxY();
            }
            // Row selection handles form a strip along the left edge. Each one starts where the
            // previous visible row ended, so rows with no view leave no gap in the strip.
            for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                Rectangle rowView = tableView.getRowDetails(rowIndex);
                if (rowView != null) {
                    RowSelectionHandle rowSelectionHandle =
                        new RowSelectionHandle(table, tableView, rowIndex);
                    // This row's bottom in absolute coordinates; row coordinates are relative to
                    // the table, hence the tableBounds.y term.
                    int rowBottom = tableBounds.y + rowView.y + rowView.height;
                    rowSelectionHandle.setBounds(tableBounds.x,
                                                 prevRowBottomOffset,
                                                 SELECTION_AREA_WIDTH,
                                                 // Down to this row's bottom:
                                                 rowBottom - prevRowBottomOffset);
                    m_RowColumnResizeHandles.add(rowSelectionHandle);
                    // The next handle starts at this row's bottom.
                    prevRowBottomOffset = rowBottom;
                }
            }
        }

        // Add Column resize and selection regions:
        private void addRegionsForColumns(TableCellsInfo<Node> table,
                                          TableView tableView,
                                          TableHandler handler) {
            Rectangle tableBounds = tableView.getBounds();
            int colCount = table.getColCount();

            // COLUMN RESIZE HANDLES
            if (handler.isColumnResizeSupported(table.getTableNode(), TableEditingExtension.this.getModel())) {
                // Get the bounds to use for the column resize region (bounded
                // a certain amount by the actual column bounds):
                int yOffset = tableBounds.y +
                        SELECTION_AREA_WIDTH;
                int height =
                    tableBounds.height - 2 * SELECTION_AREA_WIDTH;

                // Handle columns as such because of colSpan attributes.
                for (int columnIndex = 0;
                     columnIndex < colCount - 1;
                     // Do not look to make a resize handle for the last column:
                     ++columnIndex) {
                    // Get the model column - translate for hidden columns:
                    int modelColumnIndex =
                        handler.translateViewColumnIndex(columnIndex, tableView);
                    // Get the column width of the first column:
                    Rectangle columnView =
                        tableView.getColumnDetails(modelColumnIndex);
                    if (columnView != null) {
                        // Get the next column with width:
                        int nextIndex = columnIndex + 1;
                        int nextModelIndex =
                            handler.translateViewColumnIndex(nextIndex, tableView);
                        Rectangle nextColumnView =
                            tableView.getColumnDetails(nextModelIndex);
                        // Skip columns with no rendered view, bounded by colCount - 1, so the
                        // handle sits between this column and the next visible one.
                        while ((nextColumnView == null) &&
                                (nextIndex < (colCount - 1))) {
                            nextIndex++;
                            nextModelIndex =
                                    handler.translateViewColumnIndex(nextIndex, tableView);
                            nextColumnView =
                                    tableView.getColumnDetails(nextModelIndex);
                        }

                        if (nextColumnView != null) {
                            // We found a valid next column - see if there is some
                            // space available between the columns:
                            int columnRight =
                                columnView.x + columnView.width;
                            int nextColumnStart = nextColumnView.x;
                            // A handle is only made when the next column begins at or after this
                            // column's right edge.
                            if (columnRight <= nextColumnStart) {
                                int width = SELECTION_AREA_WIDTH;
                                int xOffset = columnRight;
                                int diff = nextColumnStart - columnRight;
                                // A narrow gap is widened to SELECTION_AREA_WIDTH and centred. For
                                // example, with a gap of 0, xOffset shifts left by 2 so the
                                // 4-pixel handle straddles the border.
                                if (diff < SELECTION_AREA_WIDTH)
                                    xOffset -=
                                            (SELECTION_AREA_WIDTH - diff)/2;
                                else
                                    width = diff;
                                // This should probably be true 99% of the time:
                                boolean avoidSpannedCells = false;
                                for (int rowIndex = 0;
                                     rowIndex < table.getRowCount(modelColumnIndex);
                                     ++rowIndex) {
                                    TableCellInfo<Node> cellInfo =
                                        table.getTableCellInfoAt(rowIndex,
                                                                 modelColumnIndex);
                                    if (cellInfo == null ||
                                        cellInfo.getColSpanning() == // span's not set
                                        TableCellInfo.Spanning.NONE)
                                            continue;
                                    int endColIndex =
                                        cellInfo.getBaseColIndex() +
                                        cellInfo.getColSpan() - 1;
                                    // endColIndex is the last column the cell covers. A cell based
                                    // at column 0 with colSpan 2 ends at column 1, so it blocks
                                    // the border after column 0.
                                    if (endColIndex > columnIndex) {
                                        // Potential conflict - need to avoid the
                                        // cells that coexist in this space:
                                        avoidSpannedCells = true;
                                        break;
                                    }
                                }
                                if (!avoidSpannedCells) {
                                    // Easy enough to just add a resize handle
                                    // for this area:
                                    ResizeHandle columnResizeHandle =
                                        new ResizeHandle(table, handler, tableView,
                                                         modelColumnIndex, false,
                                                         getColumnResizeCursor(),
                                                         VisualEditorArb.getString(2));
                                    columnResizeHandle.setBounds(tableBounds.x +
                                                                 xOffset,
                                                                 yOffset,
                                                                 width,
                                                                 height);
                                    m_RowColumnResizeHandles.add(columnResizeHandle);
                                } else {
                                    // More interesting - we need to split up this
                                    // column resize handle into many others that can
                                    // avoid the "anchor point" cells that span
                                    // horizontally down - like avoiding corners, etc.
                                    int currentYOffset = yOffset;
                                    int remainingHeight = height;
                                    int rowCount =
                                        table.getRowCount(modelColumnIndex);
                                    for (int rowIndex = 0; rowIndex < rowCount;) {
                                        TableCellInfo<Node> cellInfo =
                                            table.getTableCellInfoAt(rowIndex,
                                                                     modelColumnIndex);
                                        if (cellInfo == null) {
                                            ++rowIndex;
                                            continue; // Ignore for now
                                        }
                                        if (cellInfo.getColSpanning() != // spans set
                                            TableCellInfo.Spanning.NONE) {
                                            int endColIndex =
                                                cellInfo.getBaseColIndex() +
                                                cellInfo.getColSpan() - 1;
                                            if (endColIndex > columnIndex) {
                                                // Potential conflict - need to avoid the
                                                // cells that coexist in this space:
                                                Rectangle cellView =
                                                    tableView.getCellDetails(rowIndex,
                                                                             modelColumnIndex);
                                                // TODO: Handle above as well
                                                // for cells starting on #2+ row.
                                                if (cellView != null) {
                                                    // cellView.y is relative to the table, so
                                                    // tableBounds.y is added to compare it with
                                                    // currentYOffset, which is in absolute coordinates.
                                                    int cellYOffset = tableBounds.y +
                                                            cellView.y;
                                                    if (cellYOffset > currentYOffset) {
                                                        // Not adjacent to previous
                                                        // spanned cell - split off:
                                                        ResizeHandle columnResizeHandle =
                                                            new ResizeHandle(table,
                                                                             handler,
                                                                             tableView,
                                                                             modelColumnIndex,
                                                                             false,
                                                                             getColumnResizeCursor(),
                                                                             VisualEditorArb.getString(2));
                                                        columnResizeHandle.setBounds(tableBounds.x +
                                                                                     xOffset,
                                                                                     currentYOffset,
                                                                                     width,
                                                                                     (cellYOffset -
                                                                                      currentYOffset));
                                                        m_RowColumnResizeHandles.add(columnResizeHandle);
                                                        remainingHeight -=
                                                                columnResizeHandle.height;
                                                    }
                                                    // Ahead of the spanned cell
                                                    // to the next avoidable portion:
                                                    currentYOffset =
                                                            cellYOffset + cellView.height;
                                                    remainingHeight -= cellView.height;
                                                }
                                            }
                                        }
                                        // Move past the row span, no matter
                                        // whether there was a potential conflict:
                                        rowIndex += cellInfo.getRowSpan();
                                    }
                                    // Add the rest if it is not empty:
                                    if (remainingHeight > 0) {
                                        ResizeHandle columnResizeHandle =
                                            new ResizeHandle(table,
                                                             handler,
                                                             tableView,
                                                             modelColumnIndex,
                                                             false,
                                                             getColumnResizeCursor(),
                                                             VisualEditorArb.getString(2));
                                        columnResizeHandle.setBounds(tableBounds.x +
                                                                     xOffset,
                                                                     currentYOffset,
                                                                     width,
                                                                     remainingHeight);
                                        m_RowColumnResizeHandles.add(columnResizeHandle);
                                    }
                                } // end else
                            }
                        }
                    }
                }
            }

            // COLUMN SELECTION HANDLES - Add last so they do not lose conflicts:
            for (int columnIndex = 0; columnIndex < colCount; ++columnIndex) {
                Rectangle columnView = tableView.getColumnDetails(columnIndex);
                if (columnView != null) {
                    ColumnSelectionHandle columnSelectionHandle =
                        new ColumnSelectionHandle(table, tableView, columnIndex);
                    columnSelectionHandle.setBounds(tableBounds.x + columnView.x,
                                                    tableBounds.y, columnView.width,
                                                    SELECTION_AREA_WIDTH);
                    m_RowColumnResizeHandles.add(columnSelectionHandle);
                }
            }
        }
    }

    /**
     * Base for the edge regions that select a table, row or column. Shift extends the selection,
     * Ctrl adds to it, and a plain click replaces it.
     */
    private abstract class SelectionHandle extends DefaultLayerRegion {
        private final Cursor m_SelectionCursor;
        protected final TableCellsInfo<Node> m_Table;

        public SelectionHandle(TableCellsInfo<Node> table, Cursor selectionCursor,
                               String tooltip) {
            super(m_Editor.getLayerManager(), tooltip);
            m_Table = table;
            m_SelectionCursor = selectionCursor;
        }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer.layer.
     *                                   DefaultLayerRegion#sendMouseEvents()
         */
        public boolean sendMouseEvents() { return true; }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer.layer.
     *                         DefaultLayerRegion#mouseEntered(MouseEvent)
         */
        public void mouseEntered(MouseEvent e) {
            setDefaultCursor();
            e.consume();
        }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer.layer.
     *                         DefaultLayerRegion#mousePressed(MouseEvent)
         */
        public void mousePressed(MouseEvent e) {
            // ensure the cursor looks good when the mouse moves out:
            setDefaultCursor();
            // Event handling:
            if (e.isShiftDown())
                extendSelection();
            else if (e.isControlDown())
                select();
            else
                setSelection();
            // Prevent the selection handle from being drag-n-drop'ed:
            m_Editor.setCanStartDrag(false);
            // Dragging is disabled on press and re-enabled on release, so dragging a selection
            // handle extends the selection instead of moving nodes.
            e.consume();
        }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer.layer.
     *                         DefaultLayerRegion#mouseReleased(MouseEvent)
         */
        public void mouseReleased(MouseEvent e) {
            // ensure the cursor looks good when the mouse moves out:
            setDefaultCursor();
            // Re-enable dragging on Objects:
            m_Editor.setCanStartDrag(true);
            e.consume();
        }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer.layer.
     *                         DefaultLayerRegion#mouseClicked(MouseEvent)
         */
        public void mouseClicked(MouseEvent e) {
            // Reset the cursor:
            setDefaultCursor();
            e.consume();
        }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer.layer.
     *                                   DefaultLayerRegion#sendMouseMotionEvents()
         */
        public boolean sendMouseMotionEvents() { return true; }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer.layer.
     *                         DefaultLayerRegion#mouseMoved(MouseEvent)
         */
        public void mouseMoved(MouseEvent e) {
            setDefaultCursor();
            e.consume();
        }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer.layer.
     *                         DefaultLayerRegion#mouseDragged(MouseEvent)
         */
        public void mouseDragged(MouseEvent e) {
            // ensure the cursor looks good:
            setDefaultCursor();
            // Extend the selection:
            extendSelection(e.getPoint());
            // Prevent the selection handle from being drag-n-drop'ed:
            m_Editor.setCanStartDrag(false);
            e.consume();
        }

        /**
         * @see oracle.jdeveloper.layout.designer.layer.
     *                         DefaultLayerRegion#getDefaultCursor()
         */
        protected Cursor getDefaultCursor() {
            return m_SelectionCursor;
        }

        /**
         * Default select behavior.
         */
        protected abstract void select();

        /**
         * Default set selection behavior.
         */
        protected abstract void setSelection();

        /**
         * Default extend selection behavior.
         */
        protected abstract void extendSelection();

        /**
         * Default extend selection with the specified point.
         */
        protected abstract void extendSelection(Point point);
    }

    private class RowSelectionHandle extends SelectionHandle {
        private final TableView m_TableView;
        private final int m_RowIndex;

        public RowSelectionHandle(TableCellsInfo<Node> table,
                                  TableView tableView, int rowIndex) {
            super(table, getSelectRowCursor(), HtmlArb.getString(301));
            m_TableView = tableView;
            m_RowIndex = rowIndex;
        }

        /**
         * Default select behavior.
         */
        protected void select() {
            selectRow(m_Table, m_RowIndex);
        }

        /**
         * Default set selection behavior.
         */
        protected void setSelection() {
            setRowSelection(m_Table, m_RowIndex);
        }

        /**
         * Default extend selection behavior.
         */
        protected void extendSelection() {
            extendRowSelection(m_Table, m_RowIndex);
        }

        /**
         * Default extend selection with the specified point.
         */
        protected void extendSelection(Point point) {
            extendRowSelection(m_Table, m_RowIndex, m_TableView, point);
        }
    }

    private class ColumnSelectionHandle extends SelectionHandle {
        private final TableView m_TableView;
        private final int m_ColumnIndex;

        ColumnSelectionHandle(TableCellsInfo<Node> table,
                              TableView tableView, int columnIndex) {
            super(table, getSelectColumnCursor(), HtmlArb.getString(302));
            m_TableView = tableView;
            m_ColumnIndex = columnIndex;
        }

        /**
         * Default select behavior.
         */
        protected void select() {
            selectColumn(m_Table, m_ColumnIndex);
        }

        /**
         * Default set selection behavior.
         */
        protected void setSelection() {
            setColumnSelection(m_Table, m_ColumnIndex);
        }

        /**
         * Default extend selection behavior.
         */
        protected void extendSelection() {
            extendColumnSelection(m_Table, m_ColumnIndex, m_TableView);
        }

        /**
         * Default extend selection with the specified point.
         */
        protected void extendSelection(Point point) {
            extendColumnSelection(m_Table, m_ColumnIndex, m_TableView, point);
        }
    }

    private class TableSelectionHandle extends SelectionHandle {
        TableSelectionHandle(TableCellsInfo<Node> table) {
            super(table, getSelectTableCursor(), null);
        }

        /**
         * Default select behavior.
         */
        protected void select() {
            TableEditingExtension.this.select(m_Table);
        }

        /**
         * Default set selection behavior.
         */
        protected void setSelection() {
            TableEditingExtension.this.setSelection(m_Table);
        }

        /**
         * Default extend selection behavior.
         */
        protected void extendSelection() {
            TableEditingExtension.this.extendSelection(m_Table);
        }

        /**
         * Default extend selection with the specified point.
         */
        protected void extendSelection(Point point) {
            // Ignore for now for table selection.
        }
    }

    /**
     * Drag region on a row or column boundary. Press starts a resize, drag moves the indicator,
     * and release applies the new size.
     */
    private class ResizeHandle extends DefaultLayerRegion {
        private final Cursor m_ResizeCursor;
        private final TableCellsInfo<Node> m_Table;
        private final TableHandler m_Handler;
        private final TableView m_TableView;
        private final int m_Index;
        private final boolean m_Row;
        private boolean m_Dragged;

        public ResizeHandle(TableCellsInfo<Node> table, TableHandler handler,
                            TableView tableView, int index, boolean row,
                            Cursor resizeCursor, String tooltip) {
            super(m_Editor.getLayerManager(), tooltip);
            m_ResizeCursor = resizeCursor;
            m_Table = table;
            m_Handler = handler;
            m_TableView = tableView;
            m_Index = index;
            m_Row = row;
        }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer.layer.
     *                                   DefaultLayerRegion#sendMouseEvents()
         */
        public boolean sendMouseEvents() { return true; }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer.layer.
     *                         DefaultLayerRegion#mouseEntered(MouseEvent)
         */
        public void mouseEntered(MouseEvent e) {
            setCursor(m_ResizeCursor);
            e.consume();
        }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer.layer
         *                      .DefaultLayerRegion#mouseExited(MouseEvent)
         */
        public void mouseExited(MouseEvent e) {
            super.mouseExited(e);
        }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer
         *                      .layer.DefaultLayerRegion#mousePressed(MouseEvent)
         */
        public void mousePressed(MouseEvent e) {
            // Only the primary button starts a resize; other buttons pass through unconsumed.
            if (e.getButton() == MouseEvent.BUTTON1) {
                // Start the resize:
                m_Dragged = false;
                if (m_Row)
                    startRowResize(m_Table, m_Index, this, m_TableView, m_Handler);
                else
                    startColumnResize(m_Table, m_Index, this, m_TableView, m_Handler);
                updateResizeLocation(e.getX(), e.getY()); // Adjustment
                // Consume
                e.consume();
            }
        }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer.layer
         *                     .DefaultLayerRegion#mouseReleased(MouseEvent)
         */
        public void mouseReleased(MouseEvent e) {
            // A click without a drag resizes nothing:
            if (!m_Dragged)
                cancelResize();
            // Final Offset Adjustment
            updateResizeLocation(e.getX(), e.getY());
            // Finish the resize:
            if (m_Row)
                finishRowResize(m_Table, m_Index, m_TableView, m_Handler);
            else
                finishColumnResize(m_Table, m_Index, m_TableView, m_Handler);
            // Consume
            e.consume();
        }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer.layer.
     *                                   DefaultLayerRegion#sendMouseMotionEvents()
         */
        public boolean sendMouseMotionEvents() { return true; }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer
         *              .layer.DefaultLayerRegion#mouseDragged(MouseEvent)
         */
        public void mouseDragged(MouseEvent e) {
            m_Dragged = true;
            updateResizeLocation(e.getX(), e.getY());
            e.consume();
        }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer
         *                  .layer.DefaultLayerRegion#mouseMoved(MouseEvent)
         */
        public void mouseMoved(MouseEvent e) {
            // Nothing to do here yet - wait until dragging to show resize handle.
            e.consume();
        }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer.layer.
     *                         DefaultLayerRegion#handleCanceledGesture()
         */
        public boolean handleCanceledGesture() {
            // A cancelled gesture drops the resize without changing the model.
            if (m_ResizeInProgress) {
                cancelResize();
                return true;
            }
            return super.handleCanceledGesture();
        }

        /* (non-Javadoc)
         * @see oracle.jdeveloper.layout.designer.layer
         *               .DefaultLayerRegion#paintRegion(Component, Graphics, int, int)
         */
        protected void paintRegion(Component c, Graphics g, int x, int y) {
            super.paintRegion(c, g, x, y);
        }
    }

    /**
     * Adapter that lets the position manager ask this extension for group painters.
     */
    private class DataTablePainterProvider extends PositionPainterProvider {
        public PositionPainter getPainter(EditPosition viewPosition,
                                          PositionInfo positionInfo,
                                          PositionManager manager) {
            return handleGetPainter(viewPosition, positionInfo, manager);
        }
    }

    private Editor m_Editor;
    private PositionPainterProvider m_PainterProvider;

    private TablesLayer m_TablesLayer = new TablesLayer();
    /**
     * Resize state is shared by all handles because only one resize can run at a time.
     */
    private boolean m_ResizeInProgress;
    private boolean m_RowResizing;
    private int m_MinOffset;
    private int m_MaxOffset;
    private int m_CurrentOffset;
    // The resize handle that is currently being dragged:
    private Rectangle m_ResizeHandle;
}
