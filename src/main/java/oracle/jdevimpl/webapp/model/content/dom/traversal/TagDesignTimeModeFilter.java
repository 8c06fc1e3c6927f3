package oracle.jdevimpl.webapp.model.content.dom.traversal;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * A node filter for design time mode.
 *
 * However this class is currently a no-op.
 */
public class TagDesignTimeModeFilter implements NodeFilter
{
  /**
   * Holds no state, so this one instance can be shared by any number of traversals.
   */
  public static final TagDesignTimeModeFilter INSTANCE = 
    new TagDesignTimeModeFilter();

  /**
   * Always accepts all nodes.
   */
  @Override
  public short acceptNode(ONode node)
  {
    return FILTER_ACCEPT;
  }
}
