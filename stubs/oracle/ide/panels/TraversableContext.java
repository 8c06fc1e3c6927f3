// Stand-in for the host IDE's settings panels (oracle.ide.panels); not the host's code.
package oracle.ide.panels;

public class TraversableContext
{
}
