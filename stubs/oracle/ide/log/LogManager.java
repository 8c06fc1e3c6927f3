// Stand-in for the host IDE's log window (oracle.ide.log); not the host's code.
package oracle.ide.log;

public class LogManager
{
}
