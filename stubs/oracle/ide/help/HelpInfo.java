// Stand-in for the host IDE's help system (oracle.ide.help); not the host's code.
package oracle.ide.help;

public class HelpInfo
{
}
