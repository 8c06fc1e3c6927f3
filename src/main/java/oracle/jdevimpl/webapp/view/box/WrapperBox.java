package oracle.jdevimpl.webapp.view.box;

import oracle.jdevimpl.webapp.view.layout.LayoutContext;

/**
 * An interface that represents a type of Box that wraps another Box and
 * provides additional functionality.
 */
public interface WrapperBox
{

  /** float wrapper. */
  public final static int WRAPPER_FLOAT = 1;
  
  /** inline block wrapper. */
  public final static int WRAPPER_INLINEBLOCK = 2;
  
  /** marker box for marker box positioned inside or not supported no wrapping is necessary. */
  public final static int WRAPPER_MARKERENCLOSING = 3;
  
  /** abs pos wrapper. */
    public final static int WRAPPERR_ABSPOS = 4;
 

    /**
     * Return the type of this wrapper.
     */
    public int getWrapperType();

    /**
     * Returns the child that is wrapped.
     */
    public Box getWrappedBox();

  /**
   * Allows wrapper to enact changes in the wrapped box prior to pre-layout on the wrapped box.
   * This is generally used to fix the first and last availability of the box before layout.
   * <p>
   * NOTE: wrapper must be parented at time call is made
   */
    public void inPreLayout(LayoutContext lc);

  /**
   * Allows wrapper to enact changes in the wrapped box prior to pre-prepare for layout on the wrapped box.
   * <p>
   * NOTE: wrapper must be parented at time call is made
   */
  public void inPrepareForLayout(LayoutContext lc);

  /**
   * Allows the wrapper to layout the wrapped box.
   * For example, float box want to ensure that the wrapped box is constructed
   * with the proper starting point.  When a wrapper box performs a layout
   * of its wrapped box, a pre- and post-layout calls are not performed.  And 
   * the width/height of the child will not be inherited from the parent.  The
   * wrapper box must have set the wrapped box must have set that up.
   * <p>
   * NOTE: wrapper must be parented at time call is made
   *
   */
  public void inLayout(LayoutContext lc, int deltaX, int deltaY);
}
