package oracle.jdevimpl.webapp.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Keeps the paused state of an editor's background audit while its document is being loaded, and
 * makes sure the pause ends: a resume can be delayed, and a pause that nobody ends is ended after
 * FAIL_SAFE_MILLIS. (The host's audit itself is not part of this add-in.)
 */
public class StatusMonitorFailSafePauser
{
  /** How long a pause may last before it is ended anyway. */
  public static final int FAIL_SAFE_MILLIS = 60000;

  /** How long a delayed resume waits. */
  public static final int RESUME_DELAY_MILLIS = 2000;

  private final Object _mOwner;
  private boolean _mPaused;
  private Timer _mFailSafeTimer;
  private Timer _mResumeTimer;

  public StatusMonitorFailSafePauser(Object owner)
  {
    _mOwner = owner;
  }

  public synchronized void pauseAudit()
  {
    // A new pause first cancels any pending delayed resume, even when already paused, so a resume
    // asked for earlier cannot end this pause.
    _stopTimer(_mResumeTimer);
    _mResumeTimer = null;
    if (_mPaused)
      return;
    _mPaused = true;
    // Only the first pause starts the fail-safe timer; a repeated pause does not restart the
    // FAIL_SAFE_MILLIS limit.
    _mFailSafeTimer = _startTimer(FAIL_SAFE_MILLIS);
  }

  /**
   * Ends the pause, at once or after RESUME_DELAY_MILLIS.
   */
  public synchronized void resumeAudit(boolean delay)
  {
    if (!_mPaused)
      return;
    if (delay)
    {
      // A second delayed resume while one is pending does not push it back; the first timer's
      // RESUME_DELAY_MILLIS stands.
      if (_mResumeTimer == null)
        _mResumeTimer = _startTimer(RESUME_DELAY_MILLIS);
    }
    else
    {
      _resume();
    }
  }

  private synchronized void _resume()
  {
    _mPaused = false;
    _stopTimer(_mFailSafeTimer);
    _stopTimer(_mResumeTimer);
    _mFailSafeTimer = null;
    _mResumeTimer = null;
  }

  private Timer _startTimer(int millis)
  {
    Timer timer = new Timer(millis, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Runs on the Swing event thread. Whichever timer fires first ends the pause and stops the
        // other.
        _resume();
      }
    });
    timer.setRepeats(false);
    timer.start();
    return timer;
  }

  private static void _stopTimer(Timer timer)
  {
    if (timer != null)
      timer.stop();
  }

  public String toString()
  {
    return "StatusMonitorFailSafePauser[" + _mOwner + ", paused=" + _mPaused + "]";
  }
}
