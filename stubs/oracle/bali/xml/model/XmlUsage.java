// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

/**
 * Names the purpose a view or GUI is created for. Usages are equal when their names are.
 */
public class XmlUsage
{
  public static final XmlUsage EXPLORER = new XmlUsage("EXPLORER");
  public static final XmlUsage XML_CODE_EXPLORER = new XmlUsage("XML_CODE_EXPLORER");
  public static final XmlUsage DATABINDING_PROPERTY_EDITOR =
    new XmlUsage("DATABINDING_PROPERTY_EDITOR");

  private final String _name;

  public XmlUsage(String name)
  {
    _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public boolean equals(Object o)
  {
    return (o instanceof XmlUsage) && String.valueOf(_name).equals(String.valueOf(((XmlUsage)o)._name));
  }

  public int hashCode()
  {
    return (_name == null) ? 0 : _name.hashCode();
  }

  public String toString()
  {
    return "XmlUsage[" + _name + "]";
  }
}
