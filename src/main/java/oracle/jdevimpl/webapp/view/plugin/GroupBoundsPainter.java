/*
 * Draws one outline for a position that is split over several views. Each call to getGroupPainter
 * creates a SecondaryPainter that adds itself to this group's list. The group shape joins the
 * primary handle's shapes with the shapes of every listed painter's handle. Only shapes that
 * intersect the render component are kept, and gaps between them are bridged with glue rectangles.
 * When the last secondary painter stops, the group stops too and keeps the bounds it last covered
 * until the next paint.
 */
package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.util.ArrayList;

/**
 * BoundsPainter that handles positions split over multiple views or object views.
 */
public class GroupBoundsPainter extends BoundsPainter
{
  /**
   * Set by stop; nothing here resets it.
   */
  private boolean             _mReleased     = false;
  /**
   * Registered SecondaryPainter instances, stored raw as PositionPainter; removing the last one
   * stops the group.
   */
  private ArrayList           _mViewPainters = new ArrayList();
  /**
   * Bounds captured at the first stop; while non-null, getBounds returns them so a repaint still
   * covers the last drawn outline.
   */
  private Rectangle           _mBoundsToInvalidate;


  public GroupBoundsPainter()
  {

  }

  // Hand out a secondary (dummy) painter
  // Once all secondary painters are removed the primary painter is removed as well.
  public PositionPainter getGroupPainter()
  {
    // The new painter registers itself in its constructor; stopping it unregisters it.
    return new SecondaryPainter();
  }

  public boolean isReleased()
  {
    return _mReleased;
  }

  public void stop()
  {
    if (_mReleased == false)
    {
      // Only the first stop takes a snapshot, so a later stop keeps the earlier bounds.
      _mBoundsToInvalidate = getBounds();
    }
    _mReleased = true;
    super.stop();
  }

  public Rectangle getBounds()
  {
    if (_mBoundsToInvalidate != null)
    {
      return _mBoundsToInvalidate;
    }

    Shape shape = _getShape();
    Rectangle bounds = shape.getBounds();

    int lineW = getLineWidth();
    int topLeftDelta = 0;
    int bottomDownDelta = 0;

    // The shape grows by the line width plus one pixel on every side; with width 2, bounds
    // (10,10,100,50) become (7,7,106,56).
    topLeftDelta = -lineW - 1;
    bottomDownDelta = lineW + 1;

    bounds.x += topLeftDelta;
    bounds.y += topLeftDelta;
    bounds.width += -topLeftDelta + bottomDownDelta;
    bounds.height += -topLeftDelta + bottomDownDelta;

    return bounds;
  }

  // Combine the shapes of the primary handle and of all secondary painters
  protected Shape _getShape()
  {
    Rectangle componentBounds = getPositionHandle().getComponent().getBounds();
    // Moved to the origin so the rectangle is in the component's own coordinates, like the shapes
    // it is tested against.
    componentBounds.translate(-componentBounds.x, -componentBounds.y);

    Area area = new Area();
    boolean areaStillEmpty = true;

    Shape[] additionalShapes = getPositionHandle().getShapes();
    for (int j = 0; j < additionalShapes.length; j++)
    {
      Rectangle currShapeBounds = additionalShapes[j].getBounds();
      if (componentBounds.intersects(currShapeBounds))
      {
        if (areaStillEmpty)
        {
          areaStillEmpty = false;
          area.add(new Area(additionalShapes[j]));
        }
        else
        {
          // Glue is computed against the bounds of everything merged so far, so a disjoint piece
          // joins one connected outline.
          Rectangle currRectangle = area.getBounds();
          Shape glue = getGlue(currRectangle, currShapeBounds);
          if (glue != null)
          {
            area.add(new Area(glue));
          }
          area.add(new Area(additionalShapes[j]));
        }
      }
    }

    // The same merge is applied to the shapes of each registered painter's handle.
    for (int i = 0; i < _mViewPainters.size(); i++)
    {
      additionalShapes = ((PositionPainter)_mViewPainters.get(i)).getShapes();
      for (int j = 0; j < additionalShapes.length; j++)
      {
        Rectangle currShapeBounds = additionalShapes[j].getBounds();
        if (componentBounds.intersects(currShapeBounds))
        {
          if (areaStillEmpty)
          {
            areaStillEmpty = false;
            area.add(new Area(additionalShapes[j]));
          }
          else
          {
            Rectangle currRectangle = area.getBounds();
            Shape glue = getGlue(currRectangle, currShapeBounds);
            if (glue != null)
            {
              area.add(new Area(glue));
            }
            area.add(new Area(additionalShapes[j]));
          }
        }
      }
    }

    // An empty Area is returned when no shape intersects the component.
    return area;
  }

