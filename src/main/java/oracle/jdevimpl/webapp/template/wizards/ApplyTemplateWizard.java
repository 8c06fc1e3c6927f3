package oracle.jdevimpl.webapp.template.wizards;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.bali.xml.dom.buffer.parser.DocumentParsing;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.AbstractModel;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.TextNode;
import oracle.ide.net.URLFileSystem;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdevimpl.webapp.template.TemplateArb;
import oracle.jdevimpl.webapp.template.TemplateUtils;
import oracle.jdevimpl.webapp.util.WebAppUtils;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Applies a template of the project to a page: the user picks a template, and the page becomes
 * the template's markup with the page's content in the template's editable regions. A page made
 * from a template before keeps the content of its regions, by region name; any other page puts
 * its body into the first region of the template's body. The regions are marked as instance
 * regions, and the page records its template, so that only the regions can be edited. The change
 * is one transaction of the page.
 */
public class ApplyTemplateWizard
{
  public ApplyTemplateWizard(Context context, Document document, Class templateNodeClass)
  {
    _context = context;
    _document = document;
    _templateNodeClass = templateNodeClass;
  }

  /**
   * Lets the user pick a template and applies it; returns true if the page changed.
   */
  public boolean invokeWizard()
  {
    Project project = _context == null ? null : _context.getProject();
    List<URL> templates = new ArrayList<URL>();
    for (Iterator<URL> it = WebAppUtils.findNodeURLs(project, _templateNodeClass); it.hasNext(); )
    {
      templates.add(it.next());
    }
    // With no template in the project there is nothing to offer, and the page stays unchanged.
    if (templates.isEmpty())
    {
      return false;
    }
    URL htmlRoot = J2eeSettings.getInstance(project).getHtmlRootDirectory();
    String[] names = new String[templates.size()];
    for (int i = 0; i < names.length; i++)
    {
      // Templates under the HTML root are listed by a web path starting with "/", so
      // templates/main.dwt becomes /templates/main.dwt; others are listed by full URL. The chosen
      // label is also the path recorded in the page.
      names[i] = _webPath(htmlRoot, templates.get(i));
    }
    JList list = new JList(names);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setSelectedIndex(0);
    JEWTDialog dialog = new JEWTDialog(Ide.getMainWindow(), TemplateArb.getString(57));
    dialog.setContent(new JScrollPane(list));
    // Cancel, or an empty selection after OK, leaves the page unchanged.
    if (!dialog.runDialog() || list.getSelectedIndex() < 0)
    {
      return false;
    }
    URL templateURL = templates.get(list.getSelectedIndex());
    JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(_context);
    // _readText returns null when the template cannot be read, and applyTemplate then returns
    // false.
    return applyTemplate(xmlContext == null ? null : xmlContext.getModel(), _document,
                         _readText(templateURL), names[list.getSelectedIndex()]);
  }

