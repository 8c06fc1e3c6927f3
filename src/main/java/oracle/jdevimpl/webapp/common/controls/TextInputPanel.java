package oracle.jdevimpl.webapp.common.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A small panel that asks the user for a text in place, over a component at a position: Enter
 * takes the text, Escape (or leaving the panel) cancels it. A message prefix, when given, is shown
 * before the field.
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

  public TextInputPanel()
  {
    this(null);
  }

  public TextInputPanel(String messagePrefix)
  {
    _messagePrefix = messagePrefix;
  }

  /**
   * Asks for a text and waits for the answer.
   * @param comp the component the panel is shown over
   * @param x the panel's position in the component
   * @param y the panel's position in the component
   * @param initialText the text the field starts with
   * @param caretPosition where the caret starts, -1 to select the whole text
   * @return the text entered, or null if the user cancelled
   */
  public String getText(Component comp, int x, int y, String initialText, int caretPosition)
  {
    // The one-element array lets the anonymous callback write the answer. It stays null unless
    // Enter is pressed.
    final String[] result = new String[1];
    // The dialog is modal, so this returns only after the dialog has closed and result holds the
    // answer.
    getText(new InputCallback()
      {
        public void setText(String text)
        {
          result[0] = text;
        }

        public void canceled()
        {
          result[0] = null;
        }
      }, new JTextField(), null, comp, x, y, true, initialText, caretPosition);
    return result[0];
  }

  /**
   * Asks for a text; the callback is told of the answer.
   * @param callback told of the answer
   * @param textField the field to type in
   * @param extraPanel shown below the field, or null
   * @param comp the component the panel is shown over
   * @param x the panel's position in the component
   * @param y the panel's position in the component
   * @param modal true to wait for the answer before returning
   * @param initialText the text the field starts with
   * @param caretPosition where the caret starts, -1 to select the whole text
   */
  protected void getText(final InputCallback callback, final JTextField textField,
                         JComponent extraPanel, Component comp, int x, int y, boolean modal,
                         String initialText, int caretPosition)
  {
    // Without a component the dialog has no owner window.
    Window owner = (comp != null) ? SwingUtilities.getWindowAncestor(comp) : null;
    final JDialog dialog = new JDialog(owner);
    dialog.setUndecorated(true);
    dialog.setModal(modal);

    JPanel panel = new JPanel(new BorderLayout(4, 2));
    panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                                                       BorderFactory.createEmptyBorder(2, 2, 2, 2)));
    if (_messagePrefix != null)
      panel.add(new JLabel(_messagePrefix), BorderLayout.WEST);
    panel.add(textField, BorderLayout.CENTER);
    if (extraPanel != null)
      panel.add(extraPanel, BorderLayout.SOUTH);
    dialog.setContentPane(panel);

    String text = (initialText != null) ? initialText : "";
    textField.setText(text);
    // A field that already has a width keeps it. Otherwise it gets at least 20 columns, or the
    // text length plus 2: a 30-character text gets 32.
    if (textField.getColumns() == 0)
      textField.setColumns(Math.max(20, text.length() + 2));
    // A caret outside 0..length, including -1, selects the whole text instead.
    if (caretPosition >= 0 && caretPosition <= text.length())
      textField.setCaretPosition(caretPosition);
    else
      textField.selectAll();

    // This flag makes sure each answer is reported exactly once, either as a text or as a cancel.
    final boolean[] answered = new boolean[1];
    textField.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The flag is set before dispose, so the windowClosed that follows does not also report
          // a cancel.
          answered[0] = true;
          dialog.dispose();
          callback.setText(textField.getText());
        }
      });
    textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel-input");
    textField.getActionMap().put("cancel-input", new AbstractAction()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Escape only disposes the dialog. windowClosed then reports the cancel, because
          // answered is still false.
          dialog.dispose();
        }
      });
    dialog.addWindowListener(new WindowAdapter()
      {
        // Clicking elsewhere or switching windows cancels the input just as Escape does.
        public void windowDeactivated(WindowEvent e)
        {
          dialog.dispose();
        }

        public void windowClosed(WindowEvent e)
        {
          if (!answered[0])
          {
            answered[0] = true;
            callback.canceled();
          }
        }
      });

    dialog.pack();
    Point location = new Point(x, y);
    // x and y are relative to the component only while it is showing. Otherwise they are used as
    // screen coordinates.
    if (comp != null && comp.isShowing())
      SwingUtilities.convertPointToScreen(location, comp);
    dialog.setLocation(location);
    // For a modal dialog this call blocks until the dialog is disposed.
    dialog.setVisible(true);
  }

  private final String _messagePrefix;
}
