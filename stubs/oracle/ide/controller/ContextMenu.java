// Stand-in for the host IDE's actions and menus (oracle.ide.controller); not the host's code.
package oracle.ide.controller;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import oracle.ide.Context;

/**
 * A context menu: shown for a context, it is emptied, filled by its listeners and popped up where
 * the context's mouse event happened. Actions run from its items get its context.
 */
public class ContextMenu extends MenuManager
{
    private static final List<ContextMenu> ALL = new CopyOnWriteArrayList<ContextMenu>();

    private final JPopupMenu _popup = new JPopupMenu();
    private final List<ContextMenuListener> _listeners = new ArrayList<ContextMenuListener>();
    private Context _context;

    public ContextMenu()
    {
        ALL.add(this);
        _popup.addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                for (ContextMenuListener l : listeners())
                {
                    l.menuWillHide(ContextMenu.this);
                }
            }

            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
    }

    public void addContextMenuListener(ContextMenuListener l)
    {
        synchronized (_listeners)
        {
            if (!_listeners.contains(l))
            {
                _listeners.add(l);
            }
        }
    }

    public void removeContextMenuListener(ContextMenuListener l)
    {
        synchronized (_listeners)
        {
            _listeners.remove(l);
        }
    }

    /** The context the menu was last shown for. */
    public Context getContext()
    {
        return _context;
    }

    public JPopupMenu getGUI()
    {
        return _popup;
    }

    /** Adds an item in the section given, ordered by its weight. */
    public void add(JComponent item, float section)
    {
        insert(_popup, item, section);
    }

    /** Fills the menu for the context and pops it up at the context's mouse event. */
    public void show(Context context)
    {
        _context = context;
        _popup.removeAll();
        for (ContextMenuListener l : listeners())
        {
            l.menuWillShow(this);
        }
        updateActions(_popup, context);
        Object event = context == null ? null : context.getEvent();
        if (event instanceof MouseEvent && _popup.getComponentCount() > 0)
        {
            MouseEvent me = (MouseEvent)event;
            Component invoker = me.getComponent();
            if (invoker != null && invoker.isShowing())
            {
                _popup.show(invoker, me.getX(), me.getY());
            }
        }
    }

    /** Asks the listeners, in turn, to run the default action for the context. */
    public boolean handleDefaultAction(Context context)
    {
        for (ContextMenuListener l : listeners())
        {
            if (l.handleDefaultAction(context))
            {
                return true;
            }
        }
        return false;
    }

    /** The context menu whose popup holds the component, or null. */
    static ContextMenu findMenuOf(Object source)
    {
        for (Component c = source instanceof Component ? (Component)source : null; c != null; )
        {
            if (c instanceof JPopupMenu)
            {
                for (ContextMenu m : ALL)
                {
                    if (m._popup == c)
                    {
                        return m;
                    }
                }
                c = ((JPopupMenu)c).getInvoker();
            }
            else
            {
                c = c.getParent();
            }
        }
        return null;
    }

    private List<ContextMenuListener> listeners()
    {
        synchronized (_listeners)
        {
            return new ArrayList<ContextMenuListener>(_listeners);
        }
    }
}
