/*
 * Builds position handles that mark a table column or column group in the visual editor: a
 * vertical line at the left or right edge for a before or after position, or the whole rectangle
 * for a node. Both getPositionHandle methods rely on getColumnBounds. It holds the model read lock
 * while it finds the enclosing table, checks that the node is one of that table's column or
 * column-group elements, and asks the table's handler for a TableView. A column's bounds come from
 * the view's column details shifted by the table origin; a group's bounds enclose the view shapes
 * of the group and all its nested groups, gathered by collectColumnShapes.
 */
package oracle.jdevimpl.webapp.editor.html.table;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.metadata.XmlKey;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.PositionHandleFactory;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.editor.WebAppEditorMetadataResolver;
import oracle.jdevimpl.webapp.editor.table.TableHandler;
import oracle.jdevimpl.webapp.editor.table.TableView;
import oracle.jdevimpl.webapp.html.table.TableCellGroupInfo;
import oracle.jdevimpl.webapp.html.table.TableCellsInfo;
import oracle.jdevimpl.webapp.html.table.TableUtil;
import oracle.jdevimpl.webapp.view.GeometryUtils;
import oracle.jdevimpl.webapp.view.plugin.AbstractPositionHandle;
import oracle.jdevimpl.webapp.view.plugin.PositionHandle;

import org.w3c.dom.Node;

