/*
 * Walks the nodes under a root one at a time in either direction, returning only the nodes that an
 * optional filter accepts. It covers either the whole subtree in document order or only the root's
 * direct children. The public nextNode and previousNode loop over the package-level single-step
 * helpers until the filter accepts a node, then store that node as current. The current node and
 * the direction of the last step are shared state, and removeNode adjusts them when a node leaves
 * the tree. After detach, both traversal calls throw.
 */
package oracle.jdevimpl.webapp.model.content.dom.traversal;

import oracle.jdevimpl.webapp.model.content.dom.GenericDocument;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * iterate through the DOM.
 */

public class NodeIteratorImpl implements NodeIterator
{
  /**
   * Starts with no current node, so the first nextNode returns the root itself, or the root's
   * first child when childrenOnly is set.
   */
  public NodeIteratorImpl ( GenericDocument document, 
                            ONode root,
                            NodeFilter nodeFilter,
                            boolean childrenOnly )
  {
    _mDocument=document;
    _mRoot=root;
    _mCurrentNode=null;
    _mNodeFilter=nodeFilter;
    _mChildrenOnly = childrenOnly;
  }
  
  public NodeIteratorImpl ( GenericDocument document, 
                            ONode root,
                            NodeFilter nodeFilter )
  {
    this(document,root,nodeFilter,false);
  }
  
  public void resetFilter ( NodeFilter nodeFilter )
  {
    _mNodeFilter=nodeFilter;
  }
  
  public void resetChildrenOnly ( boolean b )
  {
    _mChildrenOnly=b;    
  }
  
  public void resetCurrentNode ( ONode node )
  {
    _mCurrentNode=node;
  }
  
  
  public void resetRoot ( ONode node ) 
  {
    _mRoot=node;
  }

  public ONode getRoot ()
  {
    return _mRoot;
  }
  
  public NodeFilter getFilter ()
  {
    return _mNodeFilter;
  }

  public ONode nextNode ()
    throws IllegalStateException

  {
    ONode node = null;
    
    if ( _mDetach )
    {
      throw new IllegalStateException("This Iterator is no longer valid!");
    }
    
    if ( _mRoot == null  )
    {
      return null;
    }

    node = _mCurrentNode;

    boolean matched = false;
    
    while ( ! matched ) 
    {
      if ( _mChildrenOnly ) 
      {
        node = nextNode(node);        
      }
      else
      {
        // In full-subtree mode, the first forward step after a backward one re-tests the current
        // node instead of stepping past it. So if previousNode returned A, the following nextNode
        // returns A again.
        if ( _mForward || node == null ) 
        {
          node = nextNode(node,_mVisitChildren);
        }
        else
        {
          node = _mCurrentNode;
        }
      }
      _mForward=true;
      
      if ( node== null )
      {
        break;
      }

      matched = acceptNode(node);
      
      if ( matched )
      {
        _mCurrentNode=node;
        return node;
      }
      
    }
    return null;
  }


  public ONode previousNode()
    throws IllegalStateException
  {
    ONode node = null;
    
    if ( _mDetach )
    {
      throw new IllegalStateException("This Iterator is no longer valid!");
    }
    
    // With no current node the iterator sits before the first node, so there is nothing behind it.
    if ( _mRoot == null || _mCurrentNode == null )
    {
      return null;
    }

    node = _mCurrentNode;

    boolean matched = false;
    
    while ( ! matched ) 
    {
      if ( _mChildrenOnly ) 
      {
        node = previousNode(node);
      }
      else
      {
        // Mirrors the forward case: after a forward step, the first backward step re-tests the
        // current node before moving.
        if ( ! _mForward || node == null )
        {
          node = previousNode(node,_mVisitChildren);
        }
        else
        {
          node = _mCurrentNode;
        }
      }

      _mForward=false;

      if ( node== null )
      {
        break;
      }

      matched = acceptNode(node);
      if ( matched )
      {
        _mCurrentNode=node;
        return node;
      }
      
    }
    return null;
  }

  /**
   * Only FILTER_ACCEPT keeps a node, and SKIP and REJECT both drop it. The step helpers still
   * enter a dropped node's children, so rejecting a node does not hide its subtree here.
   */
  boolean acceptNode ( ONode node )
  {
    if ( _mNodeFilter == null )
    {
      return true;
    }
    return _mNodeFilter.acceptNode(node)==NodeFilter.FILTER_ACCEPT;
  }
  
