package oracle.jdevimpl.webapp.common.addins;

import java.net.MalformedURLException;
import java.net.URL;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Context;
import oracle.ide.editor.EditorManager;
import oracle.ide.model.NodeFactory;
import oracle.ide.net.URLFileSystem;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Double-click support of the design view: a double-click on a link to a page of the project
 * navigates to it, opening it in its editor.
 */
public final class BindOrNavigateSupport
{
  private BindOrNavigateSupport()
  {
  }

  /**
   * Binds or navigates the node under a double-click.
   * @return true if the double-click was taken care of; false lets the caller do the default
   *   (show the property inspector)
   */
  public static boolean bindOrNavigate(Node node, JDevXmlContext xmlContext)
  {
    // Every case that does not open an editor returns false, so the caller falls back to its
    // default.
    if (node == null || xmlContext == null)
      return false;
    URL target = getLocalLinkTarget(node, xmlContext.getURL());
    if (target == null)
      return false;
    EditorManager editorManager = EditorManager.getEditorManager();
    oracle.ide.model.Node ideNode;
    try
    {
      ideNode = NodeFactory.findOrCreate(target);
    }
    catch (ReflectiveOperationException e)
    {
      return false;
    }
    if (editorManager == null || ideNode == null)
      return false;
    Context context = new Context(ideNode);
    // The new context carries the current project and workspace, so the page opens within them.
    context.setProject(xmlContext.getProject());
    context.setWorkspace(xmlContext.getWorkspace());
    return editorManager.openDefaultEditorInFrame(context) != null;
  }

  /**
   * @return the file an anchor around the node links to, if it is an existing local file
   */
  static URL getLocalLinkTarget(Node node, URL documentURL)
  {
    // This walks up to the nearest enclosing anchor, so a double-click on text inside a link
    // counts. Only that first anchor is used.
    for (Node n = node; n != null; n = n.getParentNode())
    {
      if (n.getNodeType() != Node.ELEMENT_NODE)
        continue;
      // The local name is tried first for namespace-aware DOMs. The match ignores case, so "A"
      // also counts.
      String name = (n.getLocalName() != null) ? n.getLocalName() : n.getNodeName();
      if (!"a".equalsIgnoreCase(name))
        continue;
      String href = ((Element)n).getAttribute("href");
      // An href that is empty or starts with "#" points into the same page, so nothing is opened.
      if (href == null || href.length() == 0 || href.startsWith("#") || documentURL == null)
        return null;
      // The fragment is dropped: "page.html#top" resolves as "page.html".
      int hash = href.indexOf('#');
      if (hash > 0)
        href = href.substring(0, hash);
      try
      {
        URL target = new URL(documentURL, href);
        // Only file URLs of existing files are followed. Other schemes and missing files give
        // null.
        if (!"file".equals(target.getProtocol()) || !URLFileSystem.exists(target))
          return null;
        return target;
      }
      catch (MalformedURLException e)
      {
        return null;
      }
    }
    return null;
  }
}
