// Stand-in for the host IDE's Swing controls (oracle.ide.controls); not the host's code.
package oracle.ide.controls;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/** A menu item with a check mark that follows its action's checked state. */
public class ToggleMenuItem extends JCheckBoxMenuItem
{
    public ToggleMenuItem(Action action)
    {
        super(action);
    }
}
