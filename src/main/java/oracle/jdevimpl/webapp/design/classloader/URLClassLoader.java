package oracle.jdevimpl.webapp.design.classloader;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import oracle.ide.net.URLPath;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.util.DebuggingInstanceCounter;

/**
 * A class loader over the entries of a URLPath (directories and archives). With a null parent it
 * sees the bootstrap classes only.
 */
public class URLClassLoader
  extends java.net.URLClassLoader
{
  public URLClassLoader(ClassLoader parent, URLPath path)
  {
    super(path == null ? new URL[0] : DesignTimeUtil.getURLs(path), parent);
    DebuggingInstanceCounter.countInstance(this);
  }

  /**
   * Returns a Locator for a class path location: a "jar:" URL of an archive, a "file:" URL of an
   * archive, or a "file:" URL of a directory.
   */
  public static Locator getURLLocator(URL location)
  {
    if ("jar".equals(location.getProtocol()))
    {
      return new ArchiveLocator(location);
    }
    String path = location.getPath();
    if ("file".equals(location.getProtocol()))
    {
      File file = _toFile(location);
      if (file.isFile())
      {
        return new ArchiveLocator(file);
      }
      return new DirectoryLocator(file);
    }
    if (path.endsWith(".jar") || path.endsWith(".zip"))
    {
      return new ArchiveLocator(location);
    }
    return new DirectoryLocator(_toFile(location));
  }

  private static File _toFile(URL url)
  {
    try
    {
      return new File(url.toURI());
    }
    catch (Exception e)
    {
      return new File(url.getPath());
    }
  }

  /**
   * Locator over a directory of the file system.
   */
  private static final class DirectoryLocator
    implements Locator
  {
    private final File _root;

    DirectoryLocator(File root)
    {
      _root = root;
    }

    public boolean contains(String entryName)
    {
      return new File(_root, entryName).isFile();
    }

    public boolean containsDirectory(String directoryName)
    {
      return new File(_root, directoryName).isDirectory();
    }

    public String toString()
    {
      return "DirectoryLocator[" + _root + "]";
    }
  }

  /**
   * Locator over an archive; the entry names are read once, when the locator is made.
   */
  private static final class ArchiveLocator
    implements Locator
  {
    private final Set<String> _entries = new HashSet<String>();
    private final Set<String> _directories = new HashSet<String>();
    private final String _name;

    ArchiveLocator(URL jarURL)
    {
      _name = jarURL.toExternalForm();
      try
      {
        if ("jar".equals(jarURL.getProtocol()))
        {
          JarURLConnection connection = (JarURLConnection)jarURL.openConnection();
          connection.setUseCaches(false);
          URL fileURL = connection.getJarFileURL();
          _read(_toFile(fileURL));
        }
        else
        {
          _read(_toFile(jarURL));
        }
      }
      catch (IOException e)
      {
        // an unreadable archive holds nothing
      }
    }

    ArchiveLocator(File file)
    {
      _name = file.getPath();
      try
      {
        _read(file);
      }
      catch (IOException e)
      {
        // an unreadable archive holds nothing
      }
    }

    private void _read(File file)
      throws IOException
    {
      JarFile jarFile = new JarFile(file);
      try
      {
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements())
        {
          String name = entries.nextElement().getName();
          _entries.add(name);
          // record every parent directory of the entry
          int slash = name.lastIndexOf('/');
          while (slash > 0)
          {
            String directory = name.substring(0, slash + 1);
            if (!_directories.add(directory))
            {
              break;
            }
            slash = name.lastIndexOf('/', slash - 1);
          }
        }
      }
      finally
      {
        jarFile.close();
      }
    }

    public boolean contains(String entryName)
    {
      return _entries.contains(entryName);
    }

    public boolean containsDirectory(String directoryName)
    {
      return _directories.contains(directoryName);
    }

    public String toString()
    {
      return "ArchiveLocator[" + _name + "]";
    }
  }
}
