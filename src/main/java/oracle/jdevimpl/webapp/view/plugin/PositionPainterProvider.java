package oracle.jdevimpl.webapp.view.plugin;

import java.util.Map;

import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandle;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainter;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionUsage;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;

/**
 * Provider delegate for providing painters for positions. Both methods
 * return null here; subclasses override them to supply painters.
 *
 * @see oracle.jdevimpl.webapp.view.plugin.PositionPainter
 * @see oracle.jdevimpl.webapp.view.plugin.PositionInfoPositionHandle
 */
public abstract class PositionPainterProvider
{
  /**
   * Enquire for the delivery of a PositionPainter for a certain
   * EditPosition.
   * @param viewPos      position to be painted
   * @param positionInfo information object of the position
   * @param manager      manager providing the position
   * @return painter; null if no painter is provided
   */
  public PositionPainter getPainter(EditPosition viewPos, PositionInfo
                                    positionInfo, PositionManager manager)
  {
    // Default returns null, meaning no painter for this edit position.
    return null;
  }

  /**
   * Enquire for the delivery of a ExtDomPositionPainter for a certain
   * handle and its position.
   * @param handle           position handle of the position
   * @param position         position to be painted
   * @param defaultPaintMode usage of the position
   * @param defaultProps     default paint property map
   * @return painter or null
   */
  public ExtDomPositionPainter getPainter(ExtDomPositionHandle handle,
                                          ExtendedDomPosition position,
                                          ExtDomPositionUsage defaultPaintMode,
                                          Map defaultProps)
  {
    // Default returns null, meaning the caller keeps its default painter.
    return null;
  }
}
