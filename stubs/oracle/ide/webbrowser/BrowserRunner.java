// Stand-in for the host IDE's web browser launcher (oracle.ide.webbrowser); not the host's code.
package oracle.ide.webbrowser;

public class BrowserRunner
{
}
