/*
 * Extends the selection in an HTML layout editor from shift and shift+ctrl navigation keys, and
 * turns extensions inside tables into rectangular cell, row or column selections. initExtension
 * binds the accelerators, registers the controller and attaches a model listener; handleCommand
 * then sends line begin/end commands to selectLine and the others to updateKeySelection. After
 * selection, cursor or tree changes, analizeSelection records the anchor (start position, table,
 * cell rectangle, cell mode) that updateSelection and updateTableCellSelection rely on. Before
 * some cell selections the code raises _mIgnoreNextSelectionChange so the resulting notification
 * keeps that anchor, and releaseExtension detaches the listener and registration.
 */
package oracle.jdevimpl.webapp.editor.html;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedHashSet;
import java.util.LinkedList;

import javax.swing.KeyStroke;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.controller.Command;
import oracle.jdevimpl.webapp.controller.CommandContext;
import oracle.jdevimpl.webapp.controller.CommandController;
import oracle.jdevimpl.webapp.controller.CommandFactory;
import oracle.jdevimpl.webapp.controller.CommandManager;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.editor.extensions.NavigationCommandController;
import oracle.jdevimpl.webapp.html.table.TableCellInfo;
import oracle.jdevimpl.webapp.html.table.TableCellsInfo;
import oracle.jdevimpl.webapp.html.table.TableUtil;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils.SelectionState;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;

import org.w3c.dom.Node;

/**
 * Command controller that handles selection modification using key commands.
 */
public class SelectionController implements CommandController, EditorExtension {
    /**
     * The id is cached so handleCommand can compare ints. initExtension replaces every command in
     * this group with the result of mapCommand and re-reads its id, so until then these fields
     * hold the unmapped command and its id.
     */
    private Command SELECT_DOWN_CMD = CommandFactory.GetCommand("editor.SelectDown");
    private int SELECT_DOWN_CMD_ID = SELECT_DOWN_CMD.getId();

    private Command SELECT_UP_CMD = CommandFactory.GetCommand("editor.SelectUp");
    private int SELECT_UP_CMD_ID = SELECT_UP_CMD.getId();

    private Command SELECT_LEFT_CMD = CommandFactory.GetCommand("editor.SelectLeft");
    private int SELECT_LEFT_CMD_ID = SELECT_LEFT_CMD.getId();

    private Command SELECT_RIGHT_CMD = CommandFactory.GetCommand("editor.SelectRight");
    private int SELECT_RIGHT_CMD_ID = SELECT_RIGHT_CMD.getId();

    private Command SELECT_LINE_BEGIN_CMD = CommandFactory.GetCommand("editor.SelectLineBegin");
    private int SELECT_LINE_BEGIN_CMD_ID = SELECT_LINE_BEGIN_CMD.getId();

    private Command SELECT_LINE_END_CMD = CommandFactory.GetCommand("editor.SelectLineEnd");
    private int SELECT_LINE_END_CMD_ID = SELECT_LINE_END_CMD.getId();

    private Command SELECT_PREV_WORD_CMD = CommandFactory.GetCommand("editor.SelectPreviousWord");
    private int SELECT_PREV_WORD_CMD_ID = SELECT_PREV_WORD_CMD.getId();

    private Command SELECT_NEXT_WORD_CMD = CommandFactory.GetCommand("editor.SelectNextWord");
    private int SELECT_NEXT_WORD_CMD_ID = SELECT_NEXT_WORD_CMD.getId();

    private Command SELECT_TO_BEGIN_CMD = CommandFactory.GetCommand("editor.SelectToBegining");
    private int SELECT_TO_BEGIN_CMD_ID = SELECT_TO_BEGIN_CMD.getId();

    private Command SELECT_TO_END_CMD = CommandFactory.GetCommand("editor.SelectToEnd");
    private int SELECT_TO_END_CMD_ID = SELECT_TO_END_CMD.getId();

    private Command SELECT_PAGE_UP_CMD = CommandFactory.GetCommand("editor.SelectPageUp");
    private int SELECT_PAGE_UP_CMD_ID = SELECT_PAGE_UP_CMD.getId();

    private Command SELECT_PAGE_DOWN_CMD = CommandFactory.GetCommand("editor.SelectPageDown");
    private int SELECT_PAGE_DOWN_CMD_ID = SELECT_PAGE_DOWN_CMD.getId();

    /**
     * Set only by initExtension; every helper below reaches the model, views and command manager
     * through it, so no other method works before initExtension has run. releaseExtension also
     * uses this field rather than its argument.
     */
    private Editor _mEditor;

    /**
     * One-shot guard: when true, the next analizeSelection call clears it and returns without
     * recomputing, so the cell rectangle and anchor written by selectCells survive the selection
     * event that their own selection change fires.
     */
    private boolean _mIgnoreNextSelectionChange;

    /**
     * A document change resets the anchor state, and a selection, cursor or tree change recomputes
     * it. Both can happen for one event, in that order.
     */
    private XmlModelAdapter _mSelectionListener = new XmlModelAdapter() {
        public void modelChanged(XmlModelEvent event) {
            // This reset runs even when _mIgnoreNextSelectionChange is set, because
            // analizeSelection's guard does not cover it.
            if (event.isDomDocumentChanged()) {
                // reset members when document changed
                resetState();
            }

            if (event.isSelectionOrRangeSelectionChanged() || event.isSelectionCleared() ||
                event.getCursorLocationPropertyChange() != null ||
                event.isDomTreeChanged()) {
                // The listener fires for cursor moves and tree edits too, so the anchor always
                // follows the latest user selection rather than the one seen at the first key
                // press.
                analizeSelection();
            }
        }
    };

