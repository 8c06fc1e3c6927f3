// Stand-in for the host IDE's local name service (oracle.javatools.jndi.Names); not the host's code.
package oracle.javatools.jndi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Binds and looks up objects by name within the running program. Every initial context shares one
 * table of names; only bind, rebind, lookup, unbind and close are supported.
 */
public final class Names
{
    private static final ConcurrentHashMap<String, Object> s_bindings = new ConcurrentHashMap<String, Object>();

    private Names()
    {
    }

    public static Context newInitialContext()
    {
        return (Context)Proxy.newProxyInstance(Names.class.getClassLoader(), new Class<?>[] { Context.class },
                                               new LocalContext());
    }

    /** Binds the value under the name, replacing an earlier binding; the shared table cannot refuse. */
    public static void bind(Context context, String name, Object value)
    {
        try
        {
            context.rebind(name, value);
        }
        catch (NamingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static Object lookup(Context context, String name) throws NamingException
    {
        return context.lookup(name);
    }

    public static void unbind(Context context, String name) throws NamingException
    {
        context.unbind(name);
    }

    private static final class LocalContext implements InvocationHandler
    {
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
        {
            String op = m.getName();
            String name = args != null && args.length > 0 && args[0] != null ? args[0].toString() : null;
            if (op.equals("bind") || op.equals("rebind"))
            {
                if (op.equals("bind") && s_bindings.containsKey(name))
                    throw new javax.naming.NameAlreadyBoundException(name);
                // A null value removes the name, unlike a JNDI context, where null may be bound
                // and later looked up.
                if (args[1] == null)
                    s_bindings.remove(name);
                else
                    s_bindings.put(name, args[1]);
                return null;
            }
            if (op.equals("lookup"))
            {
                // An empty name throws here unless something was bound under it, whereas a JNDI
                // context answers a new instance of itself.
                Object value = name != null ? s_bindings.get(name) : null;
                if (value == null)
                    throw new NameNotFoundException(name);
                return value;
            }
            if (op.equals("unbind"))
            {
                s_bindings.remove(name);
                return null;
            }
            if (op.equals("close"))
                return null;
            // Always empty, and addToEnvironment reaches the final throw instead of changing it.
            if (op.equals("getEnvironment"))
                return new Hashtable<Object, Object>();
            if (op.equals("getNameInNamespace"))
                return "";
            if (op.equals("hashCode"))
                return System.identityHashCode(proxy);
            if (op.equals("equals"))
                return proxy == args[0];
            if (op.equals("toString"))
                return "LocalContext" + s_bindings.keySet();
            throw new OperationNotSupportedException(op);
        }
    }
}
