package oracle.jdevimpl.webapp.editor.html;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.model.AbstractModel;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.controller.Command;
import oracle.jdevimpl.webapp.controller.CommandContext;
import oracle.jdevimpl.webapp.controller.CommandController;
import oracle.jdevimpl.webapp.controller.CommandFactory;
import oracle.jdevimpl.webapp.controller.CommandManager;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.model.content.WordLocator;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;

import org.w3c.dom.Node;

/**
 * A command controller that intercepts 'ctrl with arrow key' commands and
 * implements moving caret to the previous/next word.
 */
public class WordNavigationController implements CommandController,
        EditorExtension
{
    /**
     * These start from the factory commands so the id fields hold a value even before
     * initExtension remaps them.
     */
    private Command PREV_WORD_CMD =
        CommandFactory.GetCommand("editor.navigate.PrevWord"); // NOI18N
    private int PREV_WORD_CMD_ID = PREV_WORD_CMD.getId();
    private Command NEXT_WORD_CMD =
        CommandFactory.GetCommand("editor.navigate.NextWord"); // NOI18N
    private int NEXT_WORD_CMD_ID = NEXT_WORD_CMD.getId();
    
    private Editor _mEditor;

    /**
     * Initialises the extension. Remembers the editor and maps all commands.
     */
    public void initExtension(Editor editor)
    {
        _mEditor = editor;
        
        initCommands(_mEditor.getController().getCommandManager());
    }

    /**
     * Maps the word navigation commands and registers this controller.
     */
    private void initCommands(final CommandManager commandManager)
    {
        // The default key-less commands are replaced by the mapped ones and their ids refreshed,
        // so handleCommand compares against the ids of the commands bound to Ctrl+Left and
        // Ctrl+Right.
        PREV_WORD_CMD = commandManager.mapCommand(PREV_WORD_CMD,
                null, null, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
                        KeyEvent.CTRL_MASK));
        PREV_WORD_CMD_ID = PREV_WORD_CMD.getId();
        NEXT_WORD_CMD = commandManager.mapCommand(NEXT_WORD_CMD,
                null, null, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
                        KeyEvent.CTRL_MASK));
        NEXT_WORD_CMD_ID = NEXT_WORD_CMD.getId();
        
        // Registration comes last, after both ids are final, so no command reaches handleCommand
        // while the ids still refer to the unmapped commands.
        commandManager.addPrimaryController(this);
    }

    /**
     * Releases this extension from the specified editor.
     */
    public void releaseExtension(Editor editor)
    {
        // Uses the remembered editor rather than the argument, so this must run before _mEditor is
        // cleared and only after initExtension.
        _mEditor.getController().getCommandManager().unregisterController(this);
        _mEditor = null;
    }

    /**
     * Handles registered commands.
     */
    public boolean handleCommand(final Command cmd,
                                 final CommandContext context)
    {
        final int cmdID = cmd.getId();
        
        if (cmdID == PREV_WORD_CMD_ID)
        {
            return moveToPrevWord();
        }
        else if (cmdID == NEXT_WORD_CMD_ID)
        {
            return moveToNextWord();
        }
        
        // Returning false leaves every other command to the remaining controllers.
        return false;
    }
    
    /**
     * Selects a word at the context position.
     * 
     * @return <code>true</code> if selection was made successfully,
     *         <code>false</code> otherwise.
     */
    private boolean selectWord(final CommandContext context)
    {
        final DomPosition contextPosition =
            context.getPositionInfo().getDomPosition();
        final DomPosition wordStart;
        final DomPosition wordEnd;
        
        // Location codes as returned by WordLocator.findWordLocation
        switch (WordLocator.findWordLocation(contextPosition))
        {
            case 1:
                wordStart = WordLocator.findWordStart(contextPosition,
                        getMetadataResolver());
                wordEnd = WordLocator.findWordEnd(contextPosition,
                        getMetadataResolver());
                break;
            // Between words the selection runs from the end of the previous word to the start of
            // the next one.
            case 2:
                wordStart = WordLocator.findPrevWordEnd(contextPosition);
                wordEnd = WordLocator.findNextWordStart(contextPosition,
                        getMetadataResolver());
                break;
            case 3:
                wordStart = contextPosition;
                wordEnd = WordLocator.findWordEnd(contextPosition,
                        getMetadataResolver());
                break;
            case 4:
                wordStart = WordLocator.findWordStart(contextPosition,
                        getMetadataResolver());
                wordEnd = contextPosition;
                break;
            default: return false;
        }
        
        // Either bound may be missing at document edges; nothing is selected then and the command
        // reports failure.
        if (wordStart == null || wordEnd == null) return false;
        
        final AbstractModel model = getModel();
        final DomRange word = DomRange.create(wordStart, wordEnd,
                model.getTreeTraversal());
        
        XmlDomUtils.setSelection(model, word);
        
        return true;
    }
    
    /**
     * Moves caret to the previous word start.
     * 
     * @return <code>true</code> if action succeeded, <code>false</code>
     *         otherwise.
     */
    private boolean moveToPrevWord()
    {
        final DomPosition wordStart = getPrevWord(_mEditor,
                getMetadataResolver());
        
        // When no visible word lies ahead, the caret is left where it is and the command is
        // reported unhandled.
        if (wordStart == null) return false;
        
        // Setting the selection to a single position collapses any existing range to a caret.
        XmlDomUtils.setSelection(getModel(), wordStart);
        
        return true;
    }
    
    /**
     * Moves caret to the next word start.
     * 
     * @return <code>true</code> if action succeeded, <code>false</code>
     *         otherwise.
     */
    private boolean moveToNextWord()
    {
        final DomPosition wordStart = getNextWord(_mEditor,
                getMetadataResolver());
        
        if (wordStart == null) return false;
        
        XmlDomUtils.setSelection(getModel(), wordStart);
        
        return true;
    }
    
    /**
     * Returns metadata resolver to be used with this model.
     */
    private WebAppMetadataResolver getMetadataResolver()
    {
        return (WebAppMetadataResolver) getModel().getXmlMetadataResolver();
    }
    
    /**
     * Returns model associated with this object.
     */
    private AbstractModel getModel()
    {
        return _mEditor.getXmlViewContext().getXmlView();
    }
    
    /**
     * Returns the previous word start position for the specified editor. The
     * position would be visible in the editor.
     * 
     * @param editor editor in which to find the prev word.
     * @param mdr metadata resolver to use.
     * @return the position before the previous word or <code>null</code> if no
     *         any prev word start found.
     */
    public static DomPosition getPrevWord(final Editor editor,
            final WebAppMetadataResolver mdr)
    {
        // The model comes from the resolver, not the editor, so both arguments must belong to the
        // same document.
        final AbstractModel model = mdr.getModel();
        final DomPosition firstSelPos = getFirstSelection(model);
        
        if (firstSelPos == null) return null;
        
        // Searching starts from the earlier end of the selection, so a selected range collapses
        // backwards.
        DomPosition pos = WordLocator.findPrevWordStart(firstSelPos, mdr);
        
        // Word starts that have no on-screen position are skipped one by one until a visible one
        // or null is found.
        while (pos != null && !isVisible(pos, editor))
        {
            pos = WordLocator.findPrevWordStart(pos, mdr);
        }
        
        return pos;
    }
    
    /**
     * Returns the next word start position for the specified editor. The
     * position would be visible in the editor.
     * 
     * @param editor editor in which to find the next word.
     * @param mdr metadata resolver to use.
     * @return the position before the next word or <code>null</code> if no
     *         any next word start found.
     */
    public static DomPosition getNextWord(final Editor editor,
            final WebAppMetadataResolver mdr)
    {
        final AbstractModel model = mdr.getModel();
        final DomPosition lastSelPos = getLastSelection(model);
        
        if (lastSelPos == null) return null;
        
        // Searching starts from the later end of the selection, so a selected range collapses
        // forwards.
        DomPosition pos = WordLocator.findNextWordStart(lastSelPos, mdr);
        
        while (pos != null && !isVisible(pos, editor))
        {
            pos = WordLocator.findNextWordStart(pos, mdr);
        }
        
        return pos;
    }
    
    /**
     * Returns the first position of a current selection. It could be either an
     * end point of the DOM range, the cursor or a before position of the first
     * node selected. For a model with no selection <code>null</code> is
     * returned.
     */
    private static DomPosition getFirstSelection(final AbstractModel model)
    {
        final XmlDomUtils.SelectionState selState =
            XmlDomUtils.analyzeSelection(model.getSelection());
        
        // A range runs start before end either way, so its start is the earliest point.
        if (selState.range != null)
            return selState.range.getStart();
        else if (selState.cursor != null)
            return selState.cursor;
        else if (selState.nodes != null)
            return DomPositionFactory.before(
                    (Node) selState.nodes.get(0));
        else
            return null;
    }
    
    /**
     * Returns the last position of a current selection. It could be either an
     * end point of the DOM range, the cursor or an after-position of the last
     * node selected. For a model with no selection <code>null</code> is
     * returned.
     */
    private static DomPosition getLastSelection(final AbstractModel model)
    {
        final XmlDomUtils.SelectionState selState =
            XmlDomUtils.analyzeSelection(model.getSelection());
        
        // A range runs start before end either way, so its end is the latest point.
        if (selState.range != null)
            return selState.range.getEnd();
        else if (selState.cursor != null)
            return selState.cursor;
        else if (selState.nodes != null)
            return DomPositionFactory.after(
                    (Node) selState.nodes.get(selState.nodes.size() - 1));
        else
            return null;
    }
    
    /**
     * Checks if the position is visible in the specified editor. Methods checks
     * if calling of
     * {@link PositionManager#createDocumentPositionInfo(DomPosition)}
     * returns non-<code>null</code> result.
     */
    private static boolean isVisible(final DomPosition pos,
            final Editor editor)
    {
        final PositionInfo info = getPositionManager(editor)
                .createDocumentPositionInfo(pos);
        
        // A null info means the position has no place in the rendered view.
        if (info == null) return false;
        
        // The info is only probed, so it is destroyed at once to release what the position manager
        // holds for it.
        info.destroy();
        
        return true;
    }
    
    /**
     * Returns the position manager used by the specified editor.
     */
    private static PositionManager getPositionManager(final Editor editor)
    {
        return editor.getViewManager().getPositionManager();
    }
}
