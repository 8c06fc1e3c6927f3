package oracle.jdevimpl.webapp.model.css.dom;

import org.w3c.dom.DOMException;

/**
 * A CSS value of the designer's CSS model. Its value type follows DOM CSS: 0 inherit,
 * 1 a primitive value (OCSSPrimitiveValue), 2 a value list (OCSSValueList), 3 a keyword
 * (KeywordValue).
 */
public abstract class OCSSValue
{
  public static final short CSS_INHERIT = 0;
  public static final short CSS_PRIMITIVE_VALUE = 1;
  public static final short CSS_VALUE_LIST = 2;
  public static final short CSS_CUSTOM = 3;

  public abstract short getCssValueType();

  public abstract String getCssText();

  /**
   * Replaces the value by the one the text gives. Keywords are shared and cannot be changed.
   */
  public void setCssText(String cssText)
  {
    // The default for values that cannot be edited; editable subclasses override it. The DOM error
    // code lets DOM callers treat this as a read-only failure.
    throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Read-only CSS value: " + getCssText());
  }

  /** A copy that can be changed without changing this value (keywords return themselves). */
  public abstract OCSSValue copy();

  public String toString()
  {
    // Printing a value gives its CSS text, so values can be concatenated straight into declaration
    // text.
    return getCssText();
  }
}
