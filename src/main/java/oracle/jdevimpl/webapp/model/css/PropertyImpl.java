package oracle.jdevimpl.webapp.model.css;

/**
 * Base of the property descriptions.
 */
public abstract class PropertyImpl implements Property
{
  private final String _name;
  private final boolean _inherited;

  protected PropertyImpl(String name, boolean inherited)
  {
    _name = name;
    _inherited = inherited;
  }

  public String getName()
  {
    return _name;
  }

  public boolean isInherited()
  {
    return _inherited;
  }

  public String toString()
  {
    return _name;
  }
}
