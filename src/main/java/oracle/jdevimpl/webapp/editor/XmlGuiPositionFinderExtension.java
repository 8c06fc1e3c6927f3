package oracle.jdevimpl.webapp.editor;

import oracle.jdeveloper.layout.designer.ExtendedDomPosition;

/**
 * Provides extension to position finder mechanism of the {@link
 * XmlGuiEditor}.
 */
public interface XmlGuiPositionFinderExtension
{
  /**
   * Returns an extended DOM position for the specified mouse click, or
   * <code>null</code> if the original position is to be used.  The original
   * position is based on the JSF metadata.
   *
   * @param       designerEditor The document designer instance.
   *
   * @param       origExtPosition The original position.
   *
   * @param       x The X-coordinate of the mouse click.
   *
   * @param       y The Y-coordinate of the mouse click.
   *
   * @return      An extended DOM position for the specified mouse click, or
   *              <code>null</code> if the original position is to be used.
   */
  public ExtendedDomPosition getPrefferedPosition(
    XmlGuiEditor      designerEditor,
    ExtendedDomPosition origExtPosition,
    int               x,
    int               y);
}
