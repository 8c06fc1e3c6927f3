package oracle.jdevimpl.webapp.editor.html;

import java.awt.event.KeyEvent;

import java.util.List;

import javax.swing.KeyStroke;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.controller.Command;
import oracle.jdevimpl.webapp.controller.CommandConstants;
import oracle.jdevimpl.webapp.controller.CommandContext;
import oracle.jdevimpl.webapp.controller.CommandController;
import oracle.jdevimpl.webapp.controller.CommandManager;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.html.table.TableCellsInfo;
import oracle.jdevimpl.webapp.html.table.TableEditor;
import oracle.jdevimpl.webapp.html.table.TableUtil;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.box.TextBox;

import org.w3c.dom.Node;

/**
 * Gives Tab and Shift+Tab spreadsheet-style movement between table cells. Tab past the last cell
 * adds a new row or column when the editor is editable.
 */
public class TableCommandController implements CommandController,
  EditorExtension {

  public TableCommandController() {
    super();
  }

  public void initExtension(Editor editor) {
    // Initialize the controller
    // Installs itself to handle all commands
    // (not associated to any specific tag).
    //
    _mEditor = editor;
    CommandManager commandManager =
      editor.getController().getCommandManager();
    // Null tag and namespace register this controller for all commands. canDoCommand filters them
    // down to Tab and Shift+Tab.
    commandManager.registerController(null, null, this);
    
    // register commands
    commandManager.mapHtmlCommand(CommandConstants.TAB_CMD,
                                  HtmlMetadataKeys.TD_EL_NAME,
                                  KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
    commandManager.mapHtmlCommand(CommandConstants.TAB_CMD,
                                  HtmlMetadataKeys.TH_EL_NAME,
                                  KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
    commandManager.mapHtmlCommand(CommandConstants.SHIFT_TAB_CMD,
                                  HtmlMetadataKeys.TD_EL_NAME,
                                  KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
                                                         KeyEvent.SHIFT_MASK));
    commandManager.mapHtmlCommand(CommandConstants.SHIFT_TAB_CMD,
                                  HtmlMetadataKeys.TH_EL_NAME,
                                  KeyStroke.getKeyStroke(KeyEvent.VK_TAB,
                                                         KeyEvent.SHIFT_MASK));
  }
  
  public void releaseExtension(Editor editor) {
    // unregister commands
    CommandManager cmdMgr =
      editor.getController().getCommandManager();
    // The key mappings added in initExtension are not removed here.
    cmdMgr.unregisterController(this);
  }

  private boolean canDoCommand(Command cmd, CommandContext cmdCtx) {
    Node domNode = cmdCtx.getNode();
    // Detached nodes have no table context.
    if (domNode == null || domNode.getOwnerDocument() == null)
      return false;
    
    // disable command if drag in progress
    if (_mEditor.isDragInProgress())
      return false;

    int cmdId = cmd.getId();
    if (cmdId != CommandConstants.TAB_CMD.getId() &&
        cmdId != CommandConstants.SHIFT_TAB_CMD.getId()) {
      return false;
    }
    
    // we need to move the selection inside a table, else return false.
    WebAppMetadataResolver metadataResolver = getMetadataResolver();
    // Immutable nodes are refused before the table search.
    if (metadataResolver.isImmutable(domNode))
      return false;

    if (TableUtil.findTable(metadataResolver, domNode) == null)
      return false;

    return true;
  }

    public boolean handleCommand(Command cmd, CommandContext cmdCtx) {
        if (!canDoCommand(cmd, cmdCtx)) {
            return false;
        }
        
        Node domTarget = cmdCtx.getNode();
        // canDoCommand has already rejected null, so this is a second guard.
        if (domTarget == null)
            return false;
    
        boolean handled = false;
        
        int cmdId = cmd.getId();
        if (cmdId == CommandConstants.TAB_CMD.getId()) {
            _moveToNextCell(domTarget);
            handled = true;
        } else if (cmdId == CommandConstants.SHIFT_TAB_CMD.getId()) {
            _moveToPreviousCell(domTarget);
            handled = true;
        }
        
        return handled;
    }
  
  private void _moveToNextCell(Node domTarget) {
    TreeTraversal traversal = getTraversal();
    WebAppMetadataResolver metadataResolver = getMetadataResolver();
    Node tableNode = TableUtil.findTable(metadataResolver, domTarget);
    if (tableNode == null) return;

    TableCellsInfo<Node> tableCI = TableUtil.getTableCellsInfo(metadataResolver, tableNode);
    // May return a row or table rather than a cell. The descent below turns that into its first
    // child.
    Node nextWin = TableUtil.getNextCellOrGroup(tableCI, domTarget);
    if (nextWin != null) {
      // If the target is one of the table's columns, select the next
      // node as a whole instead of moving inside it.
      //
      boolean nestedTableOrSingleCol = false;
      List cols = TableUtil.accumulateColumns(tableCI);
      // A target that is itself a column is moved as a whole, so the next node is selected without
      // descending into it.
      if ((cols != null) && cols.contains(domTarget)) {
        nestedTableOrSingleCol = true;
      }
    
      // if next is tr or table, need to select the first cell or group inside tr, and go on
      // down to the cell's first leaf (the text of a list item in the cell, say).
      if (!nestedTableOrSingleCol) {
        nextWin = _firstLeaf(nextWin);
      }
      
      // Leaf elements are selected as nodes. Containers and text get a caret before what they show.
      if (nestedTableOrSingleCol || (!metadataResolver.allowsChildren(nextWin) && nextWin.getNodeType() != Node.TEXT_NODE)) {
        setSelection(nextWin);
      } else {
        setSelection(nextWin, _firstShownOffset(nextWin));
      }
    } else if (_mEditor.isEditable()) {
      // if no next cell, add next col/row in the table
      boolean succeeded = false;

      // Reached only at the table's end. Failure or a null new group rolls back, with the
      // succeeded flag deciding in finally.
      getModel().startTransaction(HtmlArb.getString(124));
      try {
        // Inserts one group after the target. The next two steps descend at most two levels, for
        // example row to cell to first content, so the caret lands inside the new cell.
        Node newWin = 
          TableEditor.insertGroup(metadataResolver, tableNode, domTarget, 1,
                                  false);
        if (newWin != null) {
          if (traversal.getChildCount(newWin) > 0) {
            nextWin = DomUtils.getChildAtIndex(traversal, newWin, 0);
          }
          if (nextWin != null) {
            Node childWin = null;
            if (traversal.getChildCount(nextWin) > 0) {
              childWin = DomUtils.getChildAtIndex(traversal, nextWin, 0);
            }
            if (childWin != null) {
              nextWin = childWin;
            }
          } else {
              nextWin = newWin;
          }
            
          if (nextWin != null) {
            if (metadataResolver.allowsChildren(nextWin) ||
                (nextWin.getNodeType() == Node.TEXT_NODE)) {
              setSelection(nextWin, 0);
            } else {
              setSelection(nextWin);
            }
          } else {
            // Nothing usable was found to select, so the old selection is cleared rather than left
            // on the old cell.
            XmlDomUtils.clearSelection(getModel());
          }
        
          getModel().commitTransaction();
          succeeded = true;
        }
      } catch (XmlCommitException e) {
        // ignore
      } finally {
        if (!succeeded) getModel().rollbackTransaction();
      }
    }
  }
  
  private void _moveToPreviousCell(Node domTarget) {
    WebAppMetadataResolver metadataResolver = getMetadataResolver();
    Node tableNode = TableUtil.findTable(metadataResolver, domTarget);
    if (tableNode == null) return;
    
    TableCellsInfo<Node> info = TableUtil.getTableCellsInfo(metadataResolver, tableNode);

    // There is no counterpart to adding a group here. Shift+Tab at the first cell does nothing.
    Node prevWin = TableUtil.getPreviousCellOrGroup(info, domTarget);
    if (prevWin != null) {              
      // If the target is one of the table's columns, select the previous
      // node as a whole instead of moving inside it.
      //
      boolean nestedTableOrSingleCol = false;
      List cols = TableUtil.accumulateColumns(info);
      if ((cols != null) && cols.contains(domTarget)) {
        nestedTableOrSingleCol = true;
      }
    
      //if previous is tr or table, need to select the first cell or group inside tr, and go on
      // down to the cell's first leaf.
      if (!nestedTableOrSingleCol) {
        prevWin = _firstLeaf(prevWin);
      }
      if (nestedTableOrSingleCol || (!metadataResolver.allowsChildren(prevWin) && prevWin.getNodeType() != Node.TEXT_NODE)) {
        setSelection(prevWin);
      } else {
        setSelection(prevWin, _firstShownOffset(prevWin));
      }
    }
  }
  
  /**
   * The first leaf down the first children of the node; a comment (an editable region's marker,
   * say) or the white space of a cell written on lines of its own is passed over to what follows it.
   */
  private Node _firstLeaf(Node node) {
    TreeTraversal traversal = getTraversal();
    WebAppMetadataResolver metadataResolver = getMetadataResolver();
    while (metadataResolver.allowsChildren(node) && traversal.getChildCount(node) > 0) {
      node = DomUtils.getChildAtIndex(traversal, node, 0);
      while ((node.getNodeType() == Node.COMMENT_NODE || XmlDomUtils.isEmptyTextNode(node)) &&
             traversal.getNextSibling(node) != null) {
        node = traversal.getNextSibling(node);
      }
    }
    return node;
  }

  /**
   * The offset of the first character the leaf shows: past the white space a text starts with,
   * which collapses at the start of the cell's line unless preformatted (as TextBox draws it), so
   * that what is typed goes before that character; 0 in an empty container.
   */
  private int _firstShownOffset(Node leaf) {
    String text = leaf.getNodeType() == Node.TEXT_NODE && !getMetadataResolver().isPreformated(leaf) ?
                  leaf.getNodeValue() : "";
    int offset = 0;
    while (offset < text.length() && TextBox.isWhitespace(text.charAt(offset)))
      offset++;
    return offset;
  }

  private void setSelection(Node win) {
    XmlDomUtils.setSelection(getModel(), win);
  }
	
  private void setSelection(Node win, int offset) {
    DomPosition pos = XmlDomUtils.createDomPosition(win, offset);
    XmlDomUtils.setSelection(getModel(), pos);
  }
  
  private AbstractModel getModel() {
    return _mEditor.getXmlViewContext().getXmlView();
  }
  
  private WebAppMetadataResolver getMetadataResolver() {
    // The cast assumes the model's resolver is always a WebAppMetadataResolver.
    return (WebAppMetadataResolver)getModel().getXmlMetadataResolver();
  }

  private TreeTraversal getTraversal() {
    return getModel().getTreeTraversal();
  }
  
  private Editor _mEditor;
}
