package oracle.jdevimpl.webapp.model.content.dom.traversal;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Node filter which returns ACCEPTED if the node is in a namespace different from the given one (used
 * to find out if a namespace has been imported), or REJECTED if the no namespace has been imported (the
 * node belongs to the default namespace).
 */
public class ForeignNamespaceFilter implements NodeFilter
{
  /**
   * At most one of these arrays is set, depending on the constructor; the no-argument constructor
   * leaves both null.
   */
  String[] _mForeignNamespaceURIs;
  String[] _mPrefixes;

  /**
   * Constructor which will return ACCEPTED if the prefix of the node is not null.
   */
  public ForeignNamespaceFilter()
  {
  }

  /**
   * Constructor which will check for a set of namespaces.  Returns
   * ACCEPTED for specified namespaces, REJECT for all others.  Typically the result will only
   * be used by the caller.
   */
  public ForeignNamespaceFilter(String[] foreignNamespaceURIs)
  {
    _mForeignNamespaceURIs = new String[foreignNamespaceURIs.length];
    for (int i = 0; i < foreignNamespaceURIs.length; i++)
    {
      _mForeignNamespaceURIs[i] = foreignNamespaceURIs[i];
    }
  }

  /**
   * Constructor which will check for a set of prefixes.  Returns
   * ACCEPTED for specified prefixes, REJECT for all others.
   * Typically the result will only be used by the caller.
   */
  public ForeignNamespaceFilter(String[] prefixes, boolean isPrefix)
  {
    _mPrefixes = new String[prefixes.length];
    for (int i = 0; i < prefixes.length; i++)
    {
      _mPrefixes[i] = prefixes[i];
    }
  }

  /**
   * @see oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter#acceptNode(oracle.jdevimpl.webapp.model.content.dom.ONode)
   */
  @Override
  public short acceptNode(ONode node)
  {
    // an element can be in a namespace that's not visible to the user
    // JSF taglibs are like that; in this case, the number of visible prefixes mapped to
    // a namespace is 0, so we can't know its namespace. Nodes with no prefix, an empty
    // prefix or "jsp" (for a jsp:element) are considered to be in the default namespace
    // and are rejected.
    String prefix = node.getPrefix();
    String namespace = node.getContentInfo().getNamespaceUri();
    // Mode without arrays: the node is accepted only when its prefix is non-empty and is not
    // "jsp".
    if (_mForeignNamespaceURIs == null && _mPrefixes == null)
    {
      if (prefix == null || prefix.length() == 0 || prefix.equals("jsp"))
      {
        return FILTER_REJECT;
      }
      else
      {          
        return FILTER_ACCEPT;
      }
    }
    else if (_mForeignNamespaceURIs != null)
    {
      if (namespace == null)
        return FILTER_REJECT;
      for (int i = 0; i < _mForeignNamespaceURIs.length; i++)
      {
        if (namespace.equals(_mForeignNamespaceURIs[i]))
        {
          return FILTER_ACCEPT;
        }
      }
      return FILTER_REJECT;
    }
    // else check for prefixes
    else if (_mPrefixes != null)
    {
      if (prefix == null)
        return FILTER_REJECT;
      for (int i = 0; i < _mPrefixes.length; i++)
      {
        if (prefix.equals(_mPrefixes[i]))
        {
          return FILTER_ACCEPT;
        }
      }
      return FILTER_REJECT;
    }
    // shouldn't get here
    return FILTER_REJECT;
  }
}
