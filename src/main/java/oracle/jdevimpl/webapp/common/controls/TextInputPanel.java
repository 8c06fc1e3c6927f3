package oracle.jdevimpl.webapp.common.controls;

/**
 * A small panel that asks the user for a text in place, at a position over a component.
 */
public class TextInputPanel
{
  /**
   * Told of the text the user entered, or of the cancel.
   */
  public interface InputCallback
  {
    void setText(String text);

    void canceled();
  }

  public TextInputPanel(String messagePrefix)
  {
    _messagePrefix = messagePrefix;
  }

  private final String _messagePrefix;
}