  protected Rectangle _getPaintBounds()
  {
    return _getShape().getBounds();
  }

  // Rectangle bridging the gap between two disjoint rectangles, or null
  private Shape getGlue(Rectangle one, Rectangle two)
  {
    // No glue is needed for identical or overlapping rectangles.
    if (one.equals(two))
    {
      return null;
    }

    if (one.intersects(two))
    {
      return null;
    }

    Point secondLocation = two.getLocation();
    Point secondBottom = secondLocation.getLocation();
    secondBottom.x += two.width;
    secondBottom.y += two.height;

    // Shrinking the height by one makes a corner lying exactly on one's bottom edge count as
    // OUT_BOTTOM; the height is restored right after.
    one.height--;
    int topOutcode = one.outcode(secondLocation);
    int bottomOutcode = one.outcode(secondBottom);
    one.height++;

    // Above and left need both corners outside, but a top-left corner below one already puts all
    // of two below it.
    boolean fullyAbove = (topOutcode & Rectangle.OUT_TOP) != 0 && (bottomOutcode & Rectangle.OUT_TOP) != 0;
    boolean fullyUnder = (topOutcode & Rectangle.OUT_BOTTOM) != 0;
    boolean fullyLeft = (topOutcode & Rectangle.OUT_LEFT) != 0 && (bottomOutcode & Rectangle.OUT_LEFT) != 0;

    int glueX;
    int glueY;
    int glueW;
    int glueH;
    if (fullyAbove)
    {
      // Example: one (0,50,100,20) and two (10,0,80,30) give glue (0,30,100,20), filling the band
      // between them.
      glueX = Math.min(one.x, two.x);
      glueY = secondBottom.y;
      glueW = Math.max(one.width, two.width);
      glueH = one.y - secondBottom.y;
    }
    else if (fullyUnder)
    {
      glueX = Math.min(one.x, two.x);
      glueY = one.y + one.height;
      glueW = Math.max(one.width, two.width);
      glueH = two.y - (one.y + one.height);
    }
    else if (fullyLeft)
    {
      glueX = secondBottom.x;
      glueY = Math.min(one.y, two.y);
      glueW = one.x - secondBottom.x;
      glueH = Math.max(one.height, two.height);
    }
    else
    {
      // Any remaining case is treated as two lying to the right, and the glue reaches to two's
      // right edge.
      glueX = one.x + one.width;
      glueY = Math.min(one.y, two.y);
      glueW = secondBottom.x - (one.x + one.width);
      glueH = Math.max(one.height, two.height);
    }

    // Touching rectangles give a zero size, so no glue is returned.
    if (glueW == 0 || glueH == 0)
    {
      return null;
    }

    Rectangle glue = new Rectangle(glueX, glueY, glueW, glueH);

    return glue;
  }

  /**
   * Paint the group shape
   */
  protected void paint(Graphics2D g)
  {
    if (g == null)
    {
      return;
    }

    // Once the outline is drawn, getBounds goes back to computing live bounds.
    _mBoundsToInvalidate = null;  // no need to force again

    g.setColor(getColor());
    Stroke oldStroke = g.getStroke();
    Stroke localStroke = getStroke();
    if (localStroke != null)
    {
      g.setStroke(localStroke);
    }
    if (isXORMode())
    {
      g.setXORMode(getXORAltColor());
    }

    g.draw(_getShape());

    if (isXORMode())
    {
      // Paint mode is restored before the resize handles are drawn.
      g.setPaintMode();
    }

    paintResizeHandles(g, _getShape().getBounds());
    g.setStroke(oldStroke);
  }

  private void addViewPainter(PositionPainter viewPainter)
  {
    this._mViewPainters.add(viewPainter);
  }


  // Once all painters are removed the PositionHandle painter is removed as well.
  private void removeViewPainter(PositionPainter viewPainter)
  {
    this._mViewPainters.remove(viewPainter);
    if (_mViewPainters.isEmpty())
    {
      // When the last secondary painter is removed, the whole group stops and is marked released.
      stop();
    }
  }


  /**
   * A dummy painter used to keep track of the view and object views included in the group.
   */
  private class SecondaryPainter extends ShapePainter
  {
    private SecondaryPainter()
    {
      GroupBoundsPainter.this.addViewPainter(this);
    }

    @Override
    protected void paint(Graphics2D graphics)
    {
    }

    @Override
    public void stop()
    {
      super.stop();
      // Unregisters after its own stop; if it is the last one, the group stops as well.
      GroupBoundsPainter.this.removeViewPainter(this);
    }
  }
}
