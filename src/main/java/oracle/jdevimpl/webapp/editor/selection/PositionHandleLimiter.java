/*
 * Wraps another position handle and passes each call through to it, except that the shapes from
 * getShape and getShapes are first run through limitHorizontalLine. The clamp methods are static,
 * so code elsewhere in the package can also cap vertical lines or both directions without a
 * wrapper.
 */
package oracle.jdevimpl.webapp.editor.selection;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;

import oracle.jdevimpl.webapp.view.plugin.PositionHandle;

class PositionHandleLimiter implements PositionHandle
{
  PositionHandleLimiter(PositionHandle baseHandle)
  {
    m_BasePositionHandle = baseHandle;
  }

  public Rectangle getBounds()
  {
    return m_BasePositionHandle.getBounds();
  }

  public Shape getShape()
  {
    return limitHorizontalLine(m_BasePositionHandle.getShape());
  }

  /**
   * The base handle's array is rewritten in place and the same array is returned; a null array
   * passes through unchanged.
   */
  public Shape[] getShapes()
  {
    Shape[] baseShapes = m_BasePositionHandle.getShapes();

    if (baseShapes != null)
    {
      for (int i = 0; i < baseShapes.length; i++)
        baseShapes[i] = limitHorizontalLine(baseShapes[i]);

    }

    return baseShapes;
  }

  public void invalidateShapes()
  {
    m_BasePositionHandle.invalidateShapes();
  }

  public void requestRepaint(Rectangle repaintBounds)
  {
    m_BasePositionHandle.requestRepaint(repaintBounds);
  }

  public Graphics2D getGraphics()
  {
    return m_BasePositionHandle.getGraphics();
  }

  public Component getComponent()
  {
    return m_BasePositionHandle.getComponent();
  }

  /**
   * Only a Line2D whose y ends are equal is changed, and it is mutated in place rather than
   * copied. A line longer than 100 is trimmed to length 100: x1 moves right by 10 when the excess
   * is over 10, and x2 absorbs the rest. Example: x1 0 and x2 150 give excess 50, so x1 becomes 10
   * and x2 becomes 110. With x2 at 105 the excess of 5 is not over 10, so only x2 moves, to 100.
   */
  static Shape limitHorizontalLine(Shape shape)
  {
    if (shape instanceof Line2D)
    {
      Line2D segment = (Line2D)shape;

      if (segment.getY1() == segment.getY2())
      {
        double span = segment.getX2() - segment.getX1();

        if (Math.abs(span) > 100D)
        {
          double excess = span - 100D;
          double halfExcess = excess / 2D;
          double startShift = 10D;

          if (excess > startShift)
            excess -= startShift;
          else
            startShift = 0.0D;

          double newX1 = segment.getX1() + startShift;
          double newX2 = segment.getX2() - excess;

          segment.setLine(newX1, segment.getY1(), newX2, segment.getY2());
        }
      }
    }

    return shape;
  }

  /**
   * Applies the same clamp as limitHorizontalLine to the y ends, for lines whose x ends are equal.
   */
  static Shape limitVerticalLine(Shape shape)
  {
    if (shape instanceof Line2D)
    {
      Line2D segment = (Line2D)shape;

      if (segment.getX1() == segment.getX2())
      {
        double span = segment.getY2() - segment.getY1();

        if (Math.abs(span) > 100D)
        {
          double excess = span - 100D;
          double halfExcess = excess / 2D;
          double startShift = 10D;

          if (excess > startShift)
            excess -= startShift;
          else
            startShift = 0.0D;

          double newY1 = segment.getY1() + startShift;
          double newY2 = segment.getY2() - excess;

          segment.setLine(segment.getX1(), newY1, segment.getX2(), newY2);
        }
      }
    }

    return shape;
  }

  /**
   * A line can pass at most one of the two checks unless both ends coincide, and then its span is
   * 0 and neither call changes it.
   */
  static Shape limitLineLength(Shape shape)
  {
    shape = limitVerticalLine(shape);
    shape = limitHorizontalLine(shape);
    return shape;
  }

  private static final int MAX_LINE_LENGTH = 100;
  private static final int LEFT_OFFSET = 10;
  private static final boolean LEFT_ALIGNED = true;
  private static final int TOP_OFFSET = 10;
  private static final boolean TOP_ALIGNED = true;
  private final PositionHandle m_BasePositionHandle;
}
