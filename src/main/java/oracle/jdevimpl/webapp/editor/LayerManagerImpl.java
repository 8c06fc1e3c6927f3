package oracle.jdevimpl.webapp.editor;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.share.PropertyChange;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.ContextMenu;
import oracle.ide.editor.EditorManager;
import oracle.ide.view.View;
import oracle.jdeveloper.layout.designer.GeometryManager;
import oracle.jdeveloper.layout.designer.LayoutPointToModelFinder;
import oracle.jdeveloper.layout.designer.layer.DefaultLayer;
import oracle.jdeveloper.layout.designer.layer.DesignerLayer;
import oracle.jdeveloper.layout.designer.layer.LayerConstants;
import oracle.jdeveloper.layout.designer.layer.LayerManager;
import oracle.jdeveloper.layout.designer.layer.LayerProviderRegistry;
import oracle.jdevimpl.webapp.controller.Command;
import oracle.jdevimpl.webapp.controller.CommandContext;
import oracle.jdevimpl.webapp.controller.CommandController;
import oracle.jdevimpl.webapp.controller.CommandFactory;
import oracle.jdevimpl.webapp.controller.CommandManager;
import oracle.jdevimpl.webapp.model.events.DocumentAdapter;
import oracle.jdevimpl.webapp.model.events.EditEvent;
import oracle.jdevimpl.webapp.model.events.LoadEvent;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.layout.LayoutListener;
import oracle.jdevimpl.webapp.view.renderer.RendererListener;

import org.w3c.dom.Node;

public class LayerManagerImpl extends LayerManager
{
  public LayerManagerImpl(XmlGuiEditor editor) 
  {
    // Instance field initializers such as m_BleedingOverlays and m_GeometryManager run only after
    // this super call returns, and m_Editor is set on the next line, so neither exists while the
    // superclass constructor runs.
    super(new BaseDesignerLayer(), editor);
    m_Editor = editor;
    // init() dereferences m_Editor throughout, so it must run after the assignment above.
    init();
  }

  public void setDesignerCursor(Cursor cursor)
  {
    m_Editor.getViewManager().setCursor(cursor);
  }

  /**
   * Repaints the given layer area within the designer.
   * @param layer the specifying layer.
   * @param area the designer area to repaint.  Note that the rectangle
   * will be adjusted according to the layer's zIndex.
   */
  public void repaintLayer(final DesignerLayer layer,
                           final Rectangle area)
  {
    // Without bleeding, every layer paints within the editor, so only the editor is repainted.
    if (!Debug.ALLOW_OVERLAY_BLEEDING)
    {
      repaintEditor(area);
    }
    else if (SwingUtilities.isEventDispatchThread())
    {
      // Layers below 50000f paint inside the editor. Others paint on the bleeding canvas, which is
      // repainted through the root pane.
      if (layer.getPaintZIndex() < 50000f)
      {
        m_Editor.getViewManager().repaint(area);
      }
      else
      {
        // This grows the caller's Rectangle in place by 10 on each side. For example,
        // (20,30,100,40) becomes (10,20,120,60).
        if (area != null)
          area.grow(10, 10);

        // Note that this method's signature actually takes an x,y coordinate 
        // relative to the specified component and will convert to the 
        // "destination" component's coordinate space, so the methods
        // name is a bit ambiguous
        Rectangle rootPaneRect = (area == null) ? null
                                 : (SwingUtilities.convertRectangle(m_Editor.
          getComponent(), area, m_RootPane));

        // A null area repaints the whole root pane.
        if (rootPaneRect == null)
        {
          m_RootPane.repaint();
        }
        else
        {
          m_RootPane.repaint(rootPaneRect.x, rootPaneRect.y,
                             rootPaneRect.width, rootPaneRect.height);
        }
      }
    }
    else
    {
      // Repaints happen only on the event dispatch thread. Other threads re-post the call, and the
      // runnable returns if release() has cleared m_Editor in the meantime.
      SwingUtilities.invokeLater(new Runnable()
                                    {
                                      public void run()
                                      {
                                        if (m_Editor == null)
                                          return; // Editor was released asynchronously
                                       
                                        repaintLayer(layer, area);
                                      }
                                    });
    }
  }

