// Stand-in for the host IDE's editor framework (oracle.ide.editor); not the host's code.
package oracle.ide.editor;

import java.util.EventListener;

/** Told when an editor is opened, activated, deactivated or closed. */
public interface EditorListener extends EventListener
{
    void editorOpened(Editor editor);

    void editorActivated(Editor editor);

    void editorDeactivated(Editor editor);

    void editorClosed(Editor editor);
}
