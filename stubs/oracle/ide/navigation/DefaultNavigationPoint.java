// Stand-in for the host IDE's navigation history (oracle.ide.navigation); not the host's code.
package oracle.ide.navigation;

public abstract class DefaultNavigationPoint
{
}
