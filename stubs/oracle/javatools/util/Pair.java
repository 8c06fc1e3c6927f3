// Stand-in for the host IDE's pair (oracle.javatools.util.Pair); not the host's code.
package oracle.javatools.util;

/**
 * Two values, each replaceable. Equal when both parts are equal.
 */
public class Pair<F, S>
{
    private F _first;
    private S _second;

    public Pair(F first, S second)
    {
        _first = first;
        _second = second;
    }

    public F getFirst()
    {
        return _first;
    }

    public void setFirst(F first)
    {
        _first = first;
    }

    public S getSecond()
    {
        return _second;
    }

    public void setSecond(S second)
    {
        _second = second;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Pair))
            return false;
        Pair<?, ?> p = (Pair<?, ?>)o;
        return ModelUtil.areEqual(_first, p._first) && ModelUtil.areEqual(_second, p._second);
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
