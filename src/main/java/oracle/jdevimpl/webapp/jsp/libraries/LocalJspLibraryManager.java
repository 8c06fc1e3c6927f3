package oracle.jdevimpl.webapp.jsp.libraries;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.ide.model.Project;
import oracle.jdeveloper.jsp.libraries.JspLibrary;
import oracle.jdeveloper.jsp.libraries.JspLibraryChangeEvent;
import oracle.jdeveloper.jsp.libraries.JspLibraryListener;
import oracle.jdeveloper.jsp.libraries.JspLibraryUtils;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdevimpl.webapp.jsp.JspMetadataResolver;

/**
 * The JSP tag libraries of one project, as the visual editor sees them, and the listeners that
 * want to hear when they change.
 */
public final class LocalJspLibraryManager
{
  private LocalJspLibraryManager(Project project)
  {
    // Weak, because a WeakHashMap value that referenced its key strongly would keep the project
    // from ever being dropped.
    _project = new WeakReference<Project>(project);
  }

  /**
   * Returns the manager of the project, creating it on first use; null for a null project.
   */
  public static synchronized LocalJspLibraryManager getManager(Project project)
  {
    // Synchronized on the class, so each project gets exactly one manager.
    if (project == null)
    {
      return null;
    }
    LocalJspLibraryManager manager = _sManagers.get(project);
    if (manager == null)
    {
      manager = new LocalJspLibraryManager(project);
      _sManagers.put(project, manager);
    }
    return manager;
  }

  public Project getProject()
  {
    return _project.get();
  }

  /**
   * The tag libraries of the project: those of its libraries and those of its web content.
   */
  public Collection<JspLibrary> getAllLibraries()
  {
    List<JspLibrary> libraries = JspLibraryUtils.getTldLibraries(getProject());
    // Always a new list, never null, so callers may change it without touching the project.
    return libraries == null ? new ArrayList<JspLibrary>() : new ArrayList<JspLibrary>(libraries);
  }

  /**
   * The library with the URI, or null.
   */
  public JspLibrary findLibrary(String uri)
  {
    if (uri == null)
    {
      return null;
    }
    // Exact, case-sensitive URI match; the first library with the URI wins.
    for (JspLibrary library : getAllLibraries())
    {
      if (uri.equals(library.getURI()))
      {
        return library;
      }
    }
    // Only tag-directory URNs fall back to the web root. Any other unknown URI gives null.
    return uri.startsWith(JspMetadataResolver.TAGDIR_URN) ? _findTagDirectory(uri) : null;
  }

  /**
   * The library of the tag files of a tag directory of the web application
   * ("urn:jsptagdir:/WEB-INF/tags"), kept so its settings last, or null when the web root has no
   * such directory.
   */
  private JspLibrary _findTagDirectory(String uri)
  {
    // The directory is the rest of the URI after the prefix, resolved against the web root.
    String dir = uri.substring(JspMetadataResolver.TAGDIR_URN.length());
    URL webRoot = J2eeSettings.getInstance(getProject()).getHtmlRootDirectory();
    try
    {
      // Checked on every call, so a deleted directory stops resolving even though its library
      // stays cached.
      if (webRoot == null || !new File(new File(webRoot.toURI()), dir).isDirectory())
      {
        return null;
      }
    }
    catch (Exception e)
    {
      // A web root that cannot be turned into a file, such as a non-file URL, counts as no tag
      // directory.
      return null;
    }
    // There is one library object per URI, so settings made on it are seen by later lookups.
    synchronized (_tagDirectories)
    {
      JspLibrary library = _tagDirectories.get(uri);
      if (library == null)
      {
        library = new JspLibrary(dir, uri, "2.0", null);
        _tagDirectories.put(uri, library);
      }
      return library;
    }
  }

  public void addJspLibraryListener(JspLibraryListener listener)
  {
    synchronized (_listeners)
    {
      // A listener added twice is notified only once.
      if (!_listeners.contains(listener))
      {
        _listeners.add(listener);
      }
    }
  }

  public void removeJspLibraryListener(JspLibraryListener listener)
  {
    synchronized (_listeners)
    {
      _listeners.remove(listener);
    }
  }

  /**
   * Tells the listeners that the project's tag libraries changed.
   */
  public void fireLibrariesChanged(JspLibraryChangeEvent event)
  {
    JspLibraryListener[] listeners;
    synchronized (_listeners)
    {
      // Copied under the lock and notified outside it. A listener may therefore add or remove
      // listeners while handling the event without a ConcurrentModificationException.
      listeners = _listeners.toArray(new JspLibraryListener[_listeners.size()]);
    }
    for (JspLibraryListener listener : listeners)
    {
      listener.changed(event);
    }
  }

  private static final Map<Project, LocalJspLibraryManager> _sManagers =
    new WeakHashMap<Project, LocalJspLibraryManager>();

  private final WeakReference<Project> _project;
  private final Map<String, JspLibrary> _tagDirectories = new HashMap<String, JspLibrary>();
  private final List<JspLibraryListener> _listeners = new ArrayList<JspLibraryListener>();
}
