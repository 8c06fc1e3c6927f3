package oracle.jdevimpl.webapp.editor.extensions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import oracle.jdeveloper.layout.designer.layer.DefaultLayer;
import oracle.jdeveloper.layout.designer.layer.DefaultLayerRegion;
import oracle.jdeveloper.layout.designer.layer.LayerConstants;
import oracle.jdeveloper.layout.designer.layer.LayerManager;
import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.events.DocumentAdapter;
import oracle.jdevimpl.webapp.model.events.EditEvent;
import oracle.jdevimpl.webapp.model.events.LoadEvent;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.TreeWalker;

/**
 * EditorExtension taking care of highlighting the "read-only" regions of the
 * document.
 */
public class ReadOnlyFeedbackEditorExtension implements EditorExtension
{
  /**
   * The z-value of the read-only shade layer.
   */
  private static float READ_ONLY_LAYER_ZINDEX = LayerConstants.increment(LayerConstants.SELECTION_LAYER_INDEX);
  /**
   * Paint order is kept apart from the layer's z-value, so this layer can paint at its own depth
   * while its stacking against other layers still follows READ_ONLY_LAYER_ZINDEX.
   */
  private static float READ_ONLY_LAYER_PAINT_ZINDEX = LayerConstants.increment(1.0f);
  private static String READ_ONLY_LAYER_ID       = "readon-only-feedback";
  
  /** The color used to shade areas. Non-opaque black color. */
  private final static Color TRANSPARENCY_COLOR;
  static
  {
    // 35% alpha on black: the alpha float is 35 / 100 = 0.35, so the shade darkens read-only areas
    // without hiding them.
    final float TRANSPARENCY_PCT = 35.0f;
    final float TRANSPARENCY     = TRANSPARENCY_PCT / 100f;
    
    final Color baseColor = Color.black;
    // Only the RGB parts of the base color are reused; the alpha comes from TRANSPARENCY, so
    // switching the base color keeps the same see-through level.
    final float[] rgb = baseColor.getRGBComponents(new float[4]);
    
    TRANSPARENCY_COLOR = new Color(rgb[0], rgb[1], rgb[2], TRANSPARENCY);
  }

  
  //
  // INSTANCE MEMBERS
  //
  private Editor           m_Editor;
  private DocumentAdapter  m_DocumentListener;
  private ReadOnlyFeedbackLayer m_ReadOnlyFeedbackLayer;
  /** "Scene graph" describing rectangles of not-editable areas. */
  private Shape m_NonEditableRegionsShape;
  /**
   * Cached bounds of the editable regions; null means "not computed yet" and is also the value
   * when no region has bounds.
   */
  private Shape[] m_EditableRegionsShapes;
  /** Set of nodes belonging to editable sub-elements. */
  private Collection<ONode> m_EditableRegionNodes;

  
  //
  // OVERRIDDEN METHODS
  //
  
  public void initExtension(Editor editor)
  {
    m_Editor  = editor;

    m_DocumentListener = new LocalNodesListener();
    // The listener must be registered before the layer first paints, or cached regions would
    // outlive a load or edit.
    m_Editor.getViewDocument().addDocumentListener(m_DocumentListener);
    
    m_ReadOnlyFeedbackLayer = new ReadOnlyFeedbackLayer();
    m_Editor.getLayerManager().addLayer(m_ReadOnlyFeedbackLayer);
  }

  public void releaseExtension(Editor editor)
  {
    // The view document may already be gone on release; the listener is only removed when it still
    // exists.
    if(editor.getViewDocument()!=null){
      editor.getViewDocument().removeDocumentListener(m_DocumentListener);
    }    
  }
  
  
  //
  // PROTECTED METHODS
  //
  
