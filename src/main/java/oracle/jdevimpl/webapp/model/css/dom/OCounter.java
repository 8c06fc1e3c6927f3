/*
 * Holds the parts of a CSS counter() or counters() call: the identifier, an optional list style
 * and, for counters() only, a separator. toString writes these parts back as function text. A null
 * style is reported as "decimal" by getListStyle, but equals and toString keep the null, so
 * counter(x) and counter(x, decimal) are not equal.
 */
package oracle.jdevimpl.webapp.model.css.dom;

/**
 * The value of counter(name, style) or counters(name, separator, style).
 */
public class OCounter
{
  private String _mIdentifier;
  private String _mListStyle;
  private String _mSeparator;

  public OCounter(String identifier, String listStyle)
  {
    this(identifier, listStyle, null);
  }

  public OCounter(String identifier, String listStyle, String separator)
  {
    _mIdentifier = identifier;
    _mListStyle = listStyle;
    _mSeparator = separator;
  }

  public String getIdentifier()
  {
    return _mIdentifier;
  }

  /** The list-style-type keyword text; "decimal" when none was given. */
  public String getListStyle()
  {
    return _mListStyle == null ? "decimal" : _mListStyle;
  }

  public void setListStyle(String listStyle)
  {
    _mListStyle = listStyle;
  }

  /** The separator of counters(), null for counter(). */
  public String getSeparator()
  {
    return _mSeparator;
  }

  public OCounter copy()
  {
    return new OCounter(_mIdentifier, _mListStyle, _mSeparator);
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof OCounter))
      return false;
    OCounter c = (OCounter)o;
    return eq(_mIdentifier, c._mIdentifier) && eq(_mListStyle, c._mListStyle) && eq(_mSeparator, c._mSeparator);
  }

  public int hashCode()
  {
    // Hashes only the identifier, which equals also compares, so equal counters always hash alike.
    return _mIdentifier == null ? 0 : _mIdentifier.hashCode();
  }

  /**
   * Null-safe comparison: two nulls are equal, and a null never equals a non-null.
   */
  private static boolean eq(Object a, Object b)
  {
    return a == null ? b == null : a.equals(b);
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // A non-null separator selects counters(): identifier "item", separator "." and style
    // "upper-roman" give counters(item, ".", upper-roman).
    sb.append(_mSeparator == null ? "counter(" : "counters(").append(_mIdentifier);
    if (_mSeparator != null)
      sb.append(", \"").append(_mSeparator).append('"');
    if (_mListStyle != null)
      sb.append(", ").append(_mListStyle);
    return sb.append(')').toString();
  }
}
