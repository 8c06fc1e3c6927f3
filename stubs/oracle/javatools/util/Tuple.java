// Stand-in for the host IDE's tuple (oracle.javatools.util.Tuple); not the host's code.
package oracle.javatools.util;

/**
 * Two values that never change. Equal when both parts are equal.
 */
public class Tuple<F, S>
{
    private final F _first;
    private final S _second;

    public Tuple(F first, S second)
    {
        _first = first;
        _second = second;
    }

    public F getFirst()
    {
        return _first;
    }

    public S getSecond()
    {
        return _second;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Tuple))
            return false;
        Tuple<?, ?> t = (Tuple<?, ?>)o;
        return ModelUtil.areEqual(_first, t._first) && ModelUtil.areEqual(_second, t._second);
    }

    @Override
    public int hashCode()
    {
        return (_first == null ? 0 : _first.hashCode()) * 31 + (_second == null ? 0 : _second.hashCode());
    }

    @Override
    public String toString()
    {
        return "(" + _first + ", " + _second + ")";
    }
}
