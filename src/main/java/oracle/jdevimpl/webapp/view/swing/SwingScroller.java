/*
 * Scrolls the view of a SwingComponentHandle. When the handle has a JScrollPane attached, it works
 * on that pane's scroll bars and viewport. Before that, it keeps a pending position that
 * editorShown applies later. Relative scrolls add to the current scroll-bar value and clamp at
 * zero. ensureVisible moves the view only when the target lies wholly outside the viewport, and
 * picks the direction from where the target's center sits against the viewport's center. A
 * separate saved position is recorded once by saveScrollPosition and restored by
 * resetScrollPosition, and any relative scroll discards it.
 */
package oracle.jdevimpl.webapp.view.swing;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JScrollPane;

import oracle.jdevimpl.webapp.view.Scroller;

public class SwingScroller implements Scroller {
  /**
   * The handle is asked for its scroll pane on every call, so the scroller follows the pane being
   * attached later.
   */
  public SwingScroller(SwingComponentHandle handle) {
    super();
    _mHandle = handle;
  }

  @SuppressWarnings("compatibility")
  public void setScrollPosition(int x, int y) {
    // Coordinates are clamped only from below, at zero.
    x = sanitizeX(x);
    y = sanitizeY(y);

    // While detached, the position is only remembered; editorShown applies it once a pane exists.
    if (hasScrollPane()) {
      getScrollPane().getViewport().setViewPosition(new Point(x, y));
    }
    else {
      // not attached yet, just save the resulting position
      _mLastScrollPosition = new Point(x, y);
    }
  }

  @SuppressWarnings("compatibility")
  public void scrollHorizontal(int x) {
    // A relative scroll cancels any pending restore from saveScrollPosition.
    _mSavedScrollPosition = null;
    if (!hasScrollPane()) {
      // While detached, a relative scroll with no pending position is dropped.
      if (_mLastScrollPosition != null) {
        _mLastScrollPosition.x += x;
      }

      return;
    }

    // Example: the bar at 50 with x = -80 gives -30, which clamps to 0.
    x += getScrollPane().getHorizontalScrollBar().getValue();
    x = sanitizeX(x);

    getScrollPane().getHorizontalScrollBar().setValue(x);
  }

  @SuppressWarnings("compatibility")
  public void scrollVertical(int y) {
    _mSavedScrollPosition = null;

    if (!hasScrollPane()) {
      if (_mLastScrollPosition != null) {
        _mLastScrollPosition.y += y;
      }

      return;
    }

    y += getScrollPane().getVerticalScrollBar().getValue();
    y = sanitizeY(y);

    getScrollPane().getVerticalScrollBar().setValue(y);
  }

  @SuppressWarnings("compatibility")
  public void ensureVisible(Rectangle bounds) {
    if (!hasScrollPane()) {
      // While detached, the target's origin minus the 2-pixel margin is stored; a negative result
      // is clamped later, when editorShown passes it through setScrollPosition.
      _mLastScrollPosition = new Point(bounds.getLocation());
      _mLastScrollPosition.x -= VISIBLE_OFFSET;
      _mLastScrollPosition.y -= VISIBLE_OFFSET;
      return;
    }
    Rectangle visible = getScrollPane().getViewport().getViewRect();

    // An empty viewport is not scrolled at all.
    if (visible.width > 0 && visible.height > 0) {
      // Zero-size bounds are widened to 1 so contains and intersects can match them; this changes
      // the caller's rectangle.
      if (bounds.width == 0) {
        bounds.width = 1;
      }

      if (bounds.height == 0) {
        bounds.height = 1;
      }

      // there is something not visible that is required to be displayed
      if (visible.contains(bounds)) {
        // fully visible, nothing to do.
        return;
      }
      else {
        if (visible.intersects(bounds)) {
          // partially visible but no point in scrolling
          // as we do not want painting painting to move
          // unless we have to.
          return;
        }

        scrollInvisible(visible, bounds);
      }
    }
  }

  @SuppressWarnings("compatibility")
  public void scroll(int x, int y) {
    scrollHorizontal(x);
    scrollVertical(y);
  }

  @SuppressWarnings("compatibility")
  public void scrollUp() {
    // Line steps move a fixed 10 pixels.
    scrollVertical(-10);
  }

  @SuppressWarnings("compatibility")
  public void scrollDown() {
    scrollVertical(10);
  }

  @SuppressWarnings("compatibility")
  public void scrollLeft() {
    scrollHorizontal(-10);
  }

  @SuppressWarnings("compatibility")
  public void scrollRight() {
    scrollHorizontal(10);
  }

