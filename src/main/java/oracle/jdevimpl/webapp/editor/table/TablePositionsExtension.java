/*
 * Works out where dragged table rows, columns or cells land in a web-page editor and draws a
 * custom drop caret for them. hasCustomDropCaret and hasPrefferedDropLocation both call
 * fetchAndUpdateTableData, which sorts the drag into column, row or cell mode and stores the
 * source table key. getPrefferedDropLocation then calls updateCurrentTableData to map the pointer
 * to a row or column index with a before/after flag, and uses those to rewrite the DOM drop
 * position. The inner TableDropCaret reads the same outer fields to paint a bar with an arrow on a
 * row or column edge. getPrefferedPosition maps a point to a column node in column-based tables.
 */
package oracle.jdevimpl.webapp.editor.table;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.javatools.datatransfer.FetchMode;
import oracle.javatools.datatransfer.TransferDataInfo;
import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.common.datatransfer.TableDataTransferPlugin;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.editor.WebAppEditorMetadataResolver;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.editor.XmlGuiPositionFinderExtension;
import oracle.jdevimpl.webapp.editor.dnd.XmlGuiDropExtension;
import oracle.jdevimpl.webapp.editor.html.table.ViewTableUtil;
import oracle.jdevimpl.webapp.html.table.TableCellInfo;
import oracle.jdevimpl.webapp.html.table.TableCellsInfo;
import oracle.jdevimpl.webapp.html.table.TableSelectionData;
import oracle.jdevimpl.webapp.html.table.TableUtil;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.DropCaret;
import oracle.jdevimpl.webapp.view.PositionInfo;

import org.w3c.dom.Node;

/**
 * Results are kept in instance fields between calls, so the caret and getPrefferedDropLocation
 * rely on fetchAndUpdateTableData and updateCurrentTableData having already run for the current
 * drag.
 */
