/*
 * Shows a check box or radio input as a display-only Swing toggle. Its selected and enabled states
 * follow the element's checked and disabled attributes. The public constructor makes a check box,
 * while the protected one lets a subclass ask for a radio button, and that choice never changes
 * afterwards. Each refresh reads both states again and resizes the toggle to its preferred size.
 * The two inner classes pass key and mouse input on to the view and paint the selection highlight
 * over themselves.
 */
package oracle.jdevimpl.webapp.view.swing;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Draws a checkbox input, or a radio input as a radio button, checked as its checked attribute
 * says.
 */
public class CheckFormControl extends BaseFormControl {

  public CheckFormControl(ONode content) {
    this(content, false);
  }

  /**
   * The radio flag picks the inner class before updateAttribute runs, because updateAttribute
   * reads _mToggle and needs it set.
   */
  protected CheckFormControl(ONode content, boolean radio) {
    super();
    _mContent = content;
    _mToggle = radio ? new RadioInner() : new CheckInner();
    updateAttribute(null);
  }

  @Override
  public JComponent getComponent() {
    return _mToggle;
  }

  /**
   * The attribute name is ignored and both states are read again on every call, so the
   * constructor's null works as a full refresh. Resizing comes last, after any change to the
   * preferred size.
   */
  public void updateAttribute(String attrName) {
    _mToggle.setSelected(SwingFormControlSupport.getInputChecked(_mContent));
    _mToggle.setEnabled(!SwingFormControlSupport.getFormControlDisabled(_mContent));
    getComponent().setSize(getComponent().getPreferredSize());
  }

  /**
   * Sets a check box or radio button up with no margin and no border.
   */
  private static void setUpToggle(JToggleButton toggle) {
    setUpInner(toggle);
    // With no margin and no border, the preferred size is just the icon and text.
    toggle.setMargin(new Insets(0, 0, 0, 0));
    toggle.setBorder(null);
  }

  private class CheckInner extends JCheckBox {
    CheckInner() {
      super();
      setUpToggle(this);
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

  private class RadioInner extends JRadioButton {
    RadioInner() {
      super();
      setUpToggle(this);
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
  /**
   * Typed as JToggleButton so that one field can hold either inner class; setSelected and
   * setEnabled both come from that shared base.
   */
  private final JToggleButton _mToggle;
}
