// Stand-in for the host IDE's utilities (oracle.ide.util); not the host's code.
package oracle.ide.util;

/** A growable character buffer. */
public final class FastStringBuffer
{
    private final StringBuilder _sb;

    public FastStringBuffer()
    {
        _sb = new StringBuilder();
    }

    public FastStringBuffer(int capacity)
    {
        _sb = new StringBuilder(capacity);
    }

    public FastStringBuffer append(String s)
    {
        _sb.append(s);
        return this;
    }

    public FastStringBuffer append(char c)
    {
        _sb.append(c);
        return this;
    }

    public FastStringBuffer append(char[] chars)
    {
        _sb.append(chars);
        return this;
    }

    public FastStringBuffer append(char[] chars, int offset, int length)
    {
        _sb.append(chars, offset, length);
        return this;
    }

    public int length()
    {
        return _sb.length();
    }

    /** Empties the buffer. */
    public void empty()
    {
        _sb.setLength(0);
    }

    /** A copy of the characters. */
    public char[] getChars()
    {
        char[] chars = new char[_sb.length()];
        _sb.getChars(0, chars.length, chars, 0);
        return chars;
    }

    @Override
    public String toString()
    {
        return _sb.toString();
    }
}
