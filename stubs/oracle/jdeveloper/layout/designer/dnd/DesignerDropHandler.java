// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.dnd;

public class DesignerDropHandler
{
  public DesignerDropHandler(oracle.jdeveloper.layout.designer.layer.LayerManager manager, LayoutPointToModelFinder finder)
  {
  }
}
