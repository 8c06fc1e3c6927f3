// Stand-in for the host IDE's utility API (javax.ide.util); not the host's code.
package javax.ide.util;

/**
 * A class known by name and class loader, loaded only when it is first needed.
 */
public final class MetaClass<T>
{
    private final ClassLoader _loader;
    private final String _className;

    public MetaClass(ClassLoader loader, String className)
    {
        _loader = loader;
        _className = className;
    }

    public String getClassName()
    {
        return _className;
    }

    public ClassLoader getClassLoader()
    {
        return _loader;
    }

    /** Loads the class from the class loader (the system one when none was given). */
    @SuppressWarnings("unchecked")
    public Class<T> toClass() throws ClassNotFoundException
    {
        ClassLoader loader = _loader != null ? _loader : ClassLoader.getSystemClassLoader();
        return (Class<T>)Class.forName(_className, true, loader);
    }

    /** A new instance made with the class's no-argument constructor. */
    public T newInstance() throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        Class<T> c = toClass();
        try
        {
            return c.getDeclaredConstructor().newInstance();
        }
        catch (NoSuchMethodException e)
        {
            throw new InstantiationException(_className + " has no no-argument constructor");
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
            {
                throw (RuntimeException)cause;
            }
            if (cause instanceof Error)
            {
                throw (Error)cause;
            }
            InstantiationException ie = new InstantiationException(_className + ": " + cause);
            ie.initCause(cause);
            throw ie;
        }
    }

    @Override
    public String toString()
    {
        return _className;
    }
}
