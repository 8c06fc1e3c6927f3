package oracle.jdevimpl.webapp.editor.subnodes;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Set;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.jdeveloper.layout.designer.layer.DefaultLayer;
import oracle.jdeveloper.layout.designer.layer.DefaultLayerRegion;
import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;

/**
 * Adds a full-document layer to the layout editor. Clicking outside the shown sub-node's bounds
 * shows the content again. It also re-roots the view when selection or DOM changes move outside
 * the current sub-node.
 */
public class SubNodeEditingExtension implements EditorExtension
{
  public void initExtension(Editor editor)
  {
    // _editor must be set before the listener, layer and region are created, because all of them
    // read it.
    _editor = editor; 

    //  hook up a listener to get xml model events for both the
    //  displayed view and non-displayed views

    _editor.getXmlViewContext().getGui().addModelListener( _mSubNodeListener );

    // The region has to exist before the layer becomes active, since getActiveRegion returns it.
    _mSubNodeLayerRegion = new SubNodeLayerRegion();

    _mSubNodeLayer.setActive( true );
    _editor.getLayerManager().addLayer( _mSubNodeLayer );  
  }


  public void releaseExtension(Editor editor)
  {
    // getGui(false) returns null when no GUI exists. This avoids creating a GUI just to remove the
    // listener.
    XmlGui currentXmlGui = editor.getXmlViewContext().getGui(false);
    if ( currentXmlGui != null )
    {
      currentXmlGui.removeModelListener( _mSubNodeListener );      
    }
  }


  /**
   * Returns the overlay region only while a sub-node is set and not zoomed in. Otherwise it
   * returns null, which disables the layer.
   */
  private LayerMouseRegion getActiveRegion()
  {
    // Instead of getting the shown xml view, we're going to get the current xml view so we always use the
    // most recent subnode.
    LayoutXmlView lview = (LayoutXmlView) _editor.getXmlViewContext().getXmlView();

    SubNodeInfo subNodeInfo = lview.getSubNodeInfo();
    if ( subNodeInfo != null && !subNodeInfo.isZoomedIn() )
    {

        Node currentSubNode = subNodeInfo.getSubNode();
        if ( currentSubNode != null )
        {
            Node shownNode = null;
            if ( _editor.getViewManager().getShownContent() != null  )
            {
                shownNode = _editor.getViewManager().getShownContent().getSourceNode();
            }

            return _mSubNodeLayerRegion;  
        }
    }

    return null;
  }


  /**
   * Layer weight is 999.0f. Every layer callback goes through getActiveRegion, so an inactive
   * sub-node gives empty bounds and no regions.
   */
  private DefaultLayer _mSubNodeLayer = new DefaultLayer( "foo", 
                                                          999.0f )
  {
    public Rectangle getBounds()
    {
      LayerMouseRegion region = getActiveRegion();
      if ( region != null )
      {
        return new Rectangle( region );
      }
      else
      {
        // An empty rectangle means the layer covers nothing while no sub-node is active.
        return new Rectangle();
      }
    }


    public boolean isEnabled()
    {
      LayerMouseRegion region = getActiveRegion();
      return ( region != null );
    }


    public void designReflown()
    {
      LayerMouseRegion region = getActiveRegion();
      if ( region != null )
      {   
        // make sure the region is still the whole doc
        region.setSize(
          SubNodeEditingExtension.this._editor.getViewManager().getDocumentDimension());
      }
    }


    public LayerMouseRegion[] getActiveRegions()
    {
      LayerMouseRegion region = getActiveRegion();
      if ( region != null )
      {
        return new LayerMouseRegion[] { region };
      }
      else
      {
        return super.getActiveRegions();
      }
    }


    private LayerMouseRegion getActiveRegion()
    {

        return SubNodeEditingExtension.this.getActiveRegion();
    }

  };


