package oracle.jdevimpl.webapp.controller;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.FormControl;
import oracle.jdevimpl.webapp.view.InputListener;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;
import oracle.jdevimpl.webapp.view.layout.LayoutListener;

import org.w3c.dom.Node;

/**
 * This class is the editor controller that registers to editor inputs and
 * dispatches them to the command manager.
 * 
 * The CommandManager dispatches these events by:
 * 
 * <pre>
 *  1. Finding the current tagname and namespace under the cursor
 *  2. Finding which Command is bound to this event and tag
 *  3. Dispatching (until one command-controller answers) to the registered
 *  4.  controllers (command/tag specific, then command only, then a global one) 
 * </pre>
 */
public class EditorController implements Controller {
  private final boolean DEBUG_EVENTS = false;
  
  private Editor _mEditor;

  // Listeners registered with the view manager and its layout while enabled
  private final InnerInputListener _mInputListener = new InnerInputListener();
  private final LayoutListenerImpl _mLayoutListenerImpl = new LayoutListenerImpl();

  private boolean _mEnabled;
  private CommandManager _mCommandManager;
  
  private PositionInfo _mLastPosition;
  private Node _mOriginalContent;

  public EditorController(Editor editor) {
    _mEditor = editor;
  }

  /**
   * Enables/disables the editor
   * 
   */
  public void setEnabled(boolean value) {
    // A repeated call with the same state does nothing, so listeners are never added or removed
    // twice.
    if (_mEnabled == value) {
      return;
    }
    if (value) {
      enable();
    } else {
      disable();
    }
  }

  public void destroy(){
    if (_mEnabled) {
      // Listeners are removed before the editor is dropped, because disable() goes through the
      // editor.
      disable();
    }
    _mEditor = null;
  }
  
  /**
   * Returns the commandManager used to dispatch event for the current document.
   * The command manager is only created on demand.
   * 
   */
  public synchronized CommandManager getCommandManager() {
    // Creation is lazy and synchronized; the context provider is installed before the manager is
    // first returned.
    if (_mCommandManager == null) {
      _mCommandManager = new CommandManager();
      initCommandManager(_mCommandManager);
    }
    return _mCommandManager;
  }

  protected void htmlEvent(oracle.jdevimpl.webapp.controller.HTMLEvent event,
                           oracle.jdevimpl.webapp.view.FormControl control) {

    // Dispatch event
    if (!shouldProcessEvents()) {
      return;
    }

    // -- Event dispatch speed critical --

    // Note last entry
    _mBubbled = false;
    _mLastInput = event;
    _mLastKey = false;
    // The form control is what updateLastPosition uses to build a position for HTML events.
    _mLastFormControl = control;

    try {
      updateLastPosition();
      getCommandManager().processHTMLEvent(event);
    } catch (Exception e) {
      return;
    } finally {
      // dispose of the edit position used to build the last position info ref        
      // edit position has been seen by controllers only => not available after return
      detachLastPosition();      
    }    
  }

  protected void keyPress(java.awt.event.KeyEvent event) {
    // Dispatch event
    if (!shouldProcessEvents()) {
      return;
    }

    // -- Event dispatch speed critical --
    processKeyEvent(event);

  }

  protected void processKeyEvent(java.awt.event.KeyEvent event) {
    // Create a key stroke object for the event
    KeyStroke ks = KeyStroke.getKeyStrokeForEvent(event);

    // Note last entry
    _mBubbled = false;
    _mLastInput = ks;
    _mLastKey = true;
    _mLastFormControl = null;

    boolean consumed = false;
    try {
      updateLastPosition();
      consumed = getCommandManager().processKeyStroke(ks);
    } catch (Exception e) {
      // On an exception consumed stays false, so the key event is not consumed.
      return;
    } finally {
      // consume the event
      if (consumed) {
        event.consume();
      }
      // dispose of the edit position used to build the last position info ref        
      // edit position has been seen by controllers only => not available after return
      detachLastPosition();      
    }
  }

  protected void mouseClick(java.awt.event.MouseEvent event) {
    handleMouseEvent(event);
  }

  protected void mouseMotion(java.awt.event.MouseEvent event) {
    handleMouseEvent(event);
  }

  protected void focusGain() {
    // The active state is updated even while events are not processed.
    _mEditor.getEditorContext().setState("editor-active", true);
    if (!shouldProcessEvents()) {
      return;
    }    
    sendInitialMouseEvent();
  }

  protected void focusLose() {
    _mEditor.getEditorContext().setState("editor-active", false);
  }

  protected boolean shouldProcessEvents() {
    // Do not propagate events till the document is not loaded
    return _mEnabled && _mEditor.getViewDocument() != null &&
      _mEditor.getViewDocument().isUpToDate();
  }

