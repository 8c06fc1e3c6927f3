// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.dnd;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.geom.Area;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.swing.dnd.ModelDropHandler;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.javatools.datatransfer.FetchMode;
import oracle.javatools.datatransfer.TransferDataInfo;
import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdeveloper.layout.designer.GeometryManager;
import oracle.jdeveloper.layout.designer.LayoutPointToModelFinder;
import oracle.jdeveloper.layout.designer.layer.DefaultLayer;
import oracle.jdeveloper.layout.designer.layer.LayerManager;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandle;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainter;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainterFactory;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionUsage;

import org.w3c.dom.Node;

/**
 * The drop handler of a layout designer: the drop location is the extended position the
 * designer's point-to-model finder gives for the mouse (besides which subclasses may offer
 * other close positions); it is shown by a painter from {@link #getPainterFactory()} on a layer
 * of the designer while the drag is over it.
 */
public class DesignerDropHandler extends ModelDropHandler
{
  public DesignerDropHandler(LayerManager layerManager, LayoutPointToModelFinder finder)
  {
    super((XmlGui)layerManager.getDesignerGui(), finder);
    m_LayerManager = layerManager;
    m_Finder = finder;
  }

  /** Adds the drop feedback layer to the designer. */
  public void install()
  {
    m_LayerManager.addLayer(m_FeedbackLayer);
  }

  public void release()
  {
    clearDragFeedback();
    m_LayerManager.removeLayer(m_FeedbackLayer);
  }

