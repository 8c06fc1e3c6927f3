// Stand-in for the host IDE's code editor (oracle.ide.ceditor); not the host's code.
package oracle.ide.ceditor;

/** The code editor's controller; only its undo-wrapper message id is used. */
public class CodeEditorController
{
    /** The update message id the code editor sends around a group of undoable edits. */
    public static final int UNDO_WRAPPER_MSG = 101;
}
