// Stand-in for the host IDE's view API (javax.ide.view); not the host's code.
package javax.ide.view;

public class GUIPanel
{
}
