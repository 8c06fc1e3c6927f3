package oracle.jdevimpl.webapp.view.swing;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JButton;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Draws a button element: a push button whose face is drawn by the element's own content boxes,
 * laid out over it.
 */
public class ButtonTagFormControl extends BaseFormControl {

  public ButtonTagFormControl(ONode content) {
    super();
    _mContent = content;
    _mButton = new ButtonInner();
    updateAttribute(null);
  }

  @Override
  public JComponent getComponent() {
    return _mButton;
  }

  public void updateAttribute(String attrName) {
    _mButton.setEnabled(!SwingFormControlSupport.getFormControlDisabled(_mContent));
  }

  private class ButtonInner extends JButton {
    ButtonInner() {
      super();
      setUpInner(this);
      setMargin(new Insets(0, 0, 0, 0));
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
  private final ButtonInner _mButton;
}
