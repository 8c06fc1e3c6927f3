/*
 * Converts CSS text into values through a SAC parser for the CSS 3 grammar. parsePropertyValue
 * yields a chain of lexical units, toPrimitiveValue turns one unit into an OCSSPrimitiveValue, and
 * parsePrimitiveValue and getColorFromValue chain the two for single-unit text. Parse errors are
 * turned into exceptions by a shared handler and reported to callers as null. No state is kept
 * between calls.
 */
package oracle.jdevimpl.webapp.parser.css;

import java.awt.Color;
import java.io.IOException;
import java.io.StringReader;

import com.steadystate.css.parser.SACParserCSS3;

import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCounter;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.Parser;

/**
 * Turns CSS text into values: property value text into SAC lexical units (through the served
 * SAC parser), lexical units into primitive values, and colour text into AWT colours.
 */
public class ParsingUtil
{
  private ParsingUtil()
  {
  }

  /**
   * A new SAC parser (CSS 3 grammar) that reports no errors to the console; recoverable errors
   * go to the given handler, or are dropped when it is null.
   */
  public static Parser createParser(ErrorHandler errorHandler)
  {
    SACParserCSS3 parser = new SACParserCSS3();
    // A null handler is replaced by SILENT, which drops warnings and errors alike, so the parser
    // always has a handler.
    parser.setErrorHandler(errorHandler != null ? errorHandler : SILENT);
    return parser;
  }

