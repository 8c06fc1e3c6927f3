/*
 * Renders a select element node as a Swing combo box whose items and shown value come from
 * SelectModel, and sends the user's mouse and key input to the enclosing ScrollableClient instead
 * of letting the combo react. updateAttribute, run once by the constructor, installs a fresh model
 * and the enabled state; updateChildren only replaces the model. Input on the combo and on its
 * first child component is shifted into the parent's coordinates, passed up and consumed. When the
 * display manager reports the box as fully selected, the combo is painted over in the highlight
 * color.
 */
package oracle.jdevimpl.webapp.view.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.swing.SwingComponentHandle.ScrollableClient;

public class SelectMenuFormControl extends BaseFormControl {

  /**
   * The select node that supplies options, selection and the disabled flag.
   */
  private ONode _mContent;

  private ComboInner _mComboInner;

  public SelectMenuFormControl(
    ONode content) {
    this._mContent = content;
    // ComboInner must exist before updateAttribute runs, because that method writes straight to
    // it.
    this._mComboInner = new ComboInner();

    updateAttribute(null);
  }

  public JComponent getComponent() {
    return this._mComboInner;
  }

  public void updateAttribute(
    String attrName) {
    // A fresh model each time; SelectModel reads the node on every call, so the combo shows the
    // node's current options.
    this._mComboInner.setModel(new SelectModel(this._mContent));
    this._mComboInner.setEnabled(!SwingFormControlSupport.getFormControlDisabled(
      this._mContent));

    // With no option selected in the node and at least one option present, index 0 is chosen; an
    // empty select is left alone, since JComboBox rejects index 0 when it has no items.
    if (SwingFormControlSupport.getSelectSelectedIndex(this._mContent) == -1) {
      if (SwingFormControlSupport.getSelectLength(this._mContent) > 0) {
        this._mComboInner.setSelectedIndex(0);
      }
    }
  }

  public void updateChildren() {
    this._mComboInner.setModel(new SelectModel(this._mContent));
  }

  /**
   * Combo box that paints the box's highlight over itself and passes its own input up to the
   * enclosing ScrollableClient.
   */
  private class ComboInner extends JComboBox {

    public ComboInner() {
      setTransferHandler(null);

      // Listeners go on child component 0, whatever the combo's UI put there; an exception such as
      // a combo with no children is ignored, and the combo runs without those listeners.
      try {
        if (getComponent(0) != null) {
          Component c = getComponent(0);
          c.addMouseListener(new ComboMouseListener());
          c.addMouseMotionListener(new ComboMouseMotionListener());
          c.addKeyListener(new ComboKeyListener());
        }
      } catch (Exception e) {
      }
    }

    public void addNotify() {
      super.addNotify();
      // Once added to a parent, the combo takes its preferred size.
      setSize(getPreferredSize());
    }

    protected void paintComponent(
      Graphics g) {
      // Paint mode is set first so any XOR mode left on the Graphics does not alter the drawing.
      g.setPaintMode();

      super.paintComponent(g);

      boolean isSelected = getBox().getDisplayManager().isContentFullySelected(
        SelectMenuFormControl.this.getBox());

      if (isSelected) {
        g.setColor(
          getBox().getDisplayManager().getHighlightColor());
        g.fillRect(0, 0, getWidth(), getHeight());
      }
    }

    public void processKeyEvent(
      KeyEvent e) {
      ((ScrollableClient) getParent()).processKeyEvent(e);
      e.consume();
    }

    protected void processMouseEvent(
      MouseEvent e) {
      // Adds the combo's position so the point is in the parent's coordinates; a press at (3,4) in
      // a combo at (50,20) arrives as (53,24).
      e.translatePoint(getX(), getY());
      ((ScrollableClient) getParent()).processMouseEvent(e);
      e.consume();
    }

    protected void processMouseMotionEvent(
      MouseEvent e) {
      e.translatePoint(getX(), getY());
      ((ScrollableClient) getParent()).processMouseMotionEvent(e);
      e.consume();
    }
  }

  /**
   * Forwards clicks, presses and releases from the combo's child to the enclosing
   * ScrollableClient, shifted by the combo's position.
   */
  private class ComboMouseListener extends MouseAdapter {

    public void mouseClicked(
      MouseEvent e) {
      e.translatePoint(SelectMenuFormControl.this._mComboInner.getX(),
        SelectMenuFormControl.this._mComboInner.getY());
      ((ScrollableClient) SelectMenuFormControl.this._mComboInner.getParent()).processMouseEvent(e);
      e.consume();
    }

    public void mousePressed(
      MouseEvent e) {
      e.translatePoint(SelectMenuFormControl.this._mComboInner.getX(),
        SelectMenuFormControl.this._mComboInner.getY());
      ((ScrollableClient) SelectMenuFormControl.this._mComboInner.getParent()).processMouseEvent(e);
      e.consume();
    }

    public void mouseReleased(
      MouseEvent e) {
      e.translatePoint(SelectMenuFormControl.this._mComboInner.getX(),
        SelectMenuFormControl.this._mComboInner.getY());
      ((ScrollableClient) SelectMenuFormControl.this._mComboInner.getParent()).processMouseEvent(e);
      e.consume();
    }
  }

  /**
   * Only plain moves are forwarded; drags keep the empty MouseMotionAdapter behavior.
   */
  private class ComboMouseMotionListener extends MouseMotionAdapter {

    public void mouseMoved(
      MouseEvent e) {
      e.translatePoint(SelectMenuFormControl.this._mComboInner.getX(),
        SelectMenuFormControl.this._mComboInner.getY());
      ((ScrollableClient) SelectMenuFormControl.this._mComboInner.getParent()).processMouseMotionEvent(e);
      e.consume();
    }
  }

  private class ComboKeyListener extends KeyAdapter {

    public void keyTypes(
      KeyEvent e) {
      ((ScrollableClient) SelectMenuFormControl.this._mComboInner.getParent()).processKeyEvent(
        e);
    }
  }
}