  /**
   * Repaints the given area in the editor.
   * @param r the section of the editor to repaint.
   */
  public void repaintEditor(final Rectangle r)
  {
    if (SwingUtilities.isEventDispatchThread())
    {
      m_Editor.getViewManager().repaint(r);

      // The canvas is repainted whole, because r is in editor coordinates, not the canvas's.
      if (Debug.ALLOW_OVERLAY_BLEEDING)
      {
        m_BleedingOverlays.repaint();
      }
    }
    else
    {
      SwingUtilities.invokeLater(new Runnable()
                                    {
                                      public void run()
                                      {
                                        if (m_Editor == null)
                                          return; // Editor was released asynchronously
                                       
                                        repaintEditor(r);
                                      }
                                    });
    }
  }


  @Override
  public Dimension getDesignerSize()
  {
    // Until the layout is valid, the visible size is reported instead of the document size.
    if (!isEditorLayoutValid())
      return getDesignerVisibleSize();
    else
      return m_Editor.getViewManager().getDocumentDimension();
  }




  /**
   * Returns the visible part of the designer area.
   * 
   * @return The visible dimensions of the DesignerLayer.
   */
  public Dimension getDesignerVisibleSize()
  {
    return m_Editor.getViewManager().getViewDimension(true);
  }

  // Return the location of the editors render component within the editor
  public Point getDesignerLocation()
  {
    return m_Editor.getViewManager().getRenderComponent().getLocation();
  }

  // Returns the area used by the layers laid out before the given layer
  // during the last relayout
  public Area getUsedArea(DesignerLayer layer)
  {
    // Returns null for layers not reached in the last relayout, and after layoutStarted or release
    // has cleared the map.
    return m_UserAreas.get(layer);
  }




  /**
   * Returns the object that converts on-screen points to model node
   * selections
   * 
   * @return the points-to-model finder.
   */
  public LayoutPointToModelFinder getPointToModelFinder()
  {
    return m_Editor.getPointToModelFinder();
  }

  public GeometryManager getGeometryManager()
  {
    return m_GeometryManager;
  }

  @Override
  public void dispatchMouseEvent(MouseEvent e)
  {
    // While a context menu show is pending, from checkPopupTrigger until its posted runnable runs,
    // mouse events are dropped and layers never see them.
    if (!m_ContextMenuInvoked)
    {
      super.dispatchMouseEvent(e);
      // The popup check runs after the layers have had the event.
      checkPopupTrigger(e);
    }
  }

  protected boolean causesLayoutModelChange(XmlModelEvent event)
  {
    // While the layout is invalid, every model event counts as a layout change.
    return ((event.isDomDocumentChanged()) || 
            (event.isDomTreeChanged()) || 
            (!isEditorLayoutValid()));
  }

