package oracle.jdevimpl.webapp.editor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import oracle.ide.util.Assert;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Registry for EditorCustomizers, keyed by model class.
 * A customizer can set the initial selection of a layout view and supply
 * the root node of its layout tree. When no registered customizer does,
 * a metadata based customizer is used.
 */

public class EditorCustomizerRegistry

{


  /**
   * Add an EditorCustomizer for baseModelClass to the registry.
   * All installed EditorCustomizers for super classes of baseModelClass
   * will also be consulted.
   * @param baseModelClass
   * @param customizer
   */
  public static void registerEditorCustomizer(Class baseModelClass, EditorCustomizer customizer)
  {
    // The map is created lazily on first registration, so lookups must tolerate it being null
    // until then.
    if (m_Customizers==null)
    {
      m_Customizers = new HashMap<Class, List<EditorCustomizer>>();
    }
    // Several customizers may share one class key; they are kept in registration order and all are
    // consulted.
    List<EditorCustomizer> l = m_Customizers.get(baseModelClass);
    if (l==null)
    {
      l = new ArrayList<EditorCustomizer>();
      m_Customizers.put(baseModelClass, l);
    }
    l.add(customizer);
  }


  /**
   *
   * @param layoutView
   * @return true if the selection was set
   */
  public static  boolean setInitialSelection(LayoutXmlView layoutView)
  {
    // Customizers for the model's own class come before those of its super classes, so the most
    // specific customizer gets the first chance.
    Collection<EditorCustomizer> customizers = getEditorCustomizers(layoutView.getBaseModel().getClass());
    for (EditorCustomizer customizer : customizers)
    {
      if (customizer.setInitialSelection(layoutView))
        return true;
    }
    // The metadata customizer is only a fallback, reached when no registered customizer claims the
    // selection.
    if(m_MetadataEditorCustomizer.setInitialSelection(layoutView))
      return true;
    return false;
  }

  /**
   * Return the initial root node of the view
   * @param layoutView
   * @param viewDocument
   * @return The root node of the HTML Layout view.
   */
  public static ONode getLayoutRoot(LayoutXmlView layoutView,
                                                 OViewDocument viewDocument)
  {
    Collection<EditorCustomizer> customizers = getEditorCustomizers(layoutView.getBaseModel().getClass());
    for (EditorCustomizer customizer : customizers)
    {
      ONode root = customizer.getLayoutRoot(layoutView, viewDocument);
      if (root != null) // the first customizer that supplies a root wins
      {
        return root;
      }
    }
    // The metadata fallback is skipped whenever sub node info is set, so in that case null is
    // returned unless a registered customizer supplied a root.
    if(layoutView.getSubNodeInfo()==null)
    {
      ONode root = m_MetadataEditorCustomizer.getLayoutRoot(layoutView, viewDocument);
      return root;
    }
    return null;
  }

  /**
   * Always returns a fresh list, empty when nothing is registered. For a class C extending B
   * extending Object, entries for C come first, then B, then Object.
   */
  private static Collection<EditorCustomizer> getEditorCustomizers(Class modelClass)
  {
    ArrayList<EditorCustomizer> list = new ArrayList<EditorCustomizer>();
    if (m_Customizers!=null)
    {
      // Walks up to and including Object, whose super class is null; interfaces are not consulted.
      for ( ; modelClass!=null; modelClass=modelClass.getSuperclass())
      {
        List<EditorCustomizer> l = m_Customizers.get(modelClass);
        if (l!=null)
          list.addAll(l);
      }
    }
    return list;
  }




  private EditorCustomizerRegistry()
  {
    super();
  }

  /**
   * Written without synchronization, so registration is expected to finish before lookups run
   * concurrently.
   */
  private static HashMap<Class, List<EditorCustomizer>> m_Customizers;
  private static EditorCustomizer m_MetadataEditorCustomizer = new MetadataEditorCustomizer();

