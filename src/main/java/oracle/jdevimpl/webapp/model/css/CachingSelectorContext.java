/*
 * Speeds up CSS matching over ONode trees by caching two things the base context would recompute:
 * the class list of each element and, for descendant selectors, whether some ancestor of a node
 * matches the ancestor part. A descendant selector is split in two. Its simple part is tested on
 * the subject node through the base context. Its ancestor part is then resolved by walking up the
 * parent chain, recording each visited node as a hit or a miss for that ancestor selector. Other
 * selector types pass straight to the base context, and the caches live in this object between
 * calls.
 */
package oracle.jdevimpl.webapp.model.css;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.Selector;

/**
 * Implementation of {@link CascadingContext} that caches the result
 * of DescendantSelector matches in subject nodes.
 *
 * More precisely it caches misses of selector match (that is the reason 
 * for access order of the false and true caches of Matches) against
 * ancestors of a single subject node (a descendant selector potencialy 
 * matches against many ancestors of a single subject node).  
 */
public class CachingSelectorContext
  extends ONodeCascadingContext
{
  /////////////////////////////////////////////////////////////////////////////
  // CONSTANTS
  ///////////////////////////////////////////////////////////////////////////// 

  private static final String[] _EMPTY_STRING_ARRAY = new String[] {};

  
  /////////////////////////////////////////////////////////////////////////////
  // DATA
  /////////////////////////////////////////////////////////////////////////////  

  private final int m_ElementCount;

  /** Caching of classes of elements */
  private final IdentityHashMap<ONode, String[]> _mOElementClassesMap;
  /**
   * Single-entry cache in front of the identity map, so repeated getClasses calls for the same
   * element return without a map lookup.
   */
  private ONode m_LastElement;
  private String[] m_LastElementClasses = _EMPTY_STRING_ARRAY;
  
  /** Caching of selector matches */
  private final Map<ContentSelector, Matches<ONode>> _mSelectorMatches;

  
  /////////////////////////////////////////////////////////////////////////////
  // METHODS
  /////////////////////////////////////////////////////////////////////////////

  public CachingSelectorContext(Helper helper, int initialSelectorSize)
  {
    // Uses 500 as the expected element count, which sizes the class cache and each hit and miss
    // set.
    this(helper, initialSelectorSize, 500);
  }
  
  public CachingSelectorContext(
    Helper helper,
    int initialSelectorSize, 
    int elementCount)
  {
    super(helper);
    
    m_ElementCount = elementCount;

    // Keys are compared by selector equality (hash, selector type and equalsImpl), so equal
    // selector objects from different rules share one Matches entry.
    _mSelectorMatches = new HashMap<ContentSelector, Matches<ONode>>(initialSelectorSize);
    
    // Identity keys mean two distinct ONode objects never share cached classes, even if they
    // compare equal.
    _mOElementClassesMap = new IdentityHashMap<ONode, String[]>(elementCount);
  }
  
  
  // overrides CascadingContext

  @Override
  public boolean match(ONode node, 
                       ContentSelector selector, 
                       CSSValues currentValues)
  {
    if (selector.getSelectorType() == Selector.SAC_DESCENDANT_SELECTOR)
    {
      ONode parent = node.getParent();
      // A root node has no ancestor to satisfy the ancestor part, so it cannot match a descendant
      // selector.
      if (parent == null)
        return false;
      
      DescendantSelector descendantSelector = (DescendantSelector)selector;

      Matches<ONode> matches = _mSelectorMatches.get(selector);
      if (matches == null)
      {
        matches = new Matches<ONode>(m_ElementCount);
        _mSelectorMatches.put(selector, matches);
      }
      
      // The subject part is checked first and without caching; the ancestor walk runs only when it
      // passes, so a failing subject costs no cache work.
      if (super.match(node, (ContentSelector)descendantSelector.getSimpleSelector(), 
                      currentValues))
      {
        ContentSelector ancestorSelector = 
          (ContentSelector)descendantSelector.getAncestorSelector();
        
        Matches<ONode> ancestorMatches = _mSelectorMatches.get(ancestorSelector);
        if (ancestorMatches == null)
        {
          ancestorMatches = new Matches<ONode>(m_ElementCount);
          _mSelectorMatches.put(ancestorSelector, ancestorMatches);
        }
        
        // Starts at the parent rather than the node itself, because a descendant selector needs a
        // strict ancestor.
        boolean matched = matchAncestorSelector(ancestorMatches, 
                                                ancestorSelector, 
                                                parent,
                                                currentValues);

        return matched;
      }
      
      return false;
    }
    else
    {
      return super.match(node, selector, currentValues);
    }
  }
  

  /**
   * Returns whether this ancestor or any node above it matches ancestorSelector, and records that
   * answer for every node visited. Example: testing "body span" on a span under body > div > p, p
   * and div fail on their own and body matches, so body, div and p all go into hits. A second span
   * under the same p then returns true at the first lookup.
   */
  private boolean matchAncestorSelector(Matches<ONode> ancestorMatches,
                                        ContentSelector ancestorSelector,
                                        ONode ancestor,
                                        CSSValues currentValues)
  {
    if (ancestor != null)
    {
      // A miss means no node from here to the root matches, so the walk stops at once.
      if (ancestorMatches.misses.contains(ancestor))
        return false;
      
      if (ancestorMatches.hits.contains(ancestor))
        return true;
      
      // Calls this class's match, so an ancestor part that is itself a descendant selector also
      // goes through the cache.
      boolean matched = match(ancestor, ancestorSelector, currentValues);
      if (!matched)
      {
        boolean parentMatched = 
          matchAncestorSelector(ancestorMatches, 
                                ancestorSelector, 
                                ancestor.getParent(), 
                                currentValues);
                
         matched = parentMatched;
      }

      // Stored outcomes ignore currentValues, so later calls with different values get the cached
      // answer.
      if (matched)
        ancestorMatches.hits.add(ancestor);
      else
        ancestorMatches.misses.add(ancestor);

      return matched;
    }
    
    return false;
  }


  @Override
  public boolean match(ONode node, 
                       ContentCondition condition, 
                       CSSValues currentValues)
  {
    return super.match(node, condition, currentValues);
  }

  @Override
  public String[] getClasses(ONode element)
  {
    // Compared by identity, like the map below; the last-element slot is only refreshed when
    // classes are computed fresh.
    if (m_LastElement == element)
      return m_LastElementClasses;
    
    String[] classes = _mOElementClassesMap.get(element);
    
    if (classes == null)
    {
      classes = super.getClasses(element);
      // A null from the base context is stored as the shared empty array, so later lookups find a
      // map entry instead of recomputing.
      if (classes == null)
        classes = _EMPTY_STRING_ARRAY;
      
      m_LastElement = element;
      m_LastElementClasses = classes;
      _mOElementClassesMap.put(element, classes);
    }
    
    return classes;
  }
  
  /**
   * Per-selector record of nodes already known to have (hits) or lack (misses) a matching node
   * among themselves and their ancestors.
   */
  private static class Matches<T>
  {
    public final Collection<T> misses;
    public final Collection<T> hits;
    
    private Matches(int initSize)
    {
      this.misses = new IdentitySet<T>(initSize);
      this.hits = new IdentitySet<T>(initSize);
    }
  }

  /** Simple implementation of identity set based on the IdentityHashMap */
  private static class IdentitySet<T>
    extends AbstractSet<T>
  {
    private static final Object VALUE = "__DUMMY__";

    private final IdentityHashMap<T, Object> map;
 
    public IdentitySet(int initSize)
    {
      this.map = new IdentityHashMap<T, Object>(initSize);
    }

    public Iterator<T> iterator()
    {
      return this.map.keySet().iterator();
    }

    public int size()
    {
      return this.map.size();
    }

    public boolean add(T element)
    {
      // VALUE is non-null, so put returns null only when the element was absent, which gives the
      // Set contract of true for a new element.
      return this.map.put(element, VALUE) == null;
    }

    public boolean contains(Object element)
    {
      return this.map.containsKey(element);
    }
  }
}
