// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model;

import java.util.EventListener;

/**
 * Told when a faces configuration changes or goes away.
 */
public interface FacesConfigListener extends EventListener
{
    void facesConfigChanged(FacesConfigEvent event);

    void facesConfigDestroyed(FacesConfigEvent event);
}