  // Editor Customizer to customize the layout tree with elements defined in the XMLMetadata
  private static class MetadataEditorCustomizer extends EditorCustomizer
  {
      /**
       * Overridden to find the root using the metadata
       * Overridden to check that the potential root nodes are valid.
       * Instead of just returning the first (order of traversal) non proxy node,
       * search through the whole tree and check that no other potential root
       * nodes are generated by the root node's potential root nodes or any potential
       * root node that is not within its subtree.If this condition is broken,
       * there is no single displayable root element so return null.
       */
      @Override
      public ONode getLayoutRoot(LayoutXmlView layoutView, OViewDocument viewDocument)
      {
        // Only a WebAppMetadataResolver can say which nodes are potential display roots; any other
        // resolver gets the base class behaviour.
        if(layoutView.getXmlMetadataResolver() instanceof WebAppMetadataResolver)
        {
          WebAppMetadataResolver wamdr = (WebAppMetadataResolver)layoutView.getXmlMetadataResolver();
          // The read lock covers the whole traversal and the nesting check, and the finally block
          // releases it on every return path.
          layoutView.acquireReadLock();
          try
          {
            ONode displayableTemplateViewNode = null;
            TreeWalker treeWalker = layoutView.createTreeWalker();
            // Explicitly step through all nodes in the document in order, starting at
            // the root node and find any potentially relevant root node.  If any
            // of these create more than one root node, then fail.
            // Can't just go through all relevant root nodes, as new nodes may be
            // exposed as a result of certain source nodes and these need to be
            // validated as well.
            treeWalker.setCurrentNode(layoutView.getDocument());
            // The walk starts after the document node itself, since nextNode moves past the
            // current node.
            for(Node currentNode = treeWalker.nextNode(); currentNode != null; currentNode = treeWalker.nextNode())
            {
              if(wamdr.isPotentialDisplayRoot(currentNode))
              {
                ONode displayableNode = ModelUtil.findOnlyDisplayableElement(currentNode, viewDocument);
                // A mapping whose source node or document does not match is treated as no
                // candidate rather than as a conflict.
                displayableNode = validateDisplayableNode(displayableNode, currentNode, viewDocument);
                if(displayableNode != null)
                {
                  // Candidates must form a single chain of ancestors. If A contains B the result
                  // becomes B; two unrelated candidates mean there is no single root.
                  if(displayableTemplateViewNode != null && displayableTemplateViewNode != displayableNode)
                  {
                    // Keep the deeper node when one contains the other
                    if(ModelQueryUtils.isAncestor(displayableTemplateViewNode, displayableNode))
                    {
                      displayableTemplateViewNode = displayableNode;
                    }
                    else if(!ModelQueryUtils.isAncestor(displayableNode, displayableTemplateViewNode))
                    {
                      // Two candidates in separate branches cannot both be shown, so the search
                      // gives up at once without finishing the walk.
                      return null;
                    }
                  }
                  else
                  {
                    displayableTemplateViewNode = displayableNode;
                  }
                }
              }
            }
            
            // When no candidate was found, null is returned without checking nesting.
            if (displayableTemplateViewNode == null || isValidSubtreeNesting(displayableTemplateViewNode))
            {
              return displayableTemplateViewNode;
            }
            return null;
          }
          finally
          {
            layoutView.releaseReadLock();
          }
        }
        else
        {
          return super.getLayoutRoot(layoutView, viewDocument);
        }
      }
      
      private ONode validateDisplayableNode(ONode displayableNode, Node sourceNode, OViewDocument viewDocument)
      {    
        if(displayableNode != null)
        {
          // Rejects a view node that was produced for a different source node, or that belongs to
          // another view document.
          if(displayableNode.getSourceNode() != sourceNode || displayableNode.getDocument() != viewDocument)
          {
            Assert.println("Incorrectly mapped source node " + sourceNode.getNodeName() + " to view node " + displayableNode.getQualifiedName());
            return null;
          }
        }        
        return displayableNode;
      }
      
      /**
       * Checks that the source node of displayableNode does not generate any
       * nodes in the siblings of displayableNode or of any of its ancestors,
       * up to the BODY element.
       */
      private boolean isValidSubtreeNesting(ONode displayableNode)
      {
        ONode bodyNode = ModelUtil.getAncestor(displayableNode, HtmlMetadataKeys.BODY_EL);
        // Also returns true when the node is outside any BODY element.
        if(bodyNode == null || bodyNode == displayableNode)
        {
          return true; // no enclosing body above displayableNode, nothing to check
        }
        Node displayableSourceNode = displayableNode.getSourceNode();
        ONode displayableSubtreeNode = displayableNode;
        ONode parent = displayableSubtreeNode.getParent();
        // Ends only at the BODY element, which is an ancestor and therefore reached on the way up.
        while(true)
        {
          int count = parent.getChildCount();
          for(int i = 0; i < count; i++)
          {
            ONode child = parent.getChildAt(i);
            if(child == displayableSubtreeNode)
              continue; // Don't explore the path child is exposing
            // Any node generated by the root's source outside its own branch would be lost if only
            // that branch were shown.
            if(ModelUtil.hasSubtreeGeneratedNodes(displayableSourceNode, child))
            {
              return false;
            }
          }
          if(parent == bodyNode)
          {
            return true;
          }
          displayableSubtreeNode = parent;
          parent = displayableSubtreeNode.getParent();
        }
      }

  }
  
}
