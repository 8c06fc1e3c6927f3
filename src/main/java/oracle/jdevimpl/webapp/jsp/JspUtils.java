package oracle.jdevimpl.webapp.jsp;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.xml.bind.ElementList;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdeveloper.xml.j2ee.war.JspConfig;
import oracle.jdeveloper.xml.j2ee.war.JspPropertyGroup;
import oracle.jdeveloper.xml.j2ee.war.WebApp;
import oracle.jdeveloper.xml.j2ee.war.WebAppNode;
import oracle.jdevimpl.webapp.util.WebAppNodeObserver;

/**
 * Helpers for JSP pages of a web project: the jsp-property-group of the web.xml that applies to a
 * page, and its preludes and codas.
 */
public final class JspUtils
{
  private JspUtils()
  {
  }

  /**
   * Returns true if the jsp-property-group of the page lists include-prelude entries.
   */
  public static boolean arePreludesDefined(Node node, Project project)
  {
    JspPropertyGroup group = getPropertyGroup(node, project);
    return group != null && _size(group.getIncludePreludes()) > 0;
  }

  /**
   * Returns true if the jsp-property-group of the page lists include-coda entries.
   */
  public static boolean areCodasDefined(Node node, Project project)
  {
    JspPropertyGroup group = getPropertyGroup(node, project);
    return group != null && _size(group.getIncludeCodas()) > 0;
  }

  /**
   * Returns the first jsp-property-group of the project's web.xml with a url-pattern matching the
   * page's path under the HTML root, or null.
   */
  public static JspPropertyGroup getPropertyGroup(Node node, Project project)
  {
    if (node == null || project == null)
    {
      return null;
    }
    URL url = node.getURL();
    URL htmlRoot = J2eeSettings.getInstance(project).getHtmlRootDirectory();
    // Pages outside the HTML root have no web application path, so no group applies.
    if (url == null || htmlRoot == null || !URLFileSystem.isBaseURLFor(htmlRoot, url))
    {
      return null;
    }
    // url-patterns are absolute paths, so the relative path gets a leading "/": "pages/a.jsp"
    // becomes "/pages/a.jsp".
    String path = URLFileSystem.toRelativeSpec(url, htmlRoot);
    if (!path.startsWith("/"))
    {
      path = "/" + path;
    }

    WebAppNodeObserver observer = WebAppNodeObserver.getObserver(project);
    WebAppNode webAppNode = observer == null ? null : observer.getWebAppNode();
    WebApp webApp;
    try
    {
      webApp = webAppNode == null ? null : webAppNode.getWebApp();
    }
    catch (IOException e)
    {
      // A web.xml that cannot be read is treated as having no property groups.
      return null;
    }
    JspConfig jspConfig = webApp == null ? null : webApp.getJspConfig();
    if (jspConfig == null)
    {
      return null;
    }

    // Groups are taken in web.xml order, and the first group with any matching pattern is
    // returned, even if a later one is more specific.
    for (Iterator groups = jspConfig.getJspPropertyGroups().iterator(); groups.hasNext(); )
    {
      JspPropertyGroup group = (JspPropertyGroup)groups.next();
      for (Iterator patterns = group.getUrlPatterns().iterator(); patterns.hasNext(); )
      {
        if (matches((String)patterns.next(), path))
        {
          return group;
        }
      }
    }
    return null;
  }

  /**
   * Servlet url-pattern matching: "/a/b.jsp" exactly, "/a/*" as a path prefix, "*.jsp" as an
   * extension, "/" for everything.
   */
  static boolean matches(String pattern, String path)
  {
    if (pattern == null)
    {
      return false;
    }
    pattern = pattern.trim();
    if (pattern.equals("/") || pattern.equals("/*"))
    {
      return true;
    }
    if (pattern.startsWith("*."))
    {
      // "*.jsp" matches by the suffix ".jsp", so "/a/b.jsp" matches.
      return path.endsWith(pattern.substring(1));
    }
    if (pattern.endsWith("/*"))
    {
      String prefix = pattern.substring(0, pattern.length() - 2);
      return path.equals(prefix) || path.startsWith(prefix + "/");
    }
    return path.equals(pattern);
  }

  private static int _size(ElementList list)
  {
    // A null list counts as empty.
    return list == null ? 0 : list.size();
  }
}
