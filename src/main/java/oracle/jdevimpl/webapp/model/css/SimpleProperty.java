/*
 * Parses the value of a single longhand property. parseUnits passes a lone lexical unit to
 * parseSingle; several units become a list only if the type bits include T_LIST or T_ANY, and
 * otherwise they are a syntax error. parseSingle tries this property's keywords first. It then
 * converts the unit with ParsingUtil and keeps the result only if its primitive type matches an
 * accepted T_* bit. The T_* constants are bit flags that combine with OR.
 */
package oracle.jdevimpl.webapp.model.css;

import java.util.List;

import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValueList;
import oracle.jdevimpl.webapp.parser.css.ParsingUtil;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.LexicalUnit;

/**
 * A longhand property: its initial value, the kinds of values it accepts (T_* bits) and its
 * keywords. Parsed keywords are the canonical KeywordConstants instances; other values are
 * primitive values (lengths, percentages, numbers, colours, strings, URIs, counters), or with
 * T_LIST a list of them.
 */
public class SimpleProperty extends PropertyImpl
{
  public static final short T_NONE = 0;
  public static final short T_LENGTH = 1;
  public static final short T_PERCENTAGE = 2;
  /**
   * Equals T_LENGTH | T_PERCENTAGE (1 | 2), so it accepts either kind.
   */
  public static final short T_LENGTH_PERC = 3;
  public static final short T_URI = 4;
  public static final short T_NUMBER = 8;
  /** More than one value, space or comma separated. */
  public static final short T_LIST = 16;
  public static final short T_COLOR = 32;
  public static final short T_STRING = 64;
  public static final short T_INTEGER = 128;
  public static final short T_COUNTER = 256;
  /** Any identifier, kept as an identifier value. */
  public static final short T_IDENT = 512;
  public static final short T_ANGLE = 1024;
  public static final short T_TIME = 2048;
  public static final short T_FREQUENCY = 4096;
  /** Any value at all, kept as given (properties the designer does not interpret). */
  public static final short T_ANY = 8192;

  private final OCSSValue _mInitialValue;
  /**
   * OR of T_* bits; T_NONE (0) leaves only the keywords acceptable.
   */
  private final short _mTypes;
  private final KeywordValue[] _mKeywords;

  public SimpleProperty(String name, boolean inherited, OCSSValue initialValue, Short types, KeywordValue[] keywords)
  {
    super(name, inherited);
    _mInitialValue = initialValue;
    // A null type set becomes T_NONE, so accepts returns false for every bit.
    _mTypes = types == null ? T_NONE : types.shortValue();
    // A null keyword array becomes an empty one, so getKeywords never returns null.
    _mKeywords = keywords == null ? new KeywordValue[0] : keywords;
  }

  /** A property taking only its keywords. */
  public SimpleProperty(String name, boolean inherited, OCSSValue initialValue, KeywordValue[] keywords)
  {
    this(name, inherited, initialValue, null, keywords);
  }

  public OCSSValue getInitialValue()
  {
    return _mInitialValue;
  }

  public short getTypes()
  {
    return _mTypes;
  }

  public KeywordValue[] getKeywords()
  {
    return _mKeywords;
  }

  protected boolean accepts(short type)
  {
    // True if any bit of type is set; with _mTypes = 3, accepts(T_PERCENTAGE) gives 3 & 2 = 2,
    // which is true.
    return (_mTypes & type) != 0;
  }

  protected OCSSValue parseUnits(List<LexicalUnit> units, CSSMetadata metadata) throws CSSException
  {
    // A single unit is returned unwrapped, even for T_LIST properties.
    if (units.size() == 1)
      return parseSingle(units.get(0), metadata);
    if (accepts(T_LIST) || accepts(T_ANY))
    {
      // One comma anywhere makes the whole list comma-separated; for "Arial, serif" the units
      // Arial, comma and serif give a two-item list joined by ", ".
      boolean commas = false;
      for (LexicalUnit u : units)
        commas |= u.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA;
      OCSSValueList list = new OCSSValueList(commas ? ", " : " ");
      for (LexicalUnit u : units)
      {
        // Comma units only set the separator and are not stored as items.
        if (u.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA)
          continue;
        list.add(parseSingle(u, metadata));
      }
      return list;
    }
    // Several units on a property without T_LIST or T_ANY are a syntax error.
    throw syntaxError(toText(units));
  }

