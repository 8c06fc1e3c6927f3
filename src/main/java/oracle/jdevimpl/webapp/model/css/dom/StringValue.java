package oracle.jdevimpl.webapp.model.css.dom;

/**
 * A text value: a quoted string, or else an identifier (a counter or font name).
 */
public class StringValue extends OCSSPrimitiveValue
{
  public StringValue(String value, boolean quoted)
  {
    // The quoted flag alone decides between the string type and the identifier type.
    super(value, quoted ? CSS_STRING : CSS_IDENT);
  }
}
