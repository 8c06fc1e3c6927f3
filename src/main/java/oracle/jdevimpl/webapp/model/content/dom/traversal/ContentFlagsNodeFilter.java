package oracle.jdevimpl.webapp.model.content.dom.traversal;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Node filter which returns ACCEPT only if the following conditions are met:
 *  - if entered with a short, it returns accept if the node has that flag.
 *  - if optionally entered with a short array, the node must have all these flags
 *  -   if the node has any of the must not have flags, it returns REJECT
 * The returned status is ACCEPT if the node has all of the must have flags (if set) and
 * none of the must not have flags (if set).  Otherwise, it is REJECT.
 */
public class ContentFlagsNodeFilter implements NodeFilter
{
  /**
   * Must-not-have stays null unless the two-array constructor is used, and acceptNode checks for
   * that.
   */
  short[] _mMustHaveFlags;
  short[] _mMustNotHaveFlags;

  /**
   * Consructor which will check if a specific content flag is set.
   */
  public ContentFlagsNodeFilter(short flag)
  {
    _mMustHaveFlags = new short[1];
    _mMustHaveFlags[0] = flag;
  }

  /**
   * Constructor which will check if all content flags in the array are set.
   */
  public ContentFlagsNodeFilter(short[] mustHaveFlags)
  {
    // Copies the array, so later changes by the caller do not affect the filter. An empty array
    // makes every node pass the must-have check.
    _mMustHaveFlags = new short[mustHaveFlags.length];
    for (int i = 0; i < mustHaveFlags.length; i++)
    {
      _mMustHaveFlags[i] = mustHaveFlags[i];
    }
  }

  /**
   * Constructor which will check to see if all of the first content flags array are set
   * and none of the second content flags array are set.
   */
  public ContentFlagsNodeFilter(short[] mustHaveFlags, short[] mustNotHaveFlags)
  {
    _mMustHaveFlags = new short[mustHaveFlags.length];
    for (int i = 0; i < mustHaveFlags.length; i++)
    {
      _mMustHaveFlags[i] = mustHaveFlags[i];
    }

    _mMustNotHaveFlags = new short[mustNotHaveFlags.length];
    for (int i = 0; i < mustNotHaveFlags.length; i++)
    {
      _mMustNotHaveFlags[i] = mustNotHaveFlags[i];
    }
  }

  /**
   * @see oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter#acceptNode(oracle.jdevimpl.webapp.model.content.dom.ONode)
   */
  @Override
  public short acceptNode(ONode node)
  {
    // Any missing required flag rejects the node, even when the must-not-have check would also
    // reject it.
    for (int i = 0; i < _mMustHaveFlags.length; i++)
    {
      if (!node.getFlag(_mMustHaveFlags[i]))
        return FILTER_REJECT;
    }
    if (_mMustNotHaveFlags != null)
    {
      for (int i = 0; i < _mMustNotHaveFlags.length; i++)
      {
        if (node.getFlag(_mMustNotHaveFlags[i]))
          return FILTER_REJECT;
      }
    }
    return FILTER_ACCEPT;
  }
}
