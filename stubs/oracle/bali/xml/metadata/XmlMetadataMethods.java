// Stand-in for the host IDE's XML metadata (oracle.bali.xml.metadata); not the host's code.
package oracle.bali.xml.metadata;

import org.w3c.dom.Node;

/**
 * Reads the common metadata items through an evaluator.
 */
public final class XmlMetadataMethods
{
  public static final String SMALL_ICON = "smallIcon";

  private XmlMetadataMethods()
  {
  }

  /**
   * The location of the small icon of the key, or null.
   */
  public static String getSmallIcon(MetadataEvaluator evaluator, XmlKey key, Node node)
  {
    if (evaluator == null || key == null)
      return null;
    Object o = evaluator.getMetadataItem(key, SMALL_ICON, node);
    return (o == null) ? null : o.toString();
  }
}
