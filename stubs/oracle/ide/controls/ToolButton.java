// Stand-in for the host IDE's Swing controls (oracle.ide.controls); not the host's code.
package oracle.ide.controls;

import javax.swing.Action;
import javax.swing.JButton;

/** A toolbar button for an action: its icon, without text when it has one. */
public class ToolButton extends JButton
{
    public ToolButton()
    {
    }

    public ToolButton(Action action)
    {
        super(action);
        if (getIcon() != null)
        {
            setHideActionText(true);
        }
        setFocusable(false);
    }
}
