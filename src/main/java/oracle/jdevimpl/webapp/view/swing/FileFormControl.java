/*
 * Shows a file input as a panel with a read-only text field in the centre and a Browse button at
 * the east edge, two pixels apart. The size attribute sets the field's width in columns. The
 * disabled attribute greys out the field and the button together. The page's font and colours go
 * onto the field alone, and the panel passes input on to the view and paints the selection
 * highlight.
 */
package oracle.jdevimpl.webapp.view.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Draws a file input: a text field for the file name and a browse button.
 */
public class FileFormControl extends BaseFormControl {

  public FileFormControl(ONode content) {
    super();
    _mContent = content;
    _mPanel = new PanelInner();
    _mPanel.setLayout(new BorderLayout(2, 0));
    _mField = new JTextField();
    _mField.setEditable(false);
    // Neither child can be edited or take focus, so key presses never go into the design view's
    // copy of the form.
    _mField.setFocusable(false);
    _mButton = new JButton("Browse...");
    _mButton.setMargin(new Insets(1, 4, 1, 4));
    _mButton.setFocusable(false);
    _mPanel.add(_mField, BorderLayout.CENTER);
    _mPanel.add(_mButton, BorderLayout.EAST);
    updateAttribute(null);
  }

  @Override
  public JComponent getComponent() {
    return _mPanel;
  }

  @Override
  protected Component[] getEventComponents() {
    // The field and the button take input as well as the panel, so all three are listed to pass it
    // on.
    return new Component[] { _mPanel, _mField, _mButton };
  }

  public void updateAttribute(String attrName) {
    // Twenty columns is the fallback. For example, size=" 35 " trims to 35, "0" or "-4" becomes 1
    // through Math.max, and "wide" throws and falls back to 20.
    int cols = 20;
    String size = SwingFormControlSupport.getInputSize(_mContent);
    if (size != null) {
      try {
        cols = Math.max(1, Integer.parseInt(size.trim()));
      } catch (NumberFormatException e) {
        cols = 20;
      }
    }
    _mField.setColumns(cols);
    boolean enabled = !SwingFormControlSupport.getFormControlDisabled(_mContent);
    _mField.setEnabled(enabled);
    _mButton.setEnabled(enabled);
    getComponent().setSize(getComponent().getPreferredSize());
  }

  @Override
  protected void applyStyles(JComponent c) {
    // The argument is ignored and the style goes onto the field. The base class then compares the
    // field's preferred width with the panel's and gives the panel the larger size.
    super.applyStyles(_mField);
  }

  private class PanelInner extends JPanel {
    PanelInner() {
      super();
      setUpInner(this);
    }

    @Override
    protected void processKeyEvent(KeyEvent e) {
      forwardKeyEvent(this, e);
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
      forwardMouseEvent(this, e);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
      forwardMouseMotionEvent(this, e);
    }

    @Override
    protected void paintComponent(Graphics g) {
      g.setPaintMode();
      super.paintComponent(g);
      paintSelection(g, this, getBox());
    }
  }

  private final ONode _mContent;
  private final PanelInner _mPanel;
  private final JTextField _mField;
  private final JButton _mButton;
}
