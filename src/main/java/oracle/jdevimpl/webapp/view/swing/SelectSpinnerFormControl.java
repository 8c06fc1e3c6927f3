/*
 * Shows a select element node as a Swing spinner whose one value is the node's selected option
 * label. SpinModel reads the node on each call and gives the same value for next and previous, so
 * the arrows never step through the options; updateChildren pushes the current value into the
 * editor's text field by hand. The spinner, its first two children and the editor's text field
 * shift mouse input by the spinner's position and hand it up to the enclosing ScrollableClient.
 * When the display manager reports the box as fully selected, the spinner is painted over in the
 * highlight color.
 */
package oracle.jdevimpl.webapp.view.swing;

import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.event.ChangeListener;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.swing.SwingComponentHandle.ScrollableClient;

public class SelectSpinnerFormControl extends BaseFormControl {

  private ONode _mContent;

  private SpinnerInner _mSpinnerInner;

  /**
   * The one model shared by the spinner and its editor.
   */
  private SpinnerModel _mSpinnerModel;

  public SelectSpinnerFormControl(
    ONode content) {
    this._mContent = content;

    // The model must exist first, because SpinnerInner passes _mSpinnerModel to JSpinner and its
    // editor reads it; the other order would hand them null.
    this._mSpinnerModel = new SpinModel();
    this._mSpinnerInner = new SpinnerInner();

    updateAttribute(null);
  }

  public JComponent getComponent() {
    return this._mSpinnerInner;
  }

  public void updateAttribute(
    String attrName) {
    this._mSpinnerInner.setModel(this._mSpinnerModel);
    // The same SpinModel instance is set each time, and the enabled state follows the node's
    // disabled flag.
    this._mSpinnerInner.setEnabled(!SwingFormControlSupport.getFormControlDisabled(this._mContent));
  }

  /**
   * Refreshes the editor text, because SpinModel notifies no listeners.
   */
  public void updateChildren() {
    JComponent editor = this._mSpinnerInner.getEditor();
    if (editor instanceof JSpinner.DefaultEditor) {
      ((JSpinner.DefaultEditor) editor).getTextField().setValue(this._mSpinnerModel.getValue());
    }
  }

  private class SpinModel implements SpinnerModel {

    public SpinModel() {
    }

    /**
     * The value is the selected option's label, else the first option's, else a single space, so
     * an empty select yields a space rather than null; with options A, B and none selected it
     * gives A.
     */
    public Object getValue() {
      ONode node = SwingFormControlSupport.getSelectSelectedElement(
        SelectSpinnerFormControl.this._mContent);

      if (node == null) {
        if (SwingFormControlSupport.getSelectLength(SelectSpinnerFormControl.this._mContent) > 0) {
          // select first element
          node = SwingFormControlSupport.getSelectElementAt(
            SelectSpinnerFormControl.this._mContent, 0);
        }
      }

      if (node != null) {
        return SwingFormControlSupport.getOptionLabelOrText(node);
      }

      return " ";
    }

    /**
     * Values typed or stepped in the spinner are ignored; only the node decides what is shown.
     */
    public void setValue(
      Object value) {
    }

    /**
     * Next and previous both return the current value, so the arrow buttons leave the shown option
     * unchanged.
     */
    public Object getNextValue() {
      return getValue();
    }

    public Object getPreviousValue() {
      return getValue();
    }

    /**
     * Listeners are neither stored nor called.
     */
    public void addChangeListener(
      ChangeListener l) {
    }

    public void removeChangeListener(
      ChangeListener l) {
    }
  }

  private class SpinnerInner extends JSpinner {

