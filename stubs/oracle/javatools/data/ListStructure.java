// Stand-in for the host IDE's settings list (oracle.javatools.data.ListStructure); not the host's code.
package oracle.javatools.data;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * An ordered list of settings values kept in a {@link HashStructure}: plain values, nested
 * HashStructures or ListStructures. Changes are told to the listeners of the enclosing structures.
 */
public final class ListStructure extends AbstractList<Object>
{
    private final ArrayList<Object> _items = new ArrayList<Object>();
    private Object _parent;
    private String _keyInParent;

    private ListStructure()
    {
    }

    public static ListStructure newInstance()
    {
        return new ListStructure();
    }

    @Override
    public synchronized Object get(int index)
    {
        return _items.get(index);
    }

    @Override
    public synchronized int size()
    {
        return _items.size();
    }

    @Override
    public void add(int index, Object element)
    {
        element = HashStructure.adopt(element, this, null);
        synchronized (this)
        {
            _items.add(index, element);
            modCount++;
        }
        changed();
    }

    @Override
    public Object set(int index, Object element)
    {
        element = HashStructure.adopt(element, this, null);
        Object old;
        synchronized (this)
        {
            old = _items.set(index, element);
        }
        HashStructure.release(old);
        changed();
        return old;
    }

    @Override
    public Object remove(int index)
    {
        Object old;
        synchronized (this)
        {
            old = _items.remove(index);
            modCount++;
        }
        HashStructure.release(old);
        changed();
        return old;
    }

    /** A deep copy, with no parent. */
    public synchronized ListStructure copy()
    {
        ListStructure copy = new ListStructure();
        for (Object o : _items)
            copy._items.add(HashStructure.adopt(HashStructure.copyValue(o), copy, null));
        return copy;
    }

    void setParent(Object parent, String key)
    {
        _parent = parent;
        _keyInParent = key;
    }

    Object getParent()
    {
        return _parent;
    }

    String getKeyInParent()
    {
        return _keyInParent;
    }

    private void changed()
    {
        if (_parent instanceof HashStructure)
            ((HashStructure)_parent).fireChanged(_keyInParent, null, this);
        else if (_parent instanceof ListStructure)
            ((ListStructure)_parent).changed();
    }
}
