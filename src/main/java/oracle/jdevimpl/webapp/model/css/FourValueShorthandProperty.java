package oracle.jdevimpl.webapp.model.css;

import java.util.List;

import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.LexicalUnit;

/**
 * A shorthand over four longhands in top, right, bottom, left order taking one to four values
 * (margin, padding, border-width, border-style, border-color): one value sets all sides, two
 * set top/bottom and right/left, three set top, right/left and bottom.
 */
public class FourValueShorthandProperty extends ShorthandProperty
{
  /**
   * The keywords are not kept; only the name, inheritance and the four longhands are.
   */
  public FourValueShorthandProperty(String name, boolean inherited, PropertyImpl[] longhands, KeywordValue[] keywords)
  {
    super(name, inherited, longhands);
  }

  protected OCSSValue parseUnits(List<LexicalUnit> units, CSSMetadata metadata) throws CSSException
  {
    int n = units.size();
    // No value, or more than four values, is a syntax error.
    if (n < 1 || n > 4)
      throw syntaxError(toText(units));
    PropertyImpl[] sides = getLonghands();
    OCSSValue[] given = new OCSSValue[n];
    OCSSValue[] result = new OCSSValue[1];
    for (int i = 0; i < n; i++)
    {
      // the value of the i-th given side (top, right, bottom, left)
      if (sides[i].parsePart(units, i, metadata, result) != 1)
        throw syntaxError(toText(units));
      given[i] = result[0];
    }
    OCSSValue top = given[0];
    OCSSValue right = n > 1 ? given[1] : top;
    OCSSValue bottom = n > 2 ? given[2] : top;
    // A missing left copies right and a missing bottom copies top, so "1px 2px 3px" gives 1px 2px
    // 3px 2px.
    OCSSValue left = n > 3 ? given[3] : right;
    return new ShorthandValue(new OCSSValue[] { top, right, bottom, left }, toText(units));
  }

  /**
   * Within another shorthand (border: 1px solid red) one value stands for all four sides.
   */
  public int parsePart(List<LexicalUnit> units, int start, CSSMetadata metadata, OCSSValue[] result)
  {
    PropertyImpl[] sides = getLonghands();
    OCSSValue[] one = new OCSSValue[1];
    // Only the top longhand is tried; the one value it takes serves all four sides.
    if (sides[0].parsePart(units, start, metadata, one) != 1)
      return 0;
    // The value has no text of its own here, since the enclosing shorthand holds the text.
    result[0] = new ShorthandValue(new OCSSValue[] { one[0], one[0], one[0], one[0] }, null);
    return 1;
  }
}
