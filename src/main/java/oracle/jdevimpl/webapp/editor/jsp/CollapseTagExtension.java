package oracle.jdevimpl.webapp.editor.jsp;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.LinkedList;

import oracle.jdeveloper.layout.designer.layer.DefaultLayer;
import oracle.jdeveloper.layout.designer.layer.DefaultLayerRegion;
import oracle.jdeveloper.layout.designer.layer.LayerConstants;
import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.jsp.JspArb;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.html.OHTMLImageElement;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

import org.w3c.dom.Node;

/**
 * Everything has to do with the collapsing and expanding of tags.
 */
public class CollapseTagExtension
  implements EditorExtension 
{
  public CollapseTagExtension()
  {
    super();
  }
  
  public void initExtension (
    Editor   editor 
  )
  {
    // The layer and the region list are only created here, so no other method may run before
    // initExtension.
    m_WebAppEditor       = editor;
    m_ExpandCollapseLayer = new ExpandCollapseLayer();
    m_ExpandCollapseRegions = new LinkedList<ExpandCollapseRegion>();
    
    // register the layer
    m_WebAppEditor.getLayerManager().addLayer(m_ExpandCollapseLayer);
  }
  
  public void releaseExtension (Editor jspEditor)
  {      
  }
  
  // update m_ExpandCollapseRegions from current view document
  // must be called after the view document has been updated, but before the
  // next screen repainting -- so we are doing this from ExpandCollapseLayer.
  // designReflown() method
  private void updateExpandCollapseRegions() 
  {
    // Regions are rebuilt from scratch on every reflow, since icon bounds from an earlier layout
    // are stale.
    m_ExpandCollapseRegions.clear();

    // look for all 'OHTMLImageElement's with src="treecol.gif" or "treeex.gif"
    OViewDocument document = m_WebAppEditor.getViewDocument();
    NodeIterator iter = document.createNodeIterator(
                          document, new PlusMinusNodeFilter());
    // add all these nodes to m_ExpandCollapseRegions
    ONode plusMinusNode;
    for (plusMinusNode = iter.nextNode();
         plusMinusNode != null;
         plusMinusNode = iter.nextNode())
    {
      Rectangle iconBounds;
      iconBounds = m_WebAppEditor.getViewManager().getBounds(plusMinusNode);
      // add a region only when iconBounds isn't null;
      // this happens when the image is not shown on current view
      if (iconBounds != null)
        m_ExpandCollapseRegions.add(new ExpandCollapseRegion(plusMinusNode, 
                                                           iconBounds)); 
    }
    // Detaching releases the iterator once the walk is done; it is not used again.
    iter.detach();
  }
  
  
  /**
   * Toggles the expand/collapse state of the JSP tag (when it was clicked on). 
   */
  private void switchCollapseState(Node jspTagNode) 
  {
    // change the visible state of node and its children
    boolean visible = DesignTimeUtil.isNodeVisible(jspTagNode);
    DesignTimeUtil.setNodeVisible(m_WebAppEditor.getViewDocument(), jspTagNode, !visible);
  }
    
  /**
   * Matches by suffix only, so any path ending in either file name counts as a plus or minus icon.
   */
  private static boolean isPlusOrMinusImageNode (
    ONode viewNode
  )
  {
    if (!(viewNode instanceof OHTMLImageElement))
      return false; 
 
    String imgSrc = viewNode.getAttributeValue("src");
    if (imgSrc == null) 
      return false;

    // must be a "treecol.gif" or "treeex.gif" image
    if (imgSrc.endsWith("treecol.gif") ||
        imgSrc.endsWith("treeex.gif")) 
      return true; 
    else
      return false;
  }
  
  /**
   * A NodeFilter implementation to look for all '+' or '-' icons
   * for collapse/expand. 
   */
  private static class PlusMinusNodeFilter 
    implements NodeFilter
  {
    public short acceptNode(
      ONode node
    )
    {
      // 1 accepts the node, 3 skips it
      if (CollapseTagExtension.isPlusOrMinusImageNode(node))
      {
        // Returning 1 accepts the image node so the iterator yields it.
        return 1;
      }      
      // Returning 3 skips this node but still walks its children, so icons nested anywhere are
      // found.
      return 3;
    }
  }
  
  
  private class ExpandCollapseRegion 
    extends DefaultLayerRegion
  {
    private final ONode m_PlusMinusIconNode;
    
    private ExpandCollapseRegion(
      ONode plusMinusIconNode,
      Rectangle iconBounds
    )
    {
      // Regions are built against the editor's layer manager, so this inner class needs the outer
      // instance to be initialised.
      super(m_WebAppEditor.getLayerManager(), 
            JspArb.getString(224));
        
      m_PlusMinusIconNode = plusMinusIconNode;
      setBounds(iconBounds);
    }    
    
    public boolean sendMouseEvents()
    {
      return true;
    }
    
    public void mouseClicked(
      MouseEvent   e
    )
    {
      // The toggle acts on the source node behind the icon, not on the view image itself.
      switchCollapseState(m_PlusMinusIconNode.getSourceNode());
      // Consuming the click stops other layers from also handling it as a selection.
      e.consume();
    }
    
    public boolean shouldSetDefaultCursor()
    {
      return true;
    }
    
    public void mouseExited(
      MouseEvent   e
    )
    {
      e.consume();         
    }

    public boolean sendMouseMotionEvents()
    {
      return true;
    }

    public void mouseMoved(
      MouseEvent   e
    )
    {
      e.consume();  
    }
  }
  
  private class ExpandCollapseLayer 
    extends DefaultLayer
  {
    private ExpandCollapseLayer ()
    {
      super("design.collapse-expand", 
            LayerConstants.EXPAND_COLLAPSE_TAG_LAYER_INDEX);
        
      setActive (true);
      setEnabled (true);
    }
    
    public Rectangle getBounds()
    {
      // The layer covers the whole designer area; hit testing is left to the individual regions.
      return new Rectangle(getLayerManager().getDesignerSize());
    }
                
    public LayerMouseRegion[] getActiveRegions()
    {
      // Returns a snapshot array, so a rebuild during a reflow does not change regions already
      // handed out.
      return m_ExpandCollapseRegions.toArray(
               new ExpandCollapseRegion[m_ExpandCollapseRegions.size()]);
    }
    
    public void designReflown()
    {
      // Runs after the view document is reflown but before the next repaint, so the regions match
      // what is drawn.
      updateExpandCollapseRegions();      
    }
  }

  
  private Editor m_WebAppEditor;
  private ExpandCollapseLayer m_ExpandCollapseLayer;
  private Collection<ExpandCollapseRegion> m_ExpandCollapseRegions;
}
