// Stand-in for the host IDE's settings panels (oracle.ide.panels); not the host's code.
package oracle.ide.panels;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A page of a settings dialog: onEntry loads it from the dialog's context, onExit stores it (and
 * may refuse to let the user leave by throwing TraversalException).
 */
public class DefaultTraversablePanel extends JPanel
{
    private String _helpID;

    public DefaultTraversablePanel()
    {
    }

    public void onEntry(TraversableContext context)
    {
    }

    public void onExit(TraversableContext context) throws TraversalException
    {
    }

    public void setHelpID(String helpID)
    {
        _helpID = helpID;
    }

    public String getHelpID()
    {
        return _helpID;
    }

    /** Grid-bag constraints for the panel's layout, in GridBagConstraints' constructor order. */
    protected GridBagConstraints gbc(int gridx, int gridy, int gridwidth, int gridheight,
                                     double weightx, double weighty, int anchor, int fill,
                                     Insets insets, int ipadx, int ipady)
    {
        return new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor,
                                      fill, insets, ipadx, ipady);
    }
}
