/*
 * Runs a ModelLevelFixer over the view tree after each rebuild to insert missing container
 * elements, then keeps the generated wrapper nodes it adds consistent as the source DOM changes.
 * getViewParent descends through leading generated children carrying flag 3 to choose where a new
 * source child goes. The removal paths unwrap single-child flag-3 parents around a view node
 * before the superclass deletes it. Inserts and removals queue extra ViewModelMutation entries
 * when the superclass has not requested a rebuild, and mutations of type 8 and 9 are never
 * forwarded.
 */
package oracle.jdevimpl.webapp.design.view;

import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.gui.XmlGui;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.fixer.ModelLevelFixer;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.util.ObjectArray;

import org.w3c.dom.Node;

public class DomDesignTimeFixedViewDocument extends DomDesignTimeViewDocument    
{ 
  /**
   * Holds per-node state: setParent and setCurrent are called before each insertion, and
   * _insertMissingElements returns early if this is null.
   */
  private ModelLevelFixer _fixer = new ModelLevelFixer(this);   
  
  public DomDesignTimeFixedViewDocument(LayoutXmlViewContext viewContext, XmlGui editorGui)
  {
    super(viewContext, editorGui);
  }
 
  @Override protected void postRebuildTree()
  {
    super.postRebuildTree();   
    // Runs after the superclass rebuild, so the fixer walks the complete rebuilt tree.
    _insertMissingElements(this);
  }

  @Override protected ONode getViewParent(Object viewParentObject, Node parentSource, int sourceParentIndex)
  {
    ONode viewParent = super.getViewParent(viewParentObject, parentSource, sourceParentIndex);
    // The document root is returned unchanged, and its generated children are not searched.
    if (viewParent instanceof DomDesignTimeFixedViewDocument)
    {
      return viewParent;
    }
    else
    {           
      //Walks down through the generated children of the view parent to reach
      //the real view parent, i.e. the one that the fixer assigned.
      int index = 0;
      if (viewParent.mayHaveChildren())
      {     
        // Scans only the leading generated children; the first child that is not generated ends
        // the search.
        for (; index < viewParent.getChildCount(); index++)
        {
          ONode viewChild = viewParent.getChildAt(index); 
          if (!viewChild.isGeneratedContent()) break;
          if (viewChild.getFlag((short) 3))
          {           
            viewParent = viewChild;            
             // Descends through single-child flag-3 links; for A(flag 3) with only child B(flag
             // 3), where B's only child C lacks flag 3, the result is B.
             while ( viewChild != null && viewChild.mayHaveChildren() && 
                     viewChild.getChildCount() == 1 && viewChild.getChildAt(0).getFlag((short) 3)) 
           {
              viewChild = viewChild.getChildAt(0);
              viewParent = viewChild; 
            }              
            // If the wrapper has fewer children than the source index (say 2 against index 5), it
            // climbs to the nearest ancestor without flag 3, or to the top node if every ancestor
            // has it.
            if (viewParent.getChildCount() < sourceParentIndex)
            {
              ONode node = null;
              while((node = viewParent.getParent()) != null)
              {
                viewParent = node;
                if (!node.getFlag((short) 3))
                {
                  break;
                }
              } 
            }
            
            return viewParent;    
          }
        } // for
      } // if  (viewParent.mayHaveChildren())        
       
      // Reached only when no flag-3 generated child was found; a node with a foreign source DOM
      // node falls through unchanged.
      Node sourceNode = viewParent.getForeignSourceDomNode();
      if (sourceNode == null)
      {        
        if (!viewParent.getFlag((short) 3))        
        { 
          return viewParent;
        }
        else 
        {   
          // Unlike the loop at the wrapper search, this one stops before stepping onto a
          // non-flag-3 ancestor, so it returns the topmost flag-3 node of the chain.
          ONode node = null;
          while((node = viewParent.getParent()) != null)
          {
            if (!node.getFlag((short) 3))
            {
              break;
            }
            viewParent = node;            
          } 
          return viewParent;
        }       
      }
    } 
    
    return viewParent;
  }
    
  protected void handleNodeInserted(Node sourceNode, int sourceIndex)
  {
    super.handleNodeInserted(sourceNode, sourceIndex);
    // Extra mutations are queued only when the superclass has not already asked for a full
    // rebuild.
    if (!viewModelMutationsRequireRebuild())
    {
      Node parent = getContext().getXmlView().getTreeTraversal().getParentNode(sourceNode);
      // When the superclass recorded a replaced ancestor, the mutations target that ancestor
      // rather than the inserted node, and the parent is made visible before the last entry is
      // queued.
      if (ancestorNodeReplaced != null)
      {
        viewModelMutationList.add(new ViewModelMutation(true, ancestorNodeReplaced));
        viewModelMutationList.add(new ViewModelMutation(ancestorNodeReplaced, (short) 0));
        viewModelMutationList.add(new ViewModelMutation((ObjectArray)null));      
        if (!DesignTimeUtil.isNodeVisible(parent))
        {
          DesignTimeUtil.setNodeVisible(this, parent, true);
        }  
        viewModelMutationList.add(new ViewModelMutation(this, ancestorNodeReplaced));
      }
      else
      {        
        viewModelMutationList.add(new ViewModelMutation(true, sourceNode));
        viewModelMutationList.add(new ViewModelMutation(sourceNode, (short) 0));
        viewModelMutationList.add(new ViewModelMutation((ObjectArray)null));
        viewModelMutationList.add(new ViewModelMutation(this, sourceNode));
      }  
    }  
  }
 