  private void handleMouseEvent(java.awt.event.MouseEvent event) {
    // If events are not processed or a drag is in progress, do not progress any event
    _mMouseDragged = false;
    if (!shouldProcessEvents()) {
      return;
    }    
    if (_mEditor.isDragInProgress()) {
      return;
    }
    _mMouseDragged = event.getID() == MouseEvent.MOUSE_DRAGGED;
    processMouseEvent(event);    
  }
  
  protected void processMouseEvent(java.awt.event.MouseEvent event) {
    _mEditor.getLayerManager().dispatchMouseEvent(event);    
  }
  
  // Used to send an initial mouse event for the current pointer location,
  // later on the event queue once the state has been rechecked
  private void sendInitialMouseEvent() {
    // Deferred to the event queue. The state is checked again when it runs, and the editor is null
    // after destroy().
    javax.swing.SwingUtilities.invokeLater
      (new Runnable() {
          public void run() {
            if (_mEditor == null) {
              return;
            }            
            if (!shouldProcessEvents()) {
              return;
            }
            // If a drag is in progress
            if (_mEditor.isDragInProgress()) {
              return;
            }
            // If the mouse is being dragged
            if (!_mMouseDragged) {
              _sendInitialMouseEvent();
            }
          }
        });
  }

  private void _sendInitialMouseEvent() {
    PointerInfo pi = MouseInfo.getPointerInfo();
    Component editorComp = _mEditor.getComponent();
    if (pi == null || editorComp == null) {
      return;
    }
    Point location = new Point(pi.getLocation());
    javax.swing.SwingUtilities.convertPointFromScreen(location, editorComp);
    // Ignore a mouse located outside the editor view
    if (location.x < 0 || location.y < 0) {
      return;
    }
    Dimension d = _mEditor.getViewManager().getViewDimension();
    if (d.width < location.x || d.height < location.y) {
      return;
    }
    // A synthetic MOUSE_MOVED with no modifiers and no clicks, sent through mouseMotion so it gets
    // the same checks as a real event.
    MouseEvent mouseEvent =
      new MouseEvent(editorComp, MouseEvent.MOUSE_MOVED,
                     EventQueue.getMostRecentEventTime(), 0, location.x,
                     location.y, 0, false);    
    mouseMotion(mouseEvent);
  }

  protected PositionManager getPositionManager() {
    return _mEditor.getViewManager().getPositionManager();
  }

  protected PositionInfo getLastSelectedInfo() {
    // Returns null here, so a key input builds no position of its own.
    return null;
  }

  // ///////////////////////////////////////////////////////////
  // Context handling
  // ////////////////////////////////////////////
  private void initCommandManager(CommandManager cm) {
    EditorCommandContextProvider editorCommandContextProvider =
      new EditorCommandContextProvider();
    cm.setCommandContenxtProvider(editorCommandContextProvider);
  }

  private class EditorCommandContextProvider implements CommandContextProvider {
    public CommandContext getCurrentCommandContext() {
      return createCommandContext();
    }

    public Node getCurrentContextNode(boolean chained) {
      return getContextContent(chained);
    }
  }

  // //////////////////////////////////////////////////
  // Context management
  // ///////////////////
  private Object _mLastInput;
  private boolean _mLastKey;
  private FormControl _mLastFormControl;
  private boolean _mMouseDragged;
  private boolean _mBubbled;
  private CommandContext createCommandContext() {
    CommandContextImpl context = new CommandContextImpl();
    // After climbing, _mLastPosition points at the current level, so this is that level's node.
    context.currentNode = getContextContent(false);
    // Save original node to be able to submit heuristics parameters such as
    // equals/startsWith
    context.originalNode = _mOriginalContent;
    context.inputData = _mLastInput;
    context.positionInfo = _mLastPosition;
    // Marks the input as bubbled, so later context lookups keep the recorded original node.
    _mBubbled = true;    
    return context;
  }

  private void enable() {
    _mEditor.getViewManager().addInputListener(_mInputListener);
    _mEditor.getViewManager().getLayout().addLayoutListener(_mLayoutListenerImpl);
    // The flag is set only after both listeners are registered.
    _mEnabled = true;
    // Send an initial mouse event for the current pointer location
    sendInitialMouseEvent();
  }

  private void disable() {
    // The flag is cleared first, so events arriving during removal are ignored.
    _mEnabled = false;
    _mEditor.getViewManager().getLayout().removeLayoutListener(_mLayoutListenerImpl);
    _mEditor.getViewManager().removeInputListener(_mInputListener);
  }  

  private void updateLastPosition() {
    if (_mLastKey) {
      PositionInfo posInfo = getLastSelectedInfo();
      if (posInfo != null) {
        detachLastPosition();
        _mLastPosition = posInfo;
      }
    } else if (_mLastFormControl != null) {
      detachLastPosition();
      // The edit position is detached right after the view position info is built from it; only
      // the info is kept.
      EditPosition ep = _mEditor.getViewDocument().createPosition(_mLastFormControl.getBox().getContent());
      _mLastPosition = getPositionManager().createViewPositionInfo(ep);
      ep.detach();
    } else {
      detachLastPosition();
    }
  }