    /**
     * Fixed end of the selection, the anchor that extensions grow from. It is a cursor, the first
     * end of a range in the user's direction, or a position inside or after a single selected
     * node. updateSelection compares new ends against it to choose before or after a node.
     */
    private DomPosition _mStartSelection;
    /**
     * Set when updateSelection switches to a cell selection. When the end later returns to text
     * inside the anchor cell, the selection is reset to _mStartSelection once and the flag is
     * cleared.
     */
    private boolean _mStartMoved;
    /**
     * Number of selected nodes. A cursor or range counts as 1 and an empty selection as 0.
     * updateKeySelection does nothing below 1 and handles only 1 outside cell mode.
     */
    private int _mSelectionSize = 0;
    /**
     * 0 for a cursor, 1 for node selections, -1 for a range or after resetState. Only the value 1
     * is read back, to decide whether a selected cell node starts cell mode.
     */
    private int _mSelectionType = 0;
    /**
     * Table around the anchor, or null when the anchor is not in a table or its node could not be
     * placed as a cell, row or column. updateSelection and canUpdateSelection branch on it.
     */
    private TableCellsInfo<Node> _mStartTableInfo;
    /**
     * Cell holding the anchor. It stays null when the anchor is a whole row or column element.
     */
    private TableCellInfo<Node> _mStartCellInfo;
    /**
     * Inclusive cell rectangle, -1 when unset. The start pair is the fixed corner and the end pair
     * is the corner the arrow keys move. selectCells stores them unsorted, so the start may be
     * greater than the end.
     */
    private int _mStartCol;
    private int _mStartRow;
    private int _mEndCol;
    private int _mEndRow;
    /**
     * When true, arrow keys resize the cell rectangle through updateTableCellSelection instead of
     * moving a DOM position.
     */
    private boolean _mCellsSelected;


    //-----------------------------------------------------------------------
    //  EditorExtension implementation
    //-----------------------------------------------------------------------

