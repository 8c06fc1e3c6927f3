// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.positions;

import java.util.Map;

import oracle.jdeveloper.layout.designer.ExtendedDomPosition;

/**
 * Supplies the painter for a position shown for a given usage, or null.
 */
public interface ExtDomPositionPainterFactory
{
  ExtDomPositionPainter getPainter(ExtDomPositionHandle handle, ExtendedDomPosition position,
                                   ExtDomPositionUsage usage, Map defaultPaintProperties);
}
