// Stand-in for the host IDE's editor framework (oracle.ide.editor); not the host's code.
package oracle.ide.editor;

/** An open editor, as the editor manager lists it. */
public class EditorInfo
{
    private final Editor _editor;

    public EditorInfo(Editor editor)
    {
        _editor = editor;
    }

    public Editor _getEditor()
    {
        return _editor;
    }
}
