// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

import java.util.EventListener;

public interface ProjectChangeListener extends EventListener
{
    void projectPropertiesChanged(ProjectChangeEvent event);
}
