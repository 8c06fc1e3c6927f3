package oracle.jdevimpl.webapp.common;

import oracle.bali.xml.model.XmlMetadataResolver;

/**
 * The HTML content model the editing code asks: which elements take children or text, which are
 * block or inline, preformatted, tables, and the valid parent for an insertion.
 */
public class WebAppMetadataResolver extends XmlMetadataResolver
{
  /**
   * How a container lays out its children for drop positions.
   */
  public enum GridLayoutType
  {
    none,
    horizontal,
    vertical
  }
}
