/*
 * Binds four Alt+arrow keystrokes to view-box scroll commands and carries them out by asking the
 * view manager to scroll around the command context's node. initExtension caches the view manager
 * and command manager, maps each command to its keystroke, then registers this object as a command
 * controller. releaseExtension unregisters it through the cached command manager, so it depends on
 * initExtension having run first. handleCommand checks the context node, then turns the command id
 * into a direction code for doScroll.
 */
package oracle.jdevimpl.webapp.editor.extensions;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import oracle.jdevimpl.webapp.controller.Command;
import oracle.jdevimpl.webapp.controller.CommandContext;
import oracle.jdevimpl.webapp.controller.CommandController;
import oracle.jdevimpl.webapp.controller.CommandFactory;
import oracle.jdevimpl.webapp.controller.CommandManager;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.ViewManager;

import org.w3c.dom.Node;

/**
  Handles scroll commands such as scroll-left, scroll-right, scroll-up & scroll-down
 */
public class ScrollCommandController implements CommandController, EditorExtension
{
    /*
      Commands
     */
    public static final Command VIEW_BOX_SCROLL_RIGHT_CMD = CommandFactory.GetCommand("editor.view-box-scroll-right"); //NOI18N
    /**
     * Ids are read once at class load, so handleCommand compares plain ints instead of Command
     * objects.
     */
    public static final int VIEW_BOX_SCROLL_RIGHT_CMD_ID = VIEW_BOX_SCROLL_RIGHT_CMD.getId();

    public static final Command VIEW_BOX_SCROLL_LEFT_CMD = CommandFactory.GetCommand("editor.view-box-scroll-left"); //NOI18N
    public static final int VIEW_BOX_SCROLL_LEFT_CMD_ID = VIEW_BOX_SCROLL_LEFT_CMD.getId();

    public static final Command VIEW_BOX_SCROLL_DOWN_CMD = CommandFactory.GetCommand("editor.view-box-scroll-down"); //NOI18N
    public static final int VIEW_BOX_SCROLL_DOWN_CMD_ID = VIEW_BOX_SCROLL_DOWN_CMD.getId();

    public static final Command VIEW_BOX_SCROLL_UP_CMD = CommandFactory.GetCommand("editor.view-box-scroll-up"); //NOI18N
    public static final int VIEW_BOX_SCROLL_UP_CMD_ID = VIEW_BOX_SCROLL_UP_CMD.getId();

    private Editor _mEditor;
    private CommandManager _mCommandManager;
    private ViewManager _mViewManager;

    public void initExtension(Editor editor)
    {
        _mEditor = editor;
        // Cached here so that handleCommand uses it without looking it up again on each key press.
        _mViewManager = _mEditor.getViewManager();

        _mCommandManager = _mEditor.getController().getCommandManager();
        // Alt+Right maps to scroll right, and likewise Alt+Left, Alt+Down and Alt+Up map to their
        // own directions.
        _mCommandManager.mapCommand(VIEW_BOX_SCROLL_RIGHT_CMD, null, null, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_MASK));
        _mCommandManager.mapCommand(VIEW_BOX_SCROLL_LEFT_CMD, null, null, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_MASK));
        _mCommandManager.mapCommand(VIEW_BOX_SCROLL_DOWN_CMD, null, null, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_MASK));
        _mCommandManager.mapCommand(VIEW_BOX_SCROLL_UP_CMD, null, null, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_MASK));

        // Registered with null arguments; handleCommand does its own filtering by command id and
        // returns false for anything else.
        _mCommandManager.registerController(null, null, this);
    }

    public void releaseExtension(Editor editor)
    {
        // Relies on the command manager cached by initExtension; before that call the field is
        // still null.
        _mCommandManager.unregisterController(this);
    }

    public boolean handleCommand(Command cmd, CommandContext context)
    {
        // make sure there is a node that belongs to a document
        Node domNode = context.getNode();
        // Refuses nodes that are not in a document by returning false before any scrolling. A
        // Document node is refused too, because its own owner document is null.
        if (domNode == null || domNode.getOwnerDocument() == null)
        {
            return false;
        }

        // scroll directions passed to doScroll: 0 left, 1 right, 2 up, 3 down
        int cmdId = cmd.getId();
        // For example, Alt+Up produces the scroll-up id and reaches the branch that passes 2 to
        // doScroll.
        if (cmdId == VIEW_BOX_SCROLL_LEFT_CMD_ID)
        {
            _mViewManager.doScroll(domNode, 0);
            return true;
        }
        else if (cmdId == VIEW_BOX_SCROLL_RIGHT_CMD_ID)
        {
            _mViewManager.doScroll(domNode, 1);
            return true;
        }
        else if (cmdId == VIEW_BOX_SCROLL_UP_CMD_ID)
        {
            _mViewManager.doScroll(domNode, 2);
            return true;
        }
        else if (cmdId == VIEW_BOX_SCROLL_DOWN_CMD_ID)
        {
            _mViewManager.doScroll(domNode, 3);
            return true;
        }
        else
        {
            // Ids other than the four scroll commands report the command as not handled.
            return false;
        }

    }
}
