package oracle.jdevimpl.webapp.view.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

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
    if (handleZeroBorderWidth() && hasZeroBorderWidth(attr))
      c.setBorder(BorderFactory.createEmptyBorder());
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

  private static boolean hasZeroBorderWidth(BoxAttributes attr)
  {
    return BoxAttrHelper.isBorderTopWidthSpecified(attr) &&
           BoxAttrHelper.getBorderTopWidth(attr) == 0 &&
           BoxAttrHelper.getBorderBottomWidth(attr) == 0 &&
           BoxAttrHelper.getBorderLeftWidth(attr) == 0 &&
           BoxAttrHelper.getBorderRightWidth(attr) == 0;
  }

  private Box _mBox;
}
