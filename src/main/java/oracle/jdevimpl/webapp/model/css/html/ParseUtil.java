package oracle.jdevimpl.webapp.model.css.html;

import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;

/**
 * Parses the values of HTML presentation attributes (width="100", width="50%", border="2")
 * into CSS values.
 */
public class ParseUtil
{
  /**
   * Only static helpers; this class is never instantiated.
   */
  private ParseUtil()
  {
  }

  /**
   * The length the attribute value gives: a number with an optional "%" or CSS unit; a bare
   * number takes defaultUnit (CSS_PX for lengths, CSS_NUMBER for counts). Leading and trailing
   * blanks and anything after the number and unit are ignored, as browsers do. Null when the
   * value does not start with a number.
   */
  public static OCSSPrimitiveValue parseLength(String value, short defaultUnit)
  {
    if (value == null)
      return null;
    String s = value.trim();
    int i = 0;
    int n = s.length();
    // A lone sign, as in "-" or "+px", leaves no digits and gives null.
    if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-'))
      i++;
    int digitsStart = i;
    // Digits and dots are both taken, so "1.2.3" passes this loop, then fails parseFloat and gives
    // null.
    while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'))
      i++;
    if (i == digitsStart)
      return null;
    float f;
    try
    {
      f = Float.parseFloat(s.substring(0, i));
    }
    catch (NumberFormatException e)
    {
      return null;
    }
    // The unit is trimmed and lower-cased, so "50 %" and "12PX" parse. Units match by prefix:
    // "10pxx" counts as px, and "10 foo" falls through to defaultUnit.
    String unit = s.substring(i).trim().toLowerCase();
    if (unit.startsWith("%"))
      return new OCSSPrimitiveValue(f, OCSSPrimitiveValue.CSS_PERCENTAGE);
    if (unit.startsWith("px"))
      return new OCSSPrimitiveValue(f, OCSSPrimitiveValue.CSS_PX);
    if (unit.startsWith("pt"))
      return new OCSSPrimitiveValue(f, OCSSPrimitiveValue.CSS_PT);
    if (unit.startsWith("em"))
      return new OCSSPrimitiveValue(f, OCSSPrimitiveValue.CSS_EMS);
    if (unit.startsWith("ex"))
      return new OCSSPrimitiveValue(f, OCSSPrimitiveValue.CSS_EXS);
    if (unit.startsWith("cm"))
      return new OCSSPrimitiveValue(f, OCSSPrimitiveValue.CSS_CM);
    if (unit.startsWith("mm"))
      return new OCSSPrimitiveValue(f, OCSSPrimitiveValue.CSS_MM);
    if (unit.startsWith("in"))
      return new OCSSPrimitiveValue(f, OCSSPrimitiveValue.CSS_IN);
    if (unit.startsWith("pc"))
      return new OCSSPrimitiveValue(f, OCSSPrimitiveValue.CSS_PC);
    // Example: "100" with CSS_PX gives 100px, while "2.5em" gives 2.5 em whatever the default
    // unit.
    return new OCSSPrimitiveValue(f, defaultUnit);
  }
}
