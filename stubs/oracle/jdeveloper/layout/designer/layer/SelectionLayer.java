// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.layer;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlView;
import oracle.jdeveloper.layout.designer.DesignerXmlGui;
import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdeveloper.layout.designer.LayoutPointToModelFinder;
import oracle.jdeveloper.layout.designer.positions.DefaultNodePainter;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandle;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandleFactory;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainterFactory;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionUsage;

import org.w3c.dom.Node;

/**
 * The layer that turns the designer's mouse gestures into selections. It finds the position
 * under the mouse through the layer manager's point-to-model finder, tracks the node under the
 * mouse (the current node, outlined with its label; the label is the "selection area") and hands
 * presses, drags, releases and clicks to the handle methods that subclasses refine.
 */
public class SelectionLayer extends DefaultLayer
{
  public SelectionLayer()
  {
    super("design.selection", LayerConstants.SELECTION_LAYER_INDEX);
    setActive(true);
  }

  //////////////////////////////////////////////////////////////////////////////
  // Hooks
  //////////////////////////////////////////////////////////////////////////////

  /** Supplies the shapes of positions; null outlines nodes by their bounds. */
  protected ExtDomPositionHandleFactory getHandleFactory()
  {
    return null;
  }

  protected ExtDomPositionPainterFactory getPainterFactory()
  {
    return null;
  }

  /** The label shown with the current node. */
  protected String getNodeLabel(Node node)
  {
    return (node == null) ? null : node.getNodeName();
  }

