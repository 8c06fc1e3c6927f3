// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.positions;

public class DefaultNodePainter extends AbstractExtDomPositionPainter
{
  public DefaultNodePainter(ExtDomPositionHandle handle)
  {
    super(handle);
  }
}
