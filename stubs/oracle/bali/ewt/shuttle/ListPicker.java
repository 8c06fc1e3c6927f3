// Stand-in for the host IDE's list picker (oracle.bali.ewt.shuttle); not the host's code.
package oracle.bali.ewt.shuttle;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

/**
 * One side of a {@link Shuttle}: a list whose model is a DefaultListModel of strings. Items are
 * taken out and put in as transferables offering their string.
 */
public class ListPicker
{
    private final JList _list;
    private final JScrollPane _scroller;
    private boolean _sorted;

    public ListPicker(JList list)
    {
        _list = list;
        _scroller = new JScrollPane(list);
        _scroller.setPreferredSize(new java.awt.Dimension(160, 120));
    }

    public JList getList()
    {
        return _list;
    }

    /** The component showing the list. */
    public JComponent getComponent()
    {
        return _scroller;
    }

    public void setItemsSorted(boolean sorted)
    {
        _sorted = sorted;
    }

    public boolean isItemsSorted()
    {
        return _sorted;
    }

    /** True when an item is selected that may be picked. */
    public boolean isItemSelected()
    {
        return _list.getSelectedIndex() >= 0;
    }

    public int getItemCount()
    {
        return _list.getModel().getSize();
    }

    /** Takes the selected items out of the list. */
    public Transferable[] removeSelectedItems()
    {
        return removeItems(_list.getSelectedIndices());
    }

    /** Takes every item out of the list. */
    public Transferable[] removeAllItems()
    {
        int[] all = new int[getItemCount()];
        for (int i = 0; i < all.length; i++)
            all[i] = i;
        return removeItems(all);
    }

    private Transferable[] removeItems(int[] indices)
    {
        DefaultListModel model = model();
        List<Transferable> items = new ArrayList<Transferable>();
        if (model == null)
            return new Transferable[0];
        for (int i = indices.length - 1; i >= 0; i--)
        {
            Object value = model.remove(indices[i]);
            items.add(0, new StringSelection(String.valueOf(value)));
        }
        return items.toArray(new Transferable[items.size()]);
    }

    /** Puts the items into the list, in order or at the end. */
    public void addItems(Transferable[] items)
    {
        DefaultListModel model = model();
        if (model == null)
            return;
        for (Transferable t : items)
        {
            String value;
            try
            {
                value = (String)t.getTransferData(DataFlavor.stringFlavor);
            }
            catch (Exception e)
            {
                continue;
            }
            int at = model.getSize();
            if (_sorted)
            {
                at = 0;
                while (at < model.getSize() && String.valueOf(model.get(at)).compareToIgnoreCase(value) <= 0)
                    at++;
            }
            model.add(at, value);
        }
    }

    private DefaultListModel model()
    {
        ListModel m = _list.getModel();
        return m instanceof DefaultListModel ? (DefaultListModel)m : null;
    }
}