  /**
   * Makes the page the template's markup with the page's content in the template's regions, in
   * one transaction of the model (the page is changed directly when there is no model). Returns
   * false when the template has no document element.
   */
  public static boolean applyTemplate(AbstractModel model, Document page, String templateText,
                                      String templatePath)
  {
    if (page == null || templateText == null)
    {
      return false;
    }
    Document template = DocumentParsing.parse(templateText, true);
    Element templateRoot = template.getDocumentElement();
    Element pageRoot = page.getDocumentElement();
    if (templateRoot == null || pageRoot == null)
    {
      return false;
    }

    if (model != null)
    {
      model.startTransaction(TemplateArb.getString(57));
    }
    // done is set only after the commit, so any exception in between rolls back in finally; the
    // exception is rethrown wrapped in IllegalStateException.
    boolean done = false;
    try
    {
      // The page's content: its instance regions by name, else its body.
      Map<String, List<Node>> regions = new LinkedHashMap<String, List<Node>>();
      _collectRegions(pageRoot, regions);
      List<Node> body = null;
      // When the page has regions, they are matched by name and its body is not used. Without
      // regions, the content is the body's children, or the root's children when there is no body.
      if (regions.isEmpty())
      {
        Element pageBody = _findElement(pageRoot, "body");
        body = _children(pageBody != null ? pageBody : pageRoot);
      }

      // The template's markup, imported into the page, with its regions filled.
      Element newRoot = (Element)page.importNode(templateRoot, true);
      // The one-element array lets the recursive calls share the flag, so the body goes into one
      // region only.
      boolean[] bodyPlaced = new boolean[] { false };
      Element templateBody = _findElement(newRoot, "body");
      if (body != null && templateBody != null)
      {
        // the page's body goes into the first region of the template's body, not of its head
        _fillRegions(page, templateBody, regions, body, bodyPlaced);
      }
      // This pass reaches the head's regions. Body regions already filled are met again, since the
      // instance form also counts as a begin; they get the same named content again, and the body,
      // already placed, is not repeated.
      _fillRegions(page, newRoot, regions, body, bodyPlaced);
      // The page records its template path in a comment placed first in the root; the InstanceEnd
      // comment goes last.
      newRoot.insertBefore(page.createComment(" " + TemplateUtils.INSTANCE_BEGIN +
                                              " template=\"" + templatePath + "\" "),
                           newRoot.getFirstChild());
      newRoot.appendChild(page.createComment(" InstanceEnd "));

      // The page takes the template's root: its attributes and its children.
      NamedNodeMap attributes = pageRoot.getAttributes();
      while (attributes.getLength() > 0)
      {
        // The map is live and shrinks as attributes go, so item(0) is removed until none is left.
        pageRoot.removeAttributeNode((org.w3c.dom.Attr)attributes.item(0));
      }
      NamedNodeMap newAttributes = newRoot.getAttributes();
      for (int i = 0; i < newAttributes.getLength(); i++)
      {
        org.w3c.dom.Attr attr = (org.w3c.dom.Attr)newAttributes.item(i);
        pageRoot.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
      }
      // The old children are removed only now, after the region content has been cloned out of
      // them.
      while (pageRoot.getFirstChild() != null)
      {
        pageRoot.removeChild(pageRoot.getFirstChild());
      }
      while (newRoot.getFirstChild() != null)
      {
        // appendChild moves the node out of newRoot, so this loop ends once newRoot is empty.
        pageRoot.appendChild(newRoot.getFirstChild());
      }
      if (model != null)
      {
        model.commitTransaction();
      }
      done = true;
      return true;
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
    finally
    {
      if (!done && model != null)
      {
        model.rollbackTransaction();
      }
    }
  }

  /**
   * Collects the content between the region begin and end comments under the node, by name.
   */
  private static void _collectRegions(Node node, Map<String, List<Node>> regions)
  {
    // Region content is the siblings between the two comments. Only the first region of a name is
    // kept, and unnamed regions are skipped. An unclosed region takes the rest of its siblings and
    // ends the whole collection.
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (TemplateUtils.isTemplateEditableRegionBegin(child))
      {
        String name = TemplateUtils.getEditableRegionName(((Comment)child).getData());
        List<Node> content = new ArrayList<Node>();
        Node n = child.getNextSibling();
        while (n != null && !TemplateUtils.isTemplateEditableRegionEnd(n))
        {
          content.add(n);
          n = n.getNextSibling();
        }
        if (name != null && !regions.containsKey(name))
        {
          regions.put(name, content);
        }
        if (n == null)
        {
          return;
        }
        // The loop then continues after the end comment.
        child = n;
      }
      else if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        _collectRegions(child, regions);
      }
    }
  }

  /**
   * Turns the template regions under the node into instance regions and puts the page's content
   * in them: the region of the same name, or the page's body for the first region.
   */
  private static void _fillRegions(Document page, Node node, Map<String, List<Node>> regions,
                                   List<Node> body, boolean[] bodyPlaced)
  {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (TemplateUtils.isTemplateEditableRegionBegin(child))
      {
        String name = TemplateUtils.getEditableRegionName(((Comment)child).getData());
        ((Comment)child).setData(" " + TemplateUtils.INSTANCE_BEGIN_EDITABLE + " name=\"" + name + "\" ");
        Node end = child.getNextSibling();
        while (end != null && !TemplateUtils.isTemplateEditableRegionEnd(end))
        {
          end = end.getNextSibling();
        }
        List<Node> content = regions.get(name);
        // A region with no content of its name takes the page's body, once, and only when the page
        // had no regions; otherwise the template's sample content stays.
        if (content == null && body != null && !bodyPlaced[0])
        {
          content = body;
          bodyPlaced[0] = true;
        }
        if (content != null)
        {
          // The page's content replaces the template's sample content.
          Node n = child.getNextSibling();
          while (n != null && n != end)
          {
            Node next = n.getNextSibling();
            node.removeChild(n);
            n = next;
          }
          for (Node c : content)
          {
            // Clones are inserted, so the page's own nodes stay where they are. With no end
            // comment, the clones are appended to the parent.
            node.insertBefore(c.cloneNode(true), end);
          }
        }
        // An unclosed region stops the fill at this level, after its begin comment has been
        // converted.
        if (end == null)
        {
          return;
        }
        ((Comment)end).setData(" " + TemplateUtils.INSTANCE_END_EDITABLE + " ");
        child = end;
      }
      else if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        _fillRegions(page, child, regions, body, bodyPlaced);
      }
    }
  }

  private static Element _findElement(Node node, String localName)
  {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        // Matches the local name, or the node name when there is none, ignoring case, so BODY
        // matches body. The search is depth-first, and the first match wins.
        String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
        if (localName.equalsIgnoreCase(name))
        {
          return (Element)child;
        }
        Element found = _findElement(child, localName);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

  private static List<Node> _children(Node node)
  {
    List<Node> children = new ArrayList<Node>();
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      children.add(child);
    }
    return children;
  }

  private static String _readText(URL url)
  {
    Object node;
    try
    {
      node = NodeFactory.findOrCreate(url);
    }
    catch (Exception e)
    {
      return null;
    }
    if (node instanceof TextNode)
    {
      return ((TextNode)node).getText();
    }
    return null;
  }

  private static String _webPath(URL htmlRoot, URL url)
  {
    if (htmlRoot != null && URLFileSystem.isBaseURLFor(htmlRoot, url))
    {
      String path = URLFileSystem.toRelativeSpec(url, htmlRoot);
      return path.startsWith("/") ? path : "/" + path;
    }
    return url.toExternalForm();
  }

  private final Context _context;
  private final Document _document;
  private final Class _templateNodeClass;
}
