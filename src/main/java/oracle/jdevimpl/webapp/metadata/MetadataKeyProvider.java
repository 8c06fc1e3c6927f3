package oracle.jdevimpl.webapp.metadata;

import oracle.bali.xml.metadata.XmlKey;

/**
 * Gives the metadata keys of the elements and attributes of a namespace: the XmlKey used with
 * the XML metadata resolver, and a unique id object that is the same instance for every element
 * (or attribute) of the same kind, so ids can be compared with == as well as with equals.
 *
 * @see MetadataKeyProviderFactory#getKeyProvider
 */
public interface MetadataKeyProvider
{
  /**
   * The HTML provider lower-cases the name here, but the namespace goes into the key as given.
   */
  XmlKey getMetadataElementKey(String namespaceURI, String elementName);

  XmlKey getMetadataAttributeKey(String namespaceURI, String elementName, String attributeName);

  /**
   * The key of an attribute wherever it appears (no owner element).
   */
  XmlKey getMetadataAttributeKey(String namespaceURI, String attributeName);

  Object getUniqueElementId(String namespaceURI, String elementName);

  /**
   * The attribute name comes before the element name here, the reverse of getMetadataAttributeKey
   * with an owner element.
   */
  Object getUniqueAttributeId(String namespaceURI, String attributeName, String elementName);

  /**
   * The id of an attribute wherever it appears (no owner element).
   */
  Object getUniqueAttributeId(String namespaceURI, String attributeName);
}
