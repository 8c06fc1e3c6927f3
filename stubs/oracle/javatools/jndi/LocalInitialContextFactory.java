// Stand-in for the host IDE's JNDI factory of its local name service
// (oracle.javatools.jndi.LocalInitialContextFactory); not the host's code. The design-time web
// application's class loader shares its location with the pages it runs.
package oracle.javatools.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/**
 * Initial contexts over the names bound within the running program ({@link Names}).
 */
public final class LocalInitialContextFactory implements InitialContextFactory
{
    public Context getInitialContext(Hashtable<?, ?> environment)
    {
        return Names.newInitialContext();
    }
}
