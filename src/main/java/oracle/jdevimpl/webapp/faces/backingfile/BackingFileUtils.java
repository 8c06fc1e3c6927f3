package oracle.jdevimpl.webapp.faces.backingfile;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.AbstractModel;
import oracle.ide.model.Project;
import oracle.ide.net.URLFileSystem;
import oracle.jdeveloper.faces.model.FacesConfig;
import oracle.jdeveloper.faces.model.managedBean.ManagedBean;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdeveloper.model.JspSourceNode;
import oracle.jdeveloper.webapp.faces.config.FacesConfigManager;
import oracle.jdevimpl.webapp.faces.config.FacesConfigUtils;
import oracle.jdevimpl.webapp.template.TemplateUtils;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Auto-binding of a JSF page to its backing bean. The page names its backing bean in a marker
 * comment (&lt;!-- auto-binding-backing-bean: NAME --&gt;) at the start of its root element, and
 * the managed bean's description carries a marker naming the page it is bound to. Both are
 * changed inside the transactions of their models, so they are undone together.
 */
public final class BackingFileUtils
{
  private BackingFileUtils()
  {
  }

  /**
   * The text that starts the page's marker comment.
   */
  public static final String PAGE_MARKER = "auto-binding-backing-bean:";

  /**
   * The text that starts the marker line of a bound managed bean's description.
   */
  public static final String BEAN_MARKER = "auto-binding-page:";

  /**
   * The backing bean the page names; when the page names more than one, the one inside an
   * editable template region wins. Null when the page names none.
   */
  public static String getAutoBindingBackingBeanNamePreferEditableRegion(JDevXmlContext xmlContext)
  {
    AbstractModel model = xmlContext == null ? null : xmlContext.getModel();
    if (model == null)
    {
      return null;
    }
    // The read lock keeps the document from changing while the markers are found and read.
    model.acquireReadLock();
    try
    {
      List<Comment> markers = _findMarkers(model.getDocument());
      if (markers.isEmpty())
      {
        return null;
      }
      // Markers are checked in document order: the first one inside an editable region wins,
      // otherwise the first of all. A marker with an empty name gives null even though markers
      // exist.
      for (Comment marker : markers)
      {
        if (TemplateUtils.isInsideEditableRegion(model, marker))
        {
          return _name(marker);
        }
      }
      return _name(markers.get(0));
    }
    finally
    {
      model.releaseReadLock();
    }
  }

  /**
   * The class of the page's backing bean, when the page names one that a faces configuration of
   * the project defines; its name goes into the first slot of the holder. Null otherwise.
   */
  public static String findAutoBindingBackingSourceClassPreferEditableRegion(JDevXmlContext xmlContext,
                                                                             String[] backingBeanNameHolder)
  {
    String name = getAutoBindingBackingBeanNamePreferEditableRegion(xmlContext);
    if (name == null)
    {
      return null;
    }
    // The merged configuration is searched, so a bean defined in any of the project's faces
    // configurations is found.
    FacesConfig facesConfig = FacesConfigManager.getMergedFacesConfig(xmlContext.createContext());
    ManagedBean managedBean = FacesConfigUtils.getManagedBeanByName(facesConfig, name);
    if (managedBean == null)
    {
      return null;
    }
    // The holder is filled only when a class is found, and only if it has a slot.
    if (backingBeanNameHolder != null && backingBeanNameHolder.length > 0)
    {
      backingBeanNameHolder[0] = name;
    }
    return managedBean.getManagedBeanClass();
  }