public class TablePositionsExtension implements XmlGuiDropExtension,
                                                XmlGuiPositionFinderExtension {

  /**
   * Acts only when the default location is not on a node and its container is a column-based table
   * with a handler and a view. It returns an on-position for the first column whose details
   * contain the point. It returns null when no column matches, when the matching column has no
   * node, or when any lookup along the way yields null.
   */
  @Override
  public ExtendedDomPosition getPrefferedPosition(XmlGuiEditor editor,
                                                  ExtendedDomPosition defaultLocation,
                                                  int x, int y) {
    if (!defaultLocation.isOn) {
      Node container = defaultLocation.position.getContainerNode();
      WebAppEditorMetadataResolver editorMdResolver = 
            editor.getEditorMetadataResolver();
      WebAppMetadataResolver mdResolver = 
            editorMdResolver.getBaseMetadataResolver();
      if (container != null && mdResolver.isTable(container)) {
        TableCellsInfo<Node> tableData =
          TableUtil.getTableCellsInfo(mdResolver, container);
        if (tableData.getType() == TableCellsInfo.Type.COLUMN_BASED) {
          TableHandler tableHandler =
            editorMdResolver.getTableHandler(container);
          if (tableHandler != null) {
            TableView tableView = tableHandler.getTableView(container, editor);
            if (tableView != null) {
              int colCount = tableData.getColCount();
              Rectangle tableBounds = tableView.getBounds();
              if (tableBounds != null) {
                // Moves the point into table-relative coordinates before the column hit test; with
                // table bounds at (100,50), the point (130,60) is tested as (30,10).
                x -= tableBounds.x;
                y -= tableBounds.y;
                for (int colIndex = 0; colIndex < colCount; colIndex++) {
                  TableView.Column column = tableView.getColumnDetails(colIndex);
                  if (column!=null && column.contains(x, y)) {
                    Node columnNode = tableData.getColNodeAt(colIndex);
                    if (columnNode != null) {
                      return new ExtendedDomPosition(columnNode);
                    } else {
                      return null;
                    }
                  }
                }
              }
            }             
          }
        }
      }
    } 
  
    return null;
  }
  
  /**
   * True only when the dragged data resolved to a source table key, that is, when it is a table
   * selection or a key inside a table row or column.
   */
  public boolean hasCustomDropCaret(XmlGui xmlGui, TransferDataInfo dataInfo,
                                    ExtendedTransferable dropTransferable) {

    fetchAndUpdateTableData(xmlGui, dataInfo, dropTransferable);
    return (_mSourceTableKey != null);
  }

  /**
   * Each call makes a new caret bound to the editor's view manager. The caret holds no source data
   * of its own and reads this extension's fields while painting.
   */
  public DropCaret getCustomDropCaret(XmlGui xmlGui, TransferDataInfo dataInfo,
                                      ExtendedTransferable dropTransferable) {
    Editor editor = (Editor)xmlGui;
    return new TableDropCaret(editor.getViewManager());
  }

  public boolean hasPrefferedDropLocation(XmlGui xmlGui,
                                          DomPosition dropLocation,
                                          TransferDataInfo dataInfo,
                                          ExtendedTransferable dropTransferable) {
    fetchAndUpdateTableData(xmlGui, dataInfo, dropTransferable);
    return (_mSourceTableKey != null);
  }

  /**
   * Classifies the drag source once per transferable, comparing by identity with the last one
   * checked. Any other transferable first clears the key and the row/column flags, so an
   * unrecognised flavor leaves no key, and callers then report no custom behaviour.
   */
  private void fetchAndUpdateTableData(XmlGui xmlGui,
                                        TransferDataInfo dataInfo,
                                        ExtendedTransferable dropTransferable) {

    // Cache current table data
    if (_mLastDataChecked.get() == dropTransferable)
      return;

    // Reset all data impacted by the source
    _mSourceTableKey = null;
    _mSourceTransferedColumns = false;
    _mSourceTransferedRows = false;
    // For a table selection, the key comes from the selection's table node. Columns take
    // precedence: the rows flag is read only when the selection is not columns.
    if (TableDataTransferPlugin.FLAVOR_TABLE_DATA.equals(
      dataInfo.getDataFlavor())) {
      // The weak reference remembers the transferable for the identity check without keeping it
      // reachable after the drag ends.
      _mLastDataChecked = new WeakReference<ExtendedTransferable>(
        dropTransferable);
      _mSourceTableKey = null;
      _mSourceTransferedColumns = false;
      _mSourceTransferedRows = false;
      if (xmlGui instanceof Editor) {
        try {
          // The data is fetched without side effects. An IOException is swallowed and leaves the
          // key null, so the drag is treated as non-table data.
          TableSelectionData tableSelectionData = (TableSelectionData)dataInfo.getData(
            FetchMode.NO_SIDE_EFFECTS, true);
          if (tableSelectionData != null) {
            Node sourceTableNode = tableSelectionData.getTableNode();
            _mSourceTableKey = xmlGui.getView().getNodeXmlKey(sourceTableNode);
            if (_mSourceTableKey != null) {
              _mSourceTransferedColumns = tableSelectionData.areColumns();
              if (!_mSourceTransferedColumns) {
                _mSourceTransferedRows = tableSelectionData.areRows();
              }
            }
          }
        } catch (IOException e) {}
      }
    } else if (XmlTransferUtils.FLAVOR_XMLKEY.equals(dataInfo.getDataFlavor())) {
      // For a dragged element key, the table key is looked up from the key itself.
      _mLastDataChecked = new WeakReference<ExtendedTransferable>(
        dropTransferable);
      _mSourceTableKey = null;
      _mSourceTransferedColumns = false;
      _mSourceTransferedRows = false;
      if (xmlGui instanceof Editor) {
        try {
          XmlKey key = (XmlKey)dataInfo.getData(FetchMode.NO_SIDE_EFFECTS, true);
          if (key != null) {
            WebAppMetadataResolver mdResolver =
              (WebAppMetadataResolver)xmlGui.getView().getXmlMetadataResolver();
            _mSourceTableKey = TableUtil.findRowOrColumnTableKey(mdResolver, key);
            if (_mSourceTableKey != null) {
              // Any key that has a row-or-column table key but is not a column is treated as a
              // row.
              _mSourceTransferedColumns = TableUtil.isTableColumn(mdResolver, key);
              if (!_mSourceTransferedColumns) {
                _mSourceTransferedRows = true;
              }
            }
          }
        } catch (IOException e) {}
      }
    }
  }

  /**
   * Recomputes the pointer's target table and indices, then adjusts the drop position by mode.
   * Columns snap to a cell, a column element or a cell in another row. Plain cells must land
   * inside a cell. Rows snap to a row, a row group or a row of the table. If no table is under the
   * pointer, the original location comes back unchanged.
   */
  public DomPosition getPrefferedDropLocation(XmlGui xmlGui, Point guiLocation,
                                              DomPosition dropLocation,
                                              TransferDataInfo dataInfo,
                                              ExtendedTransferable dropTransferable) {

    updateCurrentTableData(guiLocation, xmlGui);
    // Clamps indices to the view table's size; with 3 columns, an index of 5 becomes 2. -1 means
    // no index and is left alone.
    if ((_mCurrentTargetViewTableInfo != null) &&
        (_mColumnIndex != -1) &&
        (_mCurrentTargetViewTableInfo.getColCount() <= _mColumnIndex)) {
      _mColumnIndex = _mCurrentTargetViewTableInfo.getColCount() - 1;
    }
    if ((_mCurrentTargetViewTableInfo != null) &&
        (_mRowIndex != -1) &&
        (_mCurrentTargetViewTableInfo.getRowCount() <= _mRowIndex)) {
      _mRowIndex = _mCurrentTargetViewTableInfo.getRowCount() - 1;
    }

    if (_mCurrentTargetViewTableInfo == null) {
      return dropLocation;
    }
    WebAppMetadataResolver mdResolver =
      (WebAppMetadataResolver)xmlGui.getView().getXmlMetadataResolver();
    // Column mode: first tries the cell containing the target, then a column element, then scans
    // rows for a cell on the target column.
    if (_mSourceTransferedColumns) {
      Collection<XmlKey> cells = TableUtil.getCells(mdResolver, _mSourceTableKey);
      Node targetNode = dropLocation.getTargetNode();
      if (!cells.isEmpty()) {
        // find out if the target node is in a TD/TH
        Node cellNode = XmlDomUtils.getAncestorOrNode(xmlGui.getView(), targetNode,
                                            cells);
        if (cellNode != null) {
          // The returned node is either the node itself or an
          // ancestor
          int positionModifier = 1;
          // The modifier is 2 only for an after-drop with a known column index; otherwise it is 1.
          if ((_mColumnIndex != -1) && (_mBefore == false))
            positionModifier = 2;
          dropLocation =  
              DomPositionFactory.createDomPosition(cellNode, positionModifier);
        } else {
          // The target node is not inside a TD/TH, get a COL first, then
          // any position then
          Collection<XmlKey> columns = TableUtil.getColumns(mdResolver, _mSourceTableKey);
          if (!columns.isEmpty()) {
            Node columnNode = XmlDomUtils.getAncestorOrNode(xmlGui.getView(), targetNode,
                                                columns);
            if (columnNode != null) {
              // The returned node is either the node itself or an
              // ancestor
              int positionModifier = 1;
              if ((_mColumnIndex != -1) && (_mBefore == false))
                positionModifier = 2;
              dropLocation =  
                  DomPositionFactory.createDomPosition(columnNode, positionModifier);
            }
          }
          else

          {
            // There is no COL and no TD/TH on the target node, try to
            // get a TD/TH by looking into the other rows
            if (_mColumnIndex != -1) {
              // Only reached when the table has cells but no column elements and the target is not
              // inside a cell; it needs a known column index.
              Node tableNode = TableUtil.findTable(mdResolver, targetNode);
              if (tableNode != null) {
                TableCellsInfo<Node> tableModel =
                  TableUtil.getTableCellsInfo(mdResolver, tableNode);
                if (tableModel != null) {
                  outer:
                  for (int rowIndex = 0;
                       rowIndex < tableModel.getRowCount(_mColumnIndex);
                       rowIndex++) {
                    TableCellInfo<Node> cellInfo =
                      tableModel.getTableCellInfoAt(rowIndex, _mColumnIndex);
                    if (cellInfo != null) {

                      // A before-drop takes a cell that starts on the column. An after-drop takes
                      // a cell whose span ends on it; a cell at base 1 with span 2 ends on column
                      // 2. The first row with a match wins.
                      if (_mBefore == true) {
                        if (cellInfo.getBaseColIndex() == _mColumnIndex) {
                          dropLocation =
                              DomPositionFactory.before((Node)cellInfo.getCellNode());
                          break outer;
                        }
                      } else {
                        if ((cellInfo.getBaseColIndex() +
                             cellInfo.getColSpan() - 1 ==
                             _mColumnIndex)) {
                          dropLocation =
                              DomPositionFactory.after((Node)cellInfo.getCellNode());
                          break outer;
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      else
      {
        // The table has no TD/TH, get a column start position
        Collection<XmlKey> columns = TableUtil.getColumns(mdResolver, _mSourceTableKey);
        // With no cells in the table, the position is built on the enclosing column element, if
        // any.
        Node columnNode = XmlDomUtils.getAncestorOrNode(xmlGui.getView(), targetNode,
                                                columns);
        if (columnNode != null) {
          // The returned node is either the node itself or an
          // ancestor
          int positionModifier = 1;
          if ((_mColumnIndex != -1) && (_mBefore == false))
            positionModifier = 2;
          dropLocation =  
              DomPositionFactory.createDomPosition(columnNode, positionModifier);
        }
      }

    } else if (!_mSourceTransferedRows) {
      // Cell mode, where neither columns nor rows are dragged: the drop is valid only inside a
      // cell.
      Collection<XmlKey> cells = TableUtil.getCells(mdResolver, _mSourceTableKey);
      Node targetNode = dropLocation.getTargetNode();
      Node cellNode = XmlDomUtils.getAncestorOrNode(xmlGui.getView(), targetNode,
                                          cells);
      // Cleared first so that a target outside every cell returns null, rejecting the drop.
      dropLocation = null;
      if (cellNode != null) {
        // The returned node is either the node itself or an
        // ancestor
        dropLocation =  DomPositionFactory.createDomPosition(cellNode, 0);
      }
    } else {

      // Row mode: the enclosing row wins and is returned directly, before or after by the same
      // modifier rule as columns.
      Node targetNode = dropLocation.getTargetNode();
      Collection<XmlKey> rows = TableUtil.getRows(mdResolver, _mSourceTableKey);
      Node rowNode = XmlDomUtils.getAncestorOrNode(xmlGui.getView(), targetNode,
                                          rows);
      if (rowNode != null) {
        // The returned node is either the node itself or an
        // ancestor
        int positionModifver = 1;
        if ((_mRowIndex != -1) && (_mBefore == false))
          positionModifver = 2;
        return DomPositionFactory.createDomPosition(rowNode, positionModifver);
      } else {
        TreeTraversal traversal =
          xmlGui.getView().getTreeTraversal();
        Collection<XmlKey> rowGroups = TableUtil.getRowGroups(mdResolver, _mSourceTableKey);
        Node rowGroupNode = XmlDomUtils.getAncestorOrNode(xmlGui.getView(), targetNode,
                                                rowGroups);
        // With no enclosing row, a row group that has a parent and non-empty content takes the
        // drop at position 0 inside it.
        if (rowGroupNode != null &&
            rowGroupNode.getParentNode() != null &&
            XmlDomUtils.getLastOffset(traversal, rowGroupNode) > 0) {
          return DomPositionFactory.createDomPosition(rowGroupNode, 0);
        }
        // Otherwise, a non-empty table in the tree takes the drop next to the row at the pointer's
        // row index when that row exists, else at position 0 inside the table.
        Node tableNode = TableUtil.findTable(mdResolver, targetNode);
        if (tableNode != null &&
            tableNode.getParentNode() != null &&
            (XmlDomUtils.getLastOffset(traversal, tableNode)) > 0) {
          if (_mRowIndex != -1) {
            TableCellsInfo<Node> tableCellsInfo =
              TableUtil.getTableCellsInfo(mdResolver, tableNode);
            if (tableCellsInfo.getRowCount() > _mRowIndex) {
              Node closestRowNode =
                tableCellsInfo.getRowNodeAt(_mRowIndex);
              if (closestRowNode != null) {
                // Modifier 1 for before and 2 for after, matching the row branch above.
                int positionModifver = _mBefore ? 1 : 2;
                return DomPositionFactory.createDomPosition(closestRowNode,
                                                       positionModifver);
              }
            }
          }
          return DomPositionFactory.createDomPosition(tableNode, 0);
        }
      }

    }

    return dropLocation;
  }

  /**
   * Whether the drop goes before the hovered row or column rather than after it; set from the
   * pointer's side of the midpoint.
   */
  private boolean _mBefore;
  /**
   * Row index under the pointer in the target view table, or -1 when no row applies.
   */
  private int _mRowIndex;
  /**
   * Column index under the pointer in the target view table, or -1 when no column applies.
   */
  private int _mColumnIndex;
  /**
   * Grid geometry (row/column offsets and sizes) of the view table under the pointer.
   */
  private TableViewGrid _mCurrentTargetTableView;
  /**
   * Cell model of the view table under the pointer; null when the pointer is not over a displayed
   * table, and that is what makes getPrefferedDropLocation keep the default location.
   */
  private TableCellsInfo<ONode> _mCurrentTargetViewTableInfo;
  
  /**
   * Non-static, so it reads the outer source flags and target indices; its own fields hold the
   * table and indices the caret is drawn for.
   */
  public class TableDropCaret extends DropCaret {
    public TableDropCaret(ViewManager viewManager) {
      super(viewManager);
    }

    /**
     * Adds the table caret rectangle to the base bounds so that the area repainted includes the
     * arrow. Rows take precedence over columns, matching paintDropFeedback.
     */
    public Rectangle getBounds() {
      Rectangle bounds = super.getBounds();
      if (_mCaretTableView != null) {
        Rectangle tableBounds = _mView.getAbsBounds((ONode) _mCaretTableInfo.getTableNode());
        if (tableBounds != null) {
          Rectangle tableCaret = null;
          if (_mSourceTransferedRows && (_mCaretRowIndex != -1)) {
            tableCaret = invalidateRowCaret(tableBounds);
          } else if (_mSourceTransferedColumns &&
                     (_mCaretColumnIndex != -1)) {
            tableCaret = invalidateColumnCaret(tableBounds);
          }
          if (tableCaret != null) {
            if (bounds == null) {
              bounds = tableCaret;
            } else {
              bounds = bounds.union(tableCaret);
            }
          }

        }
      }
      return bounds;
    }

    /**
     * Draws the table bar and arrow in place of the default feedback when a row or column index is
     * known. Otherwise it falls back to the base caret.
     */
    protected void paintDropFeedback(Graphics2D graphics) {
      if (_mCaretTableView != null) {
        Rectangle tableBounds = _mView.getAbsBounds((ONode) _mCaretTableInfo.getTableNode());
        if (tableBounds != null) {
          if (_mSourceTransferedRows && (_mCaretRowIndex != -1)) {
            repaintRowCaret(graphics, tableBounds);
            return;
          } else
            if (_mSourceTransferedColumns && (_mCaretColumnIndex != -1)) {
              repaintColumnCaret(graphics, tableBounds);
              return;
            }
          
        }
      }
      super.paintDropFeedback(graphics);
    }

    /**
     * An on-position is converted through its related node, otherwise through the raw position.
     * The PositionInfo is destroyed right after the overload below has read from it.
     */
    protected void setDropPosition(ExtendedDomPosition extPos) {
      super.setDropPosition(extPos);
      PositionInfo info = null;
      if (extPos.isOn) {
        info =
            _mView.getPositionManager().createDocumentPositionInfo(extPos.getRelatedDomNode());
      } else {
        info =  _mView.getPositionManager().createDocumentPositionInfo(extPos.position);
      }
      setDropPosition(info);
      if (info != null) info.destroy();
    }

    /**
     * Resets the caret indices and reuses the cached table model when the drop stays in the same
     * table node. When that table is the one under the pointer, it copies the outer indices, so
     * caret and drop location agree. Otherwise it derives the indices from the drop position
     * itself.
     */
    protected void setDropPosition(PositionInfo info) {
      _mCaretRowIndex = -1;
      _mCaretColumnIndex = -1;
      TableCellsInfo<ONode> oldViewTableInfo = _mCaretTableInfo;
      TableViewGrid oldTableView = _mCaretTableView;

      _mCaretTableInfo = null;
      _mCaretTableView = null;
      if (info != null) {
        EditPosition dropPosition = info.getViewPosition();
        ONode dropNode = dropPosition.getNode();
        ONode tableNode =
          ModelUtil.getAncestor(dropNode, HtmlMetadataKeys.TABLE_EL); 
        if (tableNode != null && _mView.isDisplayed(tableNode)) {
          if (oldViewTableInfo != null &&
              oldViewTableInfo.getTableNode() == tableNode) {
            _mCaretTableInfo = oldViewTableInfo;
            _mCaretTableView = oldTableView;
          } else {
            _mCaretTableInfo = ViewTableUtil.getTableCellsInfo(tableNode);
            _mCaretTableView = (_mCaretTableInfo != null) ?
              _mView.getTableViewGrid(tableNode) : null;
          }
          if (_mCaretTableInfo != null) {
            if ((_mCurrentTargetViewTableInfo != null) &&
                (_mCaretTableInfo.getTableNode() ==
                 _mCurrentTargetViewTableInfo.getTableNode())) {
              this._mCaretBefore = TablePositionsExtension.this._mBefore;
              this._mCaretRowIndex = TablePositionsExtension.this._mRowIndex;
              this._mCaretColumnIndex = TablePositionsExtension.this._mColumnIndex;
              return;
            }
            // The before flag changes only for in-positions; for other positions it keeps its
            // previous value.
            if (dropPosition.isIn()) {
              _mCaretBefore = dropPosition.isBefore();
            }

            TableCellInfo<ONode> viewCellInfo =
              ViewTableUtil.getTableCellInfoFromNode(_mCaretTableInfo,
                                     dropNode);

            // No cell was found, so the drop node may be a row, or a table section whose child at
            // the offset is a row.
            if (viewCellInfo == null) {

              boolean dropON = dropPosition.isOn();
              // An on-position has no meaningful offset, so 0 is used.
              int dropOffset = dropON ? 0 : dropPosition.getOffset();
              if (dropPosition.isIn()) {
                // use the TR child at the drop offset, if any
                ONode targetNode = dropPosition.getNode();
                int index = dropPosition.getOffset();
                if (targetNode.mayHaveChildren() &&
                    targetNode.getChildCount() > index) {
                  targetNode = targetNode.getChildAt(index);
                  if (MetadataUtils.getContentMetadataKey(targetNode).equals(HtmlMetadataKeys.TR_EL))
                    dropNode = targetNode;
                }
              }

              _mCaretRowIndex =
                  ViewTableUtil.getRowIndexFromNode(_mCaretTableInfo, dropNode);

              if (_mCaretRowIndex != -1) {
                // ok, this is a row, get the column
                _mCaretColumnIndex = 0;

                // The column is set only when the drop node is the row element itself. On the row,
                // it picks the row's last column; with 4 cells, that is 3. Inside the row, the
                // child offset is used as the column.
                if (dropNode == _mCaretTableInfo.getRowNodeAt(_mCaretRowIndex)) {
                  if (dropON) {
                    _mCaretColumnIndex = _mCaretTableInfo.getColCount(_mCaretRowIndex) - 1;

                  } else {
                    _mCaretColumnIndex = dropOffset;
                  }
                }
              }
            } else {
              _mCaretRowIndex = viewCellInfo.getRowIndex();
              _mCaretColumnIndex = viewCellInfo.getColIndex();
            }
            // Same clamping as in getPrefferedDropLocation, applied to the caret's own table
            // model.
            if ((_mCaretColumnIndex != -1) &&
                (_mCaretTableInfo.getColCount() <= _mCaretColumnIndex)) {
              _mCaretColumnIndex = _mCaretTableInfo.getColCount() - 1;
            }
            if ((_mCaretRowIndex != -1) &&
                (_mCaretTableInfo.getRowCount() <= _mCaretRowIndex)) {
              _mCaretRowIndex = _mCaretTableInfo.getRowCount() - 1;
            }

          }
        }
      }
    }

    /**
     * Returns the area to repaint for a row caret. After row 0 at rowY 20, height 30, table y 100,
     * it is y=149 with height 2+10+1=13. Before that row, it is y=110, covering the upward arrow.
     */
    private Rectangle invalidateRowCaret(Rectangle tableBounds) {
      Rectangle rowPos = new Rectangle();
      rowPos.x = tableBounds.x;
      int position = _mCaretTableView.getRowY(_mCaretRowIndex);
      int height =
          _mCaretBefore ? 0 : _mCaretTableView.getRowHeight(_mCaretRowIndex);
      rowPos.y = tableBounds.y + position + height;
      rowPos.width = tableBounds.width;
      rowPos.height = getLineWidth() + (SIDE_HALF * 2) + 1;
      if (_mCaretBefore) {
        rowPos.y -= 10;
      } else {
        rowPos.y--;
      }
      return rowPos;
    }

    /**
     * Draws a 2-pixel bar just above the row top (before) or at its bottom (after). A triangle at
     * mid-width extends 10 pixels up for before or down for after. After a row ending at y 150,
     * the bar spans 150 to 152 and the arrow tip is at 162.
     */
    private void repaintRowCaret(Graphics2D gr, Rectangle tableBounds) {
      Rectangle rowPos = new Rectangle();
      rowPos.x = tableBounds.x;
      int position = _mCaretTableView.getRowY(_mCaretRowIndex);
      int offset =
          _mCaretBefore ? -getLineWidth() : _mCaretTableView.getRowHeight(_mCaretRowIndex);
      rowPos.y = tableBounds.y + position + offset;
      rowPos.width = tableBounds.width;
      rowPos.height = getLineWidth();
      gr.setColor(getDropCaretColor(false));
      gr.fillRect(rowPos.x, rowPos.y, rowPos.width, rowPos.height);
      Polygon arrow = new Polygon();
      int coef = _mCaretBefore ? -1 : 1;
      arrow.addPoint(rowPos.x + rowPos.width / 2 - (coef * SIDE_HALF),
                     rowPos.y + rowPos.height);
      arrow.addPoint(rowPos.x + rowPos.width / 2 + (coef * SIDE_HALF),
                     rowPos.y + rowPos.height);
      arrow.addPoint(rowPos.x + rowPos.width / 2,
                     rowPos.y + rowPos.height + ((coef * SIDE_HALF) * 2));
      arrow.addPoint(rowPos.x + rowPos.width / 2 - (coef * SIDE_HALF),
                     rowPos.y + rowPos.height);
      gr.fill(arrow);
    }

    /**
     * Returns the area to repaint for a column caret, 12 pixels wide. It is shifted 10 pixels left
     * of the column start for before, or 1 pixel left of the column end for after.
     */
    private Rectangle invalidateColumnCaret(Rectangle tableBounds) {
      Rectangle colPos = new Rectangle();
      colPos.y = tableBounds.y;
      int position = _mCaretTableView.getColX(_mCaretColumnIndex);
      int width =
          _mCaretBefore ? 0 : _mCaretTableView.getColWidth(_mCaretColumnIndex);
      colPos.x = tableBounds.x + position + width;
      colPos.height = tableBounds.height;
      colPos.width = (SIDE_HALF * 2) + 2;

      if (_mCaretBefore) {
        colPos.x -= 10;
      } else {
        colPos.x--;
      }
      return colPos;
    }

    /**
     * Draws a 3-pixel bar at the column edge and a horizontal triangle at mid-height. For before,
     * the triangle starts at the bar's left edge and points left; for after, it starts at the
     * bar's right edge and points right. After a column at x 40 of width 60, the bar spans 100 to
     * 103 and the tip is at 113.
     */
    private void repaintColumnCaret(Graphics2D gr, Rectangle tableBounds) {
      Rectangle colPos = new Rectangle();
      colPos.y = tableBounds.y;
      int position = _mCaretTableView.getColX(_mCaretColumnIndex);
      int width =
          _mCaretBefore ? -getLineWidth() : _mCaretTableView.getColWidth(_mCaretColumnIndex);
      colPos.x = tableBounds.x + position + width;
      colPos.height = tableBounds.height;
      colPos.width = SIDE_HALF - 2;
      gr.setColor(getDropCaretColor(false));
      gr.fillRect(colPos.x, colPos.y, colPos.width, colPos.height);
      Polygon arrow = new Polygon();
      int coef = _mCaretBefore ? -1 : 1;
      int offset = _mCaretBefore ? -colPos.width : 0;
      arrow.addPoint(colPos.x + colPos.width + offset,
                     colPos.y + colPos.height / 2 - (coef * SIDE_HALF));
      arrow.addPoint(colPos.x + colPos.width + offset,
                     colPos.y + colPos.height / 2 + (coef * SIDE_HALF));
      arrow.addPoint(colPos.x + colPos.width + offset + ((coef * SIDE_HALF) * 2),
                     colPos.y + colPos.height / 2);
      arrow.addPoint(colPos.x + colPos.width + offset,
                     colPos.y + colPos.height / 2 - (coef * SIDE_HALF));
      gr.fill(arrow);
    }

    private TableCellsInfo<ONode> _mCaretTableInfo;
    private boolean _mCaretBefore;
    private int _mCaretRowIndex;
    private int _mCaretColumnIndex;
    private TableViewGrid _mCaretTableView;

    /**
     * Half the arrow's base width; arrows are 2*SIDE_HALF long.
     */
    private static final int SIDE_HALF = 5;
    private static final int LINE_WIDTH = 2;

    private int getLineWidth() {
      return LINE_WIDTH;
    }
  }

  /**
   * Clears all target state, then finds the displayed table under the pointer together with its
   * cell model and grid. Any missing piece returns early with the indices at -1. In row or column
   * mode, it then finds the hovered index and side.
   */
  private void updateCurrentTableData(Point viewLocation, XmlGui gui) {

    _mCurrentTargetViewTableInfo = null;
    _mCurrentTargetTableView = null;
    _mColumnIndex = -1;
    _mRowIndex = -1;
    _mBefore = false;
    
    ViewManager viewManager = getViewManager(gui);
    if (viewManager == null) {
      return;
    }
    ONode viewNode =
      viewManager.getViewNodeFromXY(viewLocation.x, viewLocation.y);
    if (viewNode == null) {
      return;
    }

    ONode tableViewNode =
      ModelUtil.getAncestor(viewNode, HtmlMetadataKeys.TABLE_EL);  
    if (tableViewNode != null && viewManager.isDisplayed(tableViewNode)) {
            
      _mCurrentTargetViewTableInfo =
            ViewTableUtil.getTableCellsInfo(tableViewNode);

      if (_mCurrentTargetViewTableInfo == null) {
        return;
      }
      _mCurrentTargetTableView =
          viewManager.getTableViewGrid(tableViewNode);

      if (_mCurrentTargetTableView == null) {
        return;
      }
    } else {
      return;
    }

    // Rows are checked before columns, as in fetchAndUpdateTableData, so only one index is ever
    // set.
    if (_mSourceTransferedRows) {
      if (_mCurrentTargetTableView.getTotalRows() <= 0) {
        return;
      }
      int tableYPos =
        (_mCurrentTargetTableView.getTableLocation()).y;
      int offset = viewLocation.y - tableYPos;
      // Row Y positions from the grid are measured from the table box's top edge (caption and
      // border included), as the offset is and as the drop caret paints them.
      int rowCount = _mCurrentTargetTableView.getTotalRows();
      for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
        int startOffset = _mCurrentTargetTableView.getRowY(rowIndex);
        int endOffset =
            startOffset + _mCurrentTargetTableView.getRowHeight(rowIndex);
        int middle = startOffset + (endOffset - startOffset) / 2;
        // The pointer's side of the midpoint picks before or after. For row Y 0 and height 40, the
        // midpoint is 20: offset 15 means before row 0, offset 25 means after it. An offset above
        // the first row also counts as before row 0.
        if (offset < middle) {
          _mRowIndex = rowIndex;
          _mBefore = true;
          break;
        }
        if (offset >= middle &&
            (offset <= endOffset)) {
          _mRowIndex = rowIndex;
          _mBefore = false;
          break;
        }
      }
      // A pointer past the last row means after the last row.
      if (_mRowIndex == -1) {
        _mRowIndex = _mCurrentTargetTableView.getTotalRows() - 1;
        _mBefore = false;
      }
    } else if (_mSourceTransferedColumns) {
      if (_mCurrentTargetTableView.getTotalColumns() <= 0) {
        return;
      }
      int tableXPos =
        (_mCurrentTargetTableView.getTableLocation()).x;
      int offset = viewLocation.x - tableXPos;
      // The first row's left edge serves as the origin for column X positions.
      int leftOffset = 0;
      // If the first row sits at x 102 and the table at x 100, then leftOffset is 2 and every
      // column start shifts by 2.
      ONode firstRow =
          (ONode)_mCurrentTargetViewTableInfo.getRowNodeAt(0);
      if (firstRow != null) {
        Rectangle rowBounds = viewManager.getLayoutBounds(firstRow);
        if (rowBounds != null) {
          leftOffset = rowBounds.x - tableXPos;
        }
      }
      int colCount =
        _mCurrentTargetTableView.getTotalColumns();
      for (int colIndex = 0; colIndex < colCount; colIndex++) {
        int startOffset =
            leftOffset + _mCurrentTargetTableView.getColX(colIndex);
        int endOffset =
            startOffset + _mCurrentTargetTableView.getColWidth(colIndex);
        int middle = startOffset + (endOffset - startOffset) / 2;
        if (offset < middle) {
          _mColumnIndex = colIndex;
          _mBefore = true;
          break;
        }
        if (offset >= middle &&
            (offset <= endOffset)) {
          _mColumnIndex = colIndex;
          _mBefore = false;
          break;
        }
      }
      // A pointer past the last column means after the last column.
      if (_mColumnIndex == -1) {
        _mColumnIndex =
            _mCurrentTargetTableView.getTotalColumns() -
            1;
        _mBefore = false;
      }
    }
  }

  /**
   * Starts empty, so the first check with a non-null transferable always computes.
   */
  private WeakReference<ExtendedTransferable> _mLastDataChecked =
    new WeakReference<ExtendedTransferable>(null);
  /**
   * Key of the dragged data's table; null means the drag is not table data.
   */
  private XmlKey _mSourceTableKey;
  /**
   * True when whole columns are dragged; when set, the rows flag stays false.
   */
  private boolean _mSourceTransferedColumns;
  /**
   * True when whole rows are dragged. With both flags false and a key set, single cells are being
   * moved.
   */
  private boolean _mSourceTransferedRows;

  /**
   * Returns null for a GUI that is not an Editor, which leaves updateCurrentTableData with no
   * target table.
   */
  private static ViewManager getViewManager(XmlGui gui) {
    if (gui instanceof Editor) {
      return ((Editor)gui).getViewManager();
    }
    return null;
  }
}
