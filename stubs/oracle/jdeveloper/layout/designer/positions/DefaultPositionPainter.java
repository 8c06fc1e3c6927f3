// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.positions;

public class DefaultPositionPainter extends AbstractExtDomPositionPainter
{
  public DefaultPositionPainter(ExtDomPositionHandle handle)
  {
    super(handle);
  }
}
