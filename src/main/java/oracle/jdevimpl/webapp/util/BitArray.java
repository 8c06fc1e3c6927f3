/*
 * Stores flags as bits of long words, with bit i in word i/64 at position i%64; reads past the
 * array give false, and set grows it.
 */
package oracle.jdevimpl.webapp.util;

/**
 * A fixed-size set of flag bits, grown on demand when a higher bit is set.
 */
public class BitArray
{
  private long[] _mBits;

  public BitArray(short size)
  {
    // Rounds up to whole words: size 65 gives 2 words, and size 0 still gives 1.
    _mBits = new long[Math.max(1, (size + 63) / 64)];
  }

  public BitArray(BitArray other)
  {
    _mBits = other._mBits.clone();
  }

  public boolean get(int index)
  {
    int word = index >> 6;
    return word < _mBits.length && (_mBits[word] & (1L << (index & 63))) != 0;
  }

  public void set(int index)
  {
    int word = index >> 6;
    if (word >= _mBits.length)
    {
      long[] bits = new long[word + 1];
      System.arraycopy(_mBits, 0, bits, 0, _mBits.length);
      _mBits = bits;
    }
    _mBits[word] |= 1L << (index & 63);
  }

  public void unset(int index)
  {
    int word = index >> 6;
    if (word < _mBits.length)
      _mBits[word] &= ~(1L << (index & 63));
  }
}
