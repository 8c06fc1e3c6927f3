package oracle.jdevimpl.webapp.view.swing;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JRadioButton;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.box.Box;

/**
 * Draws a radio input, selected as its checked attribute says.
 */
public class RadioFormControl extends BaseFormControl {

  public RadioFormControl(ONode content) {
    super();
    _mContent = content;
    _mRadio = new RadioInner();
    updateAttribute(null);
  }

  @Override
  public JComponent getComponent() {
    return _mRadio;
  }

  public void updateAttribute(String attrName) {
    _mRadio.setSelected(SwingFormControlSupport.getInputChecked(_mContent));
    _mRadio.setEnabled(!SwingFormControlSupport.getFormControlDisabled(_mContent));
    getComponent().setSize(getComponent().getPreferredSize());
  }

  private class RadioInner extends JRadioButton {
    RadioInner() {
      super();
      setOpaque(true);
      setFocusable(false);
      setTransferHandler(null);
      setMargin(new Insets(0, 0, 0, 0));
      setBorder(null);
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
  private final RadioInner _mRadio;
}
