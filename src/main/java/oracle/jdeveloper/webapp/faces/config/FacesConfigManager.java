/*
 * Gathers the faces configurations of a web project. The project's own files are resolved against
 * its HTML root: the default path first, then each path listed in the CONFIG_FILES context
 * parameter. Library files are found by checking every class path entry of every library for the
 * META-INF file, whether the entry is a directory or an archive. Every URL found goes through
 * _getConfig, which keeps one FacesConfig per project and URL string, so repeated lookups return
 * the same object and its listeners. findOrCreate writes a minimal file when the project has none,
 * and getMergedFacesConfig wraps the combined list as a single read-only view.
 */
package oracle.jdeveloper.webapp.faces.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.net.URLPath;
import oracle.jdeveloper.faces.model.FacesConfig;
import oracle.jdeveloper.faces.model.FacesConfigListener;
import oracle.jdeveloper.faces.model.application.Application;
import oracle.jdeveloper.faces.model.converter.Converter;
import oracle.jdeveloper.faces.model.factory.Factory;
import oracle.jdeveloper.faces.model.lifecycle.LifeCycle;
import oracle.jdeveloper.faces.model.managedBean.ManagedBean;
import oracle.jdeveloper.faces.model.renderer.RenderKit;
import oracle.jdeveloper.faces.model.validator.Validator;
import oracle.jdeveloper.library.JLibrary;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdeveloper.model.JProjectLibraries;
import oracle.jdeveloper.xml.j2ee.Param;
import oracle.jdeveloper.xml.j2ee.war.WebApp;
import oracle.jdeveloper.xml.j2ee.war.WebAppNode;
import oracle.jdevimpl.webapp.faces.config.modelimpl.AbstractFacesConfigImpl;
import oracle.jdevimpl.webapp.faces.config.modelimpl.AbstractReadOnlyFacesConfigImpl;
import oracle.jdevimpl.webapp.util.WebAppNodeObserver;

import org.w3c.dom.Element;

/**
 * Finds the faces configurations of a web project: its faces-config files (the default
 * WEB-INF/faces-config.xml and those the javax.faces.CONFIG_FILES context parameter names) and
 * those of its libraries (META-INF/faces-config.xml of each archive). A configuration is read
 * once per file and kept, so listeners added to it hear of later changes of the file.
 */
public final class FacesConfigManager
{
  private FacesConfigManager()
  {
  }

  /**
   * Relative to the project's HTML root; it is always the first candidate path.
   */
  public static final String DEFAULT_FACES_CONFIG = "WEB-INF/faces-config.xml";
  /**
   * A context parameter of web.xml whose value is a comma-separated list of further config paths.
   */
  public static final String CONFIG_FILES_PARAM = "javax.faces.CONFIG_FILES";
  /**
   * Looked up inside each library directory or archive.
   */
  public static final String LIBRARY_FACES_CONFIG = "META-INF/faces-config.xml";

  /**
   * Every faces configuration of the project: the project's own files first, then those of its
   * libraries.
   */
  public static List<FacesConfig> getFacesConfigs(Project project)
  {
    // Editable configs come first, so the entries of the project's own files come before those of
    // its libraries.
    List<FacesConfig> configs = new ArrayList<FacesConfig>(getEditableFacesConfigs(project));
    configs.addAll(_getLibraryFacesConfigs(project));
    return configs;
  }

  /**
   * The faces configurations the project and its libraries declare themselves; no add-in
   * provides further configurations here, so this is the same list as getFacesConfigs.
   */
  public static List<FacesConfig> getFacesConfigsWithoutProviders(Project project)
  {
    return getFacesConfigs(project);
  }

