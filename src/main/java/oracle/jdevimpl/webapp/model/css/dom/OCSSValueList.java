package oracle.jdevimpl.webapp.model.css.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of CSS values (font-family, background-position, border-spacing, content,
 * counter-reset and the like; counter and quote lists hold lists).
 */
public class OCSSValueList extends OCSSValue
{
  private final List<OCSSValue> _mValues = new ArrayList<OCSSValue>();
  /**
   * The default separator is a space, as in "0px 0px".
   */
  private String _mSeparator = " ";

  public OCSSValueList()
  {
  }

  /** A list written with the given separator (", " for font-family). */
  public OCSSValueList(String separator)
  {
    _mSeparator = separator;
  }

  public short getCssValueType()
  {
    return CSS_VALUE_LIST;
  }

  public void add(OCSSValue value)
  {
    _mValues.add(value);
  }

  public int getLength()
  {
    return _mValues.size();
  }

  /** The item at index, or null past the end. */
  public OCSSValue getProperty(int index)
  {
    // An index outside the list, negative ones included, gives null rather than an exception.
    return index >= 0 && index < _mValues.size() ? _mValues.get(index) : null;
  }

  public OCSSValue item(int index)
  {
    return getProperty(index);
  }

  public String getCssText()
  {
    StringBuilder sb = new StringBuilder();
    for (OCSSValue v : _mValues)
    {
      if (sb.length() > 0)
        sb.append(_mSeparator);
      // A null item prints as empty text.
      sb.append(v == null ? "" : v.getCssText());
    }
    return sb.toString();
  }

  public OCSSValue copy()
  {
    // The copy keeps the separator, so a copied font-family list still prints with commas.
    OCSSValueList list = new OCSSValueList(_mSeparator);
    for (OCSSValue v : _mValues)
      list.add(v == null ? null : v.copy());
    return list;
  }

  public boolean equals(Object o)
  {
    // The separator is left out of equality: lists with equal items are equal whether they print
    // with spaces or commas.
    return o instanceof OCSSValueList && _mValues.equals(((OCSSValueList)o)._mValues);
  }

  public int hashCode()
  {
    return _mValues.hashCode();
  }
}