  protected void relayoutLayersImpl(final boolean requestRepaint)
  {
    // If the layout model isn't yet validated, then there's no point in
    // reflowing
    if (isEditorLayoutValid())
    {
     // If gui hidden, don't bother doing any work here (because it requires
      // locking the Design document)
      if (!isGuiShown())
      {
        // renderingFinishing and renderingFinished check this flag and relayout once the GUI is
        // shown.
        m_LayoutRequestedWhileHidden = true;
      }
      // Layout the layers for real (since a new rendering will only happen if
      // the model has changed)
      else if (SwingUtilities.isEventDispatchThread())
      {
        XmlView view = getDesignerView();
        // The read lock is held for the whole reflow, so every layer sees the same document, and
        // finally releases it even if a layer throws.
        view.acquireReadLock();

        try
        {
          m_LayoutRequestedWhileHidden = false;
          
          Area usedArea = new Area();
          Rectangle overflownBounds = null;

          // Pass user area to each layer, starting with layer 0
          for (DesignerLayer layer : getLayers())
          {
            // Save off used area for later queries of layer
            m_UserAreas.put(layer, new Area(usedArea));
  
            if (!layer.isEnabled())
              continue;
            
            // Only layers with a paint z-index above 50000f size the bleeding canvas. For example,
            // bounds (0,0,10,10) and (20,5,10,10) union to (0,0,30,15).
            if (layer.getPaintZIndex() > 50000f)
            {
              Rectangle layerBounds = layer.getBounds();

              if (overflownBounds == null)
                overflownBounds = layerBounds;
              else
                overflownBounds = overflownBounds.union(layerBounds);
            }
            
            // Request the current used area
            Area currentArea = layer.reflowLayer(usedArea); 
            
            if (currentArea != null && !currentArea.isEmpty())
            {
              // Combine current area with accumulated area
              usedArea.add(currentArea);
            }
          }
        
          // Save the editor's used area, and request a repaint if necessary
          final Area prevUsedArea = m_UsedArea;
          m_UsedArea = usedArea;
  
          // A null value, meaning no enabled layer above 50000f, hides the canvas.
          m_BleedingOverlays.setBleedingSize(overflownBounds);
            
          if (requestRepaint)
          {
            // Clone so the stored m_UsedArea is not widened. The repaint covers old and new areas
            // together, so stale pixels are cleared where layers were. For example, previous
            // (0,0,50,50) and new (100,0,50,50) repaint (0,0,150,50).
            Area usedAreaUnion = (Area)usedArea.clone();
            usedAreaUnion.add(prevUsedArea);
            repaintEditor(usedAreaUnion.getBounds());
          }
        }
        finally 
        {
          view.releaseReadLock();
        }
      }
      else
      {
        // Relayout runs only on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable()
                                      {
                                        public void run()
                                        {
                                          if (m_Editor == null)
                                            return; // Editor was released asynchronously
                                           
                                          relayoutLayersImpl(requestRepaint);
                                        }
                                      });
      }
    }
  }  

  private void init()
  {
    // This root pane belongs to the IDE main window and is shared by every editor. The main window
    // must exist before this manager is built.
    m_RootPane = Ide.getMainWindow().getRootPane();
                
    // Initialize the Layout invalidator
    m_LayersInvalidator = new LayersInvalidator();
    m_Editor.getViewManager().getLayout().addLayoutListener(
        m_LayersInvalidator);

    // Initialize the Layers renderer
    m_LayersRenderer = new LayersRenderer();
    m_Editor.getViewManager().getRenderer().
        addRendererListener(m_LayersRenderer);
        
    // Listen for document changes
    m_ViewTransactionListener = new ViewTransactionListener();
    m_Editor.getViewDocument().addDocumentListener(m_ViewTransactionListener);    
    
    // Map our gesture cancel command to the escape key
    CommandManager cmdManager = m_Editor.getController().getCommandManager();
    // The returned id is what CancelController compares against.
    Command cmd = cmdManager.mapCommand(ESCAPE_CMD, null, 
                                        null, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 
                                        InputEvent.BUTTON1_MASK));
    m_CancelGestureCmdId = cmd.getId();
    // Registered without a filter, so CancelController receives every command and must pass on the
    // ones it does not own.
    cmdManager.registerController(null, null, m_CancelController);    
    
    // Listen for property changes.
    m_ViewPropertyChangeListener = new ViewPropertyChangeListener();
    // One listener serves two sources. viewPropertyChange tells them apart by event source.
    m_Editor.getXmlViewContext().getXmlView().
        addPropertyChangeListener(m_ViewPropertyChangeListener);
    // Register to listen for EditorContext changes:
    m_Editor.getEditorContext().
        addPropertyChangeListener(m_ViewPropertyChangeListener);
    
    // Done last, once all listeners are in place.
    LayerProviderRegistry.addLayers(this);
  }

  @Override
  protected void release()
  {
    // Container.remove does nothing if the canvas was never added, for example when bleeding is
    // off.
    m_RootPane.getLayeredPane().remove(m_BleedingOverlays);

    super.release();

    // Unlisten for property changes.
    m_Editor.getEditorContext().
        removePropertyChangeListener(m_ViewPropertyChangeListener);
    m_Editor.getXmlViewContext().getXmlView().
              removePropertyChangeListener(m_ViewPropertyChangeListener);
    m_ViewPropertyChangeListener = null;
    
    // Unregister the escape key controller
    CommandManager cmdManager = m_Editor.getController().getCommandManager();
    cmdManager.unregisterController(m_CancelController);
    
    // Stop listening for document changes
    m_Editor.getViewDocument().removeDocumentListener(m_ViewTransactionListener);
    m_ViewTransactionListener = null;

    // Remove listeners from Layout invalidator and renderer    
    m_Editor.getViewManager().getLayout().removeLayoutListener(m_LayersInvalidator);
    m_LayersInvalidator = null;

    m_Editor.getViewManager().getRenderer().
        removeRendererListener(m_LayersRenderer);
    m_LayersRenderer = null;

    m_UserAreas.clear();

    // Clear editor reference
    m_Editor = null;
  }

  // Returns true if there isn't a rendering or layout operation pending in
  // the editor
  private boolean isEditorLayoutValid()
  {
    // The null test comes first, so calls after release() return false instead of failing.
    return ((m_Editor != null) && 
            m_Editor.getViewDocument().isUpToDate() && 
            m_Editor.getViewManager().getShownContent() != null && 
            !m_Editor.getViewManager().hasPendingLayout());
  }

  // Check to see if the event is a popup trigger and, if so, give the
  // event to the context menu.  This is necessary for two reasons:
  //
  // 1) For overlay coordinate interception, the overlays may not be contained
  // inside the designer panel, in which case the DesignPanel's 
  // popup-handlers won't get control the mouse event.
  //
  // 2) Some Overlays may disable popup menus.
  //
  // We invoke the popup menu asynchronously on the dispatch thread to
  // ensure that events are always fully dispatched before a potentially
  // threaded popup menu is executed.  This is necessary to handle overlays 
  // that use popups to kick off threads that ask for user input. 
  private void checkPopupTrigger(final MouseEvent e)
  {
    if (e.isPopupTrigger())
    {
      // We must consume the event to prevent parent components 
      // from showing their own popup menu
      e.consume();

      final ContextMenu contextMenu = EditorManager.getEditorManager().
              getContextMenu();

      if (m_Editor != null && contextMenu != null)
      {
        View jdevEditor = m_Editor.getOwningJDevView();
        
        if (jdevEditor == null)
          return;
        
        final Context editorContext = jdevEditor.getContext(e);
        
        if (editorContext == null)
          return;

        // Take a copy now, because the menu is shown later on the event queue.
        final Context context = new Context(editorContext);

        // Set before posting and cleared in the runnable. Until then dispatchMouseEvent ignores
        // all mouse input.
        m_ContextMenuInvoked = true;

        SwingUtilities.invokeLater(new Runnable()
                                      {
                                        public void run()
                                        {
                                          if (m_Editor == null)
                                            return; // Editor was released asynchronously
                                           
                                          m_ContextMenuInvoked = false;

                                          // The source may have been hidden before this runnable
                                          // runs. In that case no menu is shown.
                                          if (e.getSource() != null &&
                                              ((Component)e.getSource()).
                                              isShowing())
                                            contextMenu.show(context);
                                        }
                                      });
      }
    }
  }

  private void viewPropertyChange(PropertyChangeEvent pce)
  {
    // Editor-context events are handled at once. Only a change of "editor-view-model-active" to
    // FALSE has an effect.
    if (pce.getSource() == m_Editor.getEditorContext())
    {
      if ("editor-view-model-active".equals(pce.getPropertyName()))
      {
        // Boolean.FALSE.equals also rejects null and non-Boolean values.
        if (Boolean.FALSE.equals(pce.getNewValue()))
        {
          // The view model became inactive: repaint the overlays
          if (m_BleedingOverlays != null)
          {
            m_BleedingOverlays.repaint();
          }
        }
      }
    }
    else
    {
      // Every other property change is wrapped in a single-entry XmlModelEvent and delivered later
      // on the event dispatch thread.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          if (m_Editor == null)
            return; // Editor was released asynchronously
                                           
          XmlModelEvent evt = new XmlModelEvent(getDesignerView());

          PropertyChange dtAttrChange =
            new PropertyChange(pce.getPropertyName(), pce.getOldValue(),
                               pce.getNewValue());

          Map<String, PropertyChange> dtAttrChangeMap = 
                    Collections.singletonMap(dtAttrChange.getPropertyName(),
                                              dtAttrChange);
          
          evt.addPropertyChanges(dtAttrChangeMap);
          // The event is prepared before it is delivered.
          evt.prepareForDelivery();

          handleModelChangeEvent(evt);
        }
      });
    }
  }

  protected void layoutStarted()
  {
    // Clears every layer's used area. getUsedArea returns null until the next relayout.
    m_UserAreas.clear();
  }

  protected void layoutFinished(boolean interrupted)
  {
    // An interrupted layout neither activates nor validates the layout model.
    if (!interrupted)
    {
      activate();
      layoutModelValidated();
    }
  }

  protected void renderingFinishing()
  {
    activate();

    if (m_LayoutRequestedWhileHidden)
      relayoutLayersImpl(false);

    Component c = m_Editor.getViewManager().getRenderComponent();
    Graphics g = m_Editor.getViewManager().getRenderer().getGraphics();
    Rectangle bounds = m_Editor.getViewManager().getRenderer().getGraphicsClipBounds();

    // With no clip, the whole render component is used.
    if (bounds == null)
      bounds = new Rectangle(c.getSize());

    // Paint the layers that are embedded in the editor's own rendering
    repaintLayers(c, g, bounds, Float.MIN_VALUE, UPPER_EMBEDDED_RENDER_LAYER_INDEX);
  }

  protected void renderingFinished(int status)
  {
    // Nothing is painted when status is 1, the document is out of date, or nothing is shown.
    if (status != 1 && m_Editor.getViewDocument().isUpToDate() &&
        m_Editor.getViewManager().getShownContent() != null)
    {
      activate();

      if (m_LayoutRequestedWhileHidden)
        relayoutLayersImpl(false);

      Component c = m_Editor.getViewManager().getRenderComponent();
      Graphics g = m_Editor.getViewManager().getRenderer().getGraphics();
      Rectangle bounds = m_Editor.getViewManager().getRenderer().getGraphicsClipBounds();

      if (bounds == null)
        bounds = new Rectangle(c.getSize());

      // Bleeding layers are painted separately by the bleeding overlays
      if (Debug.ALLOW_OVERLAY_BLEEDING)
        repaintLayers(c, g, bounds, UPPER_EMBEDDED_RENDER_LAYER_INDEX, 50000f);
      else
        repaintLayers(c, g, bounds, UPPER_EMBEDDED_RENDER_LAYER_INDEX, Float.MAX_VALUE);
    }
  }

  protected void paintBleedingOverlays(Graphics2D g)
  {
    // The canvas may be painted after release().
    if (m_Editor == null)
      return;

    if (m_Editor.isEnabled() && m_Editor.getViewDocument().isUpToDate() &&
        m_Editor.getViewManager().getShownContent() != null)
    {
      Component c = m_Editor.getViewManager().getRenderComponent();

      if (!c.isShowing())
        return;

      Rectangle bounds = getDesignerVisibleBounds();

      // Translate into the render component's coordinate space
      Point delta = SwingUtilities.convertPoint(m_BleedingOverlays, 0, 0, c);
      // delta is the canvas origin in the render component's space. For a delta of (200,150), g
      // shifts by (-200,-150), so layers paint in render-component coordinates.
      g.translate(-delta.x, -delta.y);

      repaintLayers(c, g, bounds, true);
    }
  }

  @Override
  public void designerHideShownChanged(boolean shown)
  {
    super.designerHideShownChanged(shown);

    if (shown)
    {
      // Add the overlays to the main window's layered pane
      if (Debug.ALLOW_OVERLAY_BLEEDING)
        m_RootPane.getLayeredPane().add(m_BleedingOverlays, JLayeredPane.MODAL_LAYER + 1);
    }
    else
    {
      m_RootPane.getLayeredPane().remove(m_BleedingOverlays);
    }
  }


  private static class BaseDesignerLayer extends DefaultLayer
  {
    public BaseDesignerLayer()
    {
      super("design", 1.0f);
    }

    @Override
    public Rectangle getBounds()
    {
      // The rectangle is at origin (0,0) and always spans the full designer size.
      return new Rectangle(getLayerManager().getDesignerSize());
    }
  }

  private class GeometryManagerImpl extends GeometryManager
  {
    public Rectangle getNodeBounds(Node node)
    {
      // Callers must handle null when the layout is invalid, the node is null, or there is no
      // shape.
      if (!isEditorLayoutValid())
        return null;

      if (node == null)
        return null;

      Shape shape =
      m_Editor.getViewManager().getSourceNodeShape(node);
      return shape == null ? null : shape.getBounds();
    }

    public Shape[] getNodeShapes(Node node)
    {
      if (!isEditorLayoutValid())
        return null;

      if (node == null)
        return null;

      return m_Editor.getViewManager().getSourceNodeShapes(node);
    }
  }

  private class LayersInvalidator implements LayoutListener
  {
    public void layoutStarted()
    {
      LayerManagerImpl.this.layoutStarted();
    }

    public void layoutFinished(boolean interrupted)
    {
      LayerManagerImpl.this.layoutFinished(interrupted);
    }
  }

  private class LayersRenderer extends RendererListener
  {
    public void renderingFinished(int outcome)
    {
      LayerManagerImpl.this.renderingFinished(outcome);
    }

    public void renderingFinishing()
    {
      LayerManagerImpl.this.renderingFinishing();
    }
  }

  private class ViewTransactionListener extends DocumentAdapter
  {
    public void editPerformed(EditEvent editEvent)
    {
      // Only the end of an edit or a load invalidates the layout, not each intermediate step.
      if (editEvent.isEndEdit())
      {
        layoutModelInvalidated();
      }
    }
    
    public void loadPerformed(LoadEvent loadEvent)
    {
      if (loadEvent.isEndLoad())
      {
        layoutModelInvalidated();
      }
    }
  }
  
  private class CancelController implements CommandController
  {
    public boolean handleCommand(Command cmd, CommandContext context)
    {
      if (cmd.getId() == m_CancelGestureCmdId)
      {
        return gestureCanceled();
      }
      else
      {
        // Returning false leaves every other command to other controllers.
        return false;
      }
    }
  }

  private class ViewPropertyChangeListener implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent evt)
    {
      viewPropertyChange(evt);
    }
  }
  
  private class BleedingOverlays extends Canvas
  {
    private BleedingOverlays()
    {
      // With no listeners added, the canvas never processes input or focus events. It only paints.
      disableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | 
                    AWTEvent.MOUSE_EVENT_MASK | 
                    AWTEvent.MOUSE_MOTION_EVENT_MASK | 
                    AWTEvent.INPUT_METHOD_EVENT_MASK | 
                    AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }
    
    public void paint(Graphics g)
    {
      super.paint(g);

      paintBleedingOverlays((Graphics2D)g);
    }

    public void setBleedingSize(Rectangle r)
    {
      // Repaint first, so the area under the old bounds is refreshed before they change.
      repaint();

      if (r != null)
      {
        Component editorComp = m_Editor.getComponent();

        Rectangle overlaySize =
                  SwingUtilities.convertRectangle(editorComp,
                                                  r,
                                                  m_RootPane);

        setBounds(overlaySize);

        repaint();
        setVisible(true);
        validate();
      }
      else
      {
        setVisible(false);
      }
    }
    
    public Cursor getCursor()
    {
      // Uses the editor's cursor, so the pointer looks the same over the canvas and the editor.
      return ((m_Editor != null) && (m_Editor.getComponent() != null)) ? 
              m_Editor.getComponent().getCursor() : super.getCursor();
    }

    private Rectangle m_BleedingSize = null;
  }

  
  private GeometryManagerImpl m_GeometryManager = new GeometryManagerImpl();
  private CancelController m_CancelController = new CancelController();
  private int m_CancelGestureCmdId;
  
  // The editor XML viewer for this manager:
  private XmlGuiEditor m_Editor;


  // Map layers to areas
  private Map<DesignerLayer, Area> m_UserAreas =
    new HashMap<DesignerLayer, Area>();

  /**
   * Kept so the next relayout can repaint the union of old and new areas.
   */
  private Area m_UsedArea = new Area();

  // If layout was requested while hidden, this flag gets set for a quick
  // relayout in rendering finished
  private boolean m_LayoutRequestedWhileHidden;

  private LayersInvalidator m_LayersInvalidator;

  private LayersRenderer m_LayersRenderer;

  private static final Command ESCAPE_CMD =
           CommandFactory.GetCommand("overlay.cancel-gesture");

  private JRootPane m_RootPane; // Used to place overlays in front of heavy component

  // In order to make working with multiple designers easier (especially
  // in multiview panes), we have a single "Bleeding Overlays" panel which
  // is show above the entire JDev GUI and which will hold only the 
  // Overlay layers that need to bleed (and no permanent layers).
  private BleedingOverlays m_BleedingOverlays = new BleedingOverlays();

  private ViewTransactionListener m_ViewTransactionListener;

  private ViewPropertyChangeListener m_ViewPropertyChangeListener;
  
  private boolean m_ContextMenuInvoked;

  // Upper paint index of the layers painted along with the editor's own
  // rendering
  private static final float UPPER_EMBEDDED_RENDER_LAYER_INDEX = 
                 LayerConstants.decrement(LayerConstants.next(1.0f));
}
