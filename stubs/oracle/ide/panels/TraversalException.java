// Stand-in for the host IDE's settings panels (oracle.ide.panels); not the host's code.
package oracle.ide.panels;

/** Thrown by a settings page to keep the user on it. */
public class TraversalException extends Exception
{
    public TraversalException(String message)
    {
        super(message);
    }
}
