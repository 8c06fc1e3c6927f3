// Stand-in for the host IDE's views (oracle.ide.view); not the host's code.
package oracle.ide.view;

public abstract class View
{
}
