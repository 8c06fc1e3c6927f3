package oracle.jdevimpl.webapp.model.css.dom;

import java.awt.Color;

import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.parser.css.ParsingUtil;

import org.w3c.dom.DOMException;

/**
 * A number, length, percentage, string, URI, identifier, attr(), counter or colour. The primitive
 * type codes are those of DOM CSS (org.w3c.dom.css.CSSPrimitiveValue); CSS_DEVICE_PX (26) asks
 * getFloatValue for the length in screen pixels.
 */
public class OCSSPrimitiveValue extends OCSSValue
{
  public static final short CSS_UNKNOWN = 0;
  public static final short CSS_NUMBER = 1;
  public static final short CSS_PERCENTAGE = 2;
  public static final short CSS_EMS = 3;
  public static final short CSS_EXS = 4;
  public static final short CSS_PX = 5;
  public static final short CSS_CM = 6;
  public static final short CSS_MM = 7;
  public static final short CSS_IN = 8;
  public static final short CSS_PT = 9;
  public static final short CSS_PC = 10;
  public static final short CSS_DEG = 11;
  public static final short CSS_RAD = 12;
  public static final short CSS_GRAD = 13;
  public static final short CSS_MS = 14;
  public static final short CSS_S = 15;
  public static final short CSS_HZ = 16;
  public static final short CSS_KHZ = 17;
  public static final short CSS_DIMENSION = 18;
  public static final short CSS_STRING = 19;
  public static final short CSS_URI = 20;
  public static final short CSS_IDENT = 21;
  public static final short CSS_ATTR = 22;
  public static final short CSS_COUNTER = 23;
  public static final short CSS_RECT = 24;
  public static final short CSS_RGBCOLOR = 25;
  /** Not a DOM CSS type: the length in pixels of the screen (96 per inch). */
  public static final short CSS_DEVICE_PX = 26;

  /** Screen pixels per inch, the CSS reference resolution. */
  public static final float PIXELS_PER_INCH = 96f;

  private short _mType;
  private float _mFloat;
  private String _mString;
  private OCounter _mCounter;
  private Color _mColor;
  private ResourceProducer _mBaseResourceProducer;
  private ResourceProducer _mResourceProducer;

  public OCSSPrimitiveValue(float value, short primitiveType)
  {
    _mType = primitiveType;
    _mFloat = value;
  }

  public OCSSPrimitiveValue(String value, short primitiveType)
  {
    _mType = primitiveType;
    _mString = value;
  }

  public OCSSPrimitiveValue(OCounter counter)
  {
    _mType = CSS_COUNTER;
    _mCounter = counter;
  }

  public OCSSPrimitiveValue(Color color)
  {
    _mType = CSS_RGBCOLOR;
    _mColor = color;
  }

  public short getCssValueType()
  {
    return CSS_PRIMITIVE_VALUE;
  }

  public short getPrimitiveType()
  {
    return _mType;
  }

  /** The number in the value's own unit. */
  public float getFloatValue()
  {
    return _mFloat;
  }

  /**
   * The number converted to unitType. Absolute lengths (px, cm, mm, in, pt, pc) convert into
   * one another and into CSS_DEVICE_PX; any other value gives its number unchanged.
   */
  public float getFloatValue(short unitType)
  {
    if (unitType == _mType)
      return _mFloat;
    float from = pixelsPerUnit(_mType);
    float to = pixelsPerUnit(unitType);
    if (from > 0 && to > 0)
      return _mFloat * from / to;
    return _mFloat;
  }

  public void setFloatValue(short unitType, float value)
  {
    _mType = unitType;
    _mFloat = value;
    _mString = null;
    _mColor = null;
    _mCounter = null;
  }

  /** The text of a string, URI, identifier or attr() value. */
  public String getStringValue()
  {
    if (_mString == null && _mType == CSS_COUNTER && _mCounter != null)
      return _mCounter.getIdentifier();
    return _mString;
  }

  public void setStringValue(short stringType, String value)
  {
    _mType = stringType;
    _mString = value;
  }

  public Color getColorValue()
  {
    return _mColor;
  }

  public OCounter getOCounterValue()
  {
    return _mCounter;
  }

  /**
   * For a URI: the producer of the resource it names, derived from the base producer (the style
   * sheet the value came from) unless set directly.
   */
  public ResourceProducer getResourceProducer()
  {
    if (_mResourceProducer == null && _mType == CSS_URI && _mBaseResourceProducer != null && _mString != null)
    {
      _mResourceProducer = _mBaseResourceProducer.getDerivedResourceProducer(_mString);
    }
    return _mResourceProducer;
  }

