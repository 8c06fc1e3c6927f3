package oracle.jdevimpl.webapp.metadata;

/**
 * Metadata keys and items of DOM nodes: unique ids, XmlKeys, inline-editable attributes.
 */
public final class MetadataUtils
{
  private MetadataUtils()
  {
  }
}