  /**
   * The lexical units of a property value, or null when the text is no valid value.
   */
  public static LexicalUnit parsePropertyValue(String text)
  {
    if (text == null)
      return null;
    try
    {
      // THROWING makes recoverable errors end the parse, so text with an error gives null rather
      // than whatever the parser recovered.
      Parser parser = createParser(THROWING);
      return parser.parsePropertyValue(new InputSource(new StringReader(text)));
    }
    catch (IOException e)
    {
      return null;
    }
    catch (CSSException e)
    {
      return null;
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  /**
   * The primitive value of a single-unit value text ("12px", "50%", "#ff0000", "url(a.png)"),
   * or null.
   */
  public static OCSSPrimitiveValue parsePrimitiveValue(String text)
  {
    LexicalUnit lu = parsePropertyValue(text);
    // A value of several units, such as "1px solid", has a next unit and gives null.
    if (lu == null || lu.getNextLexicalUnit() != null)
      return null;
    return toPrimitiveValue(lu, null);
  }

  /**
   * The primitive value of one lexical unit, or null for a unit that is no primitive value
   * (operators, inherit, unknown functions). Identifiers naming a colour of metadata become
   * colours when metadata is given.
   */
  public static OCSSPrimitiveValue toPrimitiveValue(LexicalUnit lu, CSSMetadata metadata)
  {
    // Each unit type maps to one primitive type. The number keeps its integer or float value and
    // the unit becomes the type, so 12px gives (12.0, CSS_PX).
    switch (lu.getLexicalUnitType())
    {
      case LexicalUnit.SAC_INTEGER:
        return new OCSSPrimitiveValue(lu.getIntegerValue(), OCSSPrimitiveValue.CSS_NUMBER);
      case LexicalUnit.SAC_REAL:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_NUMBER);
      case LexicalUnit.SAC_PERCENTAGE:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_PERCENTAGE);
      case LexicalUnit.SAC_EM:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_EMS);
      case LexicalUnit.SAC_EX:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_EXS);
      case LexicalUnit.SAC_PIXEL:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_PX);
      case LexicalUnit.SAC_CENTIMETER:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_CM);
      case LexicalUnit.SAC_MILLIMETER:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_MM);
      case LexicalUnit.SAC_INCH:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_IN);
      case LexicalUnit.SAC_POINT:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_PT);
      case LexicalUnit.SAC_PICA:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_PC);
      case LexicalUnit.SAC_DEGREE:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_DEG);
      case LexicalUnit.SAC_RADIAN:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_RAD);
      case LexicalUnit.SAC_GRADIAN:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_GRAD);
      case LexicalUnit.SAC_MILLISECOND:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_MS);
      case LexicalUnit.SAC_SECOND:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_S);
      case LexicalUnit.SAC_HERTZ:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_HZ);
      case LexicalUnit.SAC_KILOHERTZ:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_KHZ);
      case LexicalUnit.SAC_DIMENSION:
        return new OCSSPrimitiveValue(lu.getFloatValue(), OCSSPrimitiveValue.CSS_DIMENSION);
      case LexicalUnit.SAC_STRING_VALUE:
        return new OCSSPrimitiveValue(lu.getStringValue(), OCSSPrimitiveValue.CSS_STRING);
      case LexicalUnit.SAC_URI:
        return new OCSSPrimitiveValue(lu.getStringValue(), OCSSPrimitiveValue.CSS_URI);
      case LexicalUnit.SAC_ATTR:
        return new OCSSPrimitiveValue(lu.getStringValue(), OCSSPrimitiveValue.CSS_ATTR);
      case LexicalUnit.SAC_IDENT:
      {
        // An identifier becomes a colour only when metadata knows it by name. Otherwise, or
        // without metadata, it stays an identifier.
        Color c = metadata == null ? null : metadata.getColor(lu.getStringValue());
        if (c != null)
          return new OCSSPrimitiveValue(c);
        return new OCSSPrimitiveValue(lu.getStringValue(), OCSSPrimitiveValue.CSS_IDENT);
      }
      case LexicalUnit.SAC_RGBCOLOR:
      {
        // rgb() can come as its own unit type or as a generic function, handled below. Both read
        // their parameters through toColor, and bad parameters give null.
        Color c = toColor(lu.getParameters());
        return c == null ? null : new OCSSPrimitiveValue(c);
      }
      case LexicalUnit.SAC_COUNTER_FUNCTION:
      case LexicalUnit.SAC_COUNTERS_FUNCTION:
        return toCounter(lu);
      case LexicalUnit.SAC_FUNCTION:
      {
        String name = lu.getFunctionName();
        if ("rgb".equalsIgnoreCase(name) || "rgba".equalsIgnoreCase(name))
        {
          Color c = toColor(lu.getParameters());
          return c == null ? null : new OCSSPrimitiveValue(c);
        }
        if ("counter".equalsIgnoreCase(name) || "counters".equalsIgnoreCase(name))
          return toCounter(lu);
        // attr(name) as a generic function keeps its first parameter's string. attr() with no
        // parameters falls through to null.
        if ("attr".equalsIgnoreCase(name) && lu.getParameters() != null)
          return new OCSSPrimitiveValue(lu.getParameters().getStringValue(), OCSSPrimitiveValue.CSS_ATTR);
        // Any other function has no primitive value here.
        return null;
      }
      default:
        return null;
    }
  }

  /**
   * The colour the text gives: "#rgb", "#rrggbb", "rgb(r, g, b)" or a colour name known to the
   * metadata; null when the text is no colour.
   */
  public static Color getColorFromValue(String value, CSSMetadata metadata)
  {
    if (value == null)
      return null;
    String text = value.trim();
    // Metadata names are looked up on the trimmed text before any parsing.
    if (metadata != null)
    {
      Color named = metadata.getColor(text);
      if (named != null)
        return named;
    }
    // "ff0000" without the hash, as HTML attributes sometimes give it
    if (text.length() == 6 && text.matches("[0-9a-fA-F]{6}"))
      text = "#" + text;
    // Text of more than one unit is no colour. Otherwise the colour comes from the unit's
    // primitive value.
    LexicalUnit lu = parsePropertyValue(text);
    if (lu == null || lu.getNextLexicalUnit() != null)
      return null;
    OCSSPrimitiveValue v = toPrimitiveValue(lu, metadata);
    return v == null ? null : v.getColorValue();
  }

  /** "#rrggbb" for the colour. */
  public static String toHexString(Color color)
  {
    // %02x pads each channel to two lower-case hex digits, so Color(10, 0, 255) gives "#0a00ff".
    // Alpha is dropped.
    return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
  }

  /** The colour of the parameters of rgb(): three integers (0-255) or percentages. */
  private static Color toColor(LexicalUnit params)
  {
    int[] rgb = new int[3];
    int i = 0;
    // Stops after three numbers, so an rgba alpha parameter is never read. Commas between the
    // values are passed over.
    for (LexicalUnit p = params; p != null && i < 3; p = p.getNextLexicalUnit())
    {
      switch (p.getLexicalUnitType())
      {
        case LexicalUnit.SAC_INTEGER:
          rgb[i++] = clamp(p.getIntegerValue());
          break;
        case LexicalUnit.SAC_REAL:
          rgb[i++] = clamp(Math.round(p.getFloatValue()));
          break;
        case LexicalUnit.SAC_PERCENTAGE:
          // A percentage is scaled to 0-255 and rounded: 50% gives 50 * 255 / 100 = 127.5, rounded
          // to 128.
          rgb[i++] = clamp(Math.round(p.getFloatValue() * 255f / 100f));
          break;
        case LexicalUnit.SAC_OPERATOR_COMMA:
          break;
        default:
          // Any other unit, such as an identifier, makes the whole colour null.
          return null;
      }
    }
    // Fewer than three numbers, as in rgb(10, 20), give null.
    return i == 3 ? new Color(rgb[0], rgb[1], rgb[2]) : null;
  }

  private static int clamp(int v)
  {
    // Out-of-range channels are pinned: 300 becomes 255 and -5 becomes 0.
    return Math.max(0, Math.min(255, v));
  }

  /** counter(name[, style]) and counters(name, separator[, style]). */
  private static OCSSPrimitiveValue toCounter(LexicalUnit lu)
  {
    // counters is recognised by the unit type or by the function name, since both forms reach
    // here.
    boolean counters = lu.getLexicalUnitType() == LexicalUnit.SAC_COUNTERS_FUNCTION ||
      "counters".equalsIgnoreCase(lu.getFunctionName());
    String name = null;
    String separator = null;
    String style = null;
    int arg = 0;
    for (LexicalUnit p = lu.getParameters(); p != null; p = p.getNextLexicalUnit())
    {
      // Commas are skipped, so arg counts only real arguments.
      if (p.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA)
        continue;
      String s = p.getStringValue();
      // counters(item, ".", decimal) gives name item, separator "." and style decimal.
      // counter(item, upper-roman) gives name item and style upper-roman. Arguments past the last
      // expected one overwrite the style.
      if (arg == 0)
        name = s;
      else if (counters && arg == 1)
        separator = s;
      else
        style = s;
      arg++;
    }
    if (name == null)
      return null;
    // A counters value always carries a separator, empty when none is given. A counter value
    // carries null.
    return new OCSSPrimitiveValue(new OCounter(name, style, counters ? (separator == null ? "" : separator) : null));
  }

  /**
   * Drops every warning and error report.
   */
  private static final ErrorHandler SILENT = new ErrorHandler()
  {
    public void warning(CSSParseException exception)
    {
    }

    public void error(CSSParseException exception)
    {
    }

    public void fatalError(CSSParseException exception)
    {
    }
  };

  private static final ErrorHandler THROWING = new ErrorHandler()
  {
    // Warnings do not stop the parse.
    public void warning(CSSParseException exception)
    {
    }

    public void error(CSSParseException exception)
    {
      // CSSParseException is a CSSException, which SAC derives from RuntimeException, so it can be
      // thrown from here to end the parse. parsePropertyValue catches it.
      throw exception;
    }

    public void fatalError(CSSParseException exception)
    {
      throw exception;
    }
  };
}
