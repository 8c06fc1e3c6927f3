// Stand-in for the host IDE's actions and menus (oracle.ide.controller); not the host's code.
package oracle.ide.controller;

import oracle.ide.Context;

/**
 * An undoable command: doit() runs it, undo() takes it back; both answer 0 when they succeed.
 */
public abstract class Command
{
    public static final int OK = 0;

    protected Context context;

    private final int _id;
    private final int _type;
    private final String _name;
    private Object _data;

    protected Command(int id, int type, String name)
    {
        _id = id;
        _type = type;
        _name = name;
    }

    public abstract int doit() throws Exception;

    public int undo() throws Exception
    {
        return OK;
    }

    public int getId()
    {
        return _id;
    }

    public int getType()
    {
        return _type;
    }

    public String getName()
    {
        return _name;
    }

    public Context getContext()
    {
        return context;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public Object getData()
    {
        return _data;
    }

    public void setData(Object data)
    {
        _data = data;
    }
}
