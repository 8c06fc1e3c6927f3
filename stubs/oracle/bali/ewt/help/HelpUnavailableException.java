// Stand-in for the host IDE's help exception (oracle.bali.ewt.help); not the host's code.
package oracle.bali.ewt.help;

/**
 * Thrown when no help can be shown.
 */
public class HelpUnavailableException extends Exception
{
    public HelpUnavailableException()
    {
    }

    public HelpUnavailableException(String message)
    {
        super(message);
    }
}
