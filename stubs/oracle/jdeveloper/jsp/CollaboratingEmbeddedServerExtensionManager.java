// Stand-in for the host IDE's embedded-server extensions (oracle.jdeveloper.jsp); not the host's code.
package oracle.jdeveloper.jsp;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the extensions registered for the host's embedded server (the server that runs a project
 * outside the editor). The embedded server is absent: the extensions are only kept.
 */
public final class CollaboratingEmbeddedServerExtensionManager
{
    private static final CollaboratingEmbeddedServerExtensionManager s_instance =
        new CollaboratingEmbeddedServerExtensionManager();

    private final List<Object> _extensions = new ArrayList<Object>();

    private CollaboratingEmbeddedServerExtensionManager()
    {
    }

    public static CollaboratingEmbeddedServerExtensionManager getCollaboratingEmbeddedServerExtensionManager()
    {
        return s_instance;
    }

    public synchronized void registerEmbeddedServerExtension(Object extension)
    {
        if (extension != null && !_extensions.contains(extension))
            _extensions.add(extension);
    }

    public synchronized List<Object> getEmbeddedServerExtensions()
    {
        return new ArrayList<Object>(_extensions);
    }
}
