package oracle.jdevimpl.webapp.view.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import oracle.jdevimpl.webapp.view.FormControl;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;
import oracle.jdevimpl.webapp.view.box.BoxAttributes;
import oracle.jdevimpl.webapp.view.box.BoxConstants;

/**
 * Base of the Swing form controls that draw HTML form elements in the design view. A control is
 * a display-only Swing component, sized by its box, that takes the font and colours the page's
 * style gives its element; it passes input on to the view.
 */
public abstract class BaseFormControl implements FormControl<JComponent>
{
  protected BaseFormControl()
  {
  }

  public abstract JComponent getComponent();

  /**
   * Form controls are real components in the view's pane.
   */
  public boolean isActiveComponent()
  {
    return true;
  }

  public void setDimension(int width, int height)
  {
    getComponent().setSize(width, height);
  }

  public int getWidth()
  {
    // Width and height report the preferred size, not the size given to setDimension.
    return getComponent().getPreferredSize().width;
  }

  public int getHeight()
  {
    return getComponent().getPreferredSize().height;
  }

  public Insets getInsets()
  {
    return new Insets(0, 0, 0, 0);
  }

  public BoxConstants.Type getPreferredBoxType()
  {
    return BoxConstants.BOX_INLINE;
  }

  public void setBox(Box box)
  {
    _mBox = box;
  }

  public Box getBox()
  {
    return _mBox;
  }

  public void dispose()
  {
    // Taking the component out of its parent removes it from the view's pane. With the box
    // cleared, later calls to applyStyles do nothing.
    JComponent component = getComponent();
    if (component != null)
    {
      Container parent = component.getParent();
      if (parent != null)
        parent.remove(component);
    }
    _mBox = null;
  }

  public void visible(boolean visible)
  {
    getComponent().setVisible(visible);
  }

  /**
   * Controls whose content does not come from child elements have nothing to update.
   */
  public void updateChildren()
  {
  }

  public void applyStyle()
  {
    applyStyles(getComponent());
  }

  /**
   * Puts the font and the colours of the control's box onto a component, and takes the
   * component's own border off when the page sets the element's border width to zero.
   */
  protected void applyStyles(JComponent c)
  {
    // Until a box is set, no style is applied.
    if (_mBox == null || c == null)
      return;
    BoxAttributes attr = _mBox.getBoxAttributes();
    if (attr == null)
      return;
    Font font = BoxAttrHelper.getFont(attr);
    if (font != null)
      c.setFont(font);
    Color color = BoxAttrHelper.getColor(attr);
    if (color != null)
      c.setForeground(color);
    Color background = BoxAttrHelper.getBackgroundColor(attr);
    if (background != null)
      c.setBackground(background);
    // Subclasses whose component keeps its border return false from handleZeroBorderWidth.
    if (handleZeroBorderWidth() && hasZeroBorderWidth(attr))
      c.setBorder(BorderFactory.createEmptyBorder());
    // The control's component is sized to whichever preferred size is wider: its own, or that of
    // the styled component c. For example, a styled field 220 wide inside a panel 300 wide leaves
    // the panel at its own preferred size.
    Dimension size = c.getPreferredSize();
    getComponent().setSize(getComponent().getPreferredSize().width >= size.width ?
                           getComponent().getPreferredSize() : size);
  }

  /**
   * @return true if a zero border width set by the page removes the control's own border
   */
  protected boolean handleZeroBorderWidth()
  {
    return true;
  }

  /**
   * @return the components that take the user's input; each passes it on to the view
   */
  protected Component[] getEventComponents()
  {
    return new Component[] { getComponent() };
  }

  /**
   * Sets up the inner component of a control as display-only: opaque, never focused, and with
   * no transfer handler, so nothing is pasted or dragged into it.
   */
  protected static void setUpInner(JComponent c)
  {
    // Not focusable, so keys go to the view. IsIndexFormControl turns opacity off again
    // afterwards.
    c.setOpaque(true);
    c.setFocusable(false);
    c.setTransferHandler(null);
  }

  /**
   * Hands a key event of a control's inner component on to the view it sits in, and consumes it.
   */
  protected static void forwardKeyEvent(Component c, KeyEvent e)
  {
    ((SwingComponentHandle.ScrollableClient)c.getParent()).processKeyEvent(e);
    // The component's parent must be the view's ScrollableClient; any other parent fails the cast
    // above.
    e.consume();
  }

  /**
   * Hands a mouse event of a control's inner component on to the view it sits in, its point
   * moved into the view's coordinates, and consumes it so the component does not react.
   */
  protected static void forwardMouseEvent(Component c, MouseEvent e)
  {
    // A click at (5, 5) in a control at (100, 40) reaches the view at (105, 45). The event itself
    // is changed.
    e.translatePoint(c.getX(), c.getY());
    ((SwingComponentHandle.ScrollableClient)c.getParent()).processMouseEvent(e);
    e.consume();
  }

  /**
   * Hands a mouse motion event on as {@link #forwardMouseEvent} does a mouse event.
   */
  protected static void forwardMouseMotionEvent(Component c, MouseEvent e)
  {
    e.translatePoint(c.getX(), c.getY());
    ((SwingComponentHandle.ScrollableClient)c.getParent()).processMouseMotionEvent(e);
    e.consume();
  }

  /**
   * Paints the highlight colour over the whole of a control's inner component while the
   * control's box is selected.
   */
  protected static void paintSelection(Graphics g, Component c, Box box)
  {
    if (box != null && box.shouldPaintSelection())
    {
      g.setColor(box.getDisplayManager().getHighlightColor());
      // Drawn after the component has painted itself, so it lies over the whole face.
      g.fillRect(0, 0, c.getWidth(), c.getHeight());
    }
  }

  private static boolean hasZeroBorderWidth(BoxAttributes attr)
  {
    // All four widths must be zero, and only the top width is checked for having been set at all.
    return BoxAttrHelper.isBorderTopWidthSpecified(attr) &&
           BoxAttrHelper.getBorderTopWidth(attr) == 0 &&
           BoxAttrHelper.getBorderBottomWidth(attr) == 0 &&
           BoxAttrHelper.getBorderLeftWidth(attr) == 0 &&
           BoxAttrHelper.getBorderRightWidth(attr) == 0;
  }

  private Box _mBox;
}
