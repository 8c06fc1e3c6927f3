package oracle.jdevimpl.webapp.metadata;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;

/**
 * Chooses the key provider of a namespace. The HTML namespaces (none and XHTML) share one
 * provider: their names are matched without regard to case and all of them give the same ids, so
 * an XHTML "TD" and a plain "td" are the same kind of element. Every other namespace gets the
 * generic provider, which keeps names as they are.
 */
public final class MetadataKeyProviderFactory
{
  private static final MetadataKeyProvider HTML_PROVIDER = new Provider(true);
  private static final MetadataKeyProvider GENERIC_PROVIDER = new Provider(false);

  /** One id per kind of node, so the same kind always gives the same instance. */
  private static final ConcurrentMap<String, UniqueId> s_Ids =
    new ConcurrentHashMap<String, UniqueId>();

  private MetadataKeyProviderFactory()
  {
  }

  public static MetadataKeyProvider getKeyProvider(String namespaceURI)
  {
    return isHtmlNamespace(namespaceURI) ? HTML_PROVIDER : GENERIC_PROVIDER;
  }

  static boolean isHtmlNamespace(String namespaceURI)
  {
    // The empty string counts as HTML as well, though getHtmlNamespaces lists only null and XHTML.
    return NamespaceManager.getInstance().getHtmlNamespaces().contains(namespaceURI) ||
           "".equals(namespaceURI);
  }

  /**
   * UniqueId does not override equals, so ids match only by identity. If two threads create the
   * same text at once, putIfAbsent keeps one instance and the loser returns the winner's. Entries
   * are never removed.
   */
  private static UniqueId _id(String text)
  {
    UniqueId id = s_Ids.get(text);
    if (id == null)
    {
      UniqueId created = new UniqueId(text);
      id = s_Ids.putIfAbsent(text, created);
      if (id == null)
        id = created;
    }
    return id;
  }

  /**
   * A unique metadata id; its text names the kind of node, e.g. "{ns}name" or "{ns}name@attr".
   */
  private static final class UniqueId
  {
    private final String _mText;

    UniqueId(String text)
    {
      _mText = text;
    }

    public String toString()
    {
      return _mText;
    }
  }

  private static final class Provider implements MetadataKeyProvider
  {
    private final boolean _mHtml;

    Provider(boolean html)
    {
      _mHtml = html;
    }

    private String _name(String name)
    {
      // Locale.ENGLISH makes lower-casing the same under every default locale. "TD" gives "td"
      // even where a Turkish locale would turn "I" into a dotless i.
      return (_mHtml && name != null) ? name.toLowerCase(Locale.ENGLISH) : name;
    }

    private String _idNamespace(String namespaceURI)
    {
      // Every HTML namespace gives the same id text: null, "" and XHTML_NAMESPACE all give "{" +
      // XHTML_NAMESPACE + "}td" for a TD.
      if (_mHtml)
        return NamespaceManager.XHTML_NAMESPACE;
      return (namespaceURI == null) ? "" : namespaceURI;
    }

    public XmlKey getMetadataElementKey(String namespaceURI, String elementName)
    {
      // The XmlKey keeps the namespace as given, so unlike the ids, keys for null and XHTML
      // differ.
      return ImmutableXmlKey.createElementKey(namespaceURI, _name(elementName));
    }

    public XmlKey getMetadataAttributeKey(String namespaceURI, String elementName,
                                          String attributeName)
    {
      return ImmutableXmlKey.createAttributeKey(QualifiedName.getQualifiedName(namespaceURI,
                                                                               _name(elementName)),
                                                QualifiedName.getQualifiedName(null,
                                                                               _name(attributeName)));
    }

    public XmlKey getMetadataAttributeKey(String namespaceURI, String attributeName)
    {
      // With no owner element, the namespace qualifies the attribute itself. With an owner, the
      // attribute's name has no namespace.
      return ImmutableXmlKey.createAttributeKey(null,
                                                QualifiedName.getQualifiedName(namespaceURI,
                                                                               _name(attributeName)));
    }

    public Object getUniqueElementId(String namespaceURI, String elementName)
    {
      return _id("{" + _idNamespace(namespaceURI) + "}" + _name(elementName));
    }

    public Object getUniqueAttributeId(String namespaceURI, String attributeName,
                                       String elementName)
    {
      return _id("{" + _idNamespace(namespaceURI) + "}" + _name(elementName) + "@" +
                 _name(attributeName));
    }

    public Object getUniqueAttributeId(String namespaceURI, String attributeName)
    {
      // The "@" right after "}" keeps this id apart from every element-specific one, e.g.
      // "{ns}@class" against "{ns}div@class".
      return _id("{" + _idNamespace(namespaceURI) + "}@" + _name(attributeName));
    }
  }
}
