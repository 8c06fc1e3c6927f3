// Stand-in for the host IDE's XML grammar model (oracle.bali.xml.grammar); not the host's code.
package oracle.bali.xml.grammar;

/**
 * An immutable namespace/name pair, optionally carrying an attribute name and value that
 * further qualify an element (as for a JSF facet keyed by its name).
 */
public final class QualifiedName
{
  private final String _namespace;
  private final String _name;
  private final String _attrNamespace;
  private final String _attrName;
  private final String _attrValue;

  private QualifiedName(String namespace, String name, String attrNamespace,
                        String attrName, String attrValue)
  {
    _namespace = (namespace != null && namespace.length() == 0) ? null : namespace;
    _name = name;
    _attrNamespace = attrNamespace;
    _attrName = attrName;
    _attrValue = attrValue;
  }

  public static QualifiedName getQualifiedName(String namespace, String name)
  {
    return new QualifiedName(namespace, name, null, null, null);
  }

  /**
   * A name in no namespace.
   */
  public static QualifiedName getQualifiedName(String name)
  {
    return new QualifiedName(null, name, null, null, null);
  }

  public static QualifiedName getQualifiedName(String namespace, String name,
                                               String attrNamespace, String attrName,
                                               String attrValue)
  {
    return new QualifiedName(namespace, name, attrNamespace, attrName, attrValue);
  }

  public String getNamespace()
  {
    return _namespace;
  }

  public String getName()
  {
    return _name;
  }

  /**
   * The name as text (the local name; a prefix is not kept).
   */
  public String getQualifiedName()
  {
    return _name;
  }

  public String getAttributeNamespace()
  {
    return _attrNamespace;
  }

  public String getAttributeName()
  {
    return _attrName;
  }

  public String getAttributeValue()
  {
    return _attrValue;
  }

  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof QualifiedName))
      return false;
    QualifiedName q = (QualifiedName)o;
    return _eq(_namespace, q._namespace) && _eq(_name, q._name) &&
           _eq(_attrNamespace, q._attrNamespace) && _eq(_attrName, q._attrName) &&
           _eq(_attrValue, q._attrValue);
  }

  public int hashCode()
  {
    int h = (_name == null) ? 0 : _name.hashCode();
    if (_namespace != null)
      h = h * 31 + _namespace.hashCode();
    if (_attrValue != null)
      h = h * 31 + _attrValue.hashCode();
    return h;
  }

  public String toString()
  {
    String s = (_namespace == null) ? _name : "{" + _namespace + "}" + _name;
    if (_attrName != null)
      s += "[" + _attrName + "=" + _attrValue + "]";
    return s;
  }

  private static boolean _eq(Object a, Object b)
  {
    return (a == null) ? b == null : a.equals(b);
  }
}