  protected void handleNodeRemoved(Node sourceNode)
  {
    // Queued before the view nodes are unwrapped and before the superclass handles the removal.
    viewModelMutationList.add(new ViewModelMutation(sourceNode, (short) 2));
    Object view = getViewNodesFromSourceNode(sourceNode);
    ONode viewTargetNode = null;
    if (view instanceof ONode)
    {
      viewTargetNode = (ONode)view;
    }
    else if (view instanceof List)
    {
      // Only the first view node of a list is unwrapped here, whereas removeViewsNodes unwraps
      // each node in the list.
      Iterator viewList = ((List)view).iterator();
      if (viewList.hasNext())
      {
        viewTargetNode = (ONode) viewList.next();
      }
    }
    if (viewTargetNode != null)
    {
      _removeFixerNode(viewTargetNode);
    }
    
    // Runs after unwrapping, so the superclass removes the target from the ancestor it was moved
    // to.
    super.handleNodeRemoved(sourceNode);
    if (!viewModelMutationsRequireRebuild())
    {
      if (ancestorNodeReplaced != null)
      { 
        viewModelMutationList.add(new ViewModelMutation(true, ancestorNodeReplaced));
        viewModelMutationList.add(new ViewModelMutation(ancestorNodeReplaced, (short) 0));
        viewModelMutationList.add(new ViewModelMutation((ObjectArray)null));
        viewModelMutationList.add(new ViewModelMutation(this, ancestorNodeReplaced));
      }
      else
      {
        viewModelMutationList.add(new ViewModelMutation((ObjectArray)null));        
      }
    }  
  }

    protected void removeViewsNodes(Node sourceNode) 
    {
      Object view = getViewNodesFromSourceNode(sourceNode);
      ONode viewTargetNode = null;
      if (view instanceof ONode)
      {
        viewTargetNode = (ONode)view;
        _removeFixerNode(viewTargetNode);
      }
      else if (view instanceof List) 
      {
        List viewList = (List)view;
        Iterator viewListIter = viewList.iterator();
        while (viewListIter.hasNext())
        {
          viewTargetNode = (ONode) viewListIter.next();
          _removeFixerNode(viewTargetNode);       
        }
      }
      if (viewTargetNode != null)
      {
        _removeFixerNode(viewTargetNode);
      }
      
      super.removeViewsNodes(sourceNode);
    }
    
   
    protected void fireViewModelMutation(ViewModelMutation viewModelMutation)
    {
      // Types 8 and 9 are dropped here; every other type is passed to the superclass.
      switch (viewModelMutation.type)
        {
            case 8:
            case 9:
            {
              break;
            }
            default:
            {
              super.fireViewModelMutation(viewModelMutation);
              break;
            }
        } // switch
    } 
   
  
    /**
     * Walks upward while the parent has flag 3 and holds only the target, removing that parent
     * from its own parent and passing the target to appendChildTo there; G, W1(flag 3), W2(flag
     * 3), T becomes G with T.
     */
    private void _removeFixerNode(ONode viewTargetNode)
  {
    ONode newViewParentNode;
    for( ONode viewParentNode = viewTargetNode.getParent(); 
               viewParentNode != null && viewParentNode.getFlag((short) 3) 
                && 1 == viewParentNode.getChildCount();
               viewParentNode = newViewParentNode )
    {
      newViewParentNode = viewParentNode.getParent();
      // A wrapper with no parent cannot be unwrapped, so the walk stops.
      if (newViewParentNode == null)
      {
        break;
      }
      newViewParentNode.removeChild(viewParentNode);
      newViewParentNode.appendChildTo(viewTargetNode);
    }  
  }  
    
    
  
  private void _insertMissingElements(ONode root)
  {
    if ( _fixer == null)
    {
      return;
    }
    NodeIterator iter = createNodeIterator(root, null);
    ONode node = null;  
    while ( (node = (ONode) iter.nextNode() ) != null)
    {      
      ONode parent = node.getParent();      
      // Skips the root, which has no parent, and comment nodes; nodes with no source node are
      // still passed to the fixer.
      if (parent != null && (node.getSourceNode() == null || !ModelQueryUtils.isCommentNode(node.getSourceNode())))      
      {     
        ((ModelLevelFixer)_fixer).setParent(parent);
        ((ModelLevelFixer)_fixer).setCurrent(node);                  
        // A fixer failure is printed and the walk continues with the next node.
        try
        {
          if (node != null)
          {         
            _fixer.insertMissingContainerElements(node.getPrefix(), 
                                                  node.getContentInfo().getNamespaceUri(), 
                                                  node.getName(), node.getQualifiedName());           
          }
        }
        catch (Exception e) 
        {
          e.printStackTrace();
        }
      }
    }
    // Releases the iterator once every node has been visited.
    iter.detach();
  } 
}
