// Stand-in for the host IDE's Swing controls (oracle.ide.controls); not the host's code.
package oracle.ide.controls;

import javax.swing.AbstractAction;
import javax.swing.Action;

/** An action with a checked state, kept under Action.SELECTED_KEY so toggle buttons follow it. */
public abstract class ToggleAction extends AbstractAction
{
    protected ToggleAction()
    {
    }

    protected ToggleAction(String name)
    {
        super(name);
    }

    public boolean getState()
    {
        return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
    }

    public void setState(boolean state)
    {
        putValue(Action.SELECTED_KEY, Boolean.valueOf(state));
    }
}
