package oracle.jdevimpl.webapp.model.content.dom.traversal;

import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Node filter which returns ACCEPTED if the node's metadata key matches the given one.
 */
public class MetadataNodeFilter implements NodeFilter
{
  Object[] _mMetaItemKeys;

  /**
   * Consructor which will check for 1 metadata item.  Returns
   * ACCEPTED for this metadata item, REJECT for all others.  Typically the result will
   * only be used by the caller.
   */
  public MetadataNodeFilter(Object metaItemKey)
  {
    _mMetaItemKeys = new Object[1];
    _mMetaItemKeys[0] = metaItemKey;
  }

  /**
   * Constructor which will check for a whole set of metadata items.  Returns
   * ACCEPTED for any of these metadata items, REJECT for all others.
   * Typically the result will only be used by the caller.
   */
  public MetadataNodeFilter(Object[] metaItemKeys)
  {
    _mMetaItemKeys = new Object[metaItemKeys.length];
    for (int i = 0; i < metaItemKeys.length; i++)
    {
      _mMetaItemKeys[i] = metaItemKeys[i];
    }
  }

  /**
   * @see oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter#acceptNode(oracle.jdevimpl.webapp.model.content.dom.ONode)
   */
  @Override
  public short acceptNode(ONode node)
  {
    // Keys are compared with equals against the node's key, so a null entry in the array throws
    // here.
    for (int i = 0; i < _mMetaItemKeys.length; i++)
    {
      if (_mMetaItemKeys[i].equals(MetadataUtils.getContentMetadataKey(node)))
      {
        return FILTER_ACCEPT;
      }
    }
    
    return FILTER_REJECT;
  }
}
