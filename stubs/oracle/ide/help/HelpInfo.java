// Stand-in for the host IDE's help system (oracle.ide.help); not the host's code.
package oracle.ide.help;

/** The help topic of a view or dialog. */
public class HelpInfo
{
    private final String _helpId;

    public HelpInfo(String helpId)
    {
        _helpId = helpId;
    }

    public String getHelpID()
    {
        return _helpId;
    }
}
