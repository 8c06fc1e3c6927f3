/*
 * Caret painter that owns a Swing Timer, created lazily when it starts or when the blink rate
 * changes to a nonzero value while started. The timer fires the inherited update handler, and
 * ticks only take effect while started. destroy stops the timer and detaches the handler. A rate
 * of zero stops the timer and keeps the caret painted.
 */
package oracle.jdevimpl.webapp.view.plugin;

import javax.swing.Timer;

public class ReusableCaretPainter extends CaretPainter
{
  private Timer _mFlasher;

  public void destroy()
  {
    if (_mFlasher != null)
    {
      _mFlasher.stop();
      _mFlasher.removeActionListener(_mUpdateHandler);
    }

    _mFlasher = null;
  }

  protected void restartTimer()
  {
    if (_mFlasher == null)
    {
      return;
    }

    _mFlasher.restart();
  }

  protected void blinkRateUpdate()
  {
    if (_mBlinkRate == 0)
    {
      if (_mFlasher != null)
      {
        _mFlasher.stop();
      }

      // With blinking off, the caret is forced visible and repainted if already started.
      _mPaint = true;
      if (hasStarted())
      {
        getPositionHandle().requestRepaint(getBounds());
      }
    }
    else if (hasStarted()) // Pointless if it hasn't been started - startImpl() will do it
    {
      this.setupTimer();
    }
  }

  protected void startImpl()
  {
    if (_mBlinkRate != 0)
    {
      this.setupTimer();
    }
  }

  protected void stopImpl()
  {
    if (_mFlasher != null)
    {
    }
  }

  protected void timerTick()
  {
    // Ticks are acted on only while the painter is started.
    if (hasStarted())
    {
      super.timerTick();
    }
  }

  private void setupTimer()
  {
    if (_mFlasher == null)
    {
      _mFlasher = new Timer(_mBlinkRate, _mUpdateHandler);
    }

    // setDelay also applies a new rate to an existing timer.
    _mFlasher.setDelay(_mBlinkRate);
    if (!_mFlasher.isRunning())
    {
      _mFlasher.start();
    }
  }
}