  /** The paint properties of a position (a new, modifiable map). */
  protected Map getDefaultPaintProperties(ExtDomPositionUsage usage, boolean forInsertionCaret)
  {
    Map map = new HashMap();
    map.put("color", forInsertionCaret ? Color.BLACK : Color.BLUE);
    map.put("line-width", Integer.valueOf(1));
    return map;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Mouse
  //////////////////////////////////////////////////////////////////////////////

  public void processMouseEvent(MouseEvent e)
  {
    super.processMouseEvent(e);
    if (e.isConsumed())
      return;
    switch (e.getID())
    {
      case MouseEvent.MOUSE_MOVED:
        handleMouseMoved(e);
        break;
      case MouseEvent.MOUSE_EXITED:
        clearCurrentNode();
        break;
      case MouseEvent.MOUSE_PRESSED:
        m_SecondaryButton = SwingUtilities.isRightMouseButton(e);
        handleMousePressed(e);
        break;
      case MouseEvent.MOUSE_DRAGGED:
        handleMouseDragged(e);
        break;
      case MouseEvent.MOUSE_RELEASED:
        handleMouseReleased(e);
        break;
      case MouseEvent.MOUSE_CLICKED:
        handleMouseClicked(e);
        break;
      default:
        break;
    }
  }

  /** Tracks the node under the mouse. */
  protected void handleMouseMoved(MouseEvent e)
  {
    Point p = e.getPoint();
    if (m_CurrentNode != null && isOverSelectionArea(p))
      return;
    ExtendedDomPosition pos = getPositionInfo(p);
    Node node = (pos == null) ? null : pos.getRelatedDomNode();
    while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
      node = node.getParentNode();
    if (node == m_CurrentNode)
      return;
    setCurrentNode(node);
  }

  /** Selects the position under the mouse. */
  protected void handleMousePressed(MouseEvent e)
  {
    ExtendedDomPosition pos = getPositionInfo(e.getPoint());
    if (pos != null && setSelection(pos, e.getPoint()))
      e.consume();
  }

  protected void handleMouseDragged(MouseEvent e)
  {
  }

  protected void handleMouseReleased(MouseEvent e)
  {
  }

  protected void handleMouseClicked(MouseEvent e)
  {
  }

  //////////////////////////////////////////////////////////////////////////////
  // Selection
  //////////////////////////////////////////////////////////////////////////////

  /** Sets the selection to the position pressed at the point. */
  protected boolean setSelection(ExtendedDomPosition posInfo, Point point)
  {
    XmlView model = getModel();
    if (model == null)
      return false;
    Selection selection = model.getSelection();
    if (m_SecondaryButton && !setSecondarySelectionState(posInfo, point, selection))
      return false;
    return setSelection(posInfo, selection);
  }

  /** Sets the selection to the position; true if it changed. */
  protected boolean setSelection(ExtendedDomPosition posInfo, Selection selection)
  {
    return false;
  }

  /** Whether a secondary-button press changes the selection (not when it is on the selection). */
  protected boolean setSecondarySelectionState(ExtendedDomPosition posInfo, Point point,
                                               Selection selection)
  {
    return !isSelected(posInfo);
  }

  protected boolean isSelected(ExtendedDomPosition posInfo)
  {
    return false;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Positions under the mouse
  //////////////////////////////////////////////////////////////////////////////

  /** The position under the point, or null. */
  public ExtendedDomPosition getPositionInfo(Point point)
  {
    LayoutPointToModelFinder finder = getFinder();
    if (finder == null || point == null)
      return null;
    return finder.getClosestExtPosition(getDesignerComponent(), null, point.x, point.y);
  }

  /** The node under the point, or null. */
  public Node getNodeAt(int x, int y)
  {
    LayoutPointToModelFinder finder = getFinder();
    return (finder == null) ? null : finder.getNodeAt(getDesignerComponent(), x, y);
  }

  /** The shapes the designer shows the position with, or null. */
  protected Shape[] getPositionShapes(DomPosition position)
  {
    ExtDomPositionHandleFactory handles = getHandleFactory();
    if (handles == null || position == null)
      return null;
    ExtDomPositionHandle handle =
      handles.getHandle(new ExtendedDomPosition(position), ExtDomPositionUsage.SELECTION);
    return (handle == null) ? null : handle.getShapes();
  }

  public Node getCurrentNode()
  {
    return m_CurrentNode;
  }

  public ExtendedDomPosition getCurrentPosition()
  {
    return m_CurrentPosition;
  }

  public void clearCurrentNode()
  {
    setCurrentNode(null);
  }

  /** Removes the outline of the current node. */
  public void clearSelectionHighlight()
  {
    clearCurrentNode();
  }

  /** Whether the point is over the label of the current node. */
  public boolean isOverSelectionArea(Point point)
  {
    return m_LabelBounds != null && point != null && m_LabelBounds.contains(point);
  }

  private void setCurrentNode(Node node)
  {
    Rectangle old = getHighlightArea();
    m_CurrentNode = node;
    m_CurrentPosition = (node == null) ? null : new ExtendedDomPosition(node);
    m_HighlightBounds = null;
    m_LabelBounds = null;
    m_Handle = null;
    if (node != null)
    {
      ExtDomPositionHandleFactory handles = getHandleFactory();
      if (handles != null)
        m_Handle = handles.getHandle(m_CurrentPosition, ExtDomPositionUsage.HIGHLIGHT);
      if (m_Handle != null)
        m_HighlightBounds = m_Handle.getBounds();
      else if (getLayerManager() != null && getLayerManager().getGeometryManager() != null)
        m_HighlightBounds = getLayerManager().getGeometryManager().getNodeBounds(node);
      if (m_HighlightBounds != null)
      {
        int labelWidth = 8 + 7 * String.valueOf(getNodeLabel(node)).length();
        m_LabelBounds = new Rectangle(m_HighlightBounds.x, Math.max(0, m_HighlightBounds.y - 16),
                                      labelWidth, 16);
      }
    }
    LayerManager manager = getLayerManager();
    if (manager != null)
    {
      Rectangle area = getHighlightArea();
      if (old != null)
        area = (area == null) ? old : area.union(old);
      if (area != null)
        manager.repaintLayer(this, area);
    }
  }

  private Rectangle getHighlightArea()
  {
    if (m_HighlightBounds == null)
      return null;
    Rectangle area = new Rectangle(m_HighlightBounds);
    if (m_LabelBounds != null)
      area = area.union(m_LabelBounds);
    area.grow(4, 4);
    return area;
  }

  private LayoutPointToModelFinder getFinder()
  {
    LayerManager manager = getLayerManager();
    return (manager == null) ? null : manager.getPointToModelFinder();
  }

  private Component getDesignerComponent()
  {
    LayerManager manager = getLayerManager();
    DesignerXmlGui gui = (manager == null) ? null : manager.getDesignerGui();
    return (gui == null) ? null : gui.getComponent();
  }

  //////////////////////////////////////////////////////////////////////////////
  // Painting
  //////////////////////////////////////////////////////////////////////////////

  public Rectangle getBounds()
  {
    Rectangle area = getHighlightArea();
    return (area == null) ? new Rectangle() : area;
  }

  protected void defaultPaintLayer(Component c, Graphics g, Rectangle bounds)
  {
    super.defaultPaintLayer(c, g, bounds);
    Node node = m_CurrentNode;
    if (node == null || m_HighlightBounds == null)
      return;
    Map properties = getDefaultPaintProperties(ExtDomPositionUsage.HIGHLIGHT, false);
    Object colorValue = properties.get("color");
    Color color = (colorValue instanceof Color) ? (Color)colorValue : Color.BLUE;
    Graphics2D g2 = (Graphics2D)g;
    if (m_Handle != null)
    {
      DefaultNodePainter painter = new DefaultNodePainter(m_Handle);
      painter.copyProperties(properties);
      painter.paintPosition(g2);
    }
    else
    {
      g2.setColor(color);
      g2.drawRect(m_HighlightBounds.x, m_HighlightBounds.y, m_HighlightBounds.width,
                  m_HighlightBounds.height);
    }
    String label = getNodeLabel(node);
    if (label != null && m_LabelBounds != null)
    {
      FontMetrics fm = g2.getFontMetrics();
      m_LabelBounds.width = fm.stringWidth(label) + 8;
      // the label's opacity (0 to 255), under the key the layers give it
      Object alpha = properties.get("label-transaprency");
      g2.setColor(!(alpha instanceof Number) ? color :
                  new Color(color.getRed(), color.getGreen(), color.getBlue(), ((Number)alpha).intValue()));
      g2.fillRect(m_LabelBounds.x, m_LabelBounds.y, m_LabelBounds.width, m_LabelBounds.height);
      g2.setColor(Color.WHITE);
      g2.drawString(label, m_LabelBounds.x + 4, m_LabelBounds.y + m_LabelBounds.height - 4);
    }
  }

  private Node m_CurrentNode;
  private ExtendedDomPosition m_CurrentPosition;
  private ExtDomPositionHandle m_Handle;
  private Rectangle m_HighlightBounds;
  private Rectangle m_LabelBounds;
  private boolean m_SecondaryButton;
}
