// Stand-in for the host IDE's log window (oracle.ide.log); not the host's code.
package oracle.ide.log;

/** A page of the log window: here, lines on the standard error stream. */
public class LogPage
{
    public void log(String message)
    {
        System.err.println(message);
    }
}
