package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.File;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainter;

/**
 * Painter implementation used by the view layer to render a position. A
 * painter is linked with a PositionHandle and paints the (projected)
 * position of that handle. Subclasses implement the actual painting.
 */
public abstract class PositionPainter extends ExtDomPositionPainter
{
  /**
   * Default line width in pixels set by every new painter.
   */
  protected static final int LINE_WIDTH = 2;
  protected static final int DASH       = 3;

  private PositionHandle _mHandle;
  private Color          _mColor;
  private Color          _mXorColor;
  private int            _mLineWidth;
  private int            _mDash         = DASH;
  private Stroke         _mStroke;
  private boolean        _mStarted;

  /**
   * The setLineWidth call is virtual, so a subclass override runs here before its own fields are
   * initialised.
   */
  public PositionPainter()
  {
    // Setting the default line width
    setLineWidth(LINE_WIDTH);
  }

  public void install(PositionHandle handle)
  {
    this._mHandle = handle;
  }

  public void start()
  {
    // start and stop are idempotent; repeated calls change nothing.
    if (_mStarted)
    {
      return;
    }
    _mStarted = true;
  }

  public void stop()
  {
    if (!_mStarted)
    {
      return;
    }
    _mStarted = false;
  }

  /**
   * Returns the color in which this painter paints its shapes.
   * @return the draw color.
   */
  public Color getColor()
  {
    return _mColor;
  }

  /**
   * Sets the color in which this painter should paint its shapes.
   * @param color the draw color.
   */
  public void setColor(Color color)
  {
    this._mColor = color;
  }

  /**
   * Returns the alternative color to be set with
   * <code>Graphics.setXORMode()</code> when painting in XOR-mode.
   * @return the XOR alternative color.
   * @see #getColor()
   */
  public Color getXORAltColor()
  {
    return _mXorColor;
  }

  /**
   * Set the alternative color that will be used when the position is
   * rendered on a system that supports XOR-painting. If the system does
   * not support it, this color will be ignored.
   * @param xorColor the color to be set for the rendering graphics object
   *        when in XOR-paint mode.
   * @see #setColor(Color)
   */
  public void setXORMode(Color xorColor)
  {
    this._mXorColor = xorColor;
  }

  /**
   * Determines whether to use XOR-mode to paint this painter's positions.
   * @return if XOR-mode is to be used, then <code>true</code>.
   */
  public boolean isXORMode()
  {
    // The alternate color only takes effect where systemSupportsXor returns true.
    return (_mXorColor != null) && systemSupportsXor();
  }

  /**
   * Returns the line width of the position painter.
   * @return the line width.
   */
  public int getLineWidth()
  {
    return _mLineWidth;
  }

  /**
   * Sets the linewidth for the position painter.
   * @param lineWidth the line width.
   */
  public void setLineWidth(int lineWidth)
  {
    this._mLineWidth = lineWidth;
  }

  public void setDash(int dash)
  {
    this._mDash = dash;
  }

  public int getDash()
  {
    return _mDash;
  }

  /**
   * Set the Stroke that is to be used for position painting.
   * @param stroke dash pattern for position painting
   * @see #setLineWidth(int)
   */
  public void setStroke(Stroke stroke)
  {
    this._mStroke = stroke;
  }

  public Stroke getStroke()
  {
    return _mStroke;
  }

  /**
   * Sets the blink rate to use when blinking the position. Does nothing
   * here; painters that support blinking override it.
   * @param blinkRate the rate between the blinks in milliseconds
   * @see #supportsBlinking()
   */
  public void setBlinkRate(int blinkRate)
  {
  }

  public boolean supportsBlinking()
  {
    return false;
  }

  public void paintNextTime()
  {
  }

  public boolean hasStarted()
  {
    return _mStarted;
  }

  /**
   * Enquire the PositionHandle that belongs to this painter. See
   * install(PositionHandle) as well.
   * @see #install(PositionHandle)
   * @return the position handle to which this painter belongs
   */
  public final PositionHandle getPositionHandle()
  {
    return _mHandle;
  }

  /**
   * Retrieves the (enclosing) main shape of the position currently
   * represented by the painter. This is the shape that is obtained by
   * retrieving it from the PositionHandle.
   * @return the full enclosing shape of the handle's position
   * @see #getShapes()
   * @see #getPositionHandle()
   */
  public final Shape getShape()
  {
    PositionHandle handle = getPositionHandle();
    return handle == null ? null : handle.getShape();
  }

  /**
   * Retrieves the (projected) shapes of the position currently represented
   * by the painter. This is the sequence of shapes that is obtained by the
   * retrieving it from the PositionHandle.
   * @return a sequence of this painter's position shapes
   * @see #getShape()
   * @see #getPositionHandle()
   */
  public final Shape[] getShapes()
  {
    PositionHandle handle = getPositionHandle();
    return handle == null ? null : handle.getShapes();
  }

  public abstract Rectangle getBounds();
  
  public void paintPosition(Graphics2D g)
  {
      repaint(g);
  }

  public void repaint(Graphics2D g)
  {
    // Nothing is painted without a handle or shape.
    if ((getPositionHandle() == null) || (getShape() == null))
      return;

    try
    {
      // Paints on a copy so changes to color, stroke or XOR mode do not leak into the caller's
      // Graphics; exceptions are swallowed so one painter cannot break the repaint cycle.
      paint((Graphics2D)g.create());
    }
    catch (Exception e)
    {
      // painting errors are ignored
    }
  }

  protected abstract void paint(Graphics2D g);

  protected void paintDirtyRegions()
  {
    // Assumes the handle's component is a JComponent; any other type makes the cast fail.
    JComponent comp = (JComponent)getPositionHandle().getComponent();
    RepaintManager mng = RepaintManager.currentManager(comp);
    mng.paintDirtyRegions();
  }

  /**
   * Returns if the system handles XOR-painting properly.
   * @return if XOR is supported <code>true</code> will be returned.
   */
  protected static boolean systemSupportsXor()
  {
    // A backslash separator is taken to mean Windows.
    return File.separatorChar == '\\'; // only on Windows
  }

  /**
   * Only keys holding a value of the expected type are applied; missing or mistyped entries leave
   * the painter unchanged.
   */
  public static void copyProperties(PositionPainter painter, Map properties)
  {
    Object color = properties.get("color");
    if (color instanceof Color)
    {
      painter.setColor((Color)color);
    }

    Object lineWidth = properties.get("line-width");
    if (lineWidth instanceof Integer)
    {
      painter.setLineWidth(((Integer)lineWidth).intValue());
    }

    Object stroke = properties.get("line-stroke");
    if (stroke instanceof Stroke)
    {
      painter.setStroke((Stroke)stroke);
    }
  }
}
