package oracle.jdevimpl.webapp.common;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.jdeveloper.layout.designer.layer.DefaultLayer;
import oracle.jdeveloper.layout.designer.layer.DefaultLayerRegion;
import oracle.jdeveloper.layout.designer.layer.LayerConstants;
import oracle.jdeveloper.layout.designer.layer.LayerManager;
import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.metadata.MetadataItemNames;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is the selection state direct manipulation extension for the 
 * visual editor. It adds a layer that provides locations where users are 
 * meant to be able to directly interact with the component (such as
 * selecting a column in a table so the attributes for that column
 * are editable from the Property Inspector) or disclose/hide a hidden
 * component (such as a context menu or a dialog).
 * It is implemented with 
 * {@link oracle.jdeveloper.layout.designer.layer.Layer} and 
 * {@link oracle.jdeveloper.layout.designer.layer.LayerRegion}
 */
public class SelectStateEditingExtension
                      implements EditorExtension
{
  public SelectStateEditingExtension() 
  {
    super();
  }
 
  /**
   * Called when the extension added to the editor.
   * @param editor editor this extension was added to
   */
   @Override
  public void initExtension(Editor editor)
  {
    _editor = editor;
    LayerManager layerManager = _editor.getLayerManager();
    // The layer is created with the extension, so adding it here installs it and triggers the
    // first collection of direct manipulation nodes.
    layerManager.addLayer(_directManipulationLayer);
  }

  /**
   * Called when the extension is released from its editor.
   * @param editor editor this extension was added to
   */
   @Override
  public void releaseExtension(Editor editor)
  {
    // After release the layer reference is dropped, so this instance cannot be initialised again
    // with a new layer.
    editor.getLayerManager().removeLayer(_directManipulationLayer);
    _editor = null;
    _directManipulationLayer = null;
    _dMNodes.clear();
    _dMRegions.clear();
  }

  private LayoutXmlView getModel()
  {
    return _editor.getXmlViewContext().getXmlView();
  }

  private void addRegionForDMNode(AbstractModel model, Node node)
  {
    WebAppMetadataResolver resolver =
                     (WebAppMetadataResolver)model.getXmlMetadataResolver();
    // Get the XmlKey for this node
    XmlKey key = resolver.getNodeXmlKey(node);
    // Get the dynamic UI child's type
    QualifiedName chqn = resolver.getDynamicUIChildType(node, key);
    // Discover if we are working with a Show or Select action
    MetadataEvaluator eval = resolver.getMetadataEvaluator();
    String attr = (String) eval.getMetadataItem(key, MetadataItemNames.DYNAMICUI_ACTION_NODE_ATTR_NAME, node);
    // If an disclousurecontrolid is found in the metadata, this is a "show" action 
    String disclosureId = (String) eval.getMetadataItem(key, MetadataItemNames.DYNAMICUI_ACTION_DISCLOSURE_CONTROL_ID, node);
    if (disclosureId != null) 
    {
      // Get the current model
      LayoutXmlView lView = getModel();

      // Get the view node of the disclosure control
      ONode disclosureControl = findDisclosureControl(node, disclosureId);
      // Without a rendered disclosure control or its layout bounds, no region is added for this
      // node.
      if (disclosureControl == null) 
      {
          return;
      }
      
      Rectangle bounds = _editor.getViewManager().getLayoutBounds(disclosureControl);
      if (bounds == null) 
      {
        return;
      }
      
      boolean disclosed;
      String val = lView.getDesignTimeAttrValue(node, attr);
      if (val == null)
      {
        val = ((Element)node).getAttribute(attr);
      }
      // A missing or empty attribute counts as disclosed, so only an explicit value other than
      // "true" makes the region offer to disclose the node.
      disclosed = ((val == null) || (val.length()==0) || 
                              "true".equals(val)); // NOI18N
      DMNodeRegion rgn = new DiscloseDMNodeRegion(node, 
                                                (Area) new Area(bounds), 
                                                !disclosed, 
                                                resolver.getShortDisplayName(key));
      rgn.setBounds(bounds);
      _dMRegions.add(rgn);
      return;
    }
    
    // We have a selection action
    // Add a region for each child of the dynamic UI type that is not selected
    LayoutXmlView lView = getModel();
    boolean noneSelected = true;
    DMNodeRegion firstRegion = null;
    boolean nodeAlreadySelected = false;
    for ( Node ch = node.getFirstChild(); (ch != null); 
          ch = ch.getNextSibling() )
    {
      if (ch.getNodeType() != Node.ELEMENT_NODE)
        continue;
      QualifiedName qn = QualifiedName.getQualifiedName( 
                                              ch.getNamespaceURI(), 
                                              ch.getLocalName());
      if (qn.equals(chqn) == false) 
      {
        continue;          
      }
      boolean selected = false;
      String val = lView.getDesignTimeAttrValue(ch, attr);
      // The source attribute is read only when no design-time value exists, so a design-time value
      // other than "true" overrides a "true" in the source.
      boolean checkSrc = (val == null);
      // Only the first child found selected is treated as selected; once one is found, every later
      // matching child gets a select region even if its attribute also reads "true".
      if (!nodeAlreadySelected)
      {
        selected = ((val != null) && 
                                      "true".equals(val)); // NOI18N
        if (!selected && checkSrc)
        {
          val = ((Element)ch).getAttribute(attr);
          selected = ((val != null) && "true".equals(val)); // NOI18N
        }
      }
      if (selected) 
      {
        nodeAlreadySelected = true;
        noneSelected = false;
      }
      else
      {
        // A child with no rendered area gets no region and cannot become firstRegion.
        Area selarea = (Area) 
                    _editor.getViewManager().getSourceNodeArea(ch);
        if (selarea == null)
        {
          continue;
        }

        DMNodeRegion rgn = 
                         new SelectDMNodeRegion(ch, selarea, 
                           resolver.getLongDisplayName(ch));

        Rectangle rr = selarea.getBounds();
        rgn.setBounds(rr);
        _dMRegions.add(rgn);
        if (firstRegion == null)
          firstRegion = rgn;
      }
    }
    // When no child is marked selected, the first candidate's region is dropped, so the first
    // matching child acts as the implicitly shown one and gets no select overlay.
    if (noneSelected && (firstRegion != null))
    {
      _dMRegions.remove(firstRegion);
    }
  }

  
  private ONode findDisclosureControl(Node node, final String disclosureControlId) 
  {
    // First, get Overlord view document
    OViewDocument viewDoc = _editor.getViewDocument();
    // Get view-node equivalent to this source node
    Object viewNodes = viewDoc.getViewNodesFromSourceNode(node);

    // The view mapping may return a single node or a list; with a list only the first view node is
    // searched.
    if (viewNodes instanceof List) {
        // Find first view node 
      viewNodes = ((List) viewNodes).get(0);
    }
    ONode viewNode = (ONode)viewNodes;
    if (viewNode == null) 
    {
      return null;
    }

   // Create a filter to find a region with specified ID
   NodeFilter disclosureControlFilter = new NodeFilter() {
     public short acceptNode(ONode node) {
       String idValue = node.getAttributeValue("id");
       String jdevIdValue = node.getAttributeValue("_dtid");
       // Matching uses endsWith, so a control whose id or _dtid carries a prefix before the given
       // id still matches; the first such node in document order wins.
       if ((idValue != null && idValue.endsWith(disclosureControlId))
           || (jdevIdValue != null && jdevIdValue.endsWith(disclosureControlId))) {
         return org.w3c.dom.traversal.NodeFilter.FILTER_ACCEPT;
        }
        return org.w3c.dom.traversal.NodeFilter.FILTER_SKIP;
      }
    };

    // Create an iterator that finds the first view node matching the specified filter
    NodeIterator disclosureControlsIterator = viewDoc.createNodeIterator(viewNode, disclosureControlFilter);
    ONode disclosureControl = disclosureControlsIterator.nextNode();
    // We just need the first one found, detach it so it is disposed
    disclosureControlsIterator.detach();
    return disclosureControl;
 
  }
  
// ---   Inner Classes  ---------------------------------------------------------------------------   

    private class DirectManipulationLayer extends DefaultLayer
  {
    public DirectManipulationLayer()
    {
      super("design.dymanic-ui.direct-manipulation", 
            LayerConstants.DYNAMIC_UI_LAYER_INDEX);
      setActive(true);
    }
    
    @Override
    public void installLayer(LayerManager layerManager)
    {
      super.installLayer(layerManager);
      // compute and cache the initial set of direct manipulation nodes
      collectDirectManipulation(layerManager.getDesignerView());
    }

    protected boolean handleEventsWhenHidden()
    {
      return false;
    }

    protected void handleViewChangeWhenShown(XmlModelEvent event)
    {
      // Structural changes invalidate the cached nodes, so both lists are rebuilt before relayout;
      // regions are then recomputed in reflowLayer from the new node list.
      if (event.isDomDocumentChanged() || event.isDomTreeChanged())
      {
        _dMRegions.clear();
        _dMNodes.clear();
        // re-cache the direct manipulation nodes
        collectDirectManipulation(event.getModel());
  
        // re-layout the layers, i.e., given the newly collected regions
        // we need to call reflowLayers()
        getLayerManager().relayoutLayers();
      }

      if (event.isSelectionOrRangeSelectionChanged())
      {
        // if there's a range selction, it means user is doing something else so don't
        // do selection
        if (!SelectStateEditingExtension.this.getModel().getSelection().hasRangeSelection())
        {
          selectionOrRangeChanged();
        }
      }
    }

    /**
     * Pick up selection and range changed when we're not visible.
     */
      @Override
    protected boolean ignoreViewChangeWhenHidden(XmlModelEvent event)
    {
      // Returning false here makes selection changes still get processed while the layer is
      // hidden, unless a range selection is active.
      if (event.isSelectionOrRangeSelectionChanged())
      {
        // if there's a range selction, it means user is doing something else so don't
        // do selection
        if (!SelectStateEditingExtension.this.getModel().getSelection().hasRangeSelection())
        {
          return false;
        }
      }

      return super.ignoreViewChangeWhenHidden(event);
    }

    /**
     * Clean up on what happened while we're hidden (i.e. selection changed etc.)
     */
    protected void viewChangedWhileHidden()
    {
      selectionOrRangeChanged();
    }

    private void selectionOrRangeChanged()
    {
      // if the last selected is a child of a direct manipulation node, select the
      // direct manipulation node
      final Node latestSelectedNode = SelectStateEditingExtension.this.getModel().getSelection().getLatestSelectedNode();
      if (latestSelectedNode != null && latestSelectedNode.getParentNode() != null)
      {
        // The lookup runs later on the event thread so it sees the model after the current change
        // has finished dispatching, and the selection it triggers does not re-enter this handler
        // synchronously.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            Node node = latestSelectedNode;
            
            LayoutXmlView lView = SelectStateEditingExtension.this.getModel();
            WebAppMetadataResolver resolver =
                             (WebAppMetadataResolver)lView.getXmlMetadataResolver();
            MetadataEvaluator eval = resolver.getMetadataEvaluator();
            Node node2Update = null;
            try
            {
              lView.acquireReadLock();

              // If the currently selected subnode has a shape then we want to prevent the
              // its parents (outside the subnode) from getting selection
              Node nodeToStop = null;
              if (lView.getSubNodeInfo() != null)
              {
                nodeToStop = lView.getSubNodeInfo().getSubNode();
                if (nodeToStop != null)
                {
                  Object obj = _editor.getViewManager().getSourceNodeShape(nodeToStop);
                  if (obj == null)
                    nodeToStop = null;
                }
              }

              // Walk up the parent chain to the first node whose parent is a dynamic ui
              // container with a target attribute, and select that node unless the
              // attribute is already set to true
              TreeTraversal traversal = lView.getTreeTraversal();
              // The walk stops at nodeToStop, so when the current subnode has a shape, ancestors
              // above it are never chosen for selection.
              for (Node startingNode = node; (node != null) && (node != nodeToStop); node = traversal.getParentNode(node))
              {
                Node parent = traversal.getParentNode(node);
                if (parent != null && node.getNodeType() == Node.ELEMENT_NODE)
                {
                  XmlKey key = resolver.getNodeXmlKey(parent);
                  Boolean b = (Boolean) resolver.getMetadataEvaluator().getMetadataItem(key,
                                                  MetadataItemNames.DYNAMICUI_ENABLED, parent);
                  if ((b != null) && b)
                  {
                    // if this node represents target attribute name 
                    // for dynamic ui activities get 
                    // its name and acces that attribute
                    String attr = (String) eval.getMetadataItem(key, MetadataItemNames.DYNAMICUI_ACTION_NODE_ATTR_NAME, parent);
                    if (attr != null)
                    {
                      String val = lView.getDesignTimeAttrValue(node, attr);
                      boolean alreadySelected = ((val != null) && "true".equals(val));
                      if (!alreadySelected)
                      {
                        val = ((Element)node).getAttribute(attr);
                        alreadySelected = ((val != null) && "true".equals(val));
                      }
                      // Selection is deferred until after the read lock is released; only the
                      // nearest ancestor under a dynamic UI parent with an action attribute is
                      // considered, and the loop breaks there even when nothing needs updating.
                      if (!alreadySelected && _editor != null)
                      {
                        node2Update = node;
                      }
                      break;
                    }
                  }
                }
              }
            }
            finally
            {
              lView.releaseReadLock();
            }
            if (node2Update != null) 
            {
              SelectStateContextualActionProvider.selectNode(node2Update, lView, false); 
            }
          }
        });
      }
    }

      @Override
    public Area reflowLayer(Area topLayersArea)
    {
      AbstractModel model = SelectStateEditingExtension.this.getModel();
      // Regions are rebuilt from scratch on every reflow under the model read lock; the empty Area
      // returned means this layer claims no space from the layers below.
      _dMRegions.clear();
      model.acquireReadLock();
      try
      {
        for (Node node : _dMNodes)
        {
          addRegionForDMNode(model, node);
        }
      }
      finally
      {
        model.releaseReadLock();
      }
      regionsChanged();
      return new Area();
    }

      @Override
    public LayerMouseRegion[] getActiveRegions()
    {
      // A fresh array is returned each call, so callers iterating it are unaffected by a later
      // reflow clearing the list.
      return _dMRegions.toArray(new LayerMouseRegion[_dMRegions.size()]);
    }


    /**
     * Go through the whole xml dom document and find all direct manipulation nodes
     */
    private void collectDirectManipulation(AbstractModel model)
    {
      WebAppMetadataResolver resolver = (WebAppMetadataResolver)model.getXmlMetadataResolver();
      Iterator<Node> dMNodes = XmlDomUtils.findNodes(model, model.getDocument(), new DMNodeFilter(resolver));
      while (dMNodes.hasNext())
      {
        Node nd = dMNodes.next();
        _dMNodes.add(nd);
      }
    }


    private class DMNodeFilter implements org.w3c.dom.traversal.NodeFilter
    {
      private WebAppMetadataResolver _resolver;

      public DMNodeFilter(WebAppMetadataResolver resolver)
      {
        _resolver = resolver;
      }

        @Override
      public short acceptNode(Node node)
      {
        if (node.getNodeType() == Node.ELEMENT_NODE)
        {
          XmlKey key = _resolver.getNodeXmlKey(node);
          Boolean b = (Boolean)_resolver.getMetadataEvaluator().getMetadataItem(key,
                                             MetadataItemNames.DYNAMICUI_ENABLED, node);
          // A node is collected only when both the dynamic UI flag and the direct manipulation
          // item are true; a null item counts as false.
          if (b != null && b)
          {
            b = (Boolean)_resolver.getMetadataEvaluator().getMetadataItem(key, 
                                                      _METADATA_ITEM_NAME, node);
            if (b != null && b)
              return org.w3c.dom.traversal.NodeFilter.FILTER_ACCEPT;
          }
        }
        return org.w3c.dom.traversal.NodeFilter.FILTER_SKIP;
      }
    }

    /**
     * Recomputes the layer bounds from the current regions.
     */
    private void regionsChanged()
    {
      // With no regions the layer bounds end up null. The first region's Rectangle is grown in
      // place by add, so that region's own bounds object changes too.
      Rectangle areaBounds = null;
      for (DefaultLayerRegion tableRegion : _dMRegions)
      {
        Rectangle bounds = tableRegion.getBounds();
        if (areaBounds == null)
          areaBounds = bounds;                
        else
          areaBounds.add(bounds);
      }
      setBounds(areaBounds);
    }
  }

  private abstract class DMNodeRegion extends DefaultLayerRegion
  {
    protected final Node _dmNode;

    private Area _area;

    public DMNodeRegion(Node node)
    {
      this(node, null, null);
    }

    public DMNodeRegion(Node node, Area area, String tooltip)
    {
      // Regions must be created while the extension is attached, because this reads the editor's
      // layer manager.
      super(SelectStateEditingExtension.this._editor.getLayerManager(), tooltip);
      _dmNode = node;
      _area = area;
    }

    public boolean sendMouseEvents() { return true; }
    public boolean sendMouseMotionEvents() { return true; }

    public void mouseEntered(MouseEvent e)
    {
      if (_isWithinArea(e))
      {
        setDefaultCursor();
        getLayerManager().consumeDispatchedEvent();
      }
    }

    public void mouseMoved(MouseEvent e)
    {
      if (_isWithinArea(e))
        getLayerManager().consumeDispatchedEvent();
    }

    public void mousePressed(MouseEvent e)
    {
      if (_isWithinArea(e))
      {
        // set the cursor here as well, not only in mouseEntered()
        setDefaultCursor();
        execute();
        e.consume();        
      }
    }

    protected abstract void execute();

    protected Cursor getDefaultCursor()
    {
        return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }

    private boolean _isWithinArea(MouseEvent e)
    {
      // Any modifier key lets the event pass through to normal editor handling instead of
      // triggering the overlay.
      if (e.isAltDown() || e.isShiftDown() || e.isControlDown())
        return false;

      // A null area means the whole region bounds react to the mouse.
      return (_area == null || _area.contains(e.getPoint()));
    }
  }

  /**
   * region that selects a child of a dynamic UI node
   */
  private class SelectDMNodeRegion extends DMNodeRegion
  {
    public SelectDMNodeRegion(Node dataManipulationNode, Area area, String tooltip)
    {
      // With a display name the tooltip is a prefix plus that name; without one a fixed message is
      // used.
      super(dataManipulationNode, area, 
            (tooltip != null 
                ? VisualArb.getString(176)
                                                                        + " " + tooltip
                : VisualArb.getString(175)));
    }

      @Override
    protected void execute()
    {
      SelectStateContextualActionProvider.selectNode(_dmNode, SelectStateEditingExtension.this.getModel());
    }
  }

  /**
   * region that discloses or hides a dynamic UI node
   */
  private class DiscloseDMNodeRegion extends DMNodeRegion
  {
     private final boolean disclose;
     
    public DiscloseDMNodeRegion(Node node, Area area, boolean disclose, String shortName)
    {
      // The tooltip is built from a prefix chosen by the disclose flag followed by the node's
      // short display name.
      super(node, area, 
            (disclose 
              ? VisualArb.getString(162)
              : VisualArb.getString(161))
            + " " + shortName);
      this.disclose = disclose;
    }

      @Override
    protected void execute()
    {
      WebAppMetadataResolver resolver = 
         (WebAppMetadataResolver) SelectStateEditingExtension.this.getModel().getXmlMetadataResolver();
      XmlKey key = resolver.getNodeXmlKey(_dmNode);
      SelectStateContextualActionProvider.discloseNode(_dmNode, key, disclose, SelectStateEditingExtension.this.getModel());
    }
  }
  
   /**
  * This is the editor we're extending
  */
  private Editor _editor;
   /**
  * This is layer that will display direct manipulation overlays of Dynamic UI components
  * when necessary.
  */
  private DirectManipulationLayer _directManipulationLayer = new DirectManipulationLayer();
   /**
  * Metadata item marking nodes that support direct manipulation.
  */
  private static QualifiedName _METADATA_ITEM_NAME = 
      QualifiedName.getQualifiedName("http://xmlns.oracle.com/bali/xml/metadata/jdev/webapp",  // NOI18N
                                     "dynamicUI_DirectManipulation"); // NOI18N
  private List<Node> _dMNodes = new ArrayList<Node>(0);
   
   /**
  * This is regions corresponding to the nodes in _dmNodes 
  */
  private List<DefaultLayerRegion> _dMRegions = new ArrayList<DefaultLayerRegion>(0);


}