  /** 
   * Individual editors can decide to in/validate this kind of feedback.
   * 
   * Default implementation is:
   * 
   * <ol>
   *   <li>If the document is read-only, then this feedback is not shown.
   *   <li>If the document does not have nodes shaded in the view, then we
   *       don't show it either.
   *   <li>Finally, if the first shaded element is not actually displayed,
   *       then we prefer not show it either.
   * </ol>
   * 
   * @param model
   * @return true if we should compute regions of not editable areas from
   * the contents of the document, false otherwise.
   */
  protected boolean shouldScanDocument(LayoutXmlView model)
  {
    if(model.isReadOnly()){
      return false;
    }
    
    final WebAppMetadataResolver mdResolver = model.getWebAppMetadataResolver();
    
    // Find the first element with shaded content.
    TreeWalker treeWalker = model.createTreeWalker();
    treeWalker.setCurrentNode(model.getDocument());

    // The walk stops at the first shaded element, so later shaded elements never change the
    // result.
    for(Node currentNode = treeWalker.nextNode(); currentNode!=null; currentNode=treeWalker.nextNode()){
      if(   currentNode.getNodeType()==Node.ELEMENT_NODE
         && mdResolver.getShadeContent(currentNode))
      {
        // The feedback is only shown when the shaded element is displayed.
        return m_Editor.getViewManager().isSourceNodeDisplayed(currentNode);
      }    
    } // end 
    
    // No shaded element found.
    return false;
  } // end shouldScanDocument

  
  
  /**
   * @param model the xml view source of the view in the editor.
   * @param viewDocument to compute view nodes from.
   * @return list of ONode nodes.
   */
  protected Collection<ONode> collectNotShadedViewNodes(LayoutXmlView model, OViewDocument viewDocument)
  {
    final ViewManager viewManager = m_Editor.getViewManager();
    
    final WebAppMetadataResolver mdResolver = model.getWebAppMetadataResolver();
    
    final Collection<ONode> list = new LinkedList<ONode>();

    //
    // Find all elements having a shaded content attribute. Provided they are
    // visible in the view, then we highlight capture area.
    //
    TreeWalker treeWalker = model.createTreeWalker();
    treeWalker.setCurrentNode(model.getDocument());

    for(Node currentNode = treeWalker.nextNode(); currentNode!=null; currentNode=treeWalker.nextNode()){

      // Only children of elements that are shaded and displayed count, and each child must itself
      // be displayed and not shaded.
      if (currentNode.getNodeType() == Node.ELEMENT_NODE &&
          mdResolver.getShadeContent(currentNode) &&
          viewManager.isSourceNodeDisplayed(currentNode))
      {
        // Capture children of the shaded element so we know which nodes are not
        // shaded. These are the ones we put in the visual collection.
        for(Node child = currentNode.getFirstChild(); child!=null; child=child.getNextSibling()){
          if (   viewManager.isSourceNodeDisplayed(child)
              && !mdResolver.getShadeContent(child))
          {
            // The view document can give one view node or a list of them per source node; any
            // other result, null included, is skipped.
            Object generated = viewDocument.getViewNodesFromSourceNode(child);
            
            if(generated instanceof ONode){
              list.add((ONode)generated);
            }
            else if(generated instanceof List){
              list.addAll((List<ONode>)generated); 
            }
          }
        }
      }
    } // end for each currentNode 
    
    return list;
  }

  /** By default, the non-editable areas are shaded. */
  protected boolean shadeNonEditableArea()
  {
    return true;
  }
  
  /** By default, the editable areas are not outlined. */
  protected boolean outlineEditableArea()
  {
    return false;
  }
  
  
  //
  // PRIVATE METHODS
  //
  
