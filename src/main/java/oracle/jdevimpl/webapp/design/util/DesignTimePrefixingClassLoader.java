package oracle.jdevimpl.webapp.design.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import oracle.ide.net.URLPath;
import oracle.jdevimpl.webapp.design.classloader.URLClassLoader;

/**
 * A class loader over a URLPath that gives subclasses the first word on every class: before the
 * usual delegation, prefixFindClass may supply the class (a replacement, a wrapper, a class of
 * the IDE, ...). When it returns null, the class is looked up in the parent and the path, in the
 * order the childFirst flag gives.
 */
public abstract class DesignTimePrefixingClassLoader
  extends URLClassLoader
{
  protected DesignTimePrefixingClassLoader(ClassLoader parent, URLPath path, boolean childFirst)
  {
    super(parent, path);
    _childFirst = childFirst;
  }

  /**
   * Finds a class this loader handles specially, or returns null to have it found normally.
   */
  protected abstract Class<?> prefixFindClass(String name)
    throws ClassNotFoundException;

  @Override
  protected Class<?> loadClass(String name, boolean resolve)
    throws ClassNotFoundException
  {
    // All lookups for one name run under that name's lock, so two threads cannot both define it.
    // findLoadedClass runs first, so a class this loader already has is returned again.
    synchronized (getClassLoadingLock(name))
    {
      Class<?> clazz = findLoadedClass(name);
      if (clazz == null)
      {
        // prefixFindClass is asked only about classes this loader has not loaded yet. A class it
        // returns is never looked up in the parent or on the path.
        clazz = prefixFindClass(name);
      }
      if (clazz == null)
      {
        // Child first: the path, then the parent, and a miss in both throws the parent's
        // exception. Otherwise the parent comes first, and a miss in both throws the path's
        // exception.
        if (_childFirst)
        {
          try
          {
            clazz = superFindClass(name);
          }
          catch (ClassNotFoundException e)
          {
            clazz = _loadFromParent(name);
          }
        }
        else
        {
          try
          {
            clazz = _loadFromParent(name);
          }
          catch (ClassNotFoundException e)
          {
            clazz = superFindClass(name);
          }
        }
      }
      if (resolve)
      {
        resolveClass(clazz);
      }
      return clazz;
    }
  }

  private Class<?> _loadFromParent(String name)
    throws ClassNotFoundException
  {
    ClassLoader parent = getParent();
    if (parent == null)
    {
      // With no parent, the bootstrap loader is asked, which Class.forName with a null loader
      // does, without initializing the class.
      return Class.forName(name, false, null);
    }
    // The parent does not resolve the class; resolving is done below, when it is asked for.
    return parent.loadClass(name);
  }

  /**
   * Finds the class on this loader's own path, bypassing prefixFindClass.
   */
  protected Class<?> superFindClass(String name)
    throws ClassNotFoundException
  {
    return super.findClass(name);
  }

  /**
   * Defines a class in this loader from its class file bytes.
   */
  protected Class<?> defineClass(String name, byte[] classBytes)
  {
    return defineClass(name, classBytes, 0, classBytes.length);
  }

  /**
   * Defines a class in this loader from the class file at the URL.
   */
  protected Class<?> defineClass(String name, URL classURL)
    throws ClassNotFoundException
  {
    try
    {
      InputStream in = classURL.openStream();
      try
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        // read returns -1 only at the end of the stream; a read of 0 bytes just loops.
        while ((length = in.read(buffer)) >= 0)
        {
          bytes.write(buffer, 0, length);
        }
        return defineClass(name, bytes.toByteArray());
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      // An unreadable class file is reported as a missing class, the only checked exception that
      // class loading callers expect.
      throw new ClassNotFoundException(name, e);
    }
  }

  private final boolean _childFirst;
}