  private class SubNodeLayerRegion
    extends DefaultLayerRegion
  {
    SubNodeLayerRegion()
    {
      super( _editor.getLayerManager(), HtmlArb.getString( 281 ) );
    }


    /**
     * Clicks inside the shown content fall through to that content. Only the surrounding area
     * belongs to this region.
     */
    public boolean contains( 
      int x, 
      int y )
    {
      Rectangle rgn = getShownContentBounds();

      if ( rgn.contains( x, y ) )
      {
        //  points inside the displayed node bounds belong to the displayed content
        return false;
      }

      //  if the point is outside the displayed node bounds, we know that it
      //  isn't inside ANY of the displayed node's children and we can go to
      //  super().
      return super.contains( x, y );
    }


    protected boolean invokeActionsOnClick( MouseEvent event )
    {
      Rectangle rgn = getShownContentBounds();

      if ( rgn.contains( event.getPoint() ) )
      {
        return false;
      }
      else
      {
        return super.invokeActionsOnClick( event );
      }
    }


    /**
     * The no-argument overload always asks for actions on click. The MouseEvent overload filters
     * by position.
     */
    protected boolean invokeActionsOnClick()
    {
      return true;
    }


    protected void invokeActions( MouseEvent e )
    {
      LayoutXmlView view = (LayoutXmlView) _editor.getXmlViewContext().getXmlView();
      // The document is read under the view's read lock. The finally block releases the lock even
      // if showContent throws.
      view.acquireReadLock();
      try
      {
        // Showing the whole document leaves the sub-node view and returns to the full page.
        SubNodeUtils.showContent( view.getDocument(), view );
      }
      finally
      {
        view.releaseReadLock();
      }
    }

  }


  /**
   * Falls back to the whole document dimension when there is no shown content or it has no bounds.
   * Negative x or y is clamped to 0, so the rectangle stays inside the document.
   */
  private Rectangle getShownContentBounds()
  {
    ONode shownContent = _editor.getViewManager().getShownContent();

    if ( shownContent == null )
    {
      return new Rectangle( _editor.getViewManager().getDocumentDimension() );
    }

    Rectangle bounds = _editor.getViewManager().getBounds( shownContent );
    if ( bounds == null )
    {
      return new Rectangle( _editor.getViewManager().getDocumentDimension() );
    }

    if ( bounds.x < 0 )
    {
      bounds.x = 0;
    }
    if ( bounds.y < 0 )
    {
      bounds.y = 0;
    }

    return bounds;
  }


