// Stand-in for the host IDE's property inspector (oracle.ide.inspector); not the host's code.
package oracle.ide.inspector;

public class InspectorManager
{
}
