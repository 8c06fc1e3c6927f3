// Stand-in for the host IDE's editor framework (oracle.ide.editor); not the host's code.
package oracle.ide.editor;

public interface EditorListener
{
}
