// Stand-in for the host IDE's view API (javax.ide.view); not the host's code.
package javax.ide.view;

/** Wraps the GUI component (a Swing component here) that an item factory made. */
public class GUIPanel
{
    private final Object _gui;

    public GUIPanel(Object gui)
    {
        _gui = gui;
    }

    public Object getGUI()
    {
        return _gui;
    }
}
