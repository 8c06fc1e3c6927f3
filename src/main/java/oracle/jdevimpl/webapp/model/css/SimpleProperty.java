package oracle.jdevimpl.webapp.model.css;

import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;

/**
 * A longhand property: an initial value, the value types it accepts (T_* bits) and its keywords.
 */
public class SimpleProperty extends PropertyImpl
{
  public static final short T_NONE = 0;
  public static final short T_LENGTH = 1;
  public static final short T_PERCENTAGE = 2;
  public static final short T_LENGTH_PERC = 3;
  public static final short T_NUMBER = 4;
  public static final short T_INTEGER = 8;
  public static final short T_COLOR = 16;
  public static final short T_URI = 32;
  public static final short T_STRING = 64;
  public static final short T_COUNTER = 128;
  public static final short T_ANGLE = 256;
  public static final short T_TIME = 512;
  public static final short T_FREQUENCY = 1024;
  public static final short T_IDENT = 2048;
  public static final short T_LIST = 4096;

  public SimpleProperty(String name, boolean inherited, OCSSValue initialValue, short types, KeywordValue[] keywords)
  {
    super(name, inherited);
  }
}
