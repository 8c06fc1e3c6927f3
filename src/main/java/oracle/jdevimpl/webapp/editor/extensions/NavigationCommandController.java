package oracle.jdevimpl.webapp.editor.extensions;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.KeyStroke;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.model.AbstractModel;
import oracle.jdevimpl.webapp.controller.Command;
import oracle.jdevimpl.webapp.controller.CommandContext;
import oracle.jdevimpl.webapp.controller.CommandController;
import oracle.jdevimpl.webapp.controller.CommandFactory;
import oracle.jdevimpl.webapp.controller.CommandManager;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>NavigationCommandController</code> command controller is responsible
 * for handling navigation operations - navigating between different positions
 * (moving up, down, left, right, page up/down, move to begin and end and
 * more). Only navigation operations are handled for keyboard.
 * <p>
 *
 * This class (through <code>EditorExtension</code> interface) manages activation
 * and deactivation of extension.
 */
public class NavigationCommandController
  implements CommandController, EditorExtension {

  /** Key binding for move up */
  protected KeyStroke  _mKeyUp;

  /** Key binding for move down */
  protected KeyStroke  _mKeyDown;

  /** Key binding for move backward */
  protected KeyStroke _mKeyBackward;

  /** Key binding for move forward */
  protected KeyStroke _mKeyForward;
  
  /** Key binding for move page up */
  protected KeyStroke  _mKeyPgUp;

  /** Key binding for move page down*/
  protected KeyStroke  _mKeyPgDown;

  /** Key binding for move to the beginning of page */
  protected KeyStroke  _mKeyBegin;

  /** Key binding for move to the end of page */
  protected KeyStroke  _mKeyEnd;
  
  /** Key binding for move to begin of document line*/
  protected KeyStroke _mKeyBeginLine;

  /** Key binding for move to end of document line*/
  protected KeyStroke _mKeyEndLine;
  
  /** Up navigation command */ 
  protected Command NAVIGATE_CMD_UP = CommandFactory.GetCommand("common.controller.NavigateUp");

  /** Down navigation command */
  protected Command NAVIGATE_CMD_DOWN = CommandFactory.GetCommand("common.controller.NavigateDown");
  
  /** Backward navigation command */
  protected Command NAVIGATE_CMD_BACK = CommandFactory.GetCommand("common.controller.NavigateBckw");

  /** Forward navigation command */
  protected Command NAVIGATE_CMD_FRW = CommandFactory.GetCommand("common.controller.NavigateFrw");

  /** Page up navigation command */
  protected Command NAVIGATE_CMD_PGUP = CommandFactory.GetCommand("common.controller.NavigatePgUp");

  /** Page down navigation command */
  protected Command NAVIGATE_CMD_PGDOWN = CommandFactory.GetCommand("common.controller.NavigatePgDown");
  
  /** Begin navigation command */
  protected Command NAVIGATE_CMD_BEGIN = CommandFactory.GetCommand("common.controller.NavigateBegin");
  
  /** End navigation command */
  protected Command NAVIGATE_CMD_END = CommandFactory.GetCommand("common.controller.NavigateEnd");
  
  /** Move to begin of document line navigation command */
  protected Command NAVIGATE_CMD_LINEBEGIN = CommandFactory.GetCommand("common.controller.NavigateLineBegin");
  
  /** Move to end of document line navigation command */
  protected Command NAVIGATE_CMD_LINEEND = CommandFactory.GetCommand("common.controller.NavigateLineEnd");
 
  /** Set of supported navigation commands */
  private Set _mNavigateCommands; 
  
  /** Editor for this <code>EditorExtension</code> */
  private Editor _mEditor;
 
  /**
   * Creates new <code>NavigationCommandController</code>.
   */
  public NavigationCommandController() {
   _mKeyUp       = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
   _mKeyDown     = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
   _mKeyBackward = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
   _mKeyForward  = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
   _mKeyPgUp     = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
   _mKeyPgDown   = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
   _mKeyBegin    = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_MASK);
   _mKeyEnd      = KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_MASK);
   _mKeyBeginLine = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0);
   _mKeyEndLine  = KeyStroke.getKeyStroke(KeyEvent.VK_END, 0);
  }

  /**
   * <code>EditorExtension</code> interface method.
   * Inits commands of this command controller. This method is called
   * when <code>Editor</code> is activated.
   * @param editor Editor for this extension
   */
  public void initExtension(Editor editor) {
    _mEditor = editor;
    initCommands(_mEditor.getController().getCommandManager());
  }

  /**
   * Maps commands on specified <code>cmgr</code> and assigns commands shortcuts.
   * After this operation this command controller handles command execution for
   * <code>cmgr</code> command manager.
   * @param cmgr Command manager for which to assign commands and register controller.
   */
  private void initCommands(CommandManager cmgr) {
    // mapCommand returns the command that is stored back in each field. The set built below holds
    // those returned instances, and handleCommand looks commands up by them.
    NAVIGATE_CMD_UP = cmgr.mapCommand(NAVIGATE_CMD_UP, null, null, _mKeyUp);
    NAVIGATE_CMD_DOWN = cmgr.mapCommand(NAVIGATE_CMD_DOWN, null, null, _mKeyDown);
    NAVIGATE_CMD_FRW = cmgr.mapCommand(NAVIGATE_CMD_FRW, null, null, _mKeyForward);
    NAVIGATE_CMD_BACK = cmgr.mapCommand(NAVIGATE_CMD_BACK, null, null, _mKeyBackward);
    NAVIGATE_CMD_LINEBEGIN = cmgr.mapCommand(NAVIGATE_CMD_LINEBEGIN, null, null, _mKeyBeginLine);
    NAVIGATE_CMD_LINEEND = cmgr.mapCommand(NAVIGATE_CMD_LINEEND, null, null, _mKeyEndLine);
    NAVIGATE_CMD_PGDOWN = cmgr.mapCommand(NAVIGATE_CMD_PGDOWN, null, null, _mKeyPgDown);
    NAVIGATE_CMD_PGUP = cmgr.mapCommand(NAVIGATE_CMD_PGUP, null, null, _mKeyPgUp);
    NAVIGATE_CMD_BEGIN = cmgr.mapCommand(NAVIGATE_CMD_BEGIN, null, null, _mKeyBegin);
    NAVIGATE_CMD_END = cmgr.mapCommand(NAVIGATE_CMD_END, null, null, _mKeyEnd);
    // The set must be filled before registerController, because handleCommand reads it as soon as
    // this controller is registered.
    _mNavigateCommands = new HashSet();
    _mNavigateCommands.add(NAVIGATE_CMD_UP);
    _mNavigateCommands.add(NAVIGATE_CMD_DOWN);
    _mNavigateCommands.add(NAVIGATE_CMD_FRW);
    _mNavigateCommands.add(NAVIGATE_CMD_BACK);
    _mNavigateCommands.add(NAVIGATE_CMD_LINEBEGIN);
    _mNavigateCommands.add(NAVIGATE_CMD_LINEEND);
    _mNavigateCommands.add(NAVIGATE_CMD_PGDOWN);
    _mNavigateCommands.add(NAVIGATE_CMD_PGUP);
    _mNavigateCommands.add(NAVIGATE_CMD_BEGIN);
    _mNavigateCommands.add(NAVIGATE_CMD_END);
    // The two nulls register this controller for every command rather than just the navigation
    // ones, so handleCommand must reject everything outside the set.
    cmgr.registerController(null, null, this);
  }

  /**
   * <code>EditorExtension</code> interface method.
   * Releases all commands on this command controller that were
   * inited in <code>initExtension</code> method.
   * @param editor Editor for this extension
   */
  public void releaseExtension(Editor editor) {
    // The commands mapped in initCommands stay mapped. Only this controller is unregistered, so
    // the keys stop taking effect.
    _mEditor.getController().getCommandManager().unregisterController(this);
  }

  /**
   * Checks if specified <code>command</code> is one for this controller, that can be
   * done and returns true if it can.
   * @param command Command to check
   * @param context Command context
   * @return True if command can be done
   */
  private boolean canDoCommand(Command command, CommandContext context) {
    // Only key-driven navigation is handled here. Commands coming from other input data return
    // false, so other controllers can take them.
    if (_mNavigateCommands.contains(command) &&
             (context.getInputData() instanceof KeyStroke)) {
      return canNavigate((KeyStroke) context.getInputData(), context);
    }
    return false;
  }

  /** <code>CommandController</code> interface method.
   * Checks if specified <code>command</code> is one for this controller, can be
   * done and executes it.
   * @param command Command to check and execute
   * @param context Command context
   * @return True if command was processed
   */
  public boolean handleCommand(Command command, CommandContext context) {
    if (!canDoCommand(command, context)) {
      return false;
    }
    // canDoCommand has already checked that the command is in the set and that the input is a
    // KeyStroke, so this cast cannot fail.
    if (_mNavigateCommands.contains(command)) {
      return navigate((KeyStroke) context.getInputData(), context);
    }
    return false;
  }

  /**
   * Checks if this navigation stroke can be processed. By default
   * this method returns true.
   * Classes may override this method to check additional conditions.
   * @param navStroke Input stroke to check and handle
   */
  protected boolean canNavigate(KeyStroke navStroke, CommandContext context) {
    // Subclasses can return false here to let a keystroke go to other controllers.
    return (true);
  }
  
  /**
   * Processes navigation stroke <code>navStroke</code> or none if it is not supported.
   * Subclasses may override this method to introduce some new functionality
   * @param navStroke Input stroke to check and handle
   */
  protected boolean navigate(KeyStroke navStroke, CommandContext context) {
    PositionInfo hit = null;
    // Reference comparison works because the command manager passes back the same KeyStroke
    // instances mapped in initCommands. KeyStroke.getKeyStroke also caches its instances.
    if (navStroke == _mKeyBackward) {
      hit = moveLeft(context);
    }
    else if (navStroke == _mKeyForward) {
      hit = moveRight(context);
    }
    else if (navStroke == _mKeyUp) {
      hit = moveUp(context);
    }
    else if (navStroke == _mKeyDown) {
      hit = moveDown(context);
    }
    else if (navStroke == _mKeyPgDown) {
      hit = getPageUpDownAndMove(false);
    }
    else if (navStroke == _mKeyPgUp) {
      hit = getPageUpDownAndMove(true);
    }
    else if (navStroke == _mKeyBegin) {
      hit = getPageTopBottom(true, _mEditor);
    }
    else if (navStroke == _mKeyEnd) {
      hit = getPageTopBottom(false, _mEditor);
    }
    else if (navStroke == _mKeyBeginLine) {
      // it doesn't use moveRight/moveLeft methods so execute the selection
      // immediately
      return gotoLineStart(context);
    }
    else if(navStroke == _mKeyEndLine){
      // it doesn't use moveRight/moveLeft methods so execute the selection
      // immediately
      return gotoLineEnd(context);
    }
    // An empty move still returns true, so the keystroke counts as consumed and does not reach
    // other handlers.
    if (hit != null) {
      selectPos(hit);
      return (true);
    }
    return (true);
  }

  /** Returns position manager */
  private PositionManager getPositionManager() {
    return _mEditor.getViewManager().getPositionManager();
  }

  /** Returns <code>PositionInfo</code> from the last selection in the current
   * <code>Editor</code> model or null for no selection.
   * It returns <strong>new</strong> PositionInfo so after use use <code>PositionInfo.destroy()</code>
   * to release resources associated with it.
   * @return Position info from last selection.
   */
  private PositionInfo getLastPositionInfo() {
    return (getLastPositionInfo(_mEditor));
  }
  
  /** Static version of <code>getLastPositionInfo</code>
   * @param editor Editor for which to take last selection state from.
   * @return Position info from last selection.
   */
  private static PositionInfo getLastPositionInfo(Editor editor) {
    AbstractModel model = editor.getXmlViewContext().getXmlView();
    XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection(model.getSelection());
    PositionManager posMngr = editor.getViewManager().getPositionManager();
    if (selState.cursor != null) {
      return posMngr.createDocumentPositionInfo(selState.cursor);
    }
    else if (selState.range != null) {
      // In a reversed range the anchor is at the end, so the moving edge is the start. That edge
      // is used so navigation continues from where the user last extended the selection.
      DomPosition end = selState.reversedRange ? selState.range.getStart() : selState.range.getEnd();
      return posMngr.createDocumentPositionInfo(end);
    }
    else if (selState.nodes != null && selState.nodes.size() > 0) {
      // For a node selection, navigation continues from the last node in the list.
      Node lastNode = (Node) selState.nodes.get(selState.nodes.size() - 1);
      return posMngr.createDocumentPositionInfo(lastNode);
    }
    return (null);
  }

  /** Returns <code>PositionInfo</code> above last selected position
   * in the current <code>Editor</code> model.
   * @param ctx Command context for this type of command
   * @return Position info above current selection or null for no selection.
   */
  protected PositionInfo moveUp(CommandContext ctx) {
    // 1. try to get PositionInfo from last selection info
    PositionInfo lastInfo = getLastPositionInfo();
    // When a last-selection position exists, its info is given to getUpPosition and is not
    // destroyed here.
    if (lastInfo != null) {
      return (getPositionManager().getUpPosition(lastInfo));
    }
    // 2. there is no last position info available
    PositionInfo posInfo = getSelectionInfo(true);
    // The fallback selection info is destroyed only when a neighbour is found. Otherwise it is
    // returned as it is, so the caret lands on the selection edge and does not stay still.
    if (posInfo != null) {
      PositionInfo rv = getPositionManager().getUpPosition(posInfo);
      if (rv != null) {
        posInfo.destroy();
        return (rv);
      }
    }
    return (posInfo);
  }

  /** Returns <code>PositionInfo</code> below last selected position
   * in the current <code>Editor</code> model.
   * @param ctx Command context for this type of command
   * @return Position info below current selection or null for no selection.
   */
  protected PositionInfo moveDown(CommandContext ctx) {
    PositionInfo lastInfo = getLastPositionInfo();
    if (lastInfo != null) {
      return (getPositionManager().getDownPosition(lastInfo));
    }
    // 2. there is no last position info available
    PositionInfo posInfo = getSelectionInfo(false);
    if (posInfo != null) {
      PositionInfo rv = getPositionManager().getDownPosition(posInfo);
      if (rv != null) {
        posInfo.destroy();
        return (rv);
      }
    }
    return (posInfo);
  }

  /** Returns <code>PositionInfo</code> to the left of last selected position
   * in the current <code>Editor</code> model.
   * @param ctx Command context for this type of command
   * @return Position info to the left of current selection or null for no selection.
   */
  protected PositionInfo moveLeft(CommandContext ctx) {
    PositionInfo lastInfo = getLastPositionInfo();
    if (lastInfo != null) {
      return (getPositionManager().getLeftPosition(lastInfo));
    }
    PositionInfo posInfo = getSelectionInfo(true);
    if (posInfo != null) {
      PositionInfo rv = getPositionManager().getLeftPosition(posInfo);
      if (rv != null) {
        posInfo.destroy();
        return (rv);
      }
    }
    return (posInfo);
  }

  /** Returns <code>PositionInfo</code> to the right of last selected position
   * in the current <code>Editor</code> model.
   * @param context Command context for this type of command
   * @return Position info to the right of current selection or null for no selection.
   */
  protected PositionInfo moveRight(CommandContext context) {
    PositionInfo lastInfo = getLastPositionInfo();
    if (lastInfo != null) {
      return (getPositionManager().getRightPosition(lastInfo));
    }
    PositionInfo posInfo = getSelectionInfo(false);
    if (posInfo != null) {
      PositionInfo rv = getPositionManager().getRightPosition(posInfo);
      if (rv != null) {
        posInfo.destroy();
        return (rv);
      }
    }
    return (posInfo);
  }

  /**
   * Finds the position one "page" up/down and scrolls the view by one page
   * if such a position exists.
   * Returns the found position or null if there is none.
   * @param up TRUE for "page" up, FALSE for "page" down.
   */
  private PositionInfo getPageUpDownAndMove(boolean up) {
    PositionInfo pgUpDown = getPageUpDown(up, _mEditor);
    // Scroll only when a target position exists, so the view and the caret move together. At the
    // top or bottom of the document neither moves.
    if (pgUpDown != null) {
      if (up) {
        _mEditor.getViewManager().getScroller().scrollPageUp();
      }
      else {
        _mEditor.getViewManager().getScroller().scrollPageDown();
      }
    }  
    return pgUpDown;
  }

  /** Static function that searches for page up/down position infos and returns the position
   * or null if there is none in the requested direction given its current state.
   * @param up Direction: TRUE - move up, FALSE - move down.
   * @param editor Current viewer.
   * @return New position info.
   */
  public static PositionInfo getPageUpDown(boolean up, Editor editor) {
    PositionManager mngr = editor.getViewManager().getPositionManager();
    boolean destroyLastInfo = false;
    PositionInfo lastInfo = getLastPositionInfo(editor);
    if (lastInfo == null) {
      lastInfo = getSelectionInfo(true, editor);
      destroyLastInfo = true;
    }
    // Caret inside an attribute value has no page geometry, so page up/down gives no position
    // there; lastInfo is destroyed here even when it came from getLastPositionInfo, and the caller
    // gets null.
    if (lastInfo != null && lastInfo.getDomPosition().isInside()) {
      DomPosition docPos = lastInfo.getDomPosition();
      // are we on attribute ?
      if (docPos.hasAttributeQName()) {
        lastInfo.destroy();
        return null;
      }
    }
    PositionInfo pgUpDown = null;
    Rectangle currBnds = null;
    if (lastInfo != null) {
      Point pos = editor.getViewManager().getScroller().getScrollPosition(null);
      Dimension viewBnds = editor.getViewManager().getViewDimension();
      currBnds = editor.getViewManager().getSourceNodeShape(lastInfo.getRelatedDomNode()).getBounds();
      int y = currBnds.y;
      if (up) {
        // For page up the page rectangle ends at the bottom of the current node: its top is moved
        // up by one view height less the node height. Example: node at y=900 with height 20 in a
        // 600-high view gives y=320, so the rectangle spans 320 to 920.
        y = y - viewBnds.height + currBnds.height;
      }
      Rectangle editorBnds = new Rectangle(pos.x, y, viewBnds.width, viewBnds.height);
      // Candidates are tested at the horizontal centre of the page rectangle, so only vertical
      // overlap decides the stop. Example: x=0 and width 801 give centre 401.
      int viewCenterX = editorBnds.x + (editorBnds.width + 1) / 2;
	  PositionInfo prevPos = null;
	  // The walk starts one step from the current position, so a position is returned only if at
	  // least one step stays inside the page.
	  PositionInfo currPos = up ? mngr.getUpPosition(lastInfo) : mngr.getDownPosition(lastInfo);
      // walk positions until one falls outside the page rectangle
      while (currPos != null) {
        // The x is forced to the centre, and zero width or height is raised to 1, because an empty
        // rectangle never intersects and would end the walk at once.
        currBnds = editor.getViewManager().getSourceNodeShape(currPos.getRelatedDomNode()).getBounds();
        currBnds.x = viewCenterX;
        if (currBnds.width == 0) {
          currBnds.width = 1;
        }
        if (currBnds.height == 0) {
          currBnds.height = 1;
        }
        // The first position outside the page ends the walk. It is destroyed here, and the last
        // position still inside is what gets returned.
        if (!editorBnds.intersects(currBnds)) {
          currPos.destroy();
          break;
        }
        // Each replaced position is destroyed as the walk goes on, so at most one position stays
        // alive as the result.
        if (prevPos != null) {
          prevPos.destroy();
        }
        prevPos = currPos;
        currPos = up ? mngr.getUpPosition(currPos) : mngr.getDownPosition(currPos);
      }
      pgUpDown = prevPos;
    }
    // Only an info created through getSelectionInfo is destroyed here. A lastInfo from
    // getLastPositionInfo is not destroyed on this path.
    if (destroyLastInfo && lastInfo != null) {
      lastInfo.destroy();
    }
    return pgUpDown;
  }
  
  /**
   * Returns the position at the start/end of the current attribute, or the
   * first/last visible position in the shown content.
   * @param top Direction, move to begin - true, move to end - false.
   */
  public static PositionInfo getPageTopBottom(
            boolean top, 
            Editor editor) {
    
    PositionManager mngr = editor.getViewManager().getPositionManager();
    // get the position info to the first/last attribute directly
    // or to first/last visible view node
    PositionInfo lastInfo = getLastPositionInfo(editor);
    if (lastInfo != null && lastInfo.getDomPosition().isInside()) {
      DomPosition docPos = lastInfo.getDomPosition();
      if (docPos.hasAttributeQName()) {
        Element targetEl = (Element) docPos.getTargetNode();
        // The attribute is looked up with a null namespace, using only its local name.
        String attrValue = targetEl.getAttributeNS(
                                      null, 
                                      docPos.getAttributeQName().getName());
        // Offsets run over the attribute value: 0 moves to its start and the value length moves to
        // its end. Example: for the value "abc", end gives offset 3.
        int attrLength = attrValue == null ? 0 : attrValue.length();
        int newOffset = top ? 0 : attrLength;
        DomPosition endDocPos = docPos.createPositionWithNewOffset(newOffset);
        return mngr.createDocumentPositionInfo(endDocPos);
      }
    }
    // go for first/last visible position

    // just get the shown view node and find the first visible position in it
    ONode viewNode = editor.getViewManager().getShownContent();
    EditPosition edgeViewPos = top ? 
                   mngr.getFirstVisiblePositionIn(viewNode) :
                   mngr.getLastVisiblePositionIn(viewNode);
    if (edgeViewPos != null) {
      PositionInfo topBottomPos = mngr.createViewPositionInfo(edgeViewPos);
      // The view position is detached once the PositionInfo has been created from it, so it no
      // longer follows document changes.
      edgeViewPos.detach();
      return (topBottomPos);
    }
    return (null);
  }

  /** Returns <code>PositionInfo</code> from the end of the selection in the current
   * <code>Editor</code> model or null for no selection.
   * It returns <strong>new</strong> PositionInfo so after use use <code>PositionInfo.destroy()</code>
   * to release resources associated with it. If there is a cursor or exactly one
   * selected node, it returns null.
   * @param start Select start (true) or end of selection (false)
   * @return Position info from last selection.
   */
  private PositionInfo getSelectionInfo(boolean start) {
    return getSelectionInfo(start, _mEditor);
  }

  /** Static version of <code>getSelectionInfo</code>
   * @param start Select start (true) or end of selection (false)
   * @param editor Editor for which to take last selection state from.
   * @return Position info from last selection.
   */
  private static PositionInfo getSelectionInfo(boolean start, Editor editor) {
    AbstractModel model = editor.getXmlViewContext().getXmlView();
    XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection(model.getSelection());
    // A cursor or a single selected node is already handled by getLastPositionInfo, so null is
    // returned for those cases and for an empty selection. The check order matters: the range
    // branch below is reached only when there is no cursor and no single node.
    if (selState.cursor != null || 
        (selState.nodes != null && selState.nodes.size() == 1) || 
        (selState.nodes == null && selState.range == null)) {
      return (null);
    }
    else if (selState.range != null) {
      // The range end is used whatever the value of start is, and the direction of the range is
      // ignored.
      return (editor.getViewManager().getPositionManager().createDocumentPositionInfo(selState.range.getEnd()));
    }
    else if (selState.nodes != null && selState.nodes.size() > 0) {
      Node lastNode = (Node) selState.nodes.get(selState.nodes.size() - 1);
      return (editor.getViewManager().getPositionManager().createDocumentPositionInfo(lastNode));
    }
    return (null);
  }
    
  private boolean gotoLineStart(CommandContext context) {
    PositionInfo posInfo = context.getPositionInfo();
    PositionInfo lineStartPos = getLineBeginEnd(_mEditor, posInfo, true);
    return selectPos(lineStartPos);
  }

  private boolean gotoLineEnd(CommandContext context) {  
    PositionInfo posInfo = context.getPositionInfo();
    PositionInfo lineEndPos = getLineBeginEnd(_mEditor, posInfo, false);
    return selectPos(lineEndPos);
  }
  
  public static PositionInfo getLineBeginEnd(Editor editor, PositionInfo currentPos, boolean begin) {
    // we are inside of attribute
    if (!currentPos.isDomPositionOn() && currentPos.getDomPosition().hasAttributeQName()) {
      DomPosition currDomPosition = currentPos.getDomPosition();
      Node docNode = currentPos.getRelatedDomNode();
      String inlineAttrName = currDomPosition.getAttributeQName().getName();
      if (!MetadataUtils.isInlineAttribute(editor.getXmlViewContext().getXmlView(), docNode, inlineAttrName)) {
        return null;
      }
      // The value can be null, which counts as length 0, so begin and end both give offset 0.
      Attr inlineAttr = (Attr)docNode.getAttributes().getNamedItemNS(null, inlineAttrName);
      if (inlineAttr == null) {
        return null;
      }
      int attrLength = inlineAttr.getValue() == null ? 0 : inlineAttr.getValue().length();
      int offset = begin ? 0 : attrLength;
      DomPosition newDomPosition = DomPositionFactory.createAttributePosition(inlineAttr, offset);
      return editor.getViewManager().getPositionManager().createDocumentPositionInfo(newDomPosition);
    }
    EditPosition currViewPos = currentPos.getViewPosition();
    EditPosition lineStartEndPos = begin ? 
                  editor.getViewManager().getLineBegin(currViewPos) :
                  editor.getViewManager().getLineEnd(currViewPos);
    // When the view has no line boundary, null is returned and selectPos then reports that nothing
    // was handled.
    if (lineStartEndPos == null) {
      return null;
    }
    PositionInfo info = editor.getViewManager().getPositionManager().createViewPositionInfo(lineStartEndPos, true);
    // The view position is detached once the PositionInfo has been made from it.
    lineStartEndPos.detach();
    return info;
  }

  private boolean selectPos(PositionInfo info) {
    if (info == null) {
      return false;
    }
    AbstractModel model = _mEditor.getXmlViewContext().getXmlView();
    boolean ok = false;
    DomPosition pos = info.getDomPosition();
    // A position on a whole node selects that node. The selection is skipped when the node is the
    // source of the shown content, or when nothing is shown.
    if (info.isDomPositionOn()) {
        Node node = pos.getTargetNode();
        ONode shownNode = _mEditor.getViewManager().getShownContent();
        if (shownNode != null && shownNode.getSourceNode() != node) {
          ok = XmlDomUtils.setSelection(model, node);
        }
    }
    else {
      ok = XmlDomUtils.setSelection(model, pos);
    }
    // Every PositionInfo that reaches this method is destroyed here, so callers must not use it
    // afterwards.
    info.destroy();
    return ok;
  }

}