  public void setResourceProducer(ResourceProducer producer)
  {
    _mResourceProducer = producer;
  }

  /** The producer of the document or style sheet that relative URIs resolve against. */
  public void setBaseResourceProducer(ResourceProducer producer)
  {
    _mBaseResourceProducer = producer;
    _mResourceProducer = null;
  }

  public ResourceProducer getBaseResourceProducer()
  {
    return _mBaseResourceProducer;
  }

  /** True for px, cm, mm, in, pt, pc, em and ex. */
  public boolean isLength()
  {
    return (_mType >= CSS_EMS && _mType <= CSS_PC) || (_mType == CSS_NUMBER && _mFloat == 0);
  }

  public String getCssText()
  {
    switch (_mType)
    {
      case CSS_STRING:
        return '"' + (_mString == null ? "" : _mString.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\A ")) + '"';
      case CSS_URI:
        return "url(" + _mString + ")";
      case CSS_IDENT:
        return _mString;
      case CSS_ATTR:
        return "attr(" + _mString + ")";
      case CSS_COUNTER:
        return _mCounter == null ? "" : _mCounter.toString();
      case CSS_RGBCOLOR:
        return _mColor == null ? "" : ParsingUtil.toHexString(_mColor);
      default:
        return formatNumber(_mFloat) + unitSuffix(_mType);
    }
  }

  /**
   * Parses the text as a primitive value and takes it over.
   */
  public void setCssText(String cssText)
  {
    OCSSPrimitiveValue v = ParsingUtil.parsePrimitiveValue(cssText);
    if (v == null)
      throw new DOMException(DOMException.SYNTAX_ERR, "Not a CSS primitive value: " + cssText);
    _mType = v._mType;
    _mFloat = v._mFloat;
    _mString = v._mString;
    _mCounter = v._mCounter;
    _mColor = v._mColor;
    _mResourceProducer = null;
  }

  public OCSSValue copy()
  {
    OCSSPrimitiveValue v = new OCSSPrimitiveValue(_mFloat, _mType);
    v._mString = _mString;
    v._mCounter = _mCounter == null ? null : _mCounter.copy();
    v._mColor = _mColor;
    v._mBaseResourceProducer = _mBaseResourceProducer;
    v._mResourceProducer = _mResourceProducer;
    return v;
  }

  public boolean equals(Object o)
  {
    if (o == this)
      return true;
    if (!(o instanceof OCSSPrimitiveValue))
      return false;
    OCSSPrimitiveValue v = (OCSSPrimitiveValue)o;
    return v._mType == _mType && v._mFloat == _mFloat && eq(v._mString, _mString) && eq(v._mColor, _mColor) &&
      eq(v._mCounter, _mCounter);
  }

  public int hashCode()
  {
    return _mType * 31 + Float.floatToIntBits(_mFloat) + (_mString == null ? 0 : _mString.hashCode()) +
      (_mColor == null ? 0 : _mColor.hashCode());
  }

  private static boolean eq(Object a, Object b)
  {
    return a == null ? b == null : a.equals(b);
  }

  /** Pixels in one unit of an absolute length type, 0 for any other type. */
  private static float pixelsPerUnit(short type)
  {
    switch (type)
    {
      case CSS_PX:
      case CSS_DEVICE_PX:
        return 1f;
      case CSS_IN:
        return PIXELS_PER_INCH;
      case CSS_CM:
        return PIXELS_PER_INCH / 2.54f;
      case CSS_MM:
        return PIXELS_PER_INCH / 25.4f;
      case CSS_PT:
        return PIXELS_PER_INCH / 72f;
      case CSS_PC:
        return PIXELS_PER_INCH / 6f;
      default:
        return 0f;
    }
  }

  static String formatNumber(float f)
  {
    if (f == (int)f)
      return Integer.toString((int)f);
    String s = Float.toString(f);
    return s;
  }

  private static String unitSuffix(short type)
  {
    switch (type)
    {
      case CSS_PERCENTAGE: return "%";
      case CSS_EMS: return "em";
      case CSS_EXS: return "ex";
      case CSS_PX: case CSS_DEVICE_PX: return "px";
      case CSS_CM: return "cm";
      case CSS_MM: return "mm";
      case CSS_IN: return "in";
      case CSS_PT: return "pt";
      case CSS_PC: return "pc";
      case CSS_DEG: return "deg";
      case CSS_RAD: return "rad";
      case CSS_GRAD: return "grad";
      case CSS_MS: return "ms";
      case CSS_S: return "s";
      case CSS_HZ: return "Hz";
      case CSS_KHZ: return "kHz";
      default: return "";
    }
  }
}