  /**
   * The value of one lexical unit.
   */
  protected OCSSValue parseSingle(LexicalUnit lu, CSSMetadata metadata) throws CSSException
  {
    short type = lu.getLexicalUnitType();
    if (type == LexicalUnit.SAC_IDENT)
    {
      // An identifier that is not one of this property's keywords falls through to primitive
      // conversion, where T_IDENT or T_ANY can still keep it.
      KeywordValue kv = findKeyword(lu.getStringValue());
      if (kv != null)
        return kv;
    }
    // Integers are also looked up as keyword text, so 700 is matched against the keyword named
    // "700".
    if (type == LexicalUnit.SAC_INTEGER)
    {
      // font-weight: 100 ... 900
      KeywordValue kv = findKeyword(Integer.toString(lu.getIntegerValue()));
      if (kv != null)
        return kv;
    }
    // The metadata is passed only to properties that accept colours; all others pass null.
    OCSSPrimitiveValue pv = ParsingUtil.toPrimitiveValue(lu, accepts(T_COLOR) ? metadata : null);
    if (pv != null)
    {
      switch (pv.getPrimitiveType())
      {
        case OCSSPrimitiveValue.CSS_EMS:
        case OCSSPrimitiveValue.CSS_EXS:
        case OCSSPrimitiveValue.CSS_PX:
        case OCSSPrimitiveValue.CSS_CM:
        case OCSSPrimitiveValue.CSS_MM:
        case OCSSPrimitiveValue.CSS_IN:
        case OCSSPrimitiveValue.CSS_PT:
        case OCSSPrimitiveValue.CSS_PC:
          if (accepts(T_LENGTH))
            return pv;
          break;
        case OCSSPrimitiveValue.CSS_PERCENTAGE:
          if (accepts(T_PERCENTAGE))
            return pv;
          break;
        case OCSSPrimitiveValue.CSS_NUMBER:
          // Non-integer numbers are refused for integer-only properties: 1.5 fails T_INTEGER
          // unless T_NUMBER is also set. For length properties, a unitless 12 becomes 12px.
          if (accepts(T_NUMBER) || (accepts(T_INTEGER) && type == LexicalUnit.SAC_INTEGER))
            return pv;
          // a bare number is taken as pixels, as browsers do for old pages
          if (accepts(T_LENGTH))
            return new OCSSPrimitiveValue(pv.getFloatValue(), OCSSPrimitiveValue.CSS_PX);
          break;
        case OCSSPrimitiveValue.CSS_RGBCOLOR:
          if (accepts(T_COLOR))
            return pv;
          break;
        case OCSSPrimitiveValue.CSS_STRING:
        case OCSSPrimitiveValue.CSS_ATTR:
          if (accepts(T_STRING))
            return pv;
          break;
        case OCSSPrimitiveValue.CSS_URI:
          if (accepts(T_URI))
            return pv;
          break;
        case OCSSPrimitiveValue.CSS_COUNTER:
          if (accepts(T_COUNTER))
            return pv;
          break;
        case OCSSPrimitiveValue.CSS_IDENT:
          if (accepts(T_IDENT))
            return pv;
          break;
        case OCSSPrimitiveValue.CSS_DEG:
        case OCSSPrimitiveValue.CSS_RAD:
        case OCSSPrimitiveValue.CSS_GRAD:
          if (accepts(T_ANGLE))
            return pv;
          break;
        case OCSSPrimitiveValue.CSS_MS:
        case OCSSPrimitiveValue.CSS_S:
          if (accepts(T_TIME))
            return pv;
          break;
        case OCSSPrimitiveValue.CSS_HZ:
        case OCSSPrimitiveValue.CSS_KHZ:
          if (accepts(T_FREQUENCY))
            return pv;
          break;
        default:
          break;
      }
      // A primitive type that matched no accepted bit is still kept under T_ANY.
      if (accepts(T_ANY))
        return pv;
    }
    else if (accepts(T_ANY))
    {
      // If conversion gave nothing, T_ANY keeps only this unit's text, not the units after it, as
      // an identifier value.
      return new OCSSPrimitiveValue(toText(toList(lu).subList(0, 1)), OCSSPrimitiveValue.CSS_IDENT);
    }
    // The error text is this single unit, not the whole value.
    throw syntaxError(toText(toList(lu).subList(0, 1)));
  }

  /** The keyword of this property with the given text, or null. */
  protected KeywordValue findKeyword(String text)
  {
    // The keyword is found by name across all keywords, then kept only if hasKeyword accepts it
    // for this property.
    KeywordValue kv = KeywordValue.getKeywordFromName(text);
    return kv != null && hasKeyword(kv) ? kv : null;
  }
}
