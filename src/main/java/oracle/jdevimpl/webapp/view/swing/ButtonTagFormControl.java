package oracle.jdevimpl.webapp.view.swing;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JButton;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.box.Box;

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
      setOpaque(true);
      setFocusable(false);
      setTransferHandler(null);
      setMargin(new Insets(0, 0, 0, 0));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void processKeyEvent(KeyEvent e) {
      ((SwingComponentHandle.ScrollableClient)getParent()).processKeyEvent(e);
      e.consume();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void processMouseEvent(MouseEvent e) {
      e.translatePoint(getX(), getY());
      ((SwingComponentHandle.ScrollableClient)getParent()).processMouseEvent(e);
      e.consume();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
      e.translatePoint(getX(), getY());
      ((SwingComponentHandle.ScrollableClient)getParent()).processMouseMotionEvent(e);
      e.consume();
    }

    @Override
    protected void paintComponent(Graphics g) {
      g.setPaintMode();
      super.paintComponent(g);
      Box box = getBox();
      if (box != null && box.shouldPaintSelection()) {
        g.setColor(box.getDisplayManager().getHighlightColor());
        g.fillRect(0, 0, getWidth(), getHeight());
      }
    }
  }

  private final ONode _mContent;
  private final ButtonInner _mButton;
}
