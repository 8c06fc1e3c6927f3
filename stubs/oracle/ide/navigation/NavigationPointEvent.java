// Stand-in for the host IDE's navigation history (oracle.ide.navigation); not the host's code.
package oracle.ide.navigation;

import java.util.EventObject;

public class NavigationPointEvent extends EventObject
{
    public NavigationPointEvent(DefaultNavigationPoint point)
    {
        super(point);
    }

    public DefaultNavigationPoint getNavigationPoint()
    {
        return (DefaultNavigationPoint)getSource();
    }
}
