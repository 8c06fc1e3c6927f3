package oracle.jdevimpl.webapp.view.plugin;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;

public class BoundsPainter extends PositionPainter {
  /**
   * Bounds painter that paints a rectangle
   */
  public BoundsPainter() {
    super();
  }

  /**
   * Rebuilds the dashed stroke only when the width differs from the current BasicStroke,
   * truncating the float width; a non-BasicStroke stroke is kept as is.
   */
  public void setLineWidth(int lineWidth) {
    Stroke stroke = getStroke();
    if (stroke == null ||
        ((stroke instanceof BasicStroke) &&
         (lineWidth != (int)((BasicStroke)stroke).getLineWidth()))) {
      float[] dash = new float[] {getDash()};
      setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_BUTT,  
                                BasicStroke.JOIN_BEVEL, 0.0f, dash, 0.0f));
    }
    
    super.setLineWidth(lineWidth);
  }
  
  ////////////////////////////////////////////////////////////////////////////////////
  //    Following is for the resizing the position
  ///////////////////////////////////////////////////////////////////////////////////
  
  public void setResizeFlag(int flag) {
    _mResizeFlag = flag;
  }

  /**
   * Sets the resize box rectangle size.
   * This rectangle size will be used for all resize boxes that are rendered.
   * @param resizeBoxSize the Size of the resize box rectangle.
   */
  public void setResizeBox(Rectangle resizeBoxSize) {
    resizeBox = resizeBoxSize;
  }

  /**
   * Gets the resize box rectangle size.
   * This is only the size the resize box will be painted at, note that this is
   * the size of the box in the device's coordinate system.  Conversely all the
   * rectangles that are passed in are in the logical cooordinate system.
   * This rectangle size will be used for all resize boxes that are rendered.
   */
  public Rectangle getResizeBox() {
    return resizeBox;
  }

  /**
   * @return true if the BoundsPainter allows it's position to be Width mutable.
   */
  public boolean isWidthMutable() {
    // Flags are bit masks, so MUTUABLE_WIDTH | MUTUABLE_HEIGHT enables both sets of handles and
    // the corner box.
    return (_mResizeFlag & MUTUABLE_WIDTH) != 0;
  }


  /**
   * @return true if the BoundsPainter allows it's position to be Height mutable.
   */
  public boolean isHeightMutable() {
    return (_mResizeFlag & MUTUABLE_HEIGHT) != 0;
  }

  ///////////////////////////////////////////////////////////////////////////////////
  // end of resizing the position
  ///////////////////////////////////////////////////////////////////////////////////

  public void setPaintOnBounds(boolean onBounds) {
    _mIsExact = onBounds;
  }

  public void setPaintInset(boolean inset) {
    _mIsOutset = !inset;
  }

  public void setInsetOutsetValue(int offset) {
    _mOutIns = offset;
  }

  /**
   * the bounds of the painter are determined by the current bounds 
   * associated with the position.
   */
  public Rectangle getBounds() {
    // Adds the line width on every side so a repaint covers the whole stroke; for example bounds
    // 10,10,100,50 with width 2 become 8,8,104,54.
    Rectangle r = _getPaintBounds();
    if (r==null) {
      return r;
    }
    int w = getLineWidth();

    // need to grow this by the line width
    r.x -= w;
    r.y -= w;
    r.width += (2 * w);
    r.height += (2 * w);
    return r;
  }

  /**
   * paint the bounds rectangle and the resize handles.
   */
  protected void paint(Graphics2D g) {
    if (g == null) {
      return;
    }
    
    g.setColor(getColor());
    Stroke oldStroke = g.getStroke();
    Stroke localStroke = getStroke();
    if (localStroke != null) {
      g.setStroke(localStroke);
    }
    if (isXORMode()) {
      g.setXORMode(getXORAltColor());
    }
    // Paint bounds are recomputed here and again in hitTest, so drawing and hit testing use the
    // same rectangle.
    Rectangle r = _getPaintBounds();
    drawImpl(g, r);    
    paintResizeHandles(g, r);
    g.setStroke(oldStroke);
  }

  protected void drawImpl(Graphics2D g, Rectangle rect) {
    g.draw(rect);
  }
  
  /**
   * paint the resize handles.
   */
  protected void paintResizeHandles(Graphics2D g, Rectangle bounds) {
    // Draw the Resize Handles that will allow for height and width changes to be made. 

    if (isXORMode()) {
      // Handles are filled in paint mode, so they stay solid instead of toggling the pixels under
      // them.
      g.setPaintMode(); // The resize handles are never painted in xor mode
    }

    // Draw the resize box on the bottom middle.
    if (isHeightMutable()) {
       // Draw southern resize box.  
      g.fillRect(bounds.x + bounds.width / 2 - resizeBox.width,
                 bounds.y + bounds.height - resizeBox.height,
                 resizeBox.width, resizeBox.height);

    }

    // Draw the resize box on the right middle.
    if (isWidthMutable()) {
      // Draw eastern resize box
      g.fillRect(bounds.x + bounds.width - resizeBox.width,
                 bounds.y + bounds.height / 2 - resizeBox.height,
                 resizeBox.width, resizeBox.height);
    }

    // Draw the resize box on the bottom right.
    if (isWidthMutable() && isHeightMutable()) {
      // Draw the southeastern resize box
      g.fillRect(bounds.x + bounds.width - resizeBox.width,
                 bounds.y + bounds.height - resizeBox.height,
                 resizeBox.width, resizeBox.height);
    }

    // Leaves the graphics in paint mode when XOR was used; the stroke is restored by the caller.
    if (isXORMode()) {
      g.setPaintMode();
    }
  }

  /**
   * return the bounds to use for painting.
   * must take into account:
   *  outset
   *  paintExact
   */
  protected Rectangle _getPaintBounds() {
    // Mutates the rectangle returned by the handle, so the handle must return a fresh copy or its
    // cached bounds shift on every call.
    Rectangle r = getPositionHandle().getBounds();
    int lineW = getLineWidth();
    if (!_mIsExact) {
      int o = 0;
      int i = 0;
      if (_mIsOutset) {
        // Outset with line width 3 and offset 0: o = -2 and i = 1, so x moves left by 2 and width
        // grows by 3, keeping the odd extra pixel outside.
        o = -((lineW+1) / 2) - _mOutIns;
        i = lineW/2 + _mOutIns;
      } else {
        //
        // inset
        //
        i = -((lineW+1) / 2) - _mOutIns;
        // Inset mirrors the outset: line width 3 gives i = -2 and o = 1, shrinking the rectangle
        // by 3 in each dimension.
        o = lineW/2 + _mOutIns;
      }

      r.x += o;
      r.y += o;
      r.width += (-o + i);
      r.height += (-o + i);
    }

    return r;
  }

  /**
   * test if the point will be 'in' the position.
   */
  public int hitTest(Point p) {
    // Checks the boxes in the order height, width, corner, so where the boxes overlap the first
    // match wins and the corner code is returned only for a point that hits neither of the other
    // two.
    Rectangle r = _getPaintBounds();
    if (r != null) {
      // resizing checking.
      Rectangle hitTestRect = new Rectangle();

      // see if it's hitting a height mutable stretch
      if (isHeightMutable()) {
        // Uses the same geometry as paintResizeHandles; change both together or clicks will miss
        // the drawn boxes.
        hitTestRect.setBounds(r.x + r.width / 2 - resizeBox.width,
                              r.y + r.height - resizeBox.height,
                              resizeBox.width, resizeBox.height);
        if (hitTestRect.contains(p)) {
          return HIT_HEIGHT_RESIZE_BOX;
        }
      }

      // check width
      if (isWidthMutable()) {
        hitTestRect.setBounds(r.x + r.width - resizeBox.width,
                              r.y + r.height / 2 - resizeBox.height,
                              resizeBox.width, resizeBox.height);
        if (hitTestRect.contains(p)) {
          return HIT_WIDTH_RESIZE_BOX;
        }

      }

      if (isWidthMutable() && isHeightMutable()) {
        hitTestRect.setBounds(r.x + r.width - resizeBox.width,
                              r.y + r.height - resizeBox.height,
                              resizeBox.width, resizeBox.height);
        if (hitTestRect.contains(p)) {
          return HIT_HEIGHT_AND_WIDTH_RESIZE_BOX;
        }
      }
    }

    return HIT_NOTHING;
  }

  public static final int MUTUABLE_WIDTH = 0x0001;
  public static final int MUTUABLE_HEIGHT = 0x0002;
  private int _mResizeFlag;

  /**
   * Default box is 5 by 5 in device units while the bounds are logical, so the boxes do not scale
   * with zoom.
   */
  private Rectangle resizeBox = new Rectangle(5, 5);

  //returned from HitTest
  public static final int HIT_NOTHING = 0;
  public static final int HIT_HEIGHT_RESIZE_BOX = 1;
  public static final int HIT_WIDTH_RESIZE_BOX = 2;
  public static final int HIT_HEIGHT_AND_WIDTH_RESIZE_BOX = 3;


  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Private members
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * true => paint on bounds setting
   */
  boolean _mIsExact = false;

  /**
   * true => Outset the bounds
   * false => inset the bounds
   */
  boolean _mIsOutset = true;

  /**
   * offset to assign to outset/insets
   */
  int _mOutIns = 0;
}
