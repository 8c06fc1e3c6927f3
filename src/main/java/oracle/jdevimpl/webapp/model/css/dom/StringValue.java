package oracle.jdevimpl.webapp.model.css.dom;

/**
 * A string value (an identifier or a quoted string).
 */
public class StringValue extends OCSSPrimitiveValue
{
  public StringValue(String value, boolean quoted)
  {
    super(value, quoted ? (short)19 : (short)21);
  }
}
