// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

import java.net.URL;

/** A workspace: the node that holds the projects. */
public class Workspace extends Node
{
    public Workspace()
    {
    }

    public Workspace(URL url)
    {
        super(url);
    }
}
