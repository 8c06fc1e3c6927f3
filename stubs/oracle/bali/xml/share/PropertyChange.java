// Stand-in for the host IDE's shared XML utilities (oracle.bali.xml.share); not the host's code.
package oracle.bali.xml.share;

/**
 * The old and new value of a named property.
 */
public class PropertyChange
{
  private final String _name;
  private final Object _oldValue;
  private final Object _newValue;

  public PropertyChange(String propertyName, Object oldValue, Object newValue)
  {
    _name = propertyName;
    _oldValue = oldValue;
    _newValue = newValue;
  }

  public String getPropertyName()
  {
    return _name;
  }

  public Object getOldValue()
  {
    return _oldValue;
  }

  public Object getNewValue()
  {
    return _newValue;
  }

  public String toString()
  {
    return "PropertyChange[" + _name + ": " + _oldValue + " -> " + _newValue + "]";
  }
}
