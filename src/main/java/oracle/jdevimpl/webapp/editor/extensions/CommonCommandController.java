/*
 * Handles keyboard scrolling for an editor by binding eight scroll commands to key strokes and
 * carrying them out on the view manager's Scroller. The constructor chooses the strokes: modifier
 * combinations for the XML editor, plain keys otherwise. initExtension maps each command to its
 * stroke and registers this controller, and releaseExtension unregisters it. For an incoming
 * command, handleCommand first asks canScroll whether the view can still move in that key's
 * direction and calls scroll only then. initExtension must run before any command is handled,
 * because it sets the view manager and the command set.
 */
package oracle.jdevimpl.webapp.editor.extensions;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.InputMap;
import javax.swing.KeyStroke;

import oracle.jdevimpl.webapp.controller.Command;
import oracle.jdevimpl.webapp.controller.CommandContext;
import oracle.jdevimpl.webapp.controller.CommandController;
import oracle.jdevimpl.webapp.controller.CommandFactory;
import oracle.jdevimpl.webapp.controller.CommandManager;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.view.Scroller;

public class CommonCommandController implements CommandController,
                                                EditorExtension
{
    //
    // Constructors
    //

    public CommonCommandController() { this(true); }

    public CommonCommandController(boolean aForXmlEditor)
    {
      // Choose the scroll key bindings based on which controller will be used
      if (aForXmlEditor) {
        _mKeyScrollUp = KeyStroke.getKeyStroke (KeyEvent.VK_UP, InputEvent.CTRL_MASK );
        _mKeyScrollDown = KeyStroke.getKeyStroke (KeyEvent.VK_DOWN, InputEvent.CTRL_MASK );
        // Each modifier mask is a separate bit, so adding the masks gives the same value as OR-ing
        // them.
        _mKeyScrollBackward = KeyStroke.getKeyStroke (KeyEvent.VK_LEFT, InputEvent.ALT_MASK + InputEvent.CTRL_MASK + InputEvent.SHIFT_MASK );
        _mKeyScrollForward = KeyStroke.getKeyStroke (KeyEvent.VK_RIGHT, InputEvent.ALT_MASK + InputEvent.CTRL_MASK + InputEvent.SHIFT_MASK );
        _mKeyScrollPgUp = KeyStroke.getKeyStroke (KeyEvent.VK_PAGE_UP, InputEvent.CTRL_MASK );
        _mKeyScrollPgDown = KeyStroke.getKeyStroke (KeyEvent.VK_PAGE_DOWN, InputEvent.CTRL_MASK );
        _mKeyScrollHome = KeyStroke.getKeyStroke (KeyEvent.VK_HOME, InputEvent.ALT_MASK + InputEvent.CTRL_MASK );
        _mKeyScrollEnd = KeyStroke.getKeyStroke (KeyEvent.VK_END, InputEvent.ALT_MASK + InputEvent.CTRL_MASK );
      } else {
        // Without the XML editor, the plain arrow, Page Up/Down and Home/End keys scroll with no
        // modifiers.
        _mKeyScrollUp = KeyStroke.getKeyStroke (KeyEvent.VK_UP, 0);
        _mKeyScrollDown = KeyStroke.getKeyStroke (KeyEvent.VK_DOWN, 0);
        _mKeyScrollBackward = KeyStroke.getKeyStroke (KeyEvent.VK_LEFT, 0);
        _mKeyScrollForward = KeyStroke.getKeyStroke (KeyEvent.VK_RIGHT, 0);
        _mKeyScrollPgUp = KeyStroke.getKeyStroke (KeyEvent.VK_PAGE_UP, 0);
        _mKeyScrollPgDown = KeyStroke.getKeyStroke (KeyEvent.VK_PAGE_DOWN, 0);
        _mKeyScrollHome = KeyStroke.getKeyStroke (KeyEvent.VK_HOME, 0);
        _mKeyScrollEnd = KeyStroke.getKeyStroke (KeyEvent.VK_END, 0);
      }
    }
    
  
    //
    // Implementation of EditorExtension methods
    //

    public void initExtension(Editor aEditor)
    {
      _mEditor = aEditor;
      _mView = _mEditor.getViewManager();

      // Add different commands supported by common controller
      CommandManager cmdMngr = _mEditor.getController().getCommandManager();
      // Each field is replaced by mapCommand's return value, so the set built below holds the
      // command instances the manager returned.
      SCROLL_CMD_UP = cmdMngr.mapCommand (SCROLL_CMD_UP, null, null, _mKeyScrollUp);
      SCROLL_CMD_DOWN = cmdMngr.mapCommand (SCROLL_CMD_DOWN, null, null, _mKeyScrollDown);
      SCROLL_CMD_BACK = cmdMngr.mapCommand (SCROLL_CMD_BACK, null, null, _mKeyScrollBackward);
      SCROLL_CMD_FRW = cmdMngr.mapCommand (SCROLL_CMD_FRW, null, null, _mKeyScrollForward);
      SCROLL_CMD_PGUP = cmdMngr.mapCommand (SCROLL_CMD_PGUP, null, null, _mKeyScrollPgUp);
      SCROLL_CMD_PGDOWN = cmdMngr.mapCommand (SCROLL_CMD_PGDOWN, null, null, _mKeyScrollPgDown);
      SCROLL_CMD_HOME = cmdMngr.mapCommand (SCROLL_CMD_HOME, null, null, _mKeyScrollHome);
      SCROLL_CMD_END = cmdMngr.mapCommand (SCROLL_CMD_END, null, null, _mKeyScrollEnd);

      // Map command to support
      _mScrollCommands = new HashSet();
      _mScrollCommands.add(SCROLL_CMD_UP);
      _mScrollCommands.add(SCROLL_CMD_DOWN);
      _mScrollCommands.add(SCROLL_CMD_BACK);
      _mScrollCommands.add(SCROLL_CMD_FRW);
      _mScrollCommands.add(SCROLL_CMD_PGUP);
      _mScrollCommands.add(SCROLL_CMD_PGDOWN);
      _mScrollCommands.add(SCROLL_CMD_HOME);
      _mScrollCommands.add(SCROLL_CMD_END);

      // Register for controller notification
      cmdMngr.registerController (null, null, this);
    }

    
    public void releaseExtension(Editor aEditor)
    {
      // Unregister itself
      _mEditor.getController().getCommandManager().unregisterController(this);
    }
    
      
    //
    // Default InputMap for Scrolling
    //
    
    public InputMap getScrollInputMap()
    {
      InputMap imap = new InputMap();
      
      return imap;
    }
    
    
    //
    // Implementation of CommandController methods
    //
    
    private boolean canDoCommand(Command aCommand, CommandContext aCommandContext)
    {
      // The input data is cast to KeyStroke, so a scroll command must carry the key stroke that
      // triggered it.
      if (_mScrollCommands.contains(aCommand))
        return canScroll((KeyStroke)aCommandContext.getInputData());
        
      // This controller does not support anything else
      return false;
    }
    
    
    public boolean handleCommand(Command aCommand, CommandContext aCommandContext)
    {
      // A scroll command that cannot move the view returns false, the same result as an unknown
      // command.
      if (canDoCommand(aCommand, aCommandContext)) {
        
        // Scroll commands
        if (_mScrollCommands.contains(aCommand))
          scroll((KeyStroke)aCommandContext.getInputData());
        
        // Command supported
        return true;
      }
      
      // Command not supported
      return false;
    }


    //
    // Helpers
    //
    
    protected boolean canScroll(KeyStroke aStroke)
    {
      Scroller dmngr = _mView.getScroller();
      
      // Only the key code is compared below, so modifiers do not affect which branch is chosen.
      int kCode = aStroke.getKeyCode();
    
      // Cannot scroll left if already at left limit
      if (kCode == _mKeyScrollBackward.getKeyCode()) {
        // Scrolling left is allowed only while the horizontal offset is above zero.
        Point pos = dmngr.getScrollPosition (null);
        if (pos.x > 0)
          return true;
        return false;
      }
      
      // Cannot scroll up if already at top limit
      else if (kCode == _mKeyScrollUp.getKeyCode() ||
               kCode == _mKeyScrollPgUp.getKeyCode() ||
               kCode == _mKeyScrollHome.getKeyCode())
      {
        // Up, Page Up and Home share one test: any vertical offset above zero allows the scroll.
        Point pos = dmngr.getScrollPosition (null);
        if (pos.y > 0)
          return true;
        return false;
      }
      
      // Cannot scroll right if already at right max
      else if (kCode == _mKeyScrollForward.getKeyCode()) {
        int xMax = _mView.getDocumentDimension().width;
        int xPage = _mView.getViewDimension().width;
        int x = dmngr.getScrollPosition(null).x;
        
        // With a 1000-pixel document, a 400-pixel view and x at 600, 1000 > 1000 fails, so there
        // is no further right scroll; at x = 500 the test passes.
        if (xMax > xPage + x)
          return true;
        
        return false;
      }
      
      // Cannot scroll down if already at bottom max
      else if (kCode == _mKeyScrollDown.getKeyCode() ||
               kCode == _mKeyScrollPgDown.getKeyCode() ||
               kCode == _mKeyScrollEnd.getKeyCode())
      {
        int yMax = _mView.getDocumentDimension().height;
        int yPage = _mView.getViewDimension().height;
        int y = dmngr.getScrollPosition(null).y;

        // The same rule applies vertically: scrolling down is allowed while the bottom of the
        // visible area, yPage + y, is above the document height.
        if (yMax > yPage + y)
          return true;
        
        return false;
      }
      
      // A key code that matches none of the scroll strokes cannot scroll.
      return false;
    }


    protected void scroll(KeyStroke aStroke)
    {
      Scroller dmngr = _mView.getScroller();
      
      int kCode = aStroke.getKeyCode();
    
      // The branches match the same eight key codes that canScroll checks, so a stroke that passed
      // canScroll reaches one of them.
      if (kCode == _mKeyScrollBackward.getKeyCode()) 
        dmngr.scrollLeft();
      
      else if (kCode == _mKeyScrollForward.getKeyCode())
        dmngr.scrollRight();
        
      else if (kCode == _mKeyScrollUp.getKeyCode())
        dmngr.scrollUp();
        
      else if (kCode == _mKeyScrollDown.getKeyCode())
        dmngr.scrollDown();
        
      else if (kCode == _mKeyScrollPgUp.getKeyCode())
        dmngr.scrollPageUp();
        
      else if (kCode == _mKeyScrollPgDown.getKeyCode())
        dmngr.scrollPageDown();
        
      else if (kCode == _mKeyScrollHome.getKeyCode()) {
        Point scroll = dmngr.getScrollPosition(null);
        int yOffset = _mView.getDocumentDimension().height;
        // Home keeps the horizontal offset and moves the view to the top.
        dmngr.setScrollPosition(scroll.x, 0);
      }
      else if (kCode == _mKeyScrollEnd.getKeyCode()) {
        Point scroll = dmngr.getScrollPosition(null);
        int yOffset = _mView.getDocumentDimension().height;
        // End keeps the horizontal offset and requests the full document height as the vertical
        // offset.
        dmngr.setScrollPosition(scroll.x, yOffset);
      }
        
    }


    //
    // Instance attributes
    //

    private Editor _mEditor;
    /**
     * Set in initExtension; it supplies the Scroller and the document and view sizes that the
     * limit checks use.
     */
    private ViewManager _mView;
    private Set _mScrollCommands;
    /**
     * The key strokes are set once in the constructor, and canScroll and scroll match incoming
     * strokes against their key codes.
     */
    protected KeyStroke _mKeyScrollUp;
    /**
     * Each command starts as the factory's command for its id and is replaced in initExtension by
     * the result of mapCommand.
     */
    protected Command SCROLL_CMD_UP = CommandFactory.GetCommand("common.controller.ScrollUp");
    protected KeyStroke _mKeyScrollDown;
    protected Command SCROLL_CMD_DOWN = CommandFactory.GetCommand("common.controller.ScrollDown");
    protected KeyStroke _mKeyScrollBackward;
    protected Command SCROLL_CMD_BACK = CommandFactory.GetCommand("common.controller.ScrollBckw");
    protected KeyStroke _mKeyScrollForward;
    protected Command SCROLL_CMD_FRW = CommandFactory.GetCommand("common.controller.ScrollFrw");
    protected KeyStroke _mKeyScrollPgUp;
    protected Command SCROLL_CMD_PGUP = CommandFactory.GetCommand("common.controller.ScrollPgUp");
    protected KeyStroke _mKeyScrollPgDown;
    protected Command SCROLL_CMD_PGDOWN = CommandFactory.GetCommand("common.controller.ScrollPgDown");
    protected KeyStroke _mKeyScrollHome;
    protected Command SCROLL_CMD_HOME = CommandFactory.GetCommand("common.controller.ScrollHome");
    protected KeyStroke _mKeyScrollEnd;
    protected Command SCROLL_CMD_END = CommandFactory.GetCommand("common.controller.ScrollEnd");
    
}
