// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.positions;

/**
 * What a position is shown for.
 */
public enum ExtDomPositionUsage
{
  /** The selection. */
  SELECTION,
  /** The node under the mouse. */
  HIGHLIGHT,
  /** The drop location of a drag. */
  DROP
}