  @SuppressWarnings("compatibility")
  public void scrollPageUp() {
    // A page is the scroll bar's visible amount, or 90% of the handle's height while detached.
    scrollVertical(-getVerBlockIncrement());
  }

  @SuppressWarnings("compatibility")
  public void scrollPageDown() {
    scrollVertical(getVerBlockIncrement());
  }

  @SuppressWarnings("compatibility")
  public void scrollPageLeft() {
    scrollHorizontal(-getHorBlockIncrement());
  }

  @SuppressWarnings("compatibility")
  public void scrollPageRight() {
    scrollHorizontal(getHorBlockIncrement());
  }

  @SuppressWarnings("compatibility")
  public Point getScrollPosition(Point result) {
    if (!hasScrollPane()) {
      if (result == null) {
        result = new Point();
      }
      else {
        result.x = 0;
        result.y = 0;
      }

      if (_mLastScrollPosition != null) {
        result.setLocation(_mLastScrollPosition);
      }

      return result;
    }

    if (result == null) {
      return getScrollPane().getViewport().getViewPosition();
    }
    else {
      Point p = getScrollPane().getViewport().getViewPosition();
      result.x = p.x;
      result.y = p.y;

      return result;
    }
  }

  @SuppressWarnings("compatibility")
  public Point translateTo(Point p) {
    // Adds the scroll offset to turn a viewport-relative point into a content point, changing p in
    // place; translateBack subtracts it again.
    Point pos = getScrollPosition(null);
    p.x += pos.x;
    p.y += pos.y;

    return p;
  }

  @SuppressWarnings("compatibility")
  public Point translateBack(Point p) {
    Point pos = getScrollPosition(null);
    p.x -= pos.x;
    p.y -= pos.y;

    return p;
  }

  @SuppressWarnings("compatibility")
  public void saveScrollPosition() {
    // Only the first save is kept, until resetScrollPosition or a relative scroll clears it.
    if (_mSavedScrollPosition == null) 
    {
      _mSavedScrollPosition = getScrollPosition(null);
    }
  }

  @SuppressWarnings("compatibility")
  public void resetScrollPosition() {
    Point savedPosition = _mSavedScrollPosition;
    // Cleared before setScrollPosition, so each saved position is restored only once.
    _mSavedScrollPosition = null;
    if (savedPosition != null) {
      setScrollPosition(savedPosition.x, savedPosition.y);
    }
  }

  public void editorHidden() {
    ; // nothing to do
  }

  public void editorShown() {
    // The pending position is cleared first and applied only once a scroll pane exists.
    if (hasScrollPane() && (_mLastScrollPosition != null)) {
      Point pos = new Point(_mLastScrollPosition);
      _mLastScrollPosition = null;
      setScrollPosition(pos.x, pos.y);
    }
  }