  //  XML model listener that listens to model changes
  //  and automatically rolls up the view
  private XmlModelAdapter _mSubNodeListener = new XmlModelAdapter()
  {

    public void modelChanged(XmlModelEvent event)
    {        
      LayoutXmlView lview = (LayoutXmlView) _editor.getXmlViewContext().getXmlView();
      // Only DOM structure changes and selection changes can require re-rooting. Other events are
      // ignored.
      if ( event.isDomStructureChanged() || event.isSelectionChanged() )
      {
        boolean subNodeRemoved = false;
        Node currentSubNode = lview.getSubNodeInfo() == null ? 
                                            null : lview.getSubNodeInfo().getSubNode();
        // With no sub-node info, the shown content's source node is treated as the current
        // sub-node.
        if ( currentSubNode == null && _editor.getViewManager().getShownContent() != null )
        {
          currentSubNode =  _editor.getViewManager().getShownContent().getSourceNode();
        }


        if ( currentSubNode != null  )
        {
          //  determine if the subnode is in the Doc hierarchy
          subNodeRemoved = !DomUtils.isInDocumentHierarchy(currentSubNode);
        }
        
        if ( event.matchesFlags( 192 ) )
        {
          XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection( lview.getSelection() );

          // Only scan for subnode ancestry when there is a single selection
          Node newSelectedNode = null;  // the new subnode to show (if any)
          boolean resetToNullSubnode = false; // reset to null subnode?

          // With zero or multiple selected nodes, newSelectedNode stays null. Only a removed
          // sub-node can then trigger showContent.
          if ( selState.nodes != null && selState.nodes.size() == 1 )
          {
            TreeTraversal t = lview.getTreeTraversal();
            
            Node selectedNode = (Node) selState.nodes.get( 0 );

            if ( currentSubNode == null || subNodeRemoved )
            {
              //  Find the subnode enclosing the selected node, if any.
              newSelectedNode = findEnclosingSubNodeEditable( selectedNode );
              // set to "entire page" if no new candidate
              if ( newSelectedNode == null )
              {
                // With no enclosing candidate, the view falls back to the whole document.
                newSelectedNode = lview.getDocument();
              }
            }
            else // currentSubNode != null && !subNodeRemoved )
            {

              // if the selected node was added and it was a direct child of the
              // currentsubnode, and the currentsubnode is display root,
              // and the newly selected node is a UI component (like a header)
              // then we're about to take over a display root where we know
              // that the subnode is a layout component, which is bad.
              // so...we should not try to findEnclosingSubNodeEditable
              // because that will consider the currentsubnode. in that case,
              // set resetToNullSubnode flag so that we don;t try to claim 
              // that node as a subnode
           
              // if the selected node lies outside the current subnode
              if (  selectedNode != currentSubNode && 
                    !DomUtils.isDescendant( t, selectedNode, currentSubNode ) )
              {
                //  find the subnode enclosing the new selection
                newSelectedNode = findEnclosingSubNodeEditable( selectedNode );

                //  if valid subnode wasn't found for the selected node:
                if ( newSelectedNode == null )
                {
                    //if its an add and a FRF component, and subnode is display root.
                    if (!lview.getWebAppMetadataResolver().isSubNodeEditable(currentSubNode) &&
                            !lview.getWebAppMetadataResolver().isContainerEditable(currentSubNode, null))
                    {
                      NodeChangeDetails details = event.getNodeChangeDetails();

                      if (details != null && details != NodeChangeDetails.NO_DETAILS_AVAILABLE)
                      {
                          Set addedNodes = event.getNodeChangeDetails().getAddedNodes();

                          if ( addedNodes != null   )
                          {
                        
                              if ( addedNodes.contains(selectedNode) &&
                                   lview.getWebAppMetadataResolver().isFacesUIComponent( selectedNode ) )
                              {
                              //  special exemption case set flag
                              resetToNullSubnode = true;
                              }
                          }
                      }
                    }
                    else
                    {
                        // we will set the new subnode to null but this flag ensures
                        // that we don't set it to null if Shown Node is already null
                        resetToNullSubnode = true;
                    }
                }
              }
              else // if selected node is currentsubnode or a descendant
              {

                //  find valid subnode for new selection
                newSelectedNode = findEnclosingSubNodeEditable( selectedNode );

              }
            }
          }//endif: selected nodes collection != null and size == 1

          // A removed sub-node always forces a re-root, even to a null newSelectedNode.
          if ( subNodeRemoved )
          {
            //  if the subnode has been removed set the new subnode
            //  and re-root
            SubNodeUtils.showContent(
              newSelectedNode, lview );

          }
          else if ( currentSubNode != newSelectedNode && ( newSelectedNode != null || resetToNullSubnode )  )

          {
            // only do this if the newSelectedNode is being added
            // or if its null
            // don't switch display roots, selections would get mixed up
            // adding secondary content to document doesnt change the subnode.
            if (newSelectedNode == null || _editor.getViewManager().getSourceNodeShape(newSelectedNode) == null)
            {
                // Re-roots only when the target has no shape in the current view. A target that is
                // already visible keeps the current root, so selections do not get mixed up.
                SubNodeUtils.showContent(
                  newSelectedNode == null ? lview.getDocument() : newSelectedNode, lview );
            }

          }
        }
      }
    }

    // Walks up from node to the nearest ancestor, or node itself, that is sub-node editable or a
    // potential display root. The walk stops before the current sub-node, and only when that
    // sub-node has a shape in the view. Returns null if nothing is found.
    private Node findEnclosingSubNodeEditable( Node node )
    {
      LayoutXmlView lview = (LayoutXmlView) _editor.getXmlViewContext().getXmlView();
      
      TreeTraversal t = lview.getTreeTraversal();
      
      WebAppMetadataResolver resolver = lview.getWebAppMetadataResolver();
      
      //  If currentSubNode is null, setting nodeToStop to null will cause the while loop
      //  to iterate all the way to the root of the document to locate the closest enclosing
      //  node for node.
      Node nodeToStop = null;

      if ( lview.getSubNodeInfo() != null )
      {
        nodeToStop = lview.getSubNodeInfo().getSubNode();

        //  If the current subnode isn't shown in the view, don't attempt to find an ancestor
        //  of node that is the subnode as we don't know where this node came from.

        if ( nodeToStop != null )
        {
          Object obj  = _editor.getViewManager().getSourceNodeShape(nodeToStop);
          if ( obj == null )
            nodeToStop = null;
        }
      }


      //  If node is the same as currentsubnode, then don't iterate; t.getParentNode( node ) == currentsubnode
      //  which is not valid to return.
      if ( node == nodeToStop )
        return null;

      while ( node != null && node != nodeToStop )
      {
        if (  resolver.isSubNodeEditable( node ) ||
              resolver.isPotentialDisplayRoot(node) )
        {
          return node;
        }
        else
        {
          node = t.getParentNode( node );
        }
      }

      return null;
    }

  };  //  end , _mSubNodeListener


  private DefaultLayerRegion _mSubNodeLayerRegion;

  private Editor _editor;

}
