// Stand-in for the host IDE's structure explorer (oracle.ide.explorer); not the host's code.
package oracle.ide.explorer;

import oracle.ide.view.View;

/** A view that shows a structure explorer. */
public abstract class ExplorerWindow extends View
{
    /** The explorer is no longer shown. */
    public void close()
    {
    }
}
