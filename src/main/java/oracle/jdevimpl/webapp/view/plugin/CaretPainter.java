package oracle.jdevimpl.webapp.view.plugin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An abstract position painter that can paint the caret
 */
public abstract class CaretPainter extends PositionPainter {
  private static final boolean DEBUG_CARET = false;

  /**
   * Method to paint the caret
   * Paint with a fill, paint as an outline
   */
  public enum PaintMethod {
    /** Paint the caret using a fill method */
    FILL,      
    /** Paint the caret using and outline method (default) */
    OUTLINE
  }
  
  public static final PaintMethod FILL= PaintMethod.FILL;
  public static final PaintMethod OUTLINE= PaintMethod.OUTLINE;
  private static final PaintMethod DEFAULT_PAINT_METHOD = OUTLINE;
  
  /**
   * Abstract caret handler
   * override to provide blinking functionality
   */
  public CaretPainter() {
    super();
    // The handler is created before any timer exists, because the subclass timers use it as their
    // listener.
    _mUpdateHandler= new UpdateHandler();
    _mBlinkRate= 0;
    setLineWidth(1);
    // Outline is the default, so lineStyle and lineWidth apply unless FILL is chosen.
    setPaintMethod(DEFAULT_PAINT_METHOD);
  }
  
  /**
   * Set how to paint the caret.  Inorder to paint the caret with the features (lineStyle and lineWidth)
   * set the value to OUTLINE.
   * FILL should typically be used when the device scale is sufficiently small.
   * OUTLINE should be used when there is sufficient device scale.
   * 
   * @see #FILL
   * @see #OUTLINE
   * @param method - the method of how to paint the caret.
   */
  public void setPaintMethod(PaintMethod method) {
    _mPaintMethod = method;
  }
  
  /**
   * How to paint the caret
   */
  public PaintMethod getPaintMethod() {
    return _mPaintMethod;
  }
  
  /**
   * @return true since we know how to blink
   */
  public final boolean supportsBlinking() {
    return true;
  }
  
  /**
   * get the blink in milliseconds 
   */
  public int getBlinkRate() {
    return _mBlinkRate;
  }
  
  /**
   * Set the rate to blink.
   * A rate of 0 indicates no blinking
   */
  public void setBlinkRate(int rate) {
    // Returning early on an unchanged rate avoids recreating or restarting the timer needlessly.
    if (_mBlinkRate == rate) {
      return;
    }
    _mBlinkRate= rate;
    
    blinkRateUpdate();
  }

  public void setLineWidth(int lineWidth) {
    Stroke stroke = getStroke();
    if (stroke == null ||
        ((stroke instanceof BasicStroke) &&
         (lineWidth != (int)((BasicStroke)stroke).getLineWidth()))) {
      setStroke(new BasicStroke((float)lineWidth));
    }
    
    super.setLineWidth(lineWidth);
  }
  
  /**
   * Final because the expansion by three line widths is needed to cover trails left by the morph
   * line.
   */
  public final Rectangle getBounds() {
    Shape shape = getShape();
    Rectangle r = (shape == null) ? null : shape.getBounds();
    if (r!=null) {
      //////////////////////////////////
      // need to expand the bounds
      // Problem is if we have the morph line and you exit the element
      // before things get rerendered it will not be rerendered.
      // Since I'm expanding for the morph, and I'm not notified 
      // when the handle goes away,this will never be redrawn.
      // The least damage is to expand everything for the line width.
      //////////////////////////////////
      int deltaSarrounding= getLineWidth() * 3;  
      r.x -= deltaSarrounding;
      r.y -= deltaSarrounding;
      r.width += 2 * deltaSarrounding;
      r.height += 2 * deltaSarrounding;
    }
    return r;
  }
  
  /////////////////////////////////////////////////////////////////////////
  // Paint Next Time handling
  /////////////////////////////////////////////////////////////////////////

  /**
   * Start the currently associated position 
   */
  public void start() {
    if (hasStarted()) {
      return;
    }
    // The timer is started before marking the caret visible and the base state started.
    startImpl();
    paintNextTime();
    super.start();
  }

  /**
   * Stop the currently associated position 
   */
  public void stop() {
    if (!hasStarted()) {
      return;
    }
    
    // The base state is cleared before the timer stops, and the caret is then forced visible for
    // one last paint.
    super.stop();
    stopImpl();
    paintNextTime();
  }

  /**
   * Force the next time to be painted
   */
  public void paintNextTime() {
    _mPaint= true;
  }
    
