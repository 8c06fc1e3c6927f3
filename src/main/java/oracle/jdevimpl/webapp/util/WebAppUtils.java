package oracle.jdevimpl.webapp.util;

import java.io.File;

import java.net.URL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.net.URLFileSystem;
import oracle.jdeveloper.model.J2eeSettings;

/**
 * Web application helpers: the design-time class loader of a project, the documents of a kind
 * in a project.
 */
public final class WebAppUtils
{
  private WebAppUtils()
  {
  }

  /**
   * Gives the class loader of a project's design-time web application.
   */
  public interface DTClassLoaderProvider
  {
    ClassLoader getDTClassLoader(Project project);
  }

  /**
   * One provider is kept; a later call replaces the earlier one.
   */
  private static DTClassLoaderProvider s_DTClassLoaderProvider;

  public static void setDTClassLoaderProvider(DTClassLoaderProvider provider)
  {
    s_DTClassLoaderProvider = provider;
  }

  /**
   * The URLs of the documents under the project's HTML root whose node is of the given class.
   */
  public static Iterator<URL> findNodeURLs(Project project, Class<?> nodeClass)
  {
    List<URL> urls = new ArrayList<URL>();
    URL root = (project == null) ? null : J2eeSettings.getInstance(project).getHtmlRootDirectory();
    // Only a local file root can be walked; any other protocol, or no root, gives an empty
    // iterator.
    if (root != null && "file".equals(root.getProtocol()))
      _collect(new File(URLFileSystem.getPlatformPathName(root)), nodeClass, urls);
    return urls.iterator();
  }

  private static void _collect(File dir, Class<?> nodeClass, List<URL> urls)
  {
    // listFiles gives null for a path that is not a readable directory; that is treated as empty.
    File[] files = dir.listFiles();
    if (files == null)
      return;
    for (File file : files)
    {
      if (file.isDirectory())
      {
        _collect(file, nodeClass, urls);
        continue;
      }
      try
      {
        URL url = file.toURI().toURL();
        // A file the node factory rejects is skipped by the catch below, and the walk goes on.
        Node node = NodeFactory.findOrCreate(url);
        if (nodeClass.isInstance(node))
          urls.add(url);
      }
      catch (Exception e)
      {
        // not a document the IDE knows
      }
    }
  }
}
