// Stand-in for the host IDE's platform core (oracle.ide); not the host's code.
package oracle.ide;

public class IdeEvent extends java.util.EventObject
{
}
