/*
 * Base class for form controls that display a Swing component: setDimension, visible and the width
 * and height queries are forwarded to getComponent, and the layout Box is stored here on the
 * subclass's behalf.
 */
package oracle.jdevimpl.webapp.editor.embed;

import java.awt.Container;

import javax.swing.JComponent;

import oracle.jdevimpl.webapp.view.FormControl;
import oracle.jdevimpl.webapp.view.box.Box;

/**
 * EmbeddedObjectFormControl.java
 *
 * abstract FormControl implementation that provides
 * default implementations for an embedded object form-control.
 */
abstract class EmbeddedObjectFormControl implements FormControl<JComponent> {
  private Box box;

  public void setBox(Box b) {
    box = b;
  }

  public Box getBox() {
    return box;
  }

  public void setDimension(int w, int h) {
    getComponent().setSize(w, h);
  }

  public int getHeight() {
    getComponent().getPreferredSize();
    return getComponent().getHeight();
  }

  public int getWidth() {
    getComponent().getPreferredSize();
    return getComponent().getWidth();
  }

  public void visible(boolean b) {
    getComponent().setVisible(b);
  }


  public void dispose() {
    JComponent component = getComponent();
    // getComponent can return null, for example in ComponentEditorFormControl before init, so the
    // detach step is guarded.
    if (component != null) {
      Container parent = component.getParent();
      if (parent != null)
        parent.remove(component);
    }
    // The Box reference is cleared so the disposed control no longer points at its layout box.
    box = null;
  }
}
