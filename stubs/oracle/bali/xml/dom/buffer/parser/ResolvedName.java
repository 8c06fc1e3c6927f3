// Stand-in for the host IDE's document scanner (oracle.bali.xml.dom.buffer.parser); not the host's code.
package oracle.bali.xml.dom.buffer.parser;

/**
 * A scanned element or attribute name with its prefix resolved to a namespace.
 */
public class ResolvedName
{
  private final String _namespace;
  private final String _prefix;
  private final String _localName;

  public ResolvedName(String namespace, String prefix, String localName)
  {
    _namespace = (namespace != null && namespace.length() == 0) ? null : namespace;
    _prefix = (prefix != null && prefix.length() == 0) ? null : prefix;
    _localName = localName;
  }

  public String getNamespace()
  {
    return _namespace;
  }

  public String getPrefix()
  {
    return _prefix;
  }

  public String getLocalName()
  {
    return _localName;
  }

  /**
   * The name as written: prefix:localName, or localName.
   */
  public String getQualifiedName()
  {
    return (_prefix == null) ? _localName : _prefix + ":" + _localName;
  }

  public String toString()
  {
    return (_namespace == null) ? getQualifiedName() : "{" + _namespace + "}" + getQualifiedName();
  }
}