    public void initExtension(Editor editor) {
        // Must be assigned before anything else, since getModel and the command manager lookups
        // below read it.
        _mEditor = editor;

        // modify map accelerators
        CommandManager commandManager = _mEditor.getController().getCommandManager();
        // mapCommand returns the command to keep using, so each field is overwritten and its id is
        // re-read below. Shift alone gives character, line and page moves; shift+ctrl gives word
        // moves and document begin/end.
        SELECT_UP_CMD = commandManager.mapCommand(SELECT_UP_CMD, null, null,
                                                  KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK));
        SELECT_DOWN_CMD = commandManager.mapCommand(SELECT_DOWN_CMD, null, null,
                                                    KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK));
        SELECT_LEFT_CMD = commandManager.mapCommand(SELECT_LEFT_CMD, null, null,
                                                    KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK));
        SELECT_RIGHT_CMD = commandManager.mapCommand(SELECT_RIGHT_CMD, null, null,
                                                     KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK));
        SELECT_LINE_BEGIN_CMD = commandManager.mapCommand(SELECT_LINE_BEGIN_CMD, null, null,
                                                          KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_MASK));
        SELECT_LINE_END_CMD = commandManager.mapCommand(SELECT_LINE_END_CMD, null, null,
                                                        KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_MASK));
        SELECT_PREV_WORD_CMD = commandManager.mapCommand(SELECT_PREV_WORD_CMD, null, null,
                                                         KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK));
        SELECT_NEXT_WORD_CMD = commandManager.mapCommand(SELECT_NEXT_WORD_CMD, null, null,
                                                         KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK));
        SELECT_TO_BEGIN_CMD = commandManager.mapCommand(SELECT_TO_BEGIN_CMD, null, null,
                                                        KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK));
        SELECT_TO_END_CMD = commandManager.mapCommand(SELECT_TO_END_CMD, null, null,
                                                      KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK));
        SELECT_PAGE_UP_CMD = commandManager.mapCommand(SELECT_PAGE_UP_CMD, null, null,
                                                       KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.SHIFT_MASK));
        SELECT_PAGE_DOWN_CMD = commandManager.mapCommand(SELECT_PAGE_DOWN_CMD, null, null,
                                                         KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.SHIFT_MASK));

        // Get IDs
        SELECT_DOWN_CMD_ID = SELECT_DOWN_CMD.getId();
        // Ids must be refreshed after mapping, otherwise handleCommand would compare against the
        // ids of the unmapped commands.
        SELECT_UP_CMD_ID = SELECT_UP_CMD.getId();
        SELECT_LEFT_CMD_ID = SELECT_LEFT_CMD.getId();
        SELECT_RIGHT_CMD_ID = SELECT_RIGHT_CMD.getId();
        SELECT_LINE_BEGIN_CMD_ID = SELECT_LINE_BEGIN_CMD.getId();
        SELECT_LINE_END_CMD_ID = SELECT_LINE_END_CMD.getId();
        SELECT_PREV_WORD_CMD_ID = SELECT_PREV_WORD_CMD.getId();
        SELECT_NEXT_WORD_CMD_ID = SELECT_NEXT_WORD_CMD.getId();
        SELECT_TO_BEGIN_CMD_ID = SELECT_TO_BEGIN_CMD.getId();
        SELECT_TO_END_CMD_ID = SELECT_TO_END_CMD.getId();
        SELECT_PAGE_UP_CMD_ID = SELECT_PAGE_UP_CMD.getId();
        SELECT_PAGE_DOWN_CMD_ID = SELECT_PAGE_DOWN_CMD.getId();

        // Registration comes after the ids are refreshed, so no command is dispatched to
        // handleCommand while the ids are stale.
        commandManager.registerController(null, null, this);

        // Listen to selection changes
        _mEditor.getXmlViewContext().getGui().addModelListener(_mSelectionListener);
    }

    public void releaseExtension(Editor editor) {
        // getGui(false) may return null, which the check covers; removal is skipped in that case.
        XmlGui currentXmlGui = _mEditor.getXmlViewContext().getGui(false);
        if (currentXmlGui != null) {
            currentXmlGui.removeModelListener(_mSelectionListener);
        }

        CommandManager commandManager = _mEditor.getController().getCommandManager();
        // Unregistering stops further handleCommand calls, and the reset after it clears the
        // anchor state and re-enables dragging on the editor.
        commandManager.unregisterController(this);

        resetState();
    }

    /**
     * Returns true only for the twelve selection commands and false for any other id. Line
     * commands use selectLine with -1 or 1; whole-line mode 0 is never requested from here. All
     * other ids go to updateKeySelection.
     */
    public boolean handleCommand(Command cmd, CommandContext context) {
        int id = cmd.getId();

        if (id == SELECT_LINE_BEGIN_CMD_ID) {
            selectLine(context, -1);
            return true;
        } else if (id == SELECT_LINE_END_CMD_ID) {
            selectLine(context, 1);
            return true;
        } else if (id == SELECT_DOWN_CMD_ID || id == SELECT_UP_CMD_ID ||
                   id == SELECT_LEFT_CMD_ID || id == SELECT_RIGHT_CMD_ID ||
                   id == SELECT_PREV_WORD_CMD_ID || id == SELECT_NEXT_WORD_CMD_ID ||
                   id == SELECT_TO_BEGIN_CMD_ID || id == SELECT_TO_END_CMD_ID ||
                   id == SELECT_PAGE_UP_CMD_ID || id == SELECT_PAGE_DOWN_CMD_ID) {

            updateKeySelection(context, id);
            return true;
        }

        return false;
    }

    /**
     * Re-enables editor dragging and clears the anchor. -1 marks every row and column index as
     * unset; selectCells later clamps a -1 start column to 0.
     */
    private void resetState() {
        _mEditor.setCanStartDrag(true);
        _mStartSelection = null;
        _mStartMoved = false;
        _mSelectionSize = 0;
        _mSelectionType = -1;
        _mStartTableInfo = null;
        _mStartCellInfo = null;
        _mStartCol = _mStartRow = _mEndCol = _mEndRow = -1;
        _mCellsSelected = false;
    }

    /**
     * Rebuilds the anchor from the current selection. Unless the ignore flag is set, every call
     * starts from resetState, so nothing from the previous selection carries over.
     */
    private void analizeSelection() {
        if (_mIgnoreNextSelectionChange) {
            _mIgnoreNextSelectionChange = false;
            return;
        }

        resetState();

        // Reads the live selection, which is either empty, a cursor, a range or a node list.
        SelectionState selState = XmlDomUtils.analyzeSelection(getSelectionModel());
        if (selState.empty) {
            _mSelectionSize = 0;
            return;
        }

        // A null node list means a cursor or range, which counts as a single selection.
        _mSelectionSize = (selState.nodes != null) ? selState.nodes.size() : 1;

        if (_mSelectionSize == 1) {
            Node selNode = null;
            if (selState.cursor != null) {
                _mSelectionType = 0;
                _mStartSelection = selState.cursor;
                selNode = selState.cursor.getContainerNode();
            } else {
                if (selState.nodes != null) {
                    _mSelectionType = 1;
                    // A single node anchors at a position inside or after it, and that node is the
                    // one checked for table membership.
                    _mStartSelection = DomPositionFactory.createInsideOrAfterPosition(selState.nodes.get(0));
                    selNode = selState.nodes.get(0);
                } else {
                    _mSelectionType = -1;
                    // For a reversed range the user started at the range end, so the end becomes
                    // the anchor; selectLine and moveSelectionEnd use the same rule.
                    _mStartSelection = (selState.reversedRange) ?
                      selState.range.getEnd() : selState.range.getStart();
                    // Both range ends are reduced to their lowest common ancestor, which decides
                    // whether the range lies in a table.
                    selNode = DomUtils.lowestCommonAncestor(selState.range.getStart().getTargetNode(), selState.range.getEnd().getTargetNode());
                }
            }

            // getTableInfo returns null outside a table, which leaves the selection in plain text
            // mode.
            _mStartTableInfo = getTableInfo(getMetadataResolver(), selNode);
            if (_mStartTableInfo != null) {
                _mStartCellInfo = TableUtil.getTableCellInfoFromNode(_mStartTableInfo, selNode);
                // No cell was found, so the node may be a row or column element, checked according
                // to the table's layout.
                if (_mStartCellInfo == null) { // possibly the node is the table, row, or column element
                    if (_mStartTableInfo.getType() == TableCellsInfo.Type.ROW_BASED) {
                        _mStartRow = _mStartTableInfo.getRowIndex(selNode);
                    } else if (_mStartTableInfo.getType() == TableCellsInfo.Type.COLUMN_BASED) {
                        _mStartCol = _mStartTableInfo.getColIndex(selNode);
                    }

                    // A row element covers the whole row when the table has cells. For example,
                    // row 2 with 4 columns gives rows 2..2 and columns 0..3. A column element
                    // covers rows 0 to getRowCount(col)-1 in the same way.
                    if (_mStartRow >= 0 || _mStartCol >= 0) {
                        if (_mStartRow >= 0) {
                            _mEndRow = _mStartRow;
                            if (_mStartTableInfo.canHaveCells()) {
                                _mStartCol = 0;
                                _mEndCol = _mStartTableInfo.getColCount(_mStartRow) - 1;
                            }
                        } else {
                            _mEndCol = _mStartCol;
                            if (_mStartTableInfo.canHaveCells()) {
                                _mStartRow = 0;
                                _mEndRow = _mStartTableInfo.getRowCount(_mStartCol) - 1;
                            }
                        }
                        _mCellsSelected = true;
                    } else {
                        // The node is neither cell, row nor column, so the table anchor is dropped
                        // and extensions use plain position logic.
                        _mStartTableInfo = null;
                    }
                } else {
                    // Spans widen the rectangle: a cell at column 1 with colspan 2 gives columns
                    // 1..2.
                    _mStartCol = _mStartCellInfo.getColIndex();
                    _mEndCol = _mStartCol + _mStartCellInfo.getColSpan() - 1;

                    _mStartRow = _mStartCellInfo.getRowIndex();
                    _mEndRow = _mStartRow + _mStartCellInfo.getRowSpan() - 1;

                    // Only a selected node that is itself the cell enters cell mode. A cursor or
                    // range inside a cell keeps text mode until the end leaves that cell.
                    if (_mSelectionType == 1) {
                        if (selNode == _mStartCellInfo.getCellNode()) {
                            _mCellsSelected = true;
                        }
                    }
                }
            }
        } else {
            // Several nodes are always a node selection, and they are treated as a table selection
            // only when they are all table content.
            _mSelectionType = 1;
            if (TableUtil.isTableContentOnly(getMetadataResolver(),
                                             selState.nodes.toArray(new Node[_mSelectionSize]))) {
                // The first node fixes the table and initial rectangle, and each later node widens
                // it. Any node that is neither cell nor row drops the table anchor and ends the
                // loop, so cell mode stays off.
                for (Node selNode : selState.nodes) {
                    if (_mStartTableInfo == null) {
                        _mStartTableInfo = getTableInfo(getMetadataResolver(), selNode);
                        if (_mStartTableInfo == null) { // paranoia
                            break;
                        }

                        _mStartCellInfo = _mStartTableInfo.getTableCellInfo(selNode);
                        if (_mStartCellInfo == null) {
                            // Unlike the single-node path, only rows are accepted here; a column
                            // element without cell info drops the table anchor.
                            _mStartRow = _mStartTableInfo.getRowIndex(selNode);
                            if (_mStartRow >= 0) {
                                _mEndRow = _mStartRow;
                                _mStartCol = 0;
                                _mEndCol = _mStartTableInfo.getColCount(_mStartRow) - 1;
                            } else {
                                _mStartTableInfo = null;
                                break;
                            }
                        } else {
                            _mStartCol = _mStartCellInfo.getColIndex();
                            _mEndCol = _mStartCol + _mStartCellInfo.getColSpan() - 1;

                            _mStartRow = _mStartCellInfo.getRowIndex();
                            _mEndRow = _mStartRow + _mStartCellInfo.getRowSpan() - 1;
                        }
                    } else {
                        int startRow, endRow, startCol, endCol;
                        TableCellInfo<Node> cellInfo = _mStartTableInfo.getTableCellInfo(selNode);
                        if (cellInfo == null) {
                            startRow = _mStartTableInfo.getRowIndex(selNode);
                            if (startRow >= 0) {
                                endRow = startRow;
                                startCol = 0;
                                endCol = _mStartTableInfo.getColCount(startRow) - 1;
                            } else {
                                _mStartTableInfo = null;
                                break;
                            }
                        } else {
                            startCol = cellInfo.getColIndex();
                            endCol = cellInfo.getColIndex() + cellInfo.getColSpan() - 1;
                            startRow = cellInfo.getRowIndex();
                            endRow = cellInfo.getRowIndex() + cellInfo.getRowSpan() - 1;
                        }
                        // The rectangle is the union bounding box. For example, a first cell at
                        // rows 1..1 and columns 0..0 and a second at rows 2..3 and columns 2..2
                        // give rows 1..3 and columns 0..2.
                        _mStartCol = Math.min(_mStartCol, startCol);
                        _mEndCol = Math.max(_mEndCol, endCol);
                        _mStartRow = Math.min(_mStartRow, startRow);
                        _mEndRow = Math.max(_mEndRow, endRow);
                    }
                }
            }

            // A table anchor that survived the loop means every node was placed, so arrow keys now
            // act on cells.
            if (_mStartTableInfo != null) {
                _mCellsSelected = true;
            }
        }
    }


    /**
     * Finds the enclosing table through the metadata resolver and builds its cell layout. Returns
     * null when the node has no enclosing table.
     */
    private static TableCellsInfo<Node> getTableInfo(WebAppMetadataResolver resolver, Node node) {
        TableCellsInfo<Node> tableInfo = null;
        Node tableNode = TableUtil.findTable(resolver, node);
        if (tableNode != null) {
            tableInfo = TableUtil.getTableCellsInfo(resolver, tableNode);
        }
        return tableInfo;
    }


    /**
     * Keeps the anchor and moves the other end to the boundary of the line holding that end. Empty
     * or multi-node selections are ignored. Each PositionInfo obtained here is destroyed before
     * the method returns.
     */
    private void selectLine(CommandContext context, int part) {
        // -1 - line begin
        //  0 - whole line
        //  1 - line end
        Selection selModel = getSelectionModel();
        SelectionState selState = XmlDomUtils.analyzeSelection(selModel);

        if (selState.empty || (selState.nodes != null && selState.nodes.size() > 1)) {
            return;
        }

        DomPosition endPosition, currentStart;
        if (selState.cursor != null) {
            // A cursor is both anchor and moving end. For a range the anchor is the end the user
            // started from, and a single node is spanned from before it to after it.
            endPosition = currentStart = selState.cursor;
        } else if (selState.range != null) {
            if (selState.reversedRange) {
                endPosition = selState.range.getStart();
                currentStart = selState.range.getEnd();
            } else {
                endPosition = selState.range.getEnd();
                currentStart = selState.range.getStart();
            }
        } else {
            endPosition = DomPositionFactory.after(selState.nodes.get(0));
            currentStart = DomPositionFactory.before(selState.nodes.get(0));
        }

        // The moving end is mapped to a view position so that line boundaries can be found. When
        // the end has no view position, nothing is changed.
        PositionInfo currentPos = getPositionManager().createDocumentPositionInfo(endPosition);
        if (currentPos == null) {
            return;
        }

        // Get destination position
        DomPosition newSelectionEnd = null;
        PositionInfo lineBoundary;
        // Whole-line mode (0) first looks for the line end. The line start is found later and used
        // as the new anchor.
        if (part == 1 || part == 0) {
            lineBoundary = getLineBeginEnd(currentPos, false);
        } else if (part == -1) {
            lineBoundary = getLineBeginEnd(currentPos, true);
        } else {
            lineBoundary = null;
        }
        if (lineBoundary != null) {
            DomPosition movePosition = lineBoundary.getDomPosition();
            // A boundary that sits on a node, or that cannot be compared with the anchor, is not
            // used, and the selection stays as it was.
            if (!lineBoundary.isDomPositionOn() && movePosition.isComparableTo(currentStart)) {
                newSelectionEnd = movePosition;
            }
            lineBoundary.destroy();
        }

        // Set selection
        if (part == 0 && newSelectionEnd != null) {
            PositionInfo lineStarts = getLineBeginEnd(currentPos, true);
            if (lineStarts != null) {
                DomPosition newSelectionStart = lineStarts.getDomPosition();
                if (!lineStarts.isDomPositionOn() && newSelectionStart.isComparableTo(newSelectionEnd)) {
                    XmlDomUtils.setSelection(getModel(), newSelectionStart, newSelectionEnd);
                }
                lineStarts.destroy();
            }
        } else if (newSelectionEnd != null) {
            // Begin and end modes keep the original anchor, so shift+home from the middle of a
            // line selects back to the line start.
            XmlDomUtils.setSelection(getModel(), currentStart, newSelectionEnd);
        }

        currentPos.destroy();
    }


    /**
     * Shares its line-boundary lookup with plain navigation, so shift and non-shift moves stop at
     * the same place.
     */
    private PositionInfo getLineBeginEnd(PositionInfo currentPos, boolean toStart) {
        // This code is also shared with NavigationCommandController
        return NavigationCommandController.getLineBeginEnd(_mEditor, currentPos, toStart);
    }


    /**
     * Checks run in order: nothing selected stops, cell mode resizes the rectangle, and any
     * remaining multi-node selection is ignored. Only a single cursor, range or node reaches the
     * position logic.
     */
    private void updateKeySelection(CommandContext context, int cmdId) {
        if (_mSelectionSize < 1) {
            return;
        }

        if (_mCellsSelected) {
            updateTableCellSelection(cmdId);
            return;
        }

        if (_mSelectionSize != 1) {
            return;
        }

        Selection model = getSelectionModel();

        PositionInfo currentPos;
        // The live selection is read again rather than using _mStartSelection, because the moving
        // end is needed here. That is the non-anchor end of a range, or the last selected node.
        SelectionState selState = XmlDomUtils.analyzeSelection(model);
        if (selState.empty) {
            currentPos = null;
        } else if (selState.cursor != null) {
            currentPos = getPositionManager().createDocumentPositionInfo(selState.cursor);
        } else if (selState.range != null) {
            DomPosition currentEnd = (selState.reversedRange) ?
            selState.range.getStart() : selState.range.getEnd();
            currentPos = getPositionManager().createDocumentPositionInfo(currentEnd);
        } else {
            currentPos = getPositionManager().createDocumentPositionInfo(selState.nodes.get(selState.nodes.size() - 1));
        }

        if (currentPos == null) {
            return;
        }

        PositionInfo moveTo = null;

        // Arrow and page commands move relative to currentPos. The word commands ask
        // WordNavigationController using the editor's own state, and document begin/end jump to
        // page top or bottom. Line begin/end never reach here.
        if (cmdId == SELECT_LEFT_CMD_ID) {
            moveTo = getPositionManager().getLeftPosition(currentPos);
        } else if (cmdId == SELECT_RIGHT_CMD_ID) {
            moveTo = getPositionManager().getRightPosition(currentPos);
        } else if (cmdId == SELECT_UP_CMD_ID) {
            moveTo = getPositionManager().getUpPosition(currentPos);
        } else if (cmdId == SELECT_DOWN_CMD_ID) {
            moveTo = getPositionManager().getDownPosition(currentPos);
        } else if (cmdId == SELECT_PREV_WORD_CMD_ID) {
            DomPosition docPosition = WordNavigationController.getPrevWord(_mEditor, getMetadataResolver());
            if (docPosition != null) {
                moveTo = getPositionManager().createDocumentPositionInfo(docPosition);
            }
        } else if (cmdId == SELECT_NEXT_WORD_CMD_ID) {
            DomPosition docPosition = WordNavigationController.getNextWord(_mEditor, getMetadataResolver());
            if (docPosition != null) {
                moveTo = getPositionManager().createDocumentPositionInfo(docPosition);
            }
        } else if (cmdId == SELECT_TO_BEGIN_CMD_ID) {
            moveTo = NavigationCommandController.getPageTopBottom(true, _mEditor);
        } else if (cmdId == SELECT_TO_END_CMD_ID) {
            moveTo = NavigationCommandController.getPageTopBottom(false, _mEditor);
        } else if (cmdId == SELECT_PAGE_UP_CMD_ID) {
            moveTo = NavigationCommandController.getPageUpDown(true, _mEditor);
        } else if (cmdId == SELECT_PAGE_DOWN_CMD_ID) {
            moveTo = NavigationCommandController.getPageUpDown(false, _mEditor);
        }
        // currentPos is released before moveTo is used, so it must not be read past this point.
        currentPos.destroy();

        if (moveTo == null) {
            return;
        }

        // for table or form - select it
        boolean selectionSet = false;
        // When a left or right move from a cursor outside a table or form lands inside one, the
        // whole outermost table or form is selected instead of stepping into its content.
        if (!moveTo.isDomPositionOn()) {
            Node unitNode = XmlDomUtils.getTopMostAncestor(moveTo.getDomPosition().getContainerNode(),
                                                           new Object[] { HtmlMetadataKeys.TABLE_EL, HtmlMetadataKeys.FORM_EL });
            if (unitNode != null) {
                if (selState.cursor != null && !DomUtils.isDescendant(selState.cursor.getTargetNode(), unitNode)) {
                    if (cmdId == SELECT_LEFT_CMD_ID || cmdId == SELECT_RIGHT_CMD_ID) {
                        XmlDomUtils.setSelection(getModel(), unitNode);
                        selectionSet = true;
                    }
                }
            }
        }

        // All other moves go through the table-aware extension logic. moveTo is destroyed
        // afterwards in both cases.
        if (!selectionSet) {
            updateSelection(moveTo, cmdId, true);
        }

        moveTo.destroy();
    }

    /**
     * Moves the non-anchor end to newEndPosition. For a single selected node the anchor is chosen
     * so that the node stays included: if the new end lies before the node, the anchor is after
     * it, otherwise before it.
     */
    protected void moveSelectionEnd(DomPosition newEndPosition) {
        Selection model = getSelectionModel();
        SelectionState selState = XmlDomUtils.analyzeSelection(model);

        DomPosition currentStart;
        if (selState.empty) {
            currentStart = null;
        } else if (selState.cursor != null) {
            currentStart = selState.cursor;
        } else if (selState.range != null) {
            currentStart = (selState.reversedRange) ?
                            selState.range.getEnd() : selState.range.getStart();
        } else {
            Node selectedNode = selState.nodes.get(0);
            DomPosition beforeSelectedNodePos =
                DomPositionFactory.before(selectedNode);

            // Compared in tree traversal order. A negative result means the new end comes before
            // the node, so the range reads backwards from the node's far side.
            if (newEndPosition.compare(
                                getModel().getTreeTraversal(),
                                beforeSelectedNodePos) < 0) {
                currentStart = DomPositionFactory.after(selectedNode);
            } else {
                currentStart = DomPositionFactory.before(selectedNode);
            }
        }

        // When there is no comparable anchor, the selection becomes a cursor at the new end
        // instead of a range.
        if (currentStart != null && currentStart.isComparableTo(newEndPosition)) {
            XmlDomUtils.setSelection(getModel(), currentStart, newEndPosition);
        } else {
            XmlDomUtils.setSelection(getModel(), newEndPosition);
        }
    }

    /**
     * Rejects a missing end, and an end sitting on the root of the shown content, which would
     * select the whole view.
     */
    private boolean canUpdateSelection(PositionInfo newSelectionEndInfo) {
        if (newSelectionEndInfo == null) {
            return false;
        }

        Node targetNode = newSelectionEndInfo.getDomPosition().getTargetNode();
        if (newSelectionEndInfo.isDomPositionOn() &&
            getViewManager().getShownContent().getSourceNode() == targetNode) {
            return false;
        }

        // With a table anchor the end may be the anchor table, a direct child or grandchild of
        // it, or lie in a table nested inside it; anything else is rejected.
        if (_mStartTableInfo != null) {
            if (targetNode != _mStartTableInfo.getTableNode() &&
                targetNode.getParentNode() != null) {
                if (targetNode.getParentNode() != _mStartTableInfo.getTableNode() &&
                    targetNode.getParentNode().getParentNode() != null &&
                    targetNode.getParentNode().getParentNode() != _mStartTableInfo.getTableNode()) {
                    Node tableNode = XmlDomUtils.getAncestorOrNode(targetNode, HtmlMetadataKeys.TABLE_EL);

                    // Climbs from the nearest enclosing table outward, and accepts the end only if
                    // the anchor table is among its ancestors.
                    while (tableNode != null) {
                        if (tableNode == _mStartTableInfo.getTableNode()) {
                            return true;
                        }
                        tableNode = XmlDomUtils.getAncestor(tableNode, HtmlMetadataKeys.TABLE_EL);
                    }

                    return false;
                }
            }

            return true;
        }

        return true;
    }


    /**
     * Central extension routine. It filters the end with canUpdateSelection, turns a position on a
     * node into a before/after position, snaps ends in foreign or nested tables to whole tables,
     * and switches to cell selection when the end leaves the anchor cell.
     */
    private void updateSelection(PositionInfo newSelectionEndInfo, int cmdID, boolean keyboardSel) {
        if (!canUpdateSelection(newSelectionEndInfo)) {
            return;
        }

        DomPosition newSelectionEndPos = newSelectionEndInfo.getDomPosition();
        boolean newEndIsOn = newSelectionEndInfo.isDomPositionOn();

        Selection model = getSelectionModel();
        SelectionState selState = XmlDomUtils.analyzeSelection(model);

        // Attribute positions are extended straight from the anchor, without the table logic. Node
        // selections have no usable anchor here and fall through.
        if (newSelectionEndPos.hasAttributeQName()) { // allow attribute selection
            DomPosition currentStart;
            if (selState.empty) {
                currentStart = null;
            } else if (selState.cursor != null) {
                currentStart = selState.cursor;
            } else if (selState.range != null) {
                currentStart = (selState.reversedRange) ?
                    selState.range.getEnd() : selState.range.getStart();
            } else {
                currentStart = null;
            }

            if (currentStart != null && currentStart.isComparableTo(newSelectionEndPos)) {
                XmlDomUtils.setSelection(getModel(), currentStart, newSelectionEndPos);
                return;
            }
        }

        DomPosition targetPosition = newSelectionEndPos;
        Node targetNode = targetPosition.getTargetNode();
        Node targetNodeForCell = targetNode;
        // An end on a node needs a parent to place before or after. Forward commands (right, line
        // end, to end, down) put the end after the node so it is included; other commands put it
        // before.
        if (newEndIsOn) {
            Node parent = targetNode.getParentNode();
            if (parent == null) {
                return;
            }

            if (keyboardSel &&
                (cmdID == SELECT_RIGHT_CMD_ID || cmdID == SELECT_LINE_END_CMD_ID ||
                 cmdID == SELECT_TO_END_CMD_ID || cmdID == SELECT_DOWN_CMD_ID)) {
                targetPosition = DomPositionFactory.after(targetNode);
            } else {
                targetPosition = DomPositionFactory.before(targetNode);
            }
        } else {
            // For an end between nodes, table lookups use the container, while targetNodeForCell
            // keeps the original target for the cell lookup.
            targetNode = targetPosition.getContainerNode();
        }

        // Without a table anchor, the selection may not end partway into a table.
        if (_mStartTableInfo == null) {
            Node currentTable =
                XmlDomUtils.getTopMostAncestor(targetNode, HtmlMetadataKeys.TABLE_EL);

            if (currentTable == null) {
                // When the on-node end lies after the anchor, backward commands end before the
                // node and others after it, overriding the earlier placement.
                if (newEndIsOn &&
                    _mStartSelection.compare(getModel().getTreeTraversal(),
                                             targetPosition) < 0) {
                    if (keyboardSel &&
                        (cmdID == SELECT_LEFT_CMD_ID || cmdID == SELECT_LINE_BEGIN_CMD_ID ||
                         cmdID == SELECT_TO_BEGIN_CMD_ID || cmdID == SELECT_UP_CMD_ID)) {
                        targetPosition = DomPositionFactory.before(targetNode);
                    } else {
                        targetPosition = DomPositionFactory.after(targetNode);
                    }
                }
                moveSelectionEnd(targetPosition);
            } else { // extending selection to the top table
                // The end is snapped to the outermost enclosing table: before it when the anchor
                // follows it, after it when the anchor precedes it, so the table is either fully
                // in the selection or fully out of it.
                targetPosition = DomPositionFactory.before(currentTable);
                if (_mStartSelection.compare(getModel().getTreeTraversal(),
                                             targetPosition) < 0) {
                    targetPosition = DomPositionFactory.after(currentTable);
                }
                moveSelectionEnd(targetPosition);
            }

            return;
        } else {
            // With a table anchor, an end inside a nested table is lifted to the table directly
            // inside the anchor table, and its parent then serves for the cell lookup.
            Node innerTable = XmlDomUtils.getAncestorOrNode(targetNode, HtmlMetadataKeys.TABLE_EL);

            if (innerTable != null && innerTable != _mStartTableInfo.getTableNode()) {
                Node prevTable = innerTable;
                // The loop exits only on reaching the anchor table. prevTable then holds the
                // nested table whose nearest enclosing table is the anchor.
                while (innerTable != _mStartTableInfo.getTableNode()) {
                    prevTable = innerTable;
                    innerTable = XmlDomUtils.getAncestorOrNode(innerTable.getParentNode(), HtmlMetadataKeys.TABLE_EL);
                }

                innerTable = prevTable;
                if (innerTable != null) {
                    targetNode = innerTable.getParentNode();
                    targetNodeForCell = targetNode;
                    targetPosition = DomPositionFactory.before(innerTable);
                    if (_mStartSelection.compare(getModel().getTreeTraversal(),
                                                 targetPosition) < 0) {
                        targetPosition = DomPositionFactory.after(innerTable);
                    }
                }
            }
        }

        // Finds which cell of the anchor table the end falls in. When it is in none, the end is
        // moved as a plain position.
        TableCellInfo<Node> currentCellInfo = TableUtil.getTableCellInfoFromNode(_mStartTableInfo, targetNodeForCell);

        if (currentCellInfo == null) {
            moveSelectionEnd(targetPosition);
            return;
        }

        // Cell mode starts when the end is in another cell, is on a node, or targets the cell node
        // itself. Text moves within the anchor cell skip this and stay character-based.
        if (_mStartCellInfo.getCellNode() != currentCellInfo.getCellNode() ||
            newEndIsOn ||
            newSelectionEndPos.getTargetNode() == currentCellInfo.getCellNode()) {
            _mStartMoved = true;
            boolean selectedCells = false;

            // The first keyboard step out of text inside a cell selects only the anchor cell.
            // Later steps span from the anchor cell to the current cell and set the ignore flag so
            // the new rectangle is kept.
            if (keyboardSel && !_mCellsSelected) {
                selectedCells = selectCells(_mStartCellInfo, _mStartCellInfo);
            } else {
                _mIgnoreNextSelectionChange = true;
                selectedCells = selectCells(_mStartCellInfo, currentCellInfo);
            }

            // No cells were selectable, so the flag is cleared and the end moves as a plain
            // position.
            if (!selectedCells) {
                _mIgnoreNextSelectionChange = false;
                moveSelectionEnd(targetPosition);
            }

            return;
        }

        // The end is back as text inside the anchor cell after cell mode, so the original anchor
        // is restored once before extending.
        if (_mStartMoved) {
            XmlDomUtils.setSelection(getModel(), _mStartSelection);
            _mStartMoved = false;
        }

        moveSelectionEnd(targetPosition);
    }

    /**
     * Moves the rectangle's end corner one cell and keeps the start corner. For example, with end
     * column 0 a left move stops, and with 4 columns a right move from end column 3 stops. Other
     * commands reselect the same rectangle.
     */
    private void updateTableCellSelection(int cmdId) {
        if (_mStartTableInfo == null) {
            return;
        }

        int endCol = _mEndCol;
        int endRow = _mEndRow;

        if (cmdId == SELECT_LEFT_CMD_ID) {
            if (endCol < 1) {
                return;
            }

            endCol--;
        } else if (cmdId == SELECT_RIGHT_CMD_ID) {
            endCol++;
            if (_mStartTableInfo.getColCount() <= endCol) {
                return;
            }
        } else if (cmdId == SELECT_UP_CMD_ID) {
            if (endRow < 1) {
                return;
            }

            endRow--;
        } else if (cmdId == SELECT_DOWN_CMD_ID) {
            endRow++;
            if (_mStartTableInfo.getRowCount() <= endRow) {
                return;
            }
        }

        // Set so the selection event raised by selectCells does not recompute and lose the new
        // rectangle.
        _mIgnoreNextSelectionChange = true;
        selectCells(_mStartRow, endRow, _mStartCol, endCol);
    }


    /**
     * Uses only the top-left row and column index of each cell and ignores spans. Returns whether
     * any cells were selected.
     */
    private boolean selectCells(TableCellInfo<Node> startCell, TableCellInfo<Node> endCell) {
        return selectCells(startCell.getRowIndex(), endCell.getRowIndex(), startCell.getColIndex(), endCell.getColIndex());
    }

    /**
     * The loop bounds are sorted, but the unsorted arguments are stored, so the fixed corner keeps
     * its meaning. For example, start column 3 and end column 1 iterate over columns 1..3 but
     * store start 3 and end 1.
     */
    private boolean selectCells(int startRow, int endRow, int startCol, int endCol) {
        int theStartCol = startCol;
        int theStartRow = startRow;
        int theEndCol = endCol;
        int theEndRow = endRow;

        if (startCol > endCol) {
            int temp = endCol;
            endCol = startCol;
            startCol = temp;
        }
        // A start column of -1, left by a row-only anchor, is clamped to 0. Rows are not clamped.
        startCol = Math.max(0, startCol);

        if (startRow > endRow) {
            int temp = endRow;
            endRow = startRow;
            startRow = temp;
        }

        AbstractModel model = getModel();
        boolean ok = false;
        // All node selections happen inside one model transaction, which is rolled back whenever
        // ok is still false in the finally block.
        model.startTransaction(new TransactionOptions("select nodes", true));

        try {
            // Tables without cells select whole rows or whole columns: the first through the set
            // call, each following one through the select call.
            if (!_mStartTableInfo.canHaveCells()) {
                if (_mStartTableInfo.getType() == TableCellsInfo.Type.ROW_BASED) {
                    TableUtil.setRowSelection(model, _mStartTableInfo, startRow);

                    for (int row = startRow + 1; row <= endRow; row++) {
                        TableUtil.selectRow(model, _mStartTableInfo, row);
                    }
                } else {
                    TableUtil.setColumnSelection(model, _mStartTableInfo, startCol);

                    for (int column = startCol + 1; column <= endCol; column++) {
                        TableUtil.selectColumn(model, _mStartTableInfo, column);
                    }
                }
            } else {
                // The set adds a node returned for several positions only once and keeps row-major
                // order for the selection list.
                LinkedHashSet<Node> cells = new LinkedHashSet<Node>();

                for (int row = startRow; row <= endRow; row++) {
                    for (int col = startCol; col <= endCol; col++) {
                        Node cell = _mStartTableInfo.getCellNodeAt(row, col);
                        if (cell != null) {
                            cells.add(cell);
                        }
                    }
                }

                // Returning here leaves ok false, so the transaction is rolled back and the caller
                // falls back to a plain position move.
                if (cells.isEmpty()) {
                    return false;
                }

                XmlDomUtils.setSelection(getModel(), new LinkedList<Node>(cells));
            }

            // The rectangle fields are updated before the commit, so later arrow keys resize from
            // this rectangle.
            _mStartCol = theStartCol;
            _mStartRow = theStartRow;
            _mEndCol = theEndCol;
            _mEndRow = theEndRow;

            _mCellsSelected = true;

            // ok is set only after a successful commit; an XmlCommitException skips it and the
            // finally block rolls back.
            model.commitTransaction();
            ok = true;

            return true;
        } catch (XmlCommitException exc) {
            ok = false;
        } finally {
            if (!ok) {
                model.rollbackTransaction();
            }
        }

        return true;
    }


    /**
     * The helpers read the current view from the editor on every call rather than caching it, so
     * they always act on the live view context.
     */
    private LayoutXmlView getModel() {
        return _mEditor.getXmlViewContext().getXmlView();
    }

    private WebAppMetadataResolver getMetadataResolver() {
        return getModel().getWebAppMetadataResolver();
    }

    private Selection getSelectionModel() {
        return getModel().getSelection();
    }

    private ViewManager getViewManager() {
        return _mEditor.getViewManager();
    }

    private PositionManager getPositionManager() {
        return getViewManager().getPositionManager();
    }

}
