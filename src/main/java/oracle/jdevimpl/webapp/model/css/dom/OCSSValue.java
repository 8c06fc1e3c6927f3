package oracle.jdevimpl.webapp.model.css.dom;

/**
 * A CSS value of the designer's CSS model. Its value type follows DOM CSS: 1 a primitive value
 * (OCSSPrimitiveValue), 2 a value list (OCSSValueList), 3 a keyword (KeywordValue), 0 inherit.
 */
public abstract class OCSSValue
{
  public static final short CSS_INHERIT = 0;
  public static final short CSS_PRIMITIVE_VALUE = 1;
  public static final short CSS_VALUE_LIST = 2;
  public static final short CSS_CUSTOM = 3;

  public abstract short getCssValueType();

  public abstract String getCssText();

  public String toString()
  {
    return getCssText();
  }
}
