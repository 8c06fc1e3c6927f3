// Stand-in for the host IDE's shuttle control (oracle.bali.ewt.shuttle); not the host's code.
package oracle.bali.ewt.shuttle;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Two lists side by side with buttons between them that move items from the "from" list to the
 * "to" list (move, move all) and back (remove, remove all). Headers are added with the constraints
 * "FromHeader" and "ToHeader". Listeners are told after each move.
 */
public class Shuttle extends JPanel
{
    public static final String FROM_HEADER = "FromHeader";
    public static final String TO_HEADER = "ToHeader";

    private final List<ShuttleListener> _listeners = new ArrayList<ShuttleListener>();
    private final JPanel _buttonPanel = new JPanel(new GridLayout(0, 1, 0, 4));
    private ListPicker _from;
    private ListPicker _to;
    private int _buttonsShown = 4;

    public Shuttle()
    {
        super(new GridBagLayout());
        addButton(">", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (_from != null && _to != null && _from.isItemSelected())
                    moved(_from.removeSelectedItems(), true);
            }
        });
        addButton(">>", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (_from != null && _to != null)
                    moved(_from.removeAllItems(), true);
            }
        });
        addButton("<", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (_from != null && _to != null && _to.isItemSelected())
                    moved(_to.removeSelectedItems(), false);
            }
        });
        addButton("<<", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (_from != null && _to != null)
                    moved(_to.removeAllItems(), false);
            }
        });
        super.addImpl(_buttonPanel, constraints(1, 1, 0, 0), -1);
    }

    private void addButton(String label, ActionListener action)
    {
        JButton b = new JButton(label);
        b.addActionListener(action);
        _buttonPanel.add(b);
    }

    private void moved(Transferable[] items, boolean toTarget)
    {
        if (items.length == 0)
            return;
        (toTarget ? _to : _from).addItems(items);
        ShuttleEvent event = new ShuttleEvent(this, items);
        for (ShuttleListener l : new ArrayList<ShuttleListener>(_listeners))
        {
            if (toTarget)
                l.shuttleItemsMoved(event);
            else
                l.shuttleItemsRemoved(event);
        }
    }

    private static GridBagConstraints constraints(int x, int y, double wx, double wy)
    {
        return new GridBagConstraints(x, y, 1, 1, wx, wy, GridBagConstraints.NORTHWEST,
                                      wy > 0 ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL,
                                      new Insets(2, 2, 2, 2), 0, 0);
    }

    /** "FromHeader" and "ToHeader" place a header above the lists. */
    @Override
    protected void addImpl(Component comp, Object constraints, int index)
    {
        if (FROM_HEADER.equals(constraints))
            constraints = constraints(0, 0, 1, 0);
        else if (TO_HEADER.equals(constraints))
            constraints = constraints(2, 0, 1, 0);
        super.addImpl(comp, constraints, index);
    }

    public void setFromPicker(ListPicker picker)
    {
        if (_from != null)
            remove(_from.getComponent());
        _from = picker;
        super.addImpl(picker.getComponent(), constraints(0, 1, 1, 1), -1);
        revalidate();
    }

    public ListPicker getFromPicker()
    {
        return _from;
    }

    public void setToPicker(ListPicker picker)
    {
        if (_to != null)
            remove(_to.getComponent());
        _to = picker;
        super.addImpl(picker.getComponent(), constraints(2, 1, 1, 1), -1);
        revalidate();
    }

    public ListPicker getToPicker()
    {
        return _to;
    }

    /** How many of the move buttons show, in the order move, move all, remove, remove all. */
    public void setButtonsShown(int buttonsShown)
    {
        _buttonsShown = buttonsShown;
        for (int i = 0; i < _buttonPanel.getComponentCount(); i++)
            _buttonPanel.getComponent(i).setVisible(i < buttonsShown);
    }

    public int getButtonsShown()
    {
        return _buttonsShown;
    }

    public void addShuttleListener(ShuttleListener listener)
    {
        _listeners.add(listener);
    }

    public void removeShuttleListener(ShuttleListener listener)
    {
        _listeners.remove(listener);
    }
}
