package oracle.jdevimpl.webapp.model.css;

import java.util.ArrayList;
import java.util.List;

import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.parser.css.ParsingUtil;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.LexicalUnit;

/**
 * Base of the property descriptions: name, inheritance, keywords and the parsing frame.
 */
public abstract class PropertyImpl implements Property
{
  /**
   * One empty array is shared by all properties without keywords; an array of length 0 cannot be
   * changed.
   */
  private static final KeywordValue[] NO_KEYWORDS = new KeywordValue[0];

  private final String _mName;
  private final boolean _mInherited;

  protected PropertyImpl(String name, boolean inherited)
  {
    _mName = name;
    _mInherited = inherited;
  }

  public String getName()
  {
    return _mName;
  }

  public boolean isInherited()
  {
    return _mInherited;
  }

  public boolean isShorthand()
  {
    return false;
  }

  public KeywordValue[] getKeywords()
  {
    return NO_KEYWORDS;
  }

  public short getShort(KeywordValue keyword)
  {
    // A null keyword gives 0, the same as a keyword the property does not take.
    if (keyword == null)
      return 0;
    KeywordValue[] keywords = getKeywords();
    for (int i = 0; i < keywords.length; i++)
    {
      // Keywords are compared by identity, so only the shared keyword instances match.
      if (keywords[i] == keyword)
        return (short)(i + 1);
    }
    return 0;
  }

  public byte getByte(KeywordValue keyword)
  {
    // The narrowing keeps the index only below 128; index 128 would give -128.
    return (byte)getShort(keyword);
  }

  public KeywordValue getKeywordValue(int index)
  {
    KeywordValue[] keywords = getKeywords();
    // Index 0, a negative index or an index past the end gives null.
    return index > 0 && index <= keywords.length ? keywords[index - 1] : null;
  }

  /** Whether the keyword is one of this property's keywords. */
  public boolean hasKeyword(KeywordValue keyword)
  {
    return getShort(keyword) != 0;
  }

  public OCSSValue parseValue(String text, CSSMetadata metadata) throws CSSException
  {
    LexicalUnit lu = ParsingUtil.parsePropertyValue(text);
    // Text that yields no units, such as empty text, is a syntax error.
    if (lu == null)
      throw syntaxError(text);
    return parseValue(lu, metadata);
  }

  public OCSSValue parseValue(LexicalUnit value, CSSMetadata metadata) throws CSSException
  {
    List<LexicalUnit> units = toList(value);
    // inherit alone is handled here for every property. inherit mixed with other units goes on to
    // parseUnits.
    if (units.size() == 1 && isInherit(units.get(0)))
      return KeywordConstants.V_INHERIT;
    return parseUnits(units, metadata);
  }

  /** The value of the units (never the single inherit, handled before). */
  protected abstract OCSSValue parseUnits(List<LexicalUnit> units, CSSMetadata metadata) throws CSSException;

  /**
   * Used by shorthands: takes as many units from start on as make one value of this property,
   * puts the value into result[0] and returns the number of units taken, or 0 when the unit at
   * start does not start a value of this property.
   */
  public int parsePart(List<LexicalUnit> units, int start, CSSMetadata metadata, OCSSValue[] result)
  {
    try
    {
      // Only one unit is offered, so a value that needs several units does not match here.
      result[0] = parseUnits(units.subList(start, start + 1), metadata);
      return 1;
    }
    catch (CSSException e)
    {
      return 0;
    }
    catch (RuntimeException e)
    {
      // Any failure counts as no match, including a start at or past the end of the units, which
      // makes subList throw.
      return 0;
    }
  }

  /** The value a shorthand sets when it does not name this property. */
  protected OCSSValue getShorthandResetValue()
  {
    return getInitialValue();
  }

  protected CSSException syntaxError(Object value)
  {
    return new CSSException(CSSException.SAC_SYNTAX_ERR, "Invalid value for property " + getName() + ": " + value, null);
  }

  public String toString()
  {
    return _mName;
  }

  /** The chain of lexical units as a list. */
  public static List<LexicalUnit> toList(LexicalUnit lu)
  {
    List<LexicalUnit> units = new ArrayList<LexicalUnit>();
    for (LexicalUnit u = lu; u != null; u = u.getNextLexicalUnit())
      units.add(u);
    return units;
  }

  public static boolean isInherit(LexicalUnit lu)
  {
    // Both the parser's inherit unit and an identifier spelled inherit in any case count.
    return lu.getLexicalUnitType() == LexicalUnit.SAC_INHERIT ||
      (lu.getLexicalUnitType() == LexicalUnit.SAC_IDENT && "inherit".equalsIgnoreCase(lu.getStringValue()));
  }

  /** The CSS text of the units. */
  public static String toText(List<LexicalUnit> units)
  {
    StringBuilder sb = new StringBuilder();
    for (LexicalUnit u : units)
    {
      String t = unitText(u);
      // Commas and slashes are written without a space before them, and no space follows a slash.
      // For example, 12px / 1.5 Arial , serif gives "12px/1.5 Arial, serif".
      if (u.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA)
        sb.append(',');
      else if (u.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_SLASH)
        sb.append('/');
      else
      {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/')
          sb.append(' ');
        sb.append(t);
      }
    }
    return sb.toString();
  }

  private static String unitText(LexicalUnit u)
  {
    OCSSValue v = ParsingUtil.toPrimitiveValue(u, null);
    if (v != null)
      return v.getCssText();
    if (u.getLexicalUnitType() == LexicalUnit.SAC_INHERIT)
      return "inherit";
    if (u.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION)
      return u.getFunctionName() + "(" + toText(toList(u.getParameters())) + ")";
    // Units that are neither primitive, inherit nor a function fall back to their toString.
    return String.valueOf(u);
  }
}