  private Collection<ONode> getEditableRegionNodes()
  {
    // Null means "compute on next use". An empty list means "known empty", which keeps the layer
    // disabled without scanning again.
    if(   m_EditableRegionNodes==null  )
    {
      final LayoutXmlView view = m_Editor.getXmlViewContext().getXmlView();
      // The read lock guards the document walk; it is released in the finally block even if the
      // scan throws.
      view.acquireReadLock();
      try {
        // Defaults to empty first, so a scan that is refused or has no view document still leaves
        // a non-null, "known empty" result.
        m_EditableRegionNodes = Collections.emptyList();
        if(shouldScanDocument(view)){
          
          final OViewDocument viewDocument = m_Editor.getViewDocument(); 
          if(viewDocument!=null){
            m_EditableRegionNodes = collectNotShadedViewNodes(view, viewDocument);
          }
        }
      }
      finally
      {
        view.releaseReadLock();
      }
    }
    
    return m_EditableRegionNodes;
  }
  
  
  /**
   * Computes the collection of rectangles describing where the non-editable (read-only)
   * areas are.
   */
  private Shape getNonEditableShape()
  {
    if(m_NonEditableRegionsShape==null){
      
      final Shape[] shapes = getEditableShapes();
      
      if(shapes!=null && shapes.length>0){
      
        final ViewManager viewManager = m_Editor.getViewManager();
        final Dimension docSize = viewManager.getDocumentDimension();
        // With an empty document area there is nothing to shade; null is returned without caching,
        // so the shape is tried again on the next paint.
        if( docSize.width<1 || docSize.height<1){
          return null;
        }
        
        // Add the bounds of the entire document; even-odd winding cuts the
        // editable regions out of it
        final GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, shapes.length+1);
        // Even-odd winding turns each editable bound added below into a hole. Two editable bounds
        // that overlap cancel each other out, so their overlap is shaded again.
        path.append(new Rectangle(docSize), true);
    
        // Clear all active regions
        for(Shape shape : shapes){
          final Rectangle bounds = shape.getBounds();
          if(bounds!=null){
            // Only bounding rectangles are cut out, so an editable region that is not rectangular
            // leaves its whole bounding box unshaded.
            path.append(bounds, false);
          }
        }
        
        m_NonEditableRegionsShape = path;
      }
    }
    
