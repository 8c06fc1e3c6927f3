package oracle.jdevimpl.webapp.model.css.level2;

import java.util.List;

import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.SimpleProperty;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValueList;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.LexicalUnit;

/**
 * border-spacing (and the properties written like it): one or two lengths, the horizontal and
 * the vertical one. The value is always a list of two lengths; one length stands for both.
 */
public class BorderSpacingProperty extends SimpleProperty
{
  public BorderSpacingProperty(String name, boolean inherited)
  {
    // The initial value is a two-item list like every parsed value, so readers can always take
    // item 0 and item 1.
    super(name, inherited, zeroPair(), T_LENGTH, null);
  }

  private static OCSSValue zeroPair()
  {
    OCSSValueList list = new OCSSValueList();
    list.add(new OCSSPrimitiveValue(0, OCSSPrimitiveValue.CSS_PX));
    list.add(new OCSSPrimitiveValue(0, OCSSPrimitiveValue.CSS_PX));
    return list;
  }

  protected OCSSValue parseUnits(List<LexicalUnit> units, CSSMetadata metadata) throws CSSException
  {
    // Zero units, or three or more, are rejected as a whole; nothing is taken partly.
    if (units.size() < 1 || units.size() > 2)
      throw syntaxError(toText(units));
    OCSSValue h = parseSingle(units.get(0), metadata);
    // With one length, the same value object fills both slots: "2px" gives [2px, 2px].
    OCSSValue v = units.size() > 1 ? parseSingle(units.get(1), metadata) : h;
    OCSSValueList list = new OCSSValueList();
    list.add(h);
    list.add(v);
    return list;
  }
}
