// Stand-in for the host IDE's log window (oracle.ide.log); not the host's code.
package oracle.ide.log;

/** The log window's pages; the message page writes to the standard error stream. */
public class LogManager
{
    private static final LogManager INSTANCE = new LogManager();

    private final LogPage _msgPage = new LogPage();

    public static LogManager getLogManager()
    {
        return INSTANCE;
    }

    public LogPage getMsgPage()
    {
        return _msgPage;
    }
}
