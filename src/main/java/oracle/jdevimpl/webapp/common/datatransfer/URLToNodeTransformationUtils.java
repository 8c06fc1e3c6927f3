package oracle.jdevimpl.webapp.common.datatransfer;

import java.net.URL;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.model.XmlModel;
import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.jdevimpl.webapp.common.WebAppXmlModel;

/**
 * Tells which dropped files become page content: an image becomes an img element, a style sheet
 * a link in the head, a script a script element, another page a hyperlink. Other files are opened
 * instead.
 */
public final class URLToNodeTransformationUtils
{
  private URLToNodeTransformationUtils()
  {
  }

  /**
   * @param element the dropped element (a file node of the IDE)
   * @param model the model of the page it is dropped on
   * @param position where it is dropped, or null when not known yet
   * @return true if the file can be put into the page
   */
  public static boolean isTransferable(Element element, XmlModel model, DomPosition position)
  {
    if (!(model instanceof WebAppXmlModel) || element == null)
      return false;
    Object data = element.getData();
    // The element's data wins when it is a Node; an element that is itself a Node is the fallback,
    // and anything else is not transferable.
    Node node = (data instanceof Node) ? (Node)data : (element instanceof Node ? (Node)element : null);
    URL url = (node != null) ? node.getURL() : null;
    return url != null && getContentKind(url) != null;
  }

  /**
   * @return what the file becomes in a page: "img", "link", "script" or "a"; null for a file that
   *   is not page content
   */
  public static String getContentKind(URL url)
  {
    // Lower-cased with a fixed locale, so "PHOTO.JPG" matches "jpg" whatever the default locale
    // is.
    String path = url.getPath().toLowerCase(Locale.ENGLISH);
    int dot = path.lastIndexOf('.');
    // No dot gives "", which matches no set. A dot only in a directory, as in "dir.v2/file", gives
    // "v2/file", which matches nothing either.
    String suffix = (dot >= 0) ? path.substring(dot + 1) : "";
    if (IMAGES.contains(suffix))
      return "img";
    if (suffix.equals("css"))
      return "link";
    if (suffix.equals("js"))
      return "script";
    if (PAGES.contains(suffix))
      return "a";
    return null;
  }

  private static final Set<String> IMAGES =
    new HashSet<String>(Arrays.asList("gif", "jpg", "jpeg", "png", "bmp", "svg", "ico"));
  private static final Set<String> PAGES =
    new HashSet<String>(Arrays.asList("html", "htm", "xhtml", "jsp", "jspx"));
}