  /**
   * The project's own faces-config files, which can be changed.
   */
  public static List<FacesConfig> getEditableFacesConfigs(Project project)
  {
    List<FacesConfig> configs = new ArrayList<FacesConfig>();
    if (project == null)
    {
      return configs;
    }
    // Without an HTML root no project-relative path can be resolved, so the project has no files
    // of its own.
    URL htmlRoot = J2eeSettings.getInstance(project).getHtmlRootDirectory();
    if (htmlRoot == null)
    {
      return configs;
    }
    // The default path goes first and duplicates are skipped. For example, the value "
    // /WEB-INF/a.xml, WEB-INF/faces-config.xml, , //WEB-INF/b.xml" gives
    // [WEB-INF/faces-config.xml, WEB-INF/a.xml, WEB-INF/b.xml], because the blank token trims to
    // empty.
    List<String> paths = new ArrayList<String>();
    paths.add(DEFAULT_FACES_CONFIG);
    String configFiles = _getContextParam(project, CONFIG_FILES_PARAM);
    if (configFiles != null)
    {
      for (StringTokenizer tokens = new StringTokenizer(configFiles, ","); tokens.hasMoreTokens(); )
      {
        String path = tokens.nextToken().trim();
        // Leading slashes are stripped so that _resolve treats the path as relative to the HTML
        // root and not to the root of the URL.
        while (path.startsWith("/"))
        {
          path = path.substring(1);
        }
        if (path.length() > 0 && !paths.contains(path))
        {
          paths.add(path);
        }
      }
    }
    for (String path : paths)
    {
      URL url = _resolve(htmlRoot, path);
      // _exists is true for any URL that is not a file URL, so such paths are listed without a
      // check.
      if (url != null && _exists(url))
      {
        configs.add(_getConfig(project, url, false));
      }
    }
    return configs;
  }

  /**
   * One faces configuration holding the entries of every configuration of the context's project,
   * read only.
   */
  public static FacesConfig getMergedFacesConfig(Context context)
  {
    Project project = context == null ? null : context.getProject();
    // A null context or project gives a merged view over an empty list, not null.
    return new MergedFacesConfig(project == null ? Collections.<FacesConfig>emptyList()
                                                 : getFacesConfigs(project));
  }

  /**
   * The first of the project's own faces configurations; when it has none,
   * WEB-INF/faces-config.xml is created. Null without a project or when the file cannot be
   * written.
   */
  public static FacesConfig findOrCreate(Context context)
  {
    Project project = context == null ? null : context.getProject();
    if (project == null)
    {
      return null;
    }
    List<FacesConfig> configs = getEditableFacesConfigs(project);
    if (!configs.isEmpty())
    {
      // This is the default file if it exists; otherwise it is the first listed CONFIG_FILES path
      // that exists.
      return configs.get(0);
    }
    URL htmlRoot = J2eeSettings.getInstance(project).getHtmlRootDirectory();
    URL url = htmlRoot == null ? null : _resolve(htmlRoot, DEFAULT_FACES_CONFIG);
    // Only a file URL can be written through a File stream.
    if (url == null || !"file".equals(url.getProtocol()))
    {
      return null;
    }
    try
    {
      File file = new File(url.toURI());
      // The return value of mkdirs is ignored. If WEB-INF cannot be made, the FileOutputStream
      // constructor throws and the method returns null.
      file.getParentFile().mkdirs();
      OutputStream out = new FileOutputStream(file);
      try
      {
        out.write(_NEW_FACES_CONFIG.getBytes("UTF-8"));
      }
      finally
      {
        // Closing in finally releases the file handle even when the write fails.
        out.close();
      }
    }
    catch (Exception e)
    {
      return null;
    }
    // Registers the new file in the cache, so later lookups return this same object.
    return _getConfig(project, url, false);
  }

