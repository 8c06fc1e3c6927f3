// Stand-in for the host IDE's Swing controls (oracle.ide.controls); not the host's code.
package oracle.ide.controls;

import javax.swing.Action;
import javax.swing.JMenuItem;

/** A menu item for an IDE action. */
public class MenuItem extends JMenuItem
{
    public MenuItem(Action action)
    {
        super(action);
    }
}