    public SpinnerInner() {
      super(SelectSpinnerFormControl.this._mSpinnerModel);

      // Transparent, with no transfer handler, and with an editor that forwards mouse input from
      // its text field.
      super.setOpaque(false);
      super.setTransferHandler(null);
      super.setEditor(new SpinnerDefaultEditor(this));

      MouseListener ml = new SpinnerMouseListener();
      MouseMotionListener mml = new SpinnerMouseMotionListener();
      KeyListener kl = new SpinnerKeyListener();

      // Listeners go on children 0 and 1, whatever the spinner's UI put there; an exception is
      // swallowed, and any child not reached by then gets no listeners.
      try {
        if (getComponent(0) != null) {
          getComponent(0).addMouseListener(ml);
          getComponent(0).addMouseMotionListener(mml);
          getComponent(0).addKeyListener(kl);
        }

        if (getComponent(1) != null) {
          getComponent(1).addMouseListener(ml);
          getComponent(1).addMouseMotionListener(mml);
          getComponent(1).addKeyListener(kl);
        }
      } catch (Exception e) {
      }
    }

    public void addNotify() {
      super.addNotify();
      // Once added to a parent, the spinner takes its preferred size.
      setSize(getPreferredSize());
    }

    protected void paintComponent(
      Graphics g) {
      // Paint mode is set first, then the highlight color covers the whole spinner when the box is
      // fully selected.
      g.setPaintMode();

      super.paintComponent(g);

      boolean isSelected = getBox().getDisplayManager().isContentFullySelected(
        SelectSpinnerFormControl.this.getBox());

      if (isSelected) {
        g.setColor(
          getBox().getDisplayManager().getHighlightColor());
        g.fillRect(0, 0, getWidth(), getHeight());
      }
    }
  }

  /**
   * Editor that fills its text field from the model when built, since the model sends no change
   * events, and forwards mouse input from that field; no key listener is added to it.
   */
  private class SpinnerDefaultEditor extends JSpinner.DefaultEditor {

    public SpinnerDefaultEditor(
      JSpinner spinner) {
      super(spinner);

      getTextField().setValue(
        SelectSpinnerFormControl.this._mSpinnerModel.getValue());
      getTextField().addMouseListener(new SpinnerMouseListener());
      getTextField().addMouseMotionListener(new SpinnerMouseMotionListener());
    }
  }

  /**
   * Forwards clicks, presses and releases to the enclosing ScrollableClient, adding the spinner's
   * position; a click at (2,6) with the spinner at (30,10) arrives as (32,16).
   */
  private class SpinnerMouseListener extends MouseAdapter {

    public void mouseClicked(
      MouseEvent e) {
      e.translatePoint(SelectSpinnerFormControl.this._mSpinnerInner.getX(),
        SelectSpinnerFormControl.this._mSpinnerInner.getY());
      ((ScrollableClient) SelectSpinnerFormControl.this._mSpinnerInner.getParent()).processMouseEvent(e);
      e.consume();
    }

    public void mousePressed(
      MouseEvent e) {
      e.translatePoint(SelectSpinnerFormControl.this._mSpinnerInner.getX(),
        SelectSpinnerFormControl.this._mSpinnerInner.getY());
      ((ScrollableClient) SelectSpinnerFormControl.this._mSpinnerInner.getParent()).processMouseEvent(e);
      e.consume();
    }

    public void mouseReleased(
      MouseEvent e) {
      e.translatePoint(SelectSpinnerFormControl.this._mSpinnerInner.getX(),
        SelectSpinnerFormControl.this._mSpinnerInner.getY());
      ((ScrollableClient) SelectSpinnerFormControl.this._mSpinnerInner.getParent()).processMouseEvent(e);
      e.consume();
    }
  }

  /**
   * Only plain moves are forwarded; drags keep the empty MouseMotionAdapter behavior.
   */
  private class SpinnerMouseMotionListener extends MouseMotionAdapter {

    public void mouseMoved(
      MouseEvent e) {
      e.translatePoint(SelectSpinnerFormControl.this._mSpinnerInner.getX(),
        SelectSpinnerFormControl.this._mSpinnerInner.getY());
      ((ScrollableClient) SelectSpinnerFormControl.this._mSpinnerInner.getParent()).processMouseMotionEvent(e);
      e.consume();
    }
  }

  private class SpinnerKeyListener extends KeyAdapter {

    public void keyTypes(
      KeyEvent e) {
      ((ScrollableClient) SelectSpinnerFormControl.this._mSpinnerInner.getParent()).processKeyEvent(
        e);
    }
  }
}
