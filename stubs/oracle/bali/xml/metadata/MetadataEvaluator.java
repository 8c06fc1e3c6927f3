// Stand-in for the host IDE's XML metadata (oracle.bali.xml.metadata); not the host's code.
package oracle.bali.xml.metadata;

import java.util.HashMap;
import java.util.Map;

import oracle.jdeveloper.jsp.faces.JsfTagMetadata;

import org.w3c.dom.Node;

/**
 * Answers metadata items (icons, display names, behaviour objects) for node keys. Items are
 * registered per key and item name, else those the host ships answer; subclasses may compute
 * them instead.
 */
public class MetadataEvaluator
{
  private final Map<XmlKey, Map<Object, Object>> _items = new HashMap<XmlKey, Map<Object, Object>>();

  public MetadataEvaluator()
  {
  }

  /**
   * The value of the metadata item for the key, or null when none is set.
   * @param key the node's key
   * @param itemName the item's name
   * @param node the node asked about, may be null
   */
  public Object getMetadataItem(XmlKey key, Object itemName, Node node)
  {
    synchronized (_items)
    {
      Map<Object, Object> m = _items.get(key);
      Object value = (m == null) ? null : m.get(itemName);
      // what the host ships for the JSF standard tags
      return (value != null) ? value : JsfTagMetadata.getMetadataItem(key, itemName);
    }
  }

  public Object getMetadataItem(XmlKey key, Object itemName)
  {
    return getMetadataItem(key, itemName, null);
  }

  /**
   * Sets the value of a metadata item for a key.
   */
  public void setMetadataItem(XmlKey key, Object itemName, Object value)
  {
    synchronized (_items)
    {
      Map<Object, Object> m = _items.get(key);
      if (m == null)
      {
        m = new HashMap<Object, Object>();
        _items.put(key, m);
      }
      m.put(itemName, value);
    }
  }
}