  public void repaint(Graphics2D g) {
    // In XOR mode every paint must run, because a skipped paint would leave the XOR toggle out of
    // step.
    if (isXORMode() || _mPaint) {
      super.repaint(g);
    } else {
      // do nothing - will skip paint.
    }
  }
  /////////////////////////////////////////////////////////////////////////
  //  Painting
  /////////////////////////////////////////////////////////////////////////

  
  /**
   * Paint the caret honoring blinking
   * if the painting is set to be outside of the range of the clip
   * then skip the paint.
   * first too near the this method is expensive so I'm making this
   *  2nd paint as optmized as possible
   * slow paint - no clip associated
   * fastest paint - no clip && blinking && no need to paint
   */
  protected synchronized void paint(Graphics2D g) {
    // This value is computed but never read.
    boolean paintNextTime= !_mPaint;
    if (g == null) {
      return;
    }
    //////////////////////////////////////////////////////////////////////////
    // can skip paint if:
    //   1. not xor (otherwise will toggle skip)
    // and
    //   2. not blinking (otherwise will toggle skip)
    // and 
    //   3. get associate clip [best case this first if fails]
    // and
    //   4. is timer not running. 
    // and 
    //   5. is paint false (no need to paint toggle will skip setting on)
    // and
    //   6. is not xor mode                (otherwise will toggle skip)
    //////////////////////////////////////////////////////////////////////////
    Shape clip= g.getClip();
    if (clip != null) {
      // While blinking, an off phase in non-XOR mode still paints; an off phase in XOR mode
      // returns instead.
      if ((_mBlinkRate != 0) && hasStarted()) {
        if (!_mPaint) {
          // don't skip paint
        } else {
          if (isXORMode()) {
            // don't skip will toggle
            return;
          }
        }
      } else if (!_mPaint) {
        if (DEBUG_CARET) {
          System.out.println("Skipping paint");
        }
        // With no blinking and _mPaint false, the paint is skipped.
        return;
      }
    } else {
      // slow path
      Rectangle bounds= getBounds();
      // With no clip, the clip is limited to the expanded caret bounds; that clip is left set on
      // the graphics.
      g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
    }
    Color oldColor= g.getColor();
    g.setColor(getColor());
    if (isXORMode()) { 
      g.setXORMode(getXORAltColor());
    } else {
      g.setPaintMode();
    }
    Shape shape = getShape();
    Shape[] shapes = getShapes();
    if (getPaintMethod() == OUTLINE) {
      //////////////////////////////////////////////
      // apply local properties
      //////////////////////////////////////////////
      Stroke oldStroke= g.getStroke();
      Stroke localStroke= getStroke();
      if (localStroke != null) {
        g.setStroke(localStroke);
      }
      // A single-element array falls back to getShape(), which for the handles here is that same
      // element or a rectangle enclosing it.
      if ((shapes != null) && (shapes.length != 1)) {
        for (Shape partialShape : shapes) {
          drawShape(partialShape, g);
        }
      } else {
        drawShape(shape, g);
      }
      g.setStroke(oldStroke);
      //////////////////////////////////////////////////////
      // end - apply local properties
      //////////////////////////////////////////////////////
    } else {
      //////////////////////////////////////////////////////
      // default properties
      //////////////////////////////////////////////////////
      if ((shapes != null) && (shapes.length != 1)) {
        for (Shape partialShape : shapes) {
          g.fill(partialShape);
        }
      } else {
        g.fill(shape);
      }
    }
    
    if (isXORMode()) {
      g.setPaintMode();
    }
    g.setColor(oldColor);
  }
  
  private void drawShape(Shape shape, Graphics2D g) {
    Rectangle r = shape.getBounds();
    // A zero-width or zero-height caret is drawn as a line, so a vertical insertion bar is still
    // visible.
    if ((r.width == 0) || (r.height == 0)) {
      g.drawLine(r.x, r.y, r.x + r.width, r.y + r.height);
    } else {
      g.draw(shape);
    }
  }
  /////////////////////////////////////////////////////////////////////////
  // timer pop event handler
  // all 'timer' are converted by the underlying implementation
  // to this "timer" event.  Any animation or blinking is done here.
  /////////////////////////////////////////////////////////////////////////
  protected void timerTick() {
    if (!isXORMode()) {      
      if (hasStarted()) {
        // Toggles visibility only while started; a stopped caret still requests a repaint so its
        // last state gets cleared.
        _mPaint = !_mPaint;
        
      }
      
      getPositionHandle().requestRepaint(getBounds());
    } else {
      // pop out next time even number - keep caret on after mouse event
      _mPaint = !_mPaint;
      repaintXorOnTick();
    }
  }
  
  /**
   * Optimized update for Xor - just need to repaint the bounds not the header and shadows.
   */
  private void repaintXorOnTick() {
    Rectangle area= getBounds();
    getPositionHandle().requestRepaint(area);
  }
  
  /////////////////////////////////////////////////////////////////////////
  // Implementation specific methods 
  /////////////////////////////////////////////////////////////////////////
  /**
   * timer implementation
   * must ensure that timer has started and is created
   */
  protected abstract void restartTimer();
  
  /**
   * implementation of the timer methods after the blink rate has changed
   */
  protected abstract void blinkRateUpdate();
  
  /**
   * called to stop the timer
   */
  protected abstract void stopImpl();
  
  /**
   * called to start the caret.
   * after this is started, the timer will pop
   */
  protected abstract void startImpl();
  
  
  
  class UpdateHandler implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      timerTick();
    }
  }
  
  
  ////////////////////////////////////////////////////////
  // Private
  ////////////////////////////////////////////////////////
  /** Listener that forwards timer events to timerTick */
  protected UpdateHandler _mUpdateHandler;
  
  /** Blink rate in milliseconds, 0 means no blinking */
  protected int _mBlinkRate;
  
  /** How to paint the caret **/
  private PaintMethod _mPaintMethod;
  
  /** whether the caret is painted in the current blink phase */
  protected boolean _mPaint = true;
  
  
  
}