  /**
   * Pre-order successor confined to the root's subtree: the first child, else the next sibling,
   * else the next sibling of the nearest ancestor below the root. The root's own siblings are
   * never reached. Example: in root(A(B),C), B has no child or sibling, climbs to A and returns C.
   */
  ONode nextNode ( ONode node , boolean visitChildren )
  {
    if ( node == null ) 
    {
      // no current node yet: start at the root
      return _mRoot;
    }
    
    ONode next = null;

    if ( visitChildren && node.mayHaveChildren() )
    {
      if ( node.getChildCount() > 0 )
        next = node.getChildAt(0);
      if ( next != null )
      {
        return next;
      }
    }
    
    if ( node == _mRoot )
    {
      return null;
    }
    next = node.next();
    
    if ( next != null )
    {
      return next;
    }
    else
    {
      node = node.getParent();
      while ( node != null && node != _mRoot )
      {
        next = node.next();
        if ( next != null )
        {
          return next;
        }
        else
        {
          node = node.getParent();
        }        
      }
    }
    return null;
  }

  /**
   * Children-only step: null yields the root's first child, and a child of the root yields its
   * next sibling. Any other node, or a root without children, ends the walk with null.
   */
  ONode nextNode ( ONode node )
  {
    if ( node == null )
    {
      if ( ! _mRoot.mayHaveChildren() )
      {
        return null;
      }
      if ( _mRoot.getChildCount() > 0 )
      {
        return (_mRoot.getChildAt(0));
      }
    }
    else if ( node.getParent() == _mRoot )
    {
      return node.next();
    }
    return null;
  }

  ONode previousNode ( ONode node )
  {
    if ( node == _mRoot)
    {
      return null;
    }
    if ( node == null) 
    {
      return null;
    }
    // Index 0 within the root is its first child, which has no earlier child to return.
    if ( _mRoot.indexOf(node)==0)
    {
      return null;
    }
    
    if ( node.getParent() == _mRoot )
    {
      return node.previous();
    }
    
    return null;
  }

  /**
   * Reverse pre-order step: the previous sibling's deepest last descendant, or the parent when
   * there is no previous sibling, which may be the root itself. Example: from C in root(A(B),C),
   * the previous sibling A is followed down to B.
   */
  ONode previousNode ( ONode node , boolean visitChildren )
  {
    if ( node == _mRoot )
    {
      return null;
    }
    ONode previous = node.previous();
    
    if ( previous == null )
    {
      previous = node.getParent();
      return previous;
    }

    // if previous has children, descend as far as possible
    if ( visitChildren && previous.mayHaveChildren() ) 
    {
      while ( previous.mayHaveChildren()) 
      {
        int count = previous.getChildCount();
        if ( count >= 1 ) 
        {
          previous = previous.getChildAt(count - 1);
        }
        else
        {
          break;
        }
      }
    }
    return previous;
  }
  
  /**
   * Only acts when the removed node is the current node or one of its ancestors below the root. It
   * finds the new current node through the removed node's own sibling and parent links.
   */
  public void removeNode ( ONode node )
  {
    if ( node == null ) 
    {
      return;
    }
    ONode deleted = matched(node);
    if ( deleted == null)
    {
      return;
    }
    // Moving forward, the node preceding the removed one in document order becomes current, so the
    // next nextNode reaches whatever followed the removed one.
    if ( _mForward )
    {
      _mCurrentNode = previousNode(deleted,true);
    }
    else 
    {
      // Moving backward, the following sibling becomes current and is re-tested by the next
      // nextNode. Without one, fall back to the preceding node and switch to forward so that node
      // is not returned twice.
      ONode sibling = nextNode(deleted,false);
      if ( sibling != null)
      {
        _mCurrentNode=sibling;
      }
      else
      {
        _mCurrentNode = previousNode(deleted,true);
        _mForward=true;
      }
    }
  }

  /**
   * Marks the iterator invalid so later traversal calls throw IllegalStateException, and
   * unregisters it from the document.
   */
  public void detach ()
  {
    _mDetach=true;
    _mDocument.removeNodeIterator(this);
  }
  
  /**
   * Yields the removed node when it is the current node or one of its ancestors below the root,
   * else null, so removing the root or an unrelated node leaves the iterator unchanged.
   */
  private ONode matched ( ONode removedNode )
  {
    for ( ONode n = _mCurrentNode ; n != null && n != _mRoot ; n = n.getParent() )
    {
      if ( removedNode == n ) 
      {
        return n;
      }
    }
    return null;
  }
  

  private GenericDocument _mDocument;
  private ONode _mRoot;
  private NodeFilter _mNodeFilter;  
  /**
   * Never reassigned in this class, so full-subtree steps always descend into children.
   */
  private boolean _mVisitChildren=true;
  private boolean _mChildrenOnly=false;
  private boolean _mDetach = false;
  /**
   * Last node returned; null means the iterator is still before the first node.
   */
  private ONode _mCurrentNode;
  /**
   * Direction of the last step; it decides whether a change of direction re-tests the current
   * node.
   */
  private boolean _mForward=true;
}
