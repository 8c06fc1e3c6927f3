package oracle.jdevimpl.webapp.model.css.level2;

import java.util.Locale;

import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValueList;

/**
 * Applies the counter properties of CSS values to a CounterManager, and formats counter values
 * in the list-style-type styles.
 */
public class CounterUtils
{
  private CounterUtils()
  {
  }

  /**
   * Opens the scope of the element with the values and applies its counter-reset, then its
   * counter-increment, then its counter-set.
   */
  public static void applyCounterFunctions(CounterManager manager, CSSValues values)
  {
    // The scope must be open before the resets, so that resetCounter puts them in the parent's
    // scope. The order matters: an increment applies to a value just reset, and a set overrides
    // both.
    manager.enterScope();
    OCSSValue reset = values.getCSSProperty("counter-reset");
    for (Object[] c : counters(reset))
      manager.resetCounter((String)c[0], (Integer)c[1]);
    OCSSValue increment = values.getCSSProperty("counter-increment");
    for (Object[] c : counters(increment))
      manager.incrementCounter((String)c[0], (Integer)c[1]);
    OCSSValue set = values.getCSSProperty("counter-set");
    for (Object[] c : counters(set))
      manager.setCounter((String)c[0], (Integer)c[1]);
  }

  /** Closes the scope opened by applyCounterFunctions; counters reset inside it end. */
  public static void removeCounterFunctions(CounterManager manager, CSSValues values)
  {
    // Each call must pair with one applyCounterFunctions call, or later counters land in the wrong
    // scope.
    manager.leaveScope();
  }

  /** The [name, number] pairs of a counter property value (a list of two-item lists). */
  private static java.util.List<Object[]> counters(OCSSValue value)
  {
    java.util.List<Object[]> result = new java.util.ArrayList<Object[]>();
    if (!(value instanceof OCSSValueList))
      return result;
    OCSSValueList list = (OCSSValueList)value;
    for (int i = 0; i < list.getLength(); i++)
    {
      OCSSValue item = list.getProperty(i);
      if (!(item instanceof OCSSValueList))
        continue;
      OCSSValueList pair = (OCSSValueList)item;
      OCSSValue name = pair.getProperty(0);
      OCSSValue number = pair.getProperty(1);
      if (!(name instanceof OCSSPrimitiveValue))
        continue;
      String n = ((OCSSPrimitiveValue)name).getStringValue();
      // A missing or non-primitive number gives 0, and floats are rounded, so 2.5 gives 3.
      int v = number instanceof OCSSPrimitiveValue ? Math.round(((OCSSPrimitiveValue)number).getFloatValue()) : 0;
      if (n != null)
        result.add(new Object[] { n, v });
    }
    return result;
  }

  /** The counter value in the list-style-type style (decimal for unknown styles). */
  public static String format(int value, String style)
  {
    // Locale.ENGLISH keeps the case folding of style names the same under any default locale.
    String s = style == null ? "decimal" : style.toLowerCase(Locale.ENGLISH);
    if (s.equals("none"))
      return "";
    if (s.equals("disc"))
      return "\u2022";
    if (s.equals("circle"))
      return "\u25e6";
    if (s.equals("square"))
      return "\u25aa";
    if (s.equals("decimal-leading-zero"))
      return (value >= 0 && value < 10 ? "0" : "") + value;
    if (s.equals("lower-roman"))
      return roman(value).toLowerCase(Locale.ENGLISH);
    if (s.equals("upper-roman"))
      return roman(value);
    if (s.equals("lower-alpha") || s.equals("lower-latin"))
      return alpha(value, 'a', 26);
    if (s.equals("upper-alpha") || s.equals("upper-latin"))
      return alpha(value, 'A', 26);
    if (s.equals("lower-greek"))
      return alpha(value, '\u03b1', 24);
    return Integer.toString(value);
  }

  private static String roman(int value)
  {
    // Outside 1 to 3999 the value falls back to decimal.
    if (value <= 0 || value >= 4000)
      return Integer.toString(value);
    int[] n = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
    String[] r = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < n.length; i++)
    {
      // Greedy subtraction over the table, so 1994 gives M, CM, XC, IV, or "MCMXCIV".
      while (value >= n[i])
      {
        sb.append(r[i]);
        value -= n[i];
      }
    }
    return sb.toString();
  }

  /** a, b, ... z, aa, ab ... for 1, 2, ... */
  private static String alpha(int value, char first, int letters)
  {
    if (value <= 0)
      return Integer.toString(value);
    StringBuilder sb = new StringBuilder();
    while (value > 0)
    {
      // There is no zero digit, so one is taken off before each digit. With 26 letters, 26 gives
      // "z" and 27 gives "aa".
      value--;
      sb.insert(0, (char)(first + value % letters));
      value /= letters;
    }
    return sb.toString();
  }
}
