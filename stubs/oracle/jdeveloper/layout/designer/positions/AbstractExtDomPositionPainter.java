// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.positions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.Map;

/**
 * A painter over a position handle with a colour, a line width and a stroke, which can be
 * taken from a map of paint properties ("color", "line-width", "line-stroke" or
 * "border-stroke").
 */
public abstract class AbstractExtDomPositionPainter extends ExtDomPositionPainter
{
  protected AbstractExtDomPositionPainter(ExtDomPositionHandle handle)
  {
    m_Handle = handle;
  }

  public ExtDomPositionHandle getHandle()
  {
    return m_Handle;
  }

  public Color getColor()
  {
    return m_Color;
  }

  public void setColor(Color color)
  {
    m_Color = color;
  }

  public int getLineWidth()
  {
    return m_LineWidth;
  }

  public void setLineWidth(int lineWidth)
  {
    m_LineWidth = lineWidth;
  }

  public Stroke getStroke()
  {
    return (m_Stroke != null) ? m_Stroke : new BasicStroke(m_LineWidth);
  }

  public void setStroke(BasicStroke stroke)
  {
    m_Stroke = stroke;
  }

  /** Takes the known paint properties from the map. */
  public void copyProperties(Map properties)
  {
    if (properties == null)
      return;
    Object color = properties.get("color");
    if (color instanceof Color)
      m_Color = (Color)color;
    Object width = properties.get("line-width");
    if (width instanceof Number)
      m_LineWidth = ((Number)width).intValue();
    Object stroke = properties.get("line-stroke");
    if (!(stroke instanceof BasicStroke))
      stroke = properties.get("border-stroke");
    if (stroke instanceof BasicStroke)
      m_Stroke = (BasicStroke)stroke;
  }

  private final ExtDomPositionHandle m_Handle;
  private Color m_Color = Color.BLUE;
  private int m_LineWidth = 1;
  private BasicStroke m_Stroke;
}
