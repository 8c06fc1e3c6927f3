package oracle.jdevimpl.webapp.common;

import oracle.bali.xml.gui.jdev.JDevStatusBarGui;
import oracle.bali.xml.model.XmlView;

/**
 * Status bar GUI of the web editors: it shows feedback text, such as the target of the link
 * under the mouse, and clears it again.
 */
public class WebAppStatusBarGui extends JDevStatusBarGui
{
  public WebAppStatusBarGui(XmlView view)
  {
    super(view);
  }

  /**
   * Shows the message in the status bar.
   */
  public void updateFeedbackText(String msg)
  {
    // A null message marks nothing as shown, so a later clearFeedbackText leaves whatever status
    // text is there alone.
    _feedbackShown = msg != null;
    setStatusText(msg);
  }

  /**
   * Clears the feedback text, if any is shown.
   */
  public void clearFeedbackText()
  {
    // This clears only text this class put there.
    if (_feedbackShown)
    {
      _feedbackShown = false;
      setStatusText(null);
    }
  }

  private boolean _feedbackShown;
}
