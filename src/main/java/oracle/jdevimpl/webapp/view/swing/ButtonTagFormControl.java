package oracle.jdevimpl.webapp.view.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JButton;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Draws a button element: a push button whose face is drawn by the element's own content boxes,
 * laid out over it. The button is not an active component: its box paints it, then the content
 * boxes over it, clipped to the button's size.
 */
public class ButtonTagFormControl extends BaseFormControl {

  public ButtonTagFormControl(ONode content) {
    super();
    _mContent = content;
    _mButton = new ButtonInner();
    // Only the enabled state comes from the element; the face is drawn by the content boxes.
    updateAttribute(null);
  }

  @Override
  public JComponent getComponent() {
    return _mButton;
  }

  /**
   * The box paints the button under the element's content, so it stays out of the view's
   * components.
   */
  @Override
  public boolean isActiveComponent() {
    return false;
  }

  /**
   * The box sizes the button to the element's content. The view holds an inactive component in
   * a wrapper that lays it out at its preferred size, so that size is set as well.
   */
  @Override
  public void setDimension(int width, int height) {
    // getWidth and getHeight report the preferred size, so setting it makes them report the box's
    // size too.
    getComponent().setPreferredSize(new Dimension(width, height));
    super.setDimension(width, height);
  }

  public void updateAttribute(String attrName) {
    _mButton.setEnabled(!SwingFormControlSupport.getFormControlDisabled(_mContent));
  }

  private class ButtonInner extends JButton {
    ButtonInner() {
      super();
      setUpInner(this);
      // No margin, so the button takes exactly the size the box gives it.
      setMargin(new Insets(0, 0, 0, 0));
    }

    /**
     * No event forwarding here: this button is not an active component.
     */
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