  public LayerManager getLayerManager()
  {
    return m_LayerManager;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Hooks
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Adds to the list positions close to the current one that a drop may also go to. Where the
   * dragged nodes may not go at the current one, the first of them that takes them is used instead
   * (e.g. before or after the node when the mouse is near its edge).
   */
  protected void findOtherClosePositions(JComponent component, Point location,
                                         DomPosition currentPos, List otherPos)
  {
  }

  /** Removes the drop feedback. */
  protected void clearDragFeedback()
  {
    Rectangle old = m_FeedbackBounds;
    m_FeedbackPainter = null;
    m_FeedbackBounds = null;
    if (old != null)
      m_LayerManager.repaintEditor(grow(old));
  }

  /** Shows the drop feedback for the position. */
  protected void displayDropFeedback(ExtendedDomPosition position)
  {
    clearDragFeedback();
    ExtDomPositionPainterFactory factory = getPainterFactory();
    if (factory == null || position == null)
      return;
    ExtDomPositionPainter painter =
      factory.getPainter(new GeometryHandle(position), position, ExtDomPositionUsage.DROP,
                         getDefaultPaintProperties(!position.isOn));
    if (painter == null)
      return;
    m_FeedbackPainter = painter;
    m_FeedbackBounds = painter.getBounds();
    if (m_FeedbackBounds != null)
      m_LayerManager.repaintEditor(grow(m_FeedbackBounds));
  }

  protected ExtDomPositionPainterFactory getPainterFactory()
  {
    return null;
  }

  /** The paint properties of the feedback (a new, modifiable map). */
  protected Map getDefaultPaintProperties(boolean forInsertionCaret)
  {
    Map map = new HashMap();
    map.put("line-width", Integer.valueOf(2));
    return map;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Positions
  //////////////////////////////////////////////////////////////////////////////

  protected DomPosition findDropPosition(Component component, Point location)
  {
    ExtendedDomPosition position =
      (m_Finder == null) ? null : m_Finder.getClosestExtPosition(component, null, location.x, location.y);
    DomPosition pos = (position == null) ? null : position.position;
    if (pos != null && component instanceof JComponent)
    {
      // where the dragged nodes may not go, the first close position that takes them serves;
      // with none, the drop is refused
      List<XmlKey> keys = getDraggedKeys();
      XmlMetadataResolver resolver = (getModel() == null) ? null : getModel().getXmlMetadataResolver();
      if (resolver != null && !resolver.isValidInsertion(pos, keys))
      {
        List others = new ArrayList();
        findOtherClosePositions((JComponent)component, location, pos, others);
        pos = null;
        position = null;
        for (Object other : others)
        {
          if (other instanceof DomPosition && resolver.isValidInsertion((DomPosition)other, keys))
          {
            pos = (DomPosition)other;
            position = new ExtendedDomPosition(pos);
            break;
          }
        }
      }
    }
    if (position == null)
    {
      clearDragFeedback();
      m_LastPosition = null;
    }
    else if (!position.equals(m_LastPosition))
    {
      m_LastPosition = position;
      displayDropFeedback(position);
    }
    return pos;
  }

  /** The keys of the nodes the current transfer would insert (empty when not known). */
  private List<XmlKey> getDraggedKeys()
  {
    ExtendedTransferable transferable = getCurrentTransferable();
    if (transferable == null)
      return Collections.emptyList();
    for (Iterator<DataFlavor> it = transferable.getOrderedFlavorIterator(); it.hasNext(); )
    {
      for (TransferDataInfo info : transferable.getDataInfos(it.next()))
      {
        Object keys = info.getMetadata(XmlTransferUtils.KEY_XMLKEY_LIST);
        if (keys instanceof List)
          return (List<XmlKey>)keys;
        if (XmlTransferUtils.FLAVOR_XMLKEY.equals(info.getDataFlavor()))
        {
          try
          {
            Object key = info.getData(FetchMode.NO_SIDE_EFFECTS, true);
            if (key instanceof XmlKey)
              return Collections.singletonList((XmlKey)key);
          }
          catch (IOException e)
          {
            return Collections.emptyList();
          }
        }
      }
    }
    return Collections.emptyList();
  }

  protected void dropStoppedHook()
  {
    m_LastPosition = null;
    clearDragFeedback();
    super.dropStoppedHook();
  }

  private static Rectangle grow(Rectangle r)
  {
    Rectangle g = new Rectangle(r);
    g.grow(4, 4);
    return g;
  }

  /** The shapes of the position's node as the designer shows them. */
  private class GeometryHandle implements ExtDomPositionHandle
  {
    GeometryHandle(ExtendedDomPosition position)
    {
      Node node = position.getRelatedDomNode();
      GeometryManager geometry = m_LayerManager.getGeometryManager();
      Shape[] shapes = (geometry == null || node == null) ? null : geometry.getNodeShapes(node);
      m_Shapes = (shapes == null) ? new Shape[0] : shapes;
    }

    public Area getArea()
    {
      Area area = new Area();
      for (Shape s : m_Shapes)
        area.add(new Area(s));
      return area;
    }

    public Rectangle getBounds()
    {
      return getArea().getBounds();
    }

    public Shape getShape()
    {
      return getBounds();
    }

    public Shape[] getShapes()
    {
      return m_Shapes.clone();
    }

    private final Shape[] m_Shapes;
  }

  /** Paints the drop feedback. */
  private class FeedbackLayer extends DefaultLayer
  {
    FeedbackLayer()
    {
      super("design.drop-feedback", 60000f);
      setActive(false);
    }

    public Rectangle getBounds()
    {
      return (m_FeedbackBounds == null) ? new Rectangle() : new Rectangle(m_FeedbackBounds);
    }

    protected void defaultPaintLayer(Component c, Graphics g, Rectangle bounds)
    {
      ExtDomPositionPainter painter = m_FeedbackPainter;
      if (painter != null)
        painter.paintPosition((Graphics2D)g);
    }
  }

  private final LayerManager m_LayerManager;
  private final LayoutPointToModelFinder m_Finder;
  private final FeedbackLayer m_FeedbackLayer = new FeedbackLayer();
  private ExtDomPositionPainter m_FeedbackPainter;
  private Rectangle m_FeedbackBounds;
  private ExtendedDomPosition m_LastPosition;
}
