package oracle.jdevimpl.webapp.model.css.dom;

/**
 * A number, length, percentage, string, URI, identifier, counter or colour, with the DOM CSS
 * primitive type codes (org.w3c.dom.css.CSSPrimitiveValue).
 */
public class OCSSPrimitiveValue extends OCSSValue
{
  public OCSSPrimitiveValue(float value, short primitiveType)
  {
  }

  public OCSSPrimitiveValue(String value, short primitiveType)
  {
  }

  public OCSSPrimitiveValue(OCounter counter)
  {
  }

  public short getCssValueType()
  {
    return CSS_PRIMITIVE_VALUE;
  }

  public String getCssText()
  {
    return null;
  }
}