  /**
   * Returns true if the project's WEB-INF/faces-config.xml is of version 1.2 or later.
   */
  public static boolean isJsf12OrLater(Project project)
  {
    URL htmlRoot = project == null ? null : J2eeSettings.getInstance(project).getHtmlRootDirectory();
    URL url = htmlRoot == null ? null : _resolve(htmlRoot, DEFAULT_FACES_CONFIG);
    if (url == null || !_exists(url))
    {
      return false;
    }
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // This parser feature stops the parse from loading an external DTD. If the parser does not
      // support the feature, setFeature throws and the method returns false.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Element root = factory.newDocumentBuilder().parse(url.toExternalForm()).getDocumentElement();
      String version = root.getAttribute("version");
      // getAttribute returns an empty string when the attribute is missing, so a file without a
      // version counts as older than 1.2.
      if (version == null || version.length() == 0)
      {
        return false;
      }
      // For example, "2.0" gives true and "1.1" gives false. A value that is not a number throws
      // NumberFormatException, which is caught below and gives false.
      return Double.parseDouble(version) >= 1.2;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  //
  // Private
  //

  private static List<FacesConfig> _getLibraryFacesConfigs(Project project)
  {
    List<FacesConfig> configs = new ArrayList<FacesConfig>();
    if (project == null)
    {
      return configs;
    }
    JLibrary[] libraries = JProjectLibraries.getInstance(project).getLibraries();
    if (libraries == null)
    {
      return configs;
    }
    // Libraries are taken in their project order and entries in class path order. Each entry is
    // checked on its own, so one library can add several configs.
    for (JLibrary library : libraries)
    {
      URLPath classPath = library.getClassPath();
      if (classPath == null)
      {
        continue;
      }
      for (Iterator entries = classPath.asList().iterator(); entries.hasNext(); )
      {
        URL entry = (URL)entries.next();
        URL config = _findLibraryConfig(entry);
        if (config != null)
        {
          // Marked as a library config; _getConfig still makes a read-only config only for
          // non-file URLs.
          configs.add(_getConfig(project, config, true));
        }
      }
    }
    return configs;
  }

  /**
   * The META-INF/faces-config.xml of a class path entry (archive or directory), or null.
   */
  private static URL _findLibraryConfig(URL entry)
  {
    try
    {
      if ("jar".equals(entry.getProtocol()))
      {
        String spec = entry.toExternalForm();
        int bang = spec.indexOf("!/");
        // Reduces an archive URL to its file URL, for example "jar:file:/x/lib.jar!/" to
        // "file:/x/lib.jar". Without "!/", everything after "jar:" is kept.
        entry = new URL(bang < 0 ? spec.substring(4) : spec.substring(4, bang));
      }
      if (!"file".equals(entry.getProtocol()))
      {
        return null;
      }
      File file = new File(entry.toURI());
      if (file.isDirectory())
      {
        File config = new File(file, LIBRARY_FACES_CONFIG);
        // For a directory entry the result is a plain file URL, so _getConfig builds the editable
        // config type for it.
        return config.isFile() ? config.toURI().toURL() : null;
      }
      if (file.isFile())
      {
        // A file that is not a readable zip archive throws here; the catch treats it as having no
        // config.
        JarFile jar = new JarFile(file);
        try
        {
          if (jar.getEntry(LIBRARY_FACES_CONFIG) != null)
          {
            // Produces "jar:file:/x/lib.jar!/META-INF/faces-config.xml", a URL that _exists
            // accepts without a check.
            return new URL("jar:" + file.toURI().toURL().toExternalForm() + "!/" + LIBRARY_FACES_CONFIG);
          }
        }
        finally
        {
          jar.close();
        }
      }
    }
    catch (Exception e)
    {
      // an unreadable entry has no configuration
    }
    return null;
  }

  private static String _getContextParam(Project project, String name)
  {
    WebAppNodeObserver observer = WebAppNodeObserver.getObserver(project);
    WebAppNode node = observer == null ? null : observer.getWebAppNode();
    WebApp webApp;
    try
    {
      webApp = node == null ? null : node.getWebApp();
    }
    catch (IOException e)
    {
      // A web.xml that cannot be read is treated as having no context parameters.
      return null;
    }
    if (webApp == null || webApp.getContextParams() == null)
    {
      return null;
    }
    for (Iterator params = webApp.getContextParams().iterator(); params.hasNext(); )
    {
      Param param = (Param)params.next();
      // The first parameter with a matching name wins; any later duplicates are ignored.
      if (name.equals(param.getParamName()))
      {
        return param.getParamValue();
      }
    }
    return null;
  }

  private static URL _resolve(URL base, String path)
  {
    try
    {
      String spec = base.toExternalForm();
      // Relative resolution replaces the last segment of the base. "file:/p/html" with
      // "WEB-INF/x.xml" would give "file:/p/WEB-INF/x.xml"; with the trailing slash added it gives
      // "file:/p/html/WEB-INF/x.xml".
      if (!spec.endsWith("/"))
      {
        base = new URL(spec + "/");
      }
      return new URL(base, path);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  private static boolean _exists(URL url)
  {
    if ("file".equals(url.getProtocol()))
    {
      try
      {
        // A directory or a missing path is false; only a regular file counts as existing.
        return new File(url.toURI()).isFile();
      }
      catch (Exception e)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Synchronized because the shared map and its per-project maps are not thread-safe. The first
   * call for a URL fixes whether its config is editable or read-only, and later calls get that
   * same object whatever library flag they pass.
   */
  private static synchronized FacesConfig _getConfig(Project project, URL url, boolean library)
  {
    Map<String, FacesConfig> configs = _sConfigs.get(project);
    if (configs == null)
    {
      configs = new LinkedHashMap<String, FacesConfig>();
      _sConfigs.put(project, configs);
    }
    String key = url.toExternalForm();
    FacesConfig config = configs.get(key);
    if (config == null)
    {
      config = (library && !"file".equals(url.getProtocol())) ? new LibraryFacesConfig(url, project)
                                                             : new ProjectFacesConfig(url, project);
      configs.put(key, config);
    }
    return config;
  }

  /**
   * Weak keys let a project's cached configs be dropped once nothing else references the project.
   */
  private static final Map<Project, Map<String, FacesConfig>> _sConfigs =
    new WeakHashMap<Project, Map<String, FacesConfig>>();

  /**
   * Written by findOrCreate. Its version attribute of 1.2 makes isJsf12OrLater return true for the
   * new file.
   */
  private static final String _NEW_FACES_CONFIG =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
    "<faces-config xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"1.2\">\n" +
    "</faces-config>\n";

  /**
   * A faces-config file in the file system.
   */
  private static final class ProjectFacesConfig
    extends AbstractFacesConfigImpl
  {
    ProjectFacesConfig(URL url, Project project)
    {
      super(url, project);
    }
  }

  /**
   * A faces-config file inside a library archive.
   */
  private static final class LibraryFacesConfig
    extends AbstractReadOnlyFacesConfigImpl
  {
    LibraryFacesConfig(URL url, Project project)
    {
      super(url, project);
    }
  }

  /**
   * The entries of several configurations as one. Its lists are copies; its transactions change
   * nothing.
   */
  private static final class MergedFacesConfig
    implements FacesConfig
  {
    MergedFacesConfig(List<FacesConfig> configs)
    {
      // Keeps the list it is given. getMergedFacesConfig passes either a fresh list or the
      // immutable empty list.
      _configs = configs;
    }

    public List<Application> getApplications()
    {
      // Each getter concatenates in config order, so project entries precede library entries and
      // duplicates across files are all kept.
      List<Application> all = new ArrayList<Application>();
      for (FacesConfig config : _configs)
        all.addAll(config.getApplications());
      return all;
    }

    public List<Factory> getFactories()
    {
      List<Factory> all = new ArrayList<Factory>();
      for (FacesConfig config : _configs)
        all.addAll(config.getFactories());
      return all;
    }

    public List<LifeCycle> getLifeCycles()
    {
      List<LifeCycle> all = new ArrayList<LifeCycle>();
      for (FacesConfig config : _configs)
        all.addAll(config.getLifeCycles());
      return all;
    }

    public List<RenderKit> getRenderKits()
    {
      List<RenderKit> all = new ArrayList<RenderKit>();
      for (FacesConfig config : _configs)
        all.addAll(config.getRenderKits());
      return all;
    }

    public List<Converter> getConverters()
    {
      List<Converter> all = new ArrayList<Converter>();
      for (FacesConfig config : _configs)
        all.addAll(config.getConverters());
      return all;
    }

    public List<Validator> getValidators()
    {
      List<Validator> all = new ArrayList<Validator>();
      for (FacesConfig config : _configs)
        all.addAll(config.getValidators());
      return all;
    }

    public List<ManagedBean> getManagedBeans()
    {
      List<ManagedBean> all = new ArrayList<ManagedBean>();
      for (FacesConfig config : _configs)
        all.addAll(config.getManagedBeans());
      return all;
    }

    public void startTransaction(String name)
    {
    }

    public void commitTransaction()
    {
    }

    public void rollbackTransaction()
    {
    }

    public void addFacesConfigListener(FacesConfigListener listener)
    {
      // The listener is added to every underlying config, so it hears changes from any of them.
      // Removing it needs a merged view over the same configs.
      for (FacesConfig config : _configs)
        config.addFacesConfigListener(listener);
    }

    public void removeFacesConfigListener(FacesConfigListener listener)
    {
      for (FacesConfig config : _configs)
        config.removeFacesConfigListener(listener);
    }

    private final List<FacesConfig> _configs;
  }
}