public class ColumnBasedTablePositionHandleProvider
        extends PositionHandleFactory.Provider {
    /**
     * Editor whose GUI supplies the metadata resolver; it is also passed to the table handler to
     * obtain the table view.
     */
    private Editor m_Editor;

    public ColumnBasedTablePositionHandleProvider(Editor editor)
    {
        m_Editor = editor;
    }

    public PositionHandle getPositionHandle(ViewManager viewManager,
                                            DomPosition position)
    {
        // Only positions just before or after a node get a handle; other positions return null.
        // The relative position is passed straight to ColumnPositionHandle, whose constructor
        // accepts only 0, 1 or 2 and throws IllegalArgumentException for any other value.
        if (position.isBefore() || position.isAfter()) {
            Node targetNode = position.getTargetNode();
            Rectangle columnBounds = getColumnBounds(viewManager, targetNode);
            if (columnBounds != null)
            {
                return new ColumnPositionHandle(viewManager, columnBounds,
                                                position.getRelativePosition());
            }
        }
        return null;
    }

    /**
     * Returns a handle covering the node's whole column or column group, or null when
     * getColumnBounds finds no bounds.
     */
    public PositionHandle getPositionHandle(ViewManager viewManager,
                                            Node node)
    {
        Rectangle columnBounds = getColumnBounds(viewManager, node);
        if (columnBounds != null) {
            // 0: the whole column
            return new ColumnPositionHandle(viewManager, columnBounds, 0);
        }
        return null;
    }

    /**
     * Returns bounds in view coordinates, or null when the node is not an element, is not inside a
     * table, or is not a column or column-group element of that table. It also returns null when
     * the cell info, handler, table view or geometry is unavailable.
     */
    protected Rectangle getColumnBounds(ViewManager viewManager, Node node)
    {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return null;
        }

        WebAppEditorMetadataResolver editorMdResolver =
                getEditorMetadataResolver();
        WebAppMetadataResolver mdResolver =
                editorMdResolver.getBaseMetadataResolver();

        // lock the model
        mdResolver.getModel().acquireReadLock();

        // The finally block releases the read lock on every path, including each early return
        // below.
        try {
            // first make sure we're inside a table
            Node tableNode = TableUtil.findTable(mdResolver, node);
            if (tableNode == null) {
                // not inside a table
                return null;
            }

            XmlKey nodeKey = mdResolver.getNodeXmlKey(node);

            List<XmlKey> colKeys = TableUtil.getColumns(mdResolver, tableNode);
            List<XmlKey> colGroupKeys =
                TableUtil.getColumnGroups(mdResolver, tableNode);
            // The node key must match one of the table's column or column-group keys, so other
            // elements inside the table, such as cells, get no column bounds.
            if (!colKeys.contains(nodeKey) &&
                !colGroupKeys.contains(nodeKey))
            {
                return null;
            }

            TableCellsInfo<Node> table =
                    TableUtil.getTableCellsInfo(mdResolver, tableNode);
                if (table == null)
                {
                  return null;
                }
                TableHandler handler =
                   editorMdResolver.getTableHandler(tableNode);
                if (handler == null) {
                    return null;
                }
                TableView tableView =
                        handler.getTableView(tableNode, getEditor());
                if (tableView == null) {
                    return null;
                }

                Rectangle columnBounds = null;

                // base coordinate to translate from table-relative to
                // view-relative coordinate space
                Rectangle tableBounds = tableView.getBounds();

                // first check if it's a column node
                if (colKeys.contains(nodeKey))
                {
                    // get the actual model col index
                    int columnIndex = table.getColIndex(node);
                    if (columnIndex >= 0) {
                        // get the column details
                        columnBounds = tableView.getColumnDetails(columnIndex);
                        if (columnBounds != null) {
                            // Column details are relative to the table, so the table origin is
                            // added: a column at x=5 in a table at x=100, y=40 ends up at x=105,
                            // with its y shifted by 40.
                            columnBounds.translate(tableBounds.x,
                                                   tableBounds.y);
                            return columnBounds;
                        }
                    }
                }

                // not found.  Now check if we have a column group.
                if (!colGroupKeys.contains(nodeKey)) {
                    // A column key whose index or details could not be resolved reaches this
                    // point, and it yields null unless the key is also a column-group key.
                    return null;
                }

                TableCellGroupInfo<Node> cellGroupInfo =
                        TableUtil.findCellGroupInfo(table, node);
                // Only a group whose own node is the given node is used; otherwise columnBounds
                // stays null.
                if ((cellGroupInfo != null) &&
                    (cellGroupInfo.getCellGroupNode() == node)) {
                    ArrayList<Shape> columnShapes = new ArrayList<Shape>();
                    collectColumnShapes(viewManager, cellGroupInfo, columnShapes);
                    if (!columnShapes.isEmpty()) {
                      Shape[] shapes = columnShapes.toArray(new Shape[columnShapes.size()]);
                      // The group rectangle is the bounds of the shape enclosing every collected
                      // shape. These shapes come from the view manager and are not shifted by the
                      // table origin.
                      Shape shape = GeometryUtils.getEnclosingShape(shapes);
                      columnBounds = shape.getBounds();
                    }
                }

                return columnBounds;
        } finally {
            // unlock the model
            mdResolver.getModel().releaseReadLock();
        }
    }

    /**
     * Recursively collects shapes for a cell group and its nested cell groups.
     */
    private void collectColumnShapes(ViewManager viewManager,
                                     TableCellGroupInfo<Node> cellGroupInfo,
                                     List<Shape> shapes) {

      // Depth-first: a group's own shapes are added before those of its nested groups. A group
      // without a node or without view shapes adds nothing itself, but its nested groups are still
      // visited.
      Node cellGroupNode = cellGroupInfo.getCellGroupNode();
      if (cellGroupNode != null) {
        Shape[] cellGroupNodeShapes = viewManager.getSourceNodeViewShapes(cellGroupNode);
        if (cellGroupNodeShapes != null) {
          shapes.addAll(Arrays.asList(cellGroupNodeShapes));
        }
      }

      // add nested cell groups
      for (TableCellGroupInfo<Node> nestedCellGroupInfo :cellGroupInfo.getCellGroups()) {
        collectColumnShapes(viewManager, nestedCellGroupInfo, shapes);
      }
    }


    /**
     * Returns the same base resolver that getColumnBounds obtains from the editor resolver.
     */
    protected WebAppMetadataResolver getMetadataResolver() {
        return getEditorMetadataResolver().getBaseMetadataResolver();
    }

    protected WebAppEditorMetadataResolver getEditorMetadataResolver() {
        return getEditor().getXmlViewContext().getGui().
                                  getEditorMetadataResolver();
    }

    private Editor getEditor() {
        return m_Editor;
    }

    /**
     * Handle holding one fixed shape chosen in the constructor: either a zero-width vertical line
     * or a copy of the column rectangle.
     */
    private static class ColumnPositionHandle extends AbstractPositionHandle {
        /**
         * Always has length one: getShape and getBounds read element 0, and getShapes returns this
         * array itself.
         */
        private Shape[] m_Shapes = new Shape[1];

        public void invalidateShapes()
        {
        }

        ColumnPositionHandle(ViewManager viewManager, Rectangle columnBounds,
                             int relativePosition)
        {
            super(viewManager);

            // 1: left edge (before), 2: right edge (after), 0: whole column
            if (relativePosition == 1) {
                // Example: bounds x=10, y=20, width=30, height=40 give a left edge running from
                // (10,20) to (10,60).
                m_Shapes[0] = new Line2D.Float(columnBounds.x,
                                               columnBounds.y,
                                               columnBounds.x,
                                               columnBounds.y +
                                               columnBounds.height);
            } else if (relativePosition == 2) {
                // With the same bounds, the right edge runs from (40,20) to (40,60).
                m_Shapes[0] = new Line2D.Float(columnBounds.x +
                                               columnBounds.width,
                                               columnBounds.y,
                                               columnBounds.x +
                                               columnBounds.width,
                                               columnBounds.y +
                                               columnBounds.height);
            } else if (relativePosition == 0) {
                // defining content of the column.
                m_Shapes[0] = new Rectangle(columnBounds);
            } else {
                // shouldn't get here
                throw new IllegalArgumentException();
            }
        }

        public Rectangle getBounds()
        {
            // For an edge line this rectangle has zero width.
            return getShape().getBounds();
        }

        public Shape getShape()
        {
            return getShapes()[0];
        }

        public Shape[] getShapes()
        {
            return m_Shapes;
        }
    }
}
