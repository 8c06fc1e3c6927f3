// Stand-in for the host IDE's code editor (oracle.ide.ceditor); not the host's code.
package oracle.ide.ceditor;

public class CodeEditorController
{
}
