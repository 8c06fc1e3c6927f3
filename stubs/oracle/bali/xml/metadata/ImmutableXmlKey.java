// Stand-in for the host IDE's XML metadata (oracle.bali.xml.metadata); not the host's code.
package oracle.bali.xml.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Node;

/**
 * An XmlKey with fixed values. Two keys are equal when their node types and qualified names
 * are equal.
 */
public class ImmutableXmlKey implements XmlKey
{
  private static final ConcurrentHashMap<XmlKey, XmlKey> _INTERNED =
    new ConcurrentHashMap<XmlKey, XmlKey>();

  private final short _nodeType;
  private final QualifiedName _elementQName;
  private final QualifiedName _attributeQName;
  private final XmlKey _parentKey;

  protected ImmutableXmlKey(short nodeType, QualifiedName elementQName,
                            QualifiedName attributeQName, XmlKey parentKey)
  {
    _nodeType = nodeType;
    _elementQName = elementQName;
    _attributeQName = attributeQName;
    _parentKey = parentKey;
  }

  public static ImmutableXmlKey createElementKey(String namespace, String localName)
  {
    return createElementKey(QualifiedName.getQualifiedName(namespace, localName));
  }

  public static ImmutableXmlKey createElementKey(QualifiedName qName)
  {
    return new ImmutableXmlKey(Node.ELEMENT_NODE, qName, null, null);
  }

  public static ImmutableXmlKey createAttributeKey(QualifiedName elementQName,
                                                   QualifiedName attributeQName)
  {
    return new ImmutableXmlKey(Node.ATTRIBUTE_NODE, elementQName, attributeQName, null);
  }

  public static ImmutableXmlKey createNodeTypeKey(short nodeType)
  {
    return new ImmutableXmlKey(nodeType, null, null, null);
  }

  public short getNodeType()
  {
    return _nodeType;
  }

  public String getNamespace()
  {
    QualifiedName q = (_attributeQName != null) ? _attributeQName : _elementQName;
    return (q == null) ? null : q.getNamespace();
  }

  public String getLocalName()
  {
    QualifiedName q = (_attributeQName != null) ? _attributeQName : _elementQName;
    return (q == null) ? null : q.getName();
  }

  public QualifiedName getElementQName()
  {
    return _elementQName;
  }

  public QualifiedName getAttributeQName()
  {
    return _attributeQName;
  }

  public XmlKey getParentKey()
  {
    return _parentKey;
  }

  public List<QualifiedName> getElementQNamePath()
  {
    List<QualifiedName> path = new ArrayList<QualifiedName>();
    if (_parentKey != null)
      path.addAll(_parentKey.getElementQNamePath());
    if (_nodeType == Node.ATTRIBUTE_NODE)
    {
      if (!path.isEmpty())
        path.remove(path.size() - 1);
      String ns = (_elementQName == null) ? null : _elementQName.getNamespace();
      String name = (_elementQName == null) ? null : _elementQName.getName();
      path.add(QualifiedName.getQualifiedName(ns, name,
                                              (_attributeQName == null) ? null : _attributeQName.getNamespace(),
                                              (_attributeQName == null) ? null : _attributeQName.getName(),
                                              null));
    }
    else if (_elementQName != null)
    {
      path.add(_elementQName);
    }
    return path;
  }

  public XmlKey intern()
  {
    XmlKey k = _INTERNED.putIfAbsent(this, this);
    return (k == null) ? this : k;
  }

  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof XmlKey))
      return false;
    XmlKey k = (XmlKey)o;
    return _nodeType == k.getNodeType() && _eq(_elementQName, k.getElementQName()) &&
           _eq(_attributeQName, k.getAttributeQName());
  }

  public int hashCode()
  {
    int h = _nodeType;
    if (_elementQName != null)
      h = h * 31 + _elementQName.hashCode();
    if (_attributeQName != null)
      h = h * 31 + _attributeQName.hashCode();
    return h;
  }

  public String toString()
  {
    if (_attributeQName != null)
      return "XmlKey[" + _elementQName + "@" + _attributeQName + "]";
    if (_elementQName != null)
      return "XmlKey[" + _elementQName + "]";
    return "XmlKey[type " + _nodeType + "]";
  }

  private static boolean _eq(Object a, Object b)
  {
    return (a == null) ? b == null : a.equals(b);
  }
}
