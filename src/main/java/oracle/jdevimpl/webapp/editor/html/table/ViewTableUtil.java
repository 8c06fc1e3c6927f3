/*
 * Builds a row-based grid of TableCellInfo entries from an ONode table and searches it.
 * getTableCellsInfo gathers the table's rows in display order. For each row it first carries down
 * cells still spanning from the row above, and only then places the row's own td and th cells, so
 * placement works around slots that are already taken. A cell with rowspan or colspan above one
 * gets a FROM entry, and each slot it covers gets an INTO entry that points back to a spanning
 * entry and has no cell node. The lookup methods scan this grid row by row and match nodes with
 * ModelQueryUtils.isAncestor.
 */
package oracle.jdevimpl.webapp.editor.html.table;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import oracle.jdevimpl.webapp.html.table.TableCellInfo;
import oracle.jdevimpl.webapp.html.table.TableCellsInfo;
import oracle.jdevimpl.webapp.html.table.TableUtil;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;

public class ViewTableUtil extends TableUtil {

    public ViewTableUtil() {
        super();
    }
    
    public static TableCellsInfo<ONode> getTableCellsInfo(ONode table) {
        Collection<ONode> trs = accumulateTrs(table);
        // The row count passed here is the number of tr elements accumulated.
        TableCellsInfo<ONode> grid = new TableCellsInfo<ONode>(TableCellsInfo.Type.ROW_BASED, true, table, trs.size());

        int rowIndex = 0;

        for (ONode row : trs) {
            Collection<ONode> cells = accumulateTds(row);
            // Must run before positionCells for the same row: it fills the slots covered by row
            // spans from above, so that the row's own cells are positioned around them.
            updateRowSpanningCellInfo(grid, rowIndex);
            positionCells(grid, row, rowIndex, cells);
            ++rowIndex;
        }

        return grid;
    }

    /**
     * Returns the first entry, in row-major order, whose cell node satisfies isAncestor(node,
     * cellNode), or null if none does. Entries without a cell node, such as the INTO placeholders
     * built in this class, are skipped.
     */
    public static TableCellInfo<ONode> getTableCellInfoFromNode(TableCellsInfo <ONode> grid, ONode node) {
        int rowCount = grid.getRowCount();
        for (int row = 0; row < rowCount; row++) {
            // Uses each row's own column count, because rows can differ in length.
            int columnCount = grid.getColCount(row);
            for (int column = 0; column < columnCount; column++) {
                TableCellInfo<ONode> cellInfo = grid.getTableCellInfoAt(row, column);
                if (cellInfo != null) {
                    if (cellInfo.getCellNode() != null) {
                        if (ModelQueryUtils.isAncestor(node, cellInfo.getCellNode())) {
                            return cellInfo;
                        }
                    }
                    
                }
            }
        }

        return null;
    }

    /**
     * Same row-major scan, but over row nodes; -1 means no row matched.
     */
    public static int getRowIndexFromNode(TableCellsInfo <ONode> grid, ONode node) {
        int rowCount = grid.getRowCount();
        for (int row = 0; row < rowCount; row++) {
            ONode rowNode = grid.getRowNodeAt(row);
            if (rowNode != null) {
                if (ModelQueryUtils.isAncestor(node, rowNode)) {
                    return row;
                }
            }
        }

        return -1;
    }

    private static void positionCells(TableCellsInfo grid, ONode rowNode, int rowIndex, Collection<ONode> cells) {

        // The row node is recorded even when the row has no cells.
        grid.setRowNodeAt(rowNode, rowIndex);
        // Starts at -1 so that the first increment tries column 0. After each cell, the next
        // candidate is one past that cell's base column, and findCellBoxPosInRow settles the final
        // position for the given span.
        int colPos = -1;

        for (ONode cell : cells) {

            int colSpan = getColSpan(cell);
            colPos++;
            colPos =findCellBoxPosInRow(grid, rowIndex, colPos, colSpan);
            // it is not possible for table cell position to initially be
            // occupied by another cell, but may be occupied due to another
            // cell spilling into it (belonging to a position above its own)
            // TableCellInfo.getRowSpanning() and getColSpanning() will be
            // be INTO in this case.
            TableCellInfo<ONode> baseCellInfo = new TableCellInfo<ONode>(rowIndex,
                                                                 colPos);
            grid.setTableCellInfo(baseCellInfo);
            baseCellInfo.setCellNode(cell);

            int rowSpan = getRowSpan(cell);
            // Both spans come from getSpanValue applied to the rowspan and colspan attributes.
            baseCellInfo.setRowColSpan(rowSpan, colSpan);

            if (rowSpan > 1) {
                baseCellInfo.setRowSpanning(TableCellInfo.Spanning.FROM);
                // ToDo: check if the grid extends downward; if it can't it's a
                // bad data.  We don't have to do anything in this implementation
            }

            if (colSpan > 1) {
                baseCellInfo.setColSpanning(TableCellInfo.Spanning.FROM);
                // ToDo: check if the grid extends rightward; if it can't it's a
                // bad data.  We don't have to do anything in this implementation

                // create TableCellInfo objects for the spanned table cells.  These
                // have row/col spanning INTO, and have a reference to the base
                // table cell.
                for (int i = 1; i < colSpan; ++i) {
                    // Example: a cell with colspan 3 placed at column 1 gets placeholders at
                    // columns 2 and 3. Each one has column spanning INTO, the base's row spanning
                    // and spans, and a link to the base entry.
                    TableCellInfo<ONode> spannedCellInfo =
                        new TableCellInfo<ONode>(rowIndex, colPos + i);
                    grid.setTableCellInfo(spannedCellInfo);
                    spannedCellInfo.setRowColSpanning(baseCellInfo.getRowSpanning(),
                                                      TableCellInfo.Spanning.INTO);
                    spannedCellInfo.setRowColSpan(rowSpan, colSpan);
                    spannedCellInfo.setSpanningTableCellInfo(baseCellInfo);
                }
            }
            
        }

    }
    
