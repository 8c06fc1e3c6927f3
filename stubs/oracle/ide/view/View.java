// Stand-in for the host IDE's views (oracle.ide.view); not the host's code.
package oracle.ide.view;

import java.awt.Component;
import java.util.EventObject;

import oracle.ide.Context;

/**
 * A view of the IDE: a GUI component with a context.
 */
public abstract class View
{
    private static int _nextId;

    private final String _id;
    private Context _context;

    protected View()
    {
        synchronized (View.class)
        {
            _id = getClass().getName() + "#" + (++_nextId);
        }
    }

    /** The component this view shows. */
    public abstract Component getGUI();

    public String getId()
    {
        return _id;
    }

    public Context getContext()
    {
        return _context;
    }

    public void setContext(Context context)
    {
        _context = context;
    }

    /** The context of an event in this view: the view's own context, with the view and the event. */
    public Context getContext(EventObject event)
    {
        Context context = new Context(_context);
        context.setView(this);
        context.setEvent(event);
        return context;
    }

    public String getTitleName()
    {
        return getClass().getSimpleName();
    }
}
