/*
 * A proxy view document that, after each tree rebuild, walks every node and has a ModelLevelFixer
 * insert missing container elements, then lets the superclass finish. The view tree can hold
 * generated nodes carrying flag 3 between a view parent and its children. getViewIndex and parent
 * therefore steer past those nodes before handing off to the superclass. getViewParent finds the
 * node whose children line up with source children, and parent descends through single-child flag
 * 3 wrappers.
 */
package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import java.util.List;

import oracle.bali.xml.gui.XmlGui;
import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.fixer.ModelLevelFixer;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;

public class DomFixedProxyViewDocument extends DomProxyViewDocument
{
  private ModelLevelFixer m_Fixer;

  public DomFixedProxyViewDocument( LayoutXmlViewContext editorContext,
                               XmlGui editorGUI )
  {
    super( editorContext, editorGUI );

    m_Fixer = new ModelLevelFixer(this);
  }
  
  @Override
  protected void postRebuildTree() 
  {
    // m_Fixer is assigned only after the superclass constructor returns, so any rebuild run before
    // then skips the fixing step. The fixer pass runs before the superclass's own post-rebuild
    // work.
    if (m_Fixer != null)
    {
      insertMissingElements(this);
    }
    super.postRebuildTree();
  }


  /**
   * The index is computed against the node chosen by getViewParent, which may be a generated
   * descendant or an ancestor of viewParent rather than viewParent itself.
   */
  @Override
  protected int getViewIndex(ONode viewParent, int sourceIndex)
  {
    /*
     * Skip generated content.
     */
    return super.getViewIndex(getViewParent(viewParent, sourceIndex), sourceIndex);
  }  
  
  /**
   * Scans the leading generated children of viewParent. At the first child with flag 3 it descends
   * through single-child flag 3 chains and keeps the result if it has at least sourceIndex
   * children; otherwise it climbs to the nearest ancestor without flag 3. For example, if a
   * parent's first child G (flag 3) has one child H (flag 3) with two children, sourceIndex 1 or 2
   * yields H, while 3 climbs back past G.
   */
  protected ONode getViewParent(ONode viewParent, int sourceIndex)
  {
    // The document root is returned as is, without scanning.
    if (viewParent instanceof DomFixedProxyViewDocument)
    {
      return viewParent;
    }
    int i = 0;
    if (viewParent.mayHaveChildren()) 
    {
      for(; i<viewParent.getChildCount(); i++)
      {
        ONode viewChild = viewParent.getChildAt(i);
        // The scan stops at the first non-generated child; generated children without flag 3 are
        // passed over.
        if (!viewChild.isGeneratedContent())
        {
          break;
        }
        else if (viewChild.getFlag((short) 3)) 
        {
          viewParent = viewChild;

          /* 
           * Dig down to extract real parent. 
           */
          while ((viewChild != null) &&
                 viewChild.mayHaveChildren() &&
                 (viewChild.getChildCount() == 1) &&
                 viewChild.getChildAt(0).getFlag((short) 3))
          {
            viewChild = viewChild.getChildAt(0);
            viewParent = viewChild;
          }
          if (viewParent.getChildCount() >= sourceIndex)
          {
            return viewParent;
          }
          else
          {
            ONode viewParentCandidate = null;
            // Climbs while ancestors carry flag 3 and stops on the first one without it; if every
            // ancestor has flag 3, the topmost node is returned.
            while ((viewParentCandidate = viewParent.getParent()) != null)
            {
              viewParent = viewParentCandidate;
              if (!viewParentCandidate.getFlag((short) 3))
              {
                break;
              }
            }
            return viewParent;
          }
        }
      }
    }
    // Reached when the scan met a non-generated child or ran out of children. A node with no
    // foreign source DOM node that carries flag 3 is lifted to the highest ancestor in its
    // unbroken run of flag 3 parents. A node with a foreign source node is kept.
    org.w3c.dom.Node sourceNode = viewParent.getForeignSourceDomNode();
    if (sourceNode == null)
    {
      if (!viewParent.getFlag((short) 3))
      {
        return viewParent;
      }
      ONode viewParentCandidate = null;
      while (((viewParentCandidate = viewParent.getParent()) != null) &&
             viewParentCandidate.getFlag((short) 3))
      {
        viewParent = viewParentCandidate;
      }
      return viewParent;
    }
    return viewParent;
  }

  /**
   * Resolves the real parent before delegating. A list of view parents collapses to its last
   * element, and an empty list or a node that cannot have children parents nothing. Then it
   * descends while the parent has exactly one child with flag 3, so the superclass receives the
   * innermost such wrapper. Any other parent object is passed on unchanged.
   */
  @Override
  protected void parent(org.w3c.dom.Node sourceNode, 
                        Object viewParentObject, 
                        Object viewChildObject, 
                        int sourceParentIndex)
  {
    ONode viewParent = null;
    if (viewParentObject instanceof ONode)
    {
      viewParent = (ONode)viewParentObject;
    }
    else if (viewParentObject instanceof List)
    {
      List viewParentList = (List)viewParentObject;
      if (viewParentList.isEmpty())
      {
        return;
      }
      viewParent = (ONode)viewParentList.get(viewParentList.size() - 1); 
    }
    if ((viewParent != null) && !viewParent.mayHaveChildren())
    {
      return;
    }
    while ((viewParent != null) &&
           (viewParent.getChildCount() == 1) &&
           viewParent.getChildAt(0).getFlag((short) 3))
    {
      viewParent = viewParent.getChildAt(0);
      viewParentObject = viewParent;
    }
    super.parent(sourceNode, viewParentObject, viewChildObject, sourceParentIndex);
  }


  /**
   * Visits every node under root. For each node that has a parent, it points the fixer at that
   * parent and node, then asks it to insert missing containers using the node's prefix, namespace,
   * name and qualified name. A failure on one node is printed and the walk moves on; the iterator
   * is detached once traversal ends.
   */
  private void insertMissingElements(ONode root)
  {
    NodeIterator iter = createNodeIterator(root, null);
    ONode node = null;
    while((node = iter.nextNode()) != null)
    {
      ONode parent = node.getParent();
      if (parent != null)
      {
        m_Fixer.setParent(parent);
        m_Fixer.setCurrent(node);
        try
        {
          if (node != null)
          {
            m_Fixer.insertMissingContainerElements(node.getPrefix(),
                                                   node.getContentInfo().getNamespaceUri(), 
                                                   node.getName(),
                                                   node.getQualifiedName());
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }
    iter.detach();
  }
}
