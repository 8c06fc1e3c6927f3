// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model.message;

/**
 * A named group of model messages.
 */
public class MessageCategory
{
  private final String _name;

  public MessageCategory(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public String toString()
  {
    return _name;
  }
}