  @SuppressWarnings("compatibility")
  private void scrollInvisible(Rectangle visible, Rectangle bounds) {
    // A 1x1 rectangle at the viewport center; its outcode for the target's center tells which side
    // the target lies on.
    Rectangle visibleCenter = new Rectangle(1, 1);
    visibleCenter.setLocation((int)visible.getCenterX(),
                              (int)visible.getCenterY());

    double centerX = bounds.getCenterX();
    double centerY = bounds.getCenterY();
    int relStartPos = visibleCenter.outcode(centerX, centerY);

    // The vertical side is checked first. Top-left jumps straight to the target's origin, while
    // top-only also checks whether the target's right edge sticks out.
    if ((relStartPos & Rectangle.OUT_TOP) != 0) {
      if ((relStartPos & Rectangle.OUT_LEFT) != 0) {

        /* (-1,-1) */
        setScrollPosition(bounds.x - VISIBLE_OFFSET, bounds.y - VISIBLE_OFFSET);
      }
      else {
        // Example: visible.y 100 and bounds.y 40 give dy -60, so the bar moves up 62 and the
        // target lands 2 pixels below the top.
        int dy = bounds.y - visible.y;

        int relEndPos = visible.outcode(bounds.getX() + bounds.getWidth(),
                                        bounds.getY());

        if ((relEndPos & Rectangle.OUT_RIGHT) == 0) {

          /* (0,-1) */
          scrollVertical(dy - VISIBLE_OFFSET);
        }
        else {

          /* (+1, -1) */
          int dx = bounds.x - VISIBLE_OFFSET + bounds.width -
              (visible.x + visible.width);
          // Subtracting and then adding VISIBLE_OFFSET cancels out, so the horizontal move equals
          // exactly how far the target's right edge is past the viewport.
          scroll(dx + VISIBLE_OFFSET, dy - VISIBLE_OFFSET);
        }
      }
    }
    else if ((relStartPos & Rectangle.OUT_BOTTOM) != 0) {
      // Positive by how far the target's bottom is past the viewport's bottom.
      int dy = bounds.y + bounds.height - (visible.y + visible.height);

      if ((relStartPos & Rectangle.OUT_LEFT) != 0) {

        /* (-1,+1) */
        int dx = bounds.x - visible.x;
        // Left plus bottom: moves left to 2 pixels before the target and down 2 pixels past its
        // bottom.
        scroll(dx - VISIBLE_OFFSET, dy + VISIBLE_OFFSET);
      }
      else {
        int relEndPos = visible.outcode(bounds.getX() + bounds.getWidth(),
                                        bounds.getY());

        if ((relEndPos & Rectangle.OUT_RIGHT) == 0) {

          /* (0,+1) */
          scrollVertical(dy + VISIBLE_OFFSET);
        }
        else {

          /* (+1,+1) */
          int dx = bounds.x + bounds.width - (visible.x + visible.width);
          scroll(dx + VISIBLE_OFFSET, dy + VISIBLE_OFFSET);
        }
      }
    }
    else if ((relStartPos & Rectangle.OUT_LEFT) != 0) {

      /* (-1,0) */
      int dx = bounds.x - visible.x;

      // Tests the target's bottom-left corner to decide whether a vertical move is also needed.
      int relEndPos = visible.outcode(bounds.getX(),
                                      bounds.getY() + bounds.getHeight());

      if ((relEndPos & Rectangle.OUT_BOTTOM) == 0) {

        /* (-1,0) */
        scrollHorizontal(dx - VISIBLE_OFFSET);
      }
      else {

        /* (-1,+1) */
        int dy = bounds.y + bounds.height - (visible.y + visible.height);
        scroll(dx - VISIBLE_OFFSET, dy + VISIBLE_OFFSET);
      }
    }
    else if ((relStartPos & Rectangle.OUT_RIGHT) != 0) {

      /* (+1,0) */
      int dx = bounds.x + bounds.width - (visible.x + visible.width);

      // Same bottom-left check as the left case, for a target to the right.
      int relEndPos = visible.outcode(bounds.getX(),
                                      bounds.getY() + bounds.getHeight());

      if ((relEndPos & Rectangle.OUT_BOTTOM) == 0) {

        /* (+1,0) */
        scrollHorizontal(dx + VISIBLE_OFFSET);
      }
      else {

        /* (+1,+1) */
        int dy = bounds.y + bounds.height - (visible.y + visible.height);
        // Right plus bottom: both moves overshoot by the 2-pixel margin.
        scroll(dx + VISIBLE_OFFSET, dy + VISIBLE_OFFSET);
      }
    }
  }

  protected int getVerBlockIncrement(int height) {
    if (height == 0) {
      height = 100;
    }

    // Example: a height of 0 becomes 100 and gives 90, and 300 gives 270.
    return height * 9 / 10;
  }

  protected int getHorBlockIncrement(int width) {
    if (width == 0) {
      width = 100;
    }

    return width * 9 / 10;
  }

  protected int getVerBlockIncrement() {
    if (hasScrollPane()) {
      return getScrollPane().getVerticalScrollBar().getVisibleAmount();
    }

    // Falls back to the handle's dimension while no scroll pane is attached.
    return getVerBlockIncrement(_mHandle.getDimension().height);
  }

  protected int getHorBlockIncrement() {
    if (hasScrollPane()) {
      return getScrollPane().getHorizontalScrollBar().getVisibleAmount();
    }

    return getHorBlockIncrement(_mHandle.getDimension().width);
  }

  protected boolean hasScrollPane() {
    return _mHandle.getScrollPane() != null;
  }

  protected JScrollPane getScrollPane() {
    return _mHandle.getScrollPane();
  }

  private int sanitizeX(int x) {
    return Math.max(x, 0);
  }

  private int sanitizeY(int y) {
    return Math.max(y, 0);
  }
  public static final int SCROLL_UNIT_INCR = 10;
  private SwingComponentHandle _mHandle;

  // Used while in a delayed scorlling state. Delayed scorlling state
  // is when the scroller is not attached to an scroll pane but
  // wants to simulate the scroll pane state based on requests.
  private Point _mLastScrollPosition;

  // Used to save and restore the scroll position
  private Point _mSavedScrollPosition;

  private static final boolean DEBUG_SCROLLING = false;
  /**
   * Margin in pixels kept between a revealed target and the viewport edge.
   */
  private static final int VISIBLE_OFFSET = 2;
}
