// Stand-in for the host IDE's platform core (oracle.ide); not the host's code.
package oracle.ide;

import java.util.EventObject;

public class IdeEvent extends EventObject
{
    public IdeEvent(Object source)
    {
        super(source);
    }
}
