package oracle.jdevimpl.webapp.model.css;

/**
 * A shorthand property that sets its longhands.
 */
public class ShorthandProperty extends PropertyImpl
{
  public ShorthandProperty(String name, boolean inherited, PropertyImpl[] longhands)
  {
    super(name, inherited);
  }
}
