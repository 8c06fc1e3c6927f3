// Stand-in for the host IDE's utilities (oracle.ide.util); not the host's code.
package oracle.ide.util;

/** True, false or undefined. */
public final class TriStateBoolean
{
    public static final TriStateBoolean TRUE = new TriStateBoolean("true");
    public static final TriStateBoolean FALSE = new TriStateBoolean("false");
    public static final TriStateBoolean UNDEF = new TriStateBoolean("undefined");

    private final String _name;

    private TriStateBoolean(String name)
    {
        _name = name;
    }

    public boolean isTrue()
    {
        return this == TRUE;
    }

    public boolean isFalse()
    {
        return this == FALSE;
    }

    public boolean isUndef()
    {
        return this == UNDEF;
    }

    /** True only for TRUE. */
    public boolean booleanValue()
    {
        return this == TRUE;
    }

    @Override
    public String toString()
    {
        return _name;
    }
}