  private void detachLastPosition() {
    detachPosition(_mLastPosition);
    _mLastPosition = null;    
  }

  private static final void detachPosition(PositionInfo info) {
    if (info != null && !info.destroyed()) {
      // dispose of the edit position used to build the last position info ref        
      // edit position has been seen by controllers only => not available after return
      info.destroy();
    }
  }

// If positionInfo is only a view based position, then it is impossible to switch to dom position only when
// a action is performed (when not using view position) as the view position is detached as soon as the getCurrentCommandContext()
// is called.
// Besides, node.getParent() can only be used for a parent view related, as Dom part of position object may not contain the Node (for instance
// if the node was removed from tree) while the node remains visible to the user. 
  
  private Node getContextContent(boolean parent) {
    Node node = null;
    // A destroyed position is dropped before any use.
    if (_mLastPosition != null && _mLastPosition.destroyed()) {
      detachLastPosition();
    }
    
    if (!parent) {
      // Case of normal node to be returned
      if (_mLastPosition != null) {
        node = _mLastPosition.getRelatedDomNode();        
      }
    } else {
      if (_mLastPosition != null) {
        // In case a structured move remove the node or its parent from the tree, the runtime position node that is used by this
        // getContextContent may have itself a null parent (if the view has been recreated after a command for instance).
        // However its parent may be kept as a parent is a parent even if this node has not yet been rendered because
        // it was removed. So we have to request for a Dom based node only when needed (when the view node is not in the
        // tree document - edit aware document tree structure is maintained even in case of not transfered changes) and reask
        // for the node parent on the Dom/View node 
        
        
        ONode runTimeViewNode = _mLastPosition.getViewPosition().getNode();

        // Current node not bound to the tree, get corresponding view node 
        if (runTimeViewNode.getDocument() == null) {
          // The view node is no longer in the document, so it is found again from the DOM node or
          // the DOM position.
          runTimeViewNode = null;
          PositionInfo pi = null;
          if (_mLastPosition.isDomPositionOn()) {
            pi = getPositionManager().createDocumentPositionInfo(_mLastPosition.getRelatedDomNode());
          } else {
            pi = getPositionManager().createDocumentPositionInfo(_mLastPosition.getDomPosition());
          }
          if (pi != null) {
            runTimeViewNode = pi.getViewPosition().getNode();
            pi.destroy();
          }
        }
        
        // Then, we can get the runtime view parent of the node.
        OElement parentNode = (runTimeViewNode == null) ? null : runTimeViewNode.getParent();

        // The current position is destroyed and replaced by its parent's, so each chained call
        // climbs one level. It stops when the parent is the document.
        _mLastPosition.destroy();
        if (parentNode != null && parentNode != parentNode.getDocument()) {
          EditPosition pos =
            parentNode.getDocument().createPosition(parentNode);
          _mLastPosition = getPositionManager().createViewPositionInfo(pos);
          pos.detach();
        } else {
          _mLastPosition = null;      
        }
        if (_mLastPosition != null) {
          node = _mLastPosition.getRelatedDomNode();
        }
      }
    }
    
    // The first node found for an input is kept as the original node until the context is built.
    if (!_mBubbled) {        
      _mOriginalContent = node;
    }
    return node;
  }  

  private void layoutStarted() {
  }

  private void layoutFinished(boolean interrupted) {
    // If the layout was interrupted, then a new layout will re-call this
    // method
    if (interrupted == false) {
      // An interrupted layout is followed by a new one, which sends the event when it finishes.
      sendInitialMouseEvent();
    }
  }  

  ///////////////////////////////////////////////////////////
  private class InnerInputListener implements InputListener {
    public void htmlEvent(oracle.jdevimpl.webapp.controller.HTMLEvent event,
                          oracle.jdevimpl.webapp.view.FormControl control) {
      EditorController.this.htmlEvent(event, control);
    }

    public void keyPress(java.awt.event.KeyEvent event) {
      EditorController.this.keyPress(event);
    }

    public void mouseClick(java.awt.event.MouseEvent event) {
      EditorController.this.mouseClick(event);
    }

    public void mouseMotion(java.awt.event.MouseEvent event) {
      EditorController.this.mouseMotion(event);
    }

    public void focusGain() {
      EditorController.this.focusGain();
    }

    public void focusLose() {
      EditorController.this.focusLose();
    }
  }

  private class LayoutListenerImpl implements LayoutListener {
    public void layoutStarted() {
      EditorController.this.layoutStarted();
    }

    public void layoutFinished(boolean interrupted) {
      EditorController.this.layoutFinished(interrupted);
    }
  }

}
