package oracle.jdevimpl.webapp.view.swing;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JButton;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Draws an input of type button, submit, reset or image as a push button labelled with its
 * value (submit and reset buttons have a default label; an image button shows its alt text).
 */
public class ButtonFormControl extends BaseFormControl {

  public ButtonFormControl(ONode content) {
    super();
    _mContent = content;
    _mButton = new ButtonInner();
    // Fills the label and the enabled state. The attribute name is not used; every call reads all
    // the attributes again.
    updateAttribute(null);
  }

  @Override
  public JComponent getComponent() {
    return _mButton;
  }

  public void updateAttribute(String attrName) {
    String type = _mContent.getAttributeValue("type");
    String label = SwingFormControlSupport.getFormControlValue(_mContent);
    // For an image button the alt text wins; the value is used only when there is no alt.
    if (type != null && SwingFormControlSupport.isInputTypeImage(type)) {
      String alt = _mContent.getAttributeValue("alt");
      label = (alt != null) ? alt : label;
    }
    // Default labels apply only when no value is given. An empty value gives an empty button.
    if (label == null) {
      if ("submit".equalsIgnoreCase(type))
        label = "Submit";
      else if ("reset".equalsIgnoreCase(type))
        label = "Reset";
      else
        label = "";
    }
    _mButton.setText(label);
    _mButton.setEnabled(!SwingFormControlSupport.getFormControlDisabled(_mContent));
    // Resized to fit the new label.
    getComponent().setSize(getComponent().getPreferredSize());
  }

  /**
   * A push button keeps its own border; the style sheets give input buttons none.
   */
  @Override
  protected boolean handleZeroBorderWidth() {
    return false;
  }

  private class ButtonInner extends JButton {
    ButtonInner() {
      super();
      setUpInner(this);
      setMargin(new Insets(1, 6, 1, 6));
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
      // Paints in paint mode, whatever mode the graphics arrives in.
      g.setPaintMode();
      super.paintComponent(g);
      paintSelection(g, this, getBox());
    }
  }

  private final ONode _mContent;
  private final ButtonInner _mButton;
}
