// Stand-in for the host IDE's settings (oracle.ide.config); not the host's code.
package oracle.ide.config;

public class IdeSettings
{
}
