package oracle.jdevimpl.webapp.view.plugin;

import javax.swing.Timer;

public class DefaultCaretPainter extends CaretPainter {

  /**
   * Caret painter that blinks using a Swing timer
   */
  public DefaultCaretPainter() {
    super();
  }
  
  /////////////////////////////////////////////////////////////////////////
  // Implementation Specific methods.
  /////////////////////////////////////////////////////////////////////////
  /**
   * timer implementation
   * must ensure that timer has started and is created
   */
  protected void restartTimer() {
    if (_mFlasher == null) {
      return;
    }
    _mFlasher.restart();
  }
  /**
   * implementation of the timer methods after the blink rate has changed
   */
  protected void blinkRateUpdate() {
    // A rate of 0 discards the timer and forces the caret on so it does not stay stuck in the
    // hidden phase.
    if (_mBlinkRate == 0) {
      //////////////////////////////////
      // no blinking
      // make sure the caret stays on
      //////////////////////////////////
      if (_mFlasher != null) {
        _mFlasher.removeActionListener(_mUpdateHandler);
        _mFlasher.stop();
        _mFlasher= null;
      }
      _mPaint = true;
      if (hasStarted()) {
        getPositionHandle().requestRepaint(getBounds());
      }
    } else {
      if (_mFlasher == null) {
        // A timer built here is started only if the caret has started; otherwise startImpl creates
        // its own.
        _mFlasher = new Timer(_mBlinkRate, _mUpdateHandler);
      }
      _mFlasher.setDelay(_mBlinkRate);
      if (hasStarted()) {
        _mFlasher.start();
        // no need to invalidate the view, blinking will invalidate everything
        // blinking will subsume the paint next time
      }
    }
  }
  
  
  /**
   * called to start the caret.
   * after this is started, the timer will pop
   */
  protected void startImpl() {
    if (_mBlinkRate != 0) {
      // Replaces any timer made by blinkRateUpdate without stopping it, so the earlier timer keeps
      // firing if it was running.
      _mFlasher = new Timer(_mBlinkRate, _mUpdateHandler);
      _mFlasher.setDelay(_mBlinkRate);
      _mFlasher.start();
    }
  }
  
  /**
   * called to stop the timer
   */
  protected void stopImpl() {
    if (_mFlasher != null) {
      _mFlasher.stop();
      _mFlasher.removeActionListener(_mUpdateHandler);
    }
    // Nulled in all cases so restartTimer and blinkRateUpdate see no timer.
    _mFlasher = null;
  }
  
  /**
   * Timer driving the caret blinking.
   */
  private Timer _mFlasher;
}
