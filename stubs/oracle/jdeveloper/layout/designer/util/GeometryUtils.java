// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.util;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.List;
import java.util.ListIterator;

/**
 * Geometry helpers of the designer.
 */
public class GeometryUtils
{
  protected GeometryUtils()
  {
  }

  /** The bounds enclosing all the shapes (null for none). */
  public static Shape getEnclosingShape(Shape[] shapes)
  {
    Rectangle bounds = null;
    if (shapes != null)
    {
      for (Shape shape : shapes)
      {
        if (shape == null)
          continue;
        Rectangle r = shape.getBounds();
        bounds = (bounds == null) ? r : bounds.union(r);
      }
    }
    return bounds;
  }

  /** The outline (union) of the shapes. */
  public static Area getOutlineArea(Shape[] shapes)
  {
    Area area = new Area();
    if (shapes != null)
    {
      for (Shape shape : shapes)
      {
        if (shape != null)
          area.add(new Area(shape));
      }
    }
    return area;
  }

  /** The rectangle grown by the extents {left, top, right, bottom}. */
  public static Shape extendShape(Rectangle r, double[] extent)
  {
    int left = (int)Math.round(extent[0]);
    int top = (int)Math.round(extent[1]);
    int right = (int)Math.round(extent[2]);
    int bottom = (int)Math.round(extent[3]);
    return new Rectangle(r.x - left, r.y - top, r.width + left + right, r.height + top + bottom);
  }

  /** Replaces the shapes whose bounds overlap by the rectangle enclosing them, in place. */
  public static void mergeOverlapping(List<Shape> shapes)
  {
    boolean merged = true;
    while (merged)
    {
      merged = false;
      for (int i = 0; i < shapes.size() && !merged; i++)
      {
        Shape a = shapes.get(i);
        if (a == null)
          continue;
        Rectangle ra = a.getBounds();
        for (ListIterator<Shape> it = shapes.listIterator(i + 1); it.hasNext(); )
        {
          Shape b = it.next();
          if (b != null && ra.intersects(b.getBounds()))
          {
            ra = ra.union(b.getBounds());
            it.remove();
            merged = true;
          }
        }
        if (merged)
          shapes.set(i, ra);
      }
    }
  }
}
