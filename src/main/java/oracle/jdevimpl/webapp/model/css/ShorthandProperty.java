package oracle.jdevimpl.webapp.model.css;

import java.util.List;

import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValueList;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.LexicalUnit;

/**
 * A shorthand property that sets its longhands. Its parsed value is a ShorthandValue holding one
 * value per longhand, in the longhands' order; longhands the text leaves out get their initial
 * value, as CSS says. The values given may come in any order: each is taken by the first
 * longhand not yet set that accepts it.
 */
public class ShorthandProperty extends PropertyImpl
{
  private final PropertyImpl[] _mLonghands;

  public ShorthandProperty(String name, boolean inherited, PropertyImpl[] longhands)
  {
    super(name, inherited);
    _mLonghands = longhands;
  }

  public PropertyImpl[] getLonghands()
  {
    return _mLonghands;
  }

  public boolean isShorthand()
  {
    return true;
  }

  /** The value a shorthand sets on all its longhands: their initial values. */
  public OCSSValue getInitialValue()
  {
    return getShorthandResetValue();
  }

  protected OCSSValue getShorthandResetValue()
  {
    OCSSValue[] values = new OCSSValue[_mLonghands.length];
    for (int i = 0; i < values.length; i++)
      values[i] = _mLonghands[i].getShorthandResetValue();
    return new ShorthandValue(values, null);
  }

  public OCSSValue parseValue(LexicalUnit value, CSSMetadata metadata) throws CSSException
  {
    List<LexicalUnit> units = toList(value);
    // A lone "inherit" sets every longhand to inherit. Mixed with other values it goes to
    // parseUnits like any other word.
    if (units.size() == 1 && isInherit(units.get(0)))
    {
      OCSSValue[] values = new OCSSValue[_mLonghands.length];
      for (int i = 0; i < values.length; i++)
        values[i] = KeywordConstants.V_INHERIT;
      return new ShorthandValue(values, "inherit");
    }
    return parseUnits(units, metadata);
  }

  protected OCSSValue parseUnits(List<LexicalUnit> units, CSSMetadata metadata) throws CSSException
  {
    OCSSValue[] values = new OCSSValue[_mLonghands.length];
    // One-slot holder that parsePart fills with the value it parsed. Its return value is the
    // number of units it used, or 0 when it does not accept them.
    OCSSValue[] result = new OCSSValue[1];
    int i = 0;
    while (i < units.size())
    {
      int taken = 0;
      // Stops at the first unset longhand that takes the units, so each longhand gets at most one
      // value. With two length longhands, "1px 2px" gives 1px to the first and 2px to the second.
      for (int k = 0; k < _mLonghands.length && taken == 0; k++)
      {
        if (values[k] != null)
          continue;
        taken = _mLonghands[k].parsePart(units, i, metadata, result);
        if (taken > 0)
          values[k] = result[0];
      }
      // Units that no unset longhand takes fail the whole shorthand. This includes a value
      // repeated after every longhand accepting it is already set.
      if (taken == 0)
        throw syntaxError(toText(units));
      i += taken;
    }
    for (int k = 0; k < values.length; k++)
    {
      // Longhands the text left out get their reset value, never null.
      if (values[k] == null)
        values[k] = _mLonghands[k].getShorthandResetValue();
    }
    return new ShorthandValue(values, toText(units));
  }

  /**
   * The value of a shorthand: one value per longhand (null where the longhand's initial value
   * is taken from elsewhere), and the text it was written as.
   */
  public static class ShorthandValue extends OCSSValueList
  {
    private final String _mText;

    public ShorthandValue(OCSSValue[] values, String text)
    {
      for (OCSSValue v : values)
        add(v);
      _mText = text;
    }

    public String getCssText()
    {
      // Text is null for the reset value, so the text is then built from the parts.
      return _mText != null ? _mText : super.getCssText();
    }

    public OCSSValue copy()
    {
      OCSSValue[] values = new OCSSValue[getLength()];
      for (int i = 0; i < values.length; i++)
        values[i] = getProperty(i) == null ? null : getProperty(i).copy();
      return new ShorthandValue(values, _mText);
    }
  }
}
