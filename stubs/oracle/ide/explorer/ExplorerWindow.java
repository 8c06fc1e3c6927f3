// Stand-in for the host IDE's structure explorer (oracle.ide.explorer); not the host's code.
package oracle.ide.explorer;

public abstract class ExplorerWindow extends oracle.ide.view.View
{
}