    /**
     * Copies row spans one row down. For each entry in the previous row, a FROM row span or an
     * INTO span that is still live produces an INTO entry at the same column of row ctRowIndex.
     * Row 0 returns at once because it has no row above.
     */
    private static void updateRowSpanningCellInfo(TableCellsInfo<ONode> grid, int ctRowIndex) {

        if (ctRowIndex == 0) {
            return;
        }

        // Width of the previous row, which already includes any INTO entries added to it.
        final int size = grid.getColCount(ctRowIndex-1);

        for (int i=0; i< size; ++i) {

            TableCellInfo<ONode> cellInfo = grid.getTableCellInfoAt(ctRowIndex-1, i);

            if (cellInfo == null) {
                continue;
            } else {
                
                switch (cellInfo.getRowSpanning()) {
                
                case FROM: {
                    assert(cellInfo.getRowSpan() > 1) : " spanned cell spans only one row";
                    TableCellInfo<ONode> newCellInfo = 
                        new TableCellInfo<ONode>(ctRowIndex, i);
                    // the INTO spanning marks that the row span spills
                    // down into the next row.
                    newCellInfo.setRowColSpanning(TableCellInfo.Spanning.INTO, cellInfo.getColSpanning());
                    // Links to the previous row's entry at this column, whose row index and row
                    // span the INTO case reads for later rows.
                    newCellInfo.setSpanningTableCellInfo(cellInfo);
                    grid.setTableCellInfo(newCellInfo);                                                                                               
                    break;
                }

                case INTO: {
                    TableCellInfo<ONode> spanningCellInfo = cellInfo.getSpanningTableCellInfo();
                    // Example: an entry at row 1 with rowspan 3 gives a last row of 1+3-1=3, so
                    // rows 2 and 3 get INTO entries and row 4 gets none.
                    int lastSpannedIntoRow = spanningCellInfo.getRowIndex() + spanningCellInfo.getRowSpan()- 1;
                    if (lastSpannedIntoRow >= ctRowIndex) {
                        TableCellInfo<ONode> newCellInfo = new TableCellInfo<ONode>(ctRowIndex, i);
                        newCellInfo.setRowColSpanning(TableCellInfo.Spanning.INTO, 
                                                      spanningCellInfo.getColSpanning());
                        newCellInfo.setSpanningTableCellInfo(spanningCellInfo);
                        grid.setTableCellInfo(newCellInfo);
                    }
                    break;
                }

                default:
                    break;
                }

            }
            
        } // end for loop        
        
    }

    /**
     * Returns a row's td and th cells in child order. It looks through foreign-content wrappers
     * but not into other elements, and a matched cell is not searched further, so cells of tables
     * nested inside a cell are not collected.
     */
    public static List<ONode> accumulateTds(ONode parent) {
        List<ONode> tds = new LinkedList<ONode>();
        _accumulateTds(parent, tds);
        return tds;
    }

    private static void _accumulateTds(ONode parent,
                                       Collection<ONode> tds) {

        if (!parent.mayHaveChildren())
            return;
        
        int count = parent.getChildCount();
        for (int i=0; i<count; ++i) {
        
            ONode child = parent.getChildAt(i);

            Object key = MetadataUtils.getContentMetadataKey(child);

            if (key.equals(HtmlMetadataKeys.TD_EL) ||
                key.equals(HtmlMetadataKeys.TH_EL)) {
                tds.add(child);
            } else if (child.isForeignContent()) {
                _accumulateTds(child, tds);
            }            

        } // end for loop
    }

    /**
     * List.sort is stable, so rows that share a group rank keep their document order; the rank is
     * computed by groupOrder from each row's parent key.
     */
    private static List<ONode> accumulateTrs(ONode parent) {
        List<ONode> trs = new LinkedList<ONode>();
        __accumulateTrs(parent, trs);
        // in the order the layout shows them: the head's rows first, the foot's last
        trs.sort(Comparator.comparingInt(tr -> groupOrder(MetadataUtils.getContentMetadataKey(tr.getParent()))));
        return trs;
    }

    /**
     * Recurses through tbody, thead, tfoot, form and foreign-content children to find tr elements.
     * The children of a tr, and of any other element, are not searched.
     */
    private static void __accumulateTrs(ONode parent,
                                        Collection<ONode> trs) {
        if (!parent.mayHaveChildren())
            return;
        
        int count = parent.getChildCount();
        for (int i=0; i<count; ++i) {
        
            ONode child = parent.getChildAt(i);

            Object key = MetadataUtils.getContentMetadataKey(child);
            
            if (key.equals(HtmlMetadataKeys.TR_EL)) {
                trs.add(child);
            } else if (child.isForeignContent() ||
                key.equals(HtmlMetadataKeys.TBODY_EL) ||
                key.equals(HtmlMetadataKeys.THEAD_EL) ||
                key.equals(HtmlMetadataKeys.TFOOT_EL) ||
                key.equals(HtmlMetadataKeys.FORM_EL)) {
                __accumulateTrs(child, trs);
            }
        }
    }


    public static int getColSpan(ONode cell) {
        // colspan attribute is in default namespace
        String spanStr = cell.getAttributeValue("colspan");
        return getSpanValue(spanStr);
    }

    public static int getRowSpan(ONode cell) {
        // rowspan attribute is in default namespace
        String spanStr = cell.getAttributeValue("rowspan");
        return getSpanValue(spanStr);
    }

}
