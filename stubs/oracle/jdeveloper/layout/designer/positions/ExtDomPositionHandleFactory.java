// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.positions;

import oracle.jdeveloper.layout.designer.ExtendedDomPosition;

/**
 * Supplies the handle (shapes) of a position shown for a given usage, or null.
 */
public abstract class ExtDomPositionHandleFactory
{
  public abstract ExtDomPositionHandle getHandle(ExtendedDomPosition position,
                                                 ExtDomPositionUsage usage);
}