  /**
   * Makes the page name the backing bean, replacing any marker it had, in a transaction of the
   * page's model.
   */
  public static void setAutoBindingBackingBeanName(JDevXmlContext xmlContext, String managedBeanName)
  {
    AbstractModel model = xmlContext.getModel();
    model.startTransaction("Set auto binding backing bean");
    // done becomes true only after the commit, so a failure before or during the commit is rolled
    // back in the finally block and rethrown unchecked.
    boolean done = false;
    try
    {
      Document document = model.getDocument();
      // All old markers come off first, so afterwards the page names exactly one bean.
      for (Comment marker : _findMarkers(document))
      {
        marker.getParentNode().removeChild(marker);
      }
      // The text is padded with spaces, which the readers trim. Bean b gives the comment text "
      // auto-binding-backing-bean: b ".
      Comment marker = document.createComment(" " + PAGE_MARKER + " " + managedBeanName + " ");
      Element root = document.getDocumentElement();
      if (root != null)
      {
        // With a null first child, insertBefore appends, so an empty root still gets the marker as
        // its first child.
        root.insertBefore(marker, root.getFirstChild());
      }
      else
      {
        // With no root element, the marker goes at the end of the document.
        document.appendChild(marker);
      }
      model.commitTransaction();
      done = true;
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
    finally
    {
      if (!done)
      {
        model.rollbackTransaction();
      }
    }
  }

  /**
   * Removes the page's markers in a transaction of the page's model; returns the backing bean
   * the page named, or null when it had no marker.
   */
  public static String removeAutoBindingBackingBeanName(JDevXmlContext xmlContext)
  {
    AbstractModel model = xmlContext.getModel();
    // The name is read before the transaction starts. If no marker yields a name, null is returned
    // and the markers are left in place.
    String name = getAutoBindingBackingBeanNamePreferEditableRegion(xmlContext);
    if (name == null)
    {
      return null;
    }
    model.startTransaction("Remove auto binding backing bean");
    boolean done = false;
    try
    {
      // Every marker is removed, not only the one whose name is returned.
      for (Comment marker : _findMarkers(model.getDocument()))
      {
        marker.getParentNode().removeChild(marker);
      }
      model.commitTransaction();
      done = true;
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
    finally
    {
      if (!done)
      {
        model.rollbackTransaction();
      }
    }
    return name;
  }

  /**
   * Returns true if the managed bean is the backing bean of some page.
   */
  public static boolean isManagedBeanBound(ManagedBean managedBean)
  {
    // A marker line anywhere in the description counts, not only on the first line.
    return managedBean != null && _markerLine(managedBean.getDescription()) >= 0;
  }

  /**
   * Marks the managed bean as the backing bean of the page; the faces configuration's
   * transaction must be open.
   */
  public static void bindManagedBeanToJspSourceNode(ManagedBean managedBean, Project project,
                                                    JspSourceNode jspSourceNode)
  {
    if (managedBean == null)
    {
      return;
    }
    // A missing page gives an empty path, so the marker names no page.
    String page = _pagePath(project, jspSourceNode == null ? null : jspSourceNode.getURL());
    // Any old marker line is dropped first, so binding again replaces the marker rather than
    // adding one. The marker becomes the first line, e.g. "auto-binding-page: /pages/p.jsp",
    // followed by the rest of the description.
    String description = _withoutMarker(managedBean.getDescription());
    String marker = BEAN_MARKER + " " + page;
    managedBean.setDescription(description == null ? marker : marker + "\n" + description);
  }

  /**
   * Removes the page marker of the managed bean; the faces configuration's transaction must be
   * open.
   */
  public static void clearManagedBeanBound(ManagedBean managedBean)
  {
    if (managedBean != null)
    {
      // A description that held only the marker becomes null.
      managedBean.setDescription(_withoutMarker(managedBean.getDescription()));
    }
  }

  //
  // Private
  //

  private static List<Comment> _findMarkers(Document document)
  {
    List<Comment> markers = new ArrayList<Comment>(1);
    if (document != null)
    {
      _collect(document, markers);
    }
    return markers;
  }

  private static void _collect(Node node, List<Comment> markers)
  {
    // Comments are found among the document's own children and inside every element at any depth,
    // in document order.
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.COMMENT_NODE)
      {
        // Surrounding whitespace is ignored, so " auto-binding-backing-bean: b " matches.
        if (((Comment)child).getData().trim().startsWith(PAGE_MARKER))
        {
          markers.add((Comment)child);
        }
      }
      else if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        _collect(child, markers);
      }
    }
  }

  private static String _name(Comment marker)
  {
    // Example: " auto-binding-backing-bean: myBean " gives "myBean".
    String name = marker.getData().trim().substring(PAGE_MARKER.length()).trim();
    return name.length() == 0 ? null : name;
  }

  /**
   * The index of the marker line in the description, or -1.
   */
  private static int _markerLine(String description)
  {
    if (description == null)
    {
      return -1;
    }
    // Lines are split on \n only; a trailing \r stays on its line, and trim removes it before the
    // test.
    String[] lines = description.split("\n");
    for (int i = 0; i < lines.length; i++)
    {
      if (lines[i].trim().startsWith(BEAN_MARKER))
      {
        return i;
      }
    }
    return -1;
  }

  private static String _withoutMarker(String description)
  {
    if (_markerLine(description) < 0)
    {
      return description;
    }
    StringBuilder rest = new StringBuilder();
    for (String line : description.split("\n"))
    {
      // Every marker line is dropped. The other lines keep their order and are joined again with
      // \n.
      if (!line.trim().startsWith(BEAN_MARKER))
      {
        if (rest.length() > 0)
        {
          rest.append('\n');
        }
        rest.append(line);
      }
    }
    // An empty remainder becomes null, never "".
    return rest.length() == 0 ? null : rest.toString();
  }

  /**
   * The page's path under the HTML root ("/pages/p.jsp"), or its URL when it lies elsewhere.
   */
  private static String _pagePath(Project project, URL url)
  {
    if (url == null)
    {
      return "";
    }
    URL htmlRoot = project == null ? null : J2eeSettings.getInstance(project).getHtmlRootDirectory();
    if (htmlRoot != null && URLFileSystem.isBaseURLFor(htmlRoot, url))
    {
      String path = URLFileSystem.toRelativeSpec(url, htmlRoot);
      // A leading slash is added when the relative spec lacks one: "pages/p.jsp" becomes
      // "/pages/p.jsp".
      return path.startsWith("/") ? path : "/" + path;
    }
    // A page outside the HTML root, or in a project without one, is named by its full URL.
    return url.toExternalForm();
  }
}
