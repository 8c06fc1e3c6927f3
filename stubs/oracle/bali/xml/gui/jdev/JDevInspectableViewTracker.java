// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.jdev;

public class JDevInspectableViewTracker
{
  public static final JDevInspectableViewTracker INSTANCE = new JDevInspectableViewTracker();
}