    return m_NonEditableRegionsShape;
  } // end getNonEditableShape
  
  
  
  private Shape[] getEditableShapes()
  {
    if(m_EditableRegionsShapes==null){
      final Collection<ONode> regions = getEditableRegionNodes();
      
      // An empty or missing region collection leaves the cache null, so this check runs again on
      // every call.
      if(   regions!=null && !regions.isEmpty() ){
      
        final ViewManager viewManager = m_Editor.getViewManager();
        final Dimension docSize = viewManager.getDocumentDimension();
        if( docSize.width<1 || docSize.height<1){
          return null;
        }

        final LinkedList<Shape> shapes = new LinkedList<Shape>();
        
        // Collect the bounds of all editable regions
        for(ONode editableRegionViewNode : regions){
          final Shape shape = viewManager.getAbsBounds(editableRegionViewNode);
          if(shape!=null){
            shapes.add(shape);
          } 
        }

        if(shapes.size()>0){        
          // Cached only when at least one node had bounds; otherwise null is returned and the next
          // call tries again.
          m_EditableRegionsShapes = shapes.toArray(new Shape[shapes.size()]);
        }
      } // end if non empty collection
    }
    
    return m_EditableRegionsShapes;
  } // end getEditableShapes

  private void shadeNonEditableRegions(Graphics2D g)
  {
    final Shape shape = getNonEditableShape();
    if(shape!=null){

      // The original color is restored at the end, so the shared Graphics object is left as it was
      // for later painters.
      final Color origColor = g.getColor();
    
      if(shadeNonEditableArea()){
        g.setColor(TRANSPARENCY_COLOR);
        g.fill(shape);
      }

      if(outlineEditableArea()){
        final Shape[] editableShapes = getEditableShapes();
        if(editableShapes!=null){
          g.setColor(VisualOptions.DEFAULT_RO_REGION_OUTLINE_COLOR);
          for(Shape editableShape : editableShapes){
            g.draw(editableShape);
          }
        }
      }
          
      g.setColor(origColor);
    }
  }
  
  /**
   * Passing false stores "known empty", which turns the feedback off during a load or edit.
   * Passing true clears the cache so the next use scans the document again.
   */
  private void resetShapes(boolean nullifyNodes)
  {
    
    if(nullifyNodes){
      m_EditableRegionNodes       = null;
    }
    else {
      m_EditableRegionNodes       = Collections.emptyList();
    }
    
    m_NonEditableRegionsShape = null;
    m_EditableRegionsShapes   = null;
  }
  
  
  //
  // INNER CLASSES
  //
  
  /** Listens to document loads and edits to reset the cached regions. */
  private class LocalNodesListener extends DocumentAdapter
  {
    public void loadPerformed(LoadEvent evt)
    {
      // A load start turns the feedback off until regions are scanned again; other load types
      // leave the cache as it is.
      if (evt.isBeginLoad())
      {
        // Disable the feedback while loading
        resetShapes(false);
      }
      else if(evt.getLoadType()==3){
        // Recompute the regions on next use
        resetShapes(true);     
      }
    } // end loadPerformed

    public void editPerformed(EditEvent editEvent)
    {
      // Between the start and end of an edit, the "known empty" value keeps the layer disabled so
      // it does not paint stale regions.
      if (editEvent.isBeginEdit())
      {
        // Disable the feedback during the edit process
        resetShapes(false);
      }
      else if (editEvent.isEndEdit() || editEvent.isCancelEdit())
      {
        // Recompute the regions on next use
        resetShapes(true);
      }
    } 
    
  }

  /**
   * Layer shading the non-editable regions of the document.
   */
  private class ReadOnlyFeedbackLayer extends DefaultLayer
  {
    // ATTRIBUTES

    private ReadOnlyRegion  m_ReadOnlyRegion;

    // CONSTRUCTORS
    public ReadOnlyFeedbackLayer()
    {
      super(READ_ONLY_LAYER_ID, READ_ONLY_LAYER_ZINDEX);
      setActive(true);
    }

    public boolean isEnabled()
    {
      // This may run the document scan under a read lock the first time it is called after a
      // reset.
      return !getEditableRegionNodes().isEmpty();
    }
    
    // DefaultLayer overrides
    public float getPaintZIndex()
    {
      return READ_ONLY_LAYER_PAINT_ZINDEX;
    }

    public void installLayer(LayerManager layerManager)
    {
      super.installLayer(layerManager);
      m_ReadOnlyRegion = new ReadOnlyRegion(layerManager, null);
    }

    public Rectangle getBounds()
    {
      return new Rectangle(getLayerManager().getDesignerSize());
    }

    protected void defaultPaintLayer(Component c, Graphics g, Rectangle bounds)
    {
      shadeNonEditableRegions((Graphics2D)g);
    }

    public LayerMouseRegion[] getActiveRegions()
    {
      if(m_ReadOnlyRegion!=null){
        return new LayerMouseRegion[]{ m_ReadOnlyRegion };
      }
      return super.getActiveRegions();
    } // end getActiveRegions

    /**
     * After reflow the cached node set stays valid but the geometry changes, so only the shape
     * caches are dropped.
     */
    public void designReflown()
    {
      // reset cached shapes
      m_NonEditableRegionsShape = null;
      m_EditableRegionsShapes   = null;

      // Update region bounds
      m_ReadOnlyRegion.setBounds(getBounds());
    }

    //
    // INNER CLASSES
    //
    /**
     * Region covering the non-editable areas of the document.
     */
    private class ReadOnlyRegion extends DefaultLayerRegion
    {
      public ReadOnlyRegion(LayerManager layerManager, String label)
      {
        super(layerManager, label);
      }

      /**
       * Hit testing against the non-editable shape.
       */ 
      @Deprecated
      public boolean inside(int X, int Y)
      {
        final Shape readOnlyShape = getNonEditableShape();
        if(readOnlyShape!=null){
          // Hit testing uses the same shape as painting, so a hit lands only on shaded areas,
          // never on the holes cut out for editable regions.
          return readOnlyShape.contains(X,Y);
        }
        
        return false;
      }

      protected boolean shouldSetDefaultCursor()
      {
        return true;
      }

    } // end inner class ReadOnlyRegion
    
  }
}
