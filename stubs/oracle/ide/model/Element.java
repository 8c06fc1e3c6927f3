// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

public interface Element
{
}
