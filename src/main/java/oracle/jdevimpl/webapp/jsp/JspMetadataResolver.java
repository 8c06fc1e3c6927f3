package oracle.jdevimpl.webapp.jsp;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlContext;
import oracle.ide.model.Project;
import oracle.jdeveloper.jsp.libraries.JspLibrary;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.jsp.libraries.JspLibraryProjectUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The content model of a JSP page: the HTML content model of WebAppMetadataResolver with what the
 * tag library descriptors (TLDs) of the project say about their tags: the tag handler class,
 * the tag file, "tagdependent" body content and dynamic attributes. Metadata given for a tag
 * wins over its TLD. Tags of a tag directory ("urn:jsptagdir:/WEB-INF/tags") are their tag files.
 */
public class JspMetadataResolver
  extends WebAppMetadataResolver
{
  /**
   * The namespace prefix of the tag files of a tag directory.
   */
  public static final String TAGDIR_URN = "urn:jsptagdir:";

  public JspMetadataResolver(MetadataEvaluator evaluator, AbstractModel model)
  {
    super(evaluator, model);
    _model = model;
  }

  @Override
  public String getTagClass(XmlKey key)
  {
    // Metadata given for the tag comes first. "tag-class" is then tried before "tagclass", the
    // older TLD element name.
    String tagClass = super.getTagClass(key);
    if (tagClass == null)
    {
      tagClass = _tldItem(key, "tag", "tag-class");
    }
    if (tagClass == null)
    {
      tagClass = _tldItem(key, "tag", "tagclass");
    }
    return tagClass;
  }

  @Override
  public boolean hasDynamicAttributes(XmlKey key)
  {
    // The TLD value counts only if it is "true", in any case.
    return super.hasDynamicAttributes(key) ||
           "true".equalsIgnoreCase(_tldItem(key, "tag", "dynamic-attributes"));
  }

  @Override
  public boolean hasTagDependentBody(Node node)
  {
    if (super.hasTagDependentBody(node))
    {
      return true;
    }
    // As with the tag class, "body-content" is tried before the older "bodycontent".
    String bodyContent = _tldItem(getNodeXmlKey(node), "tag", "body-content");
    if (bodyContent == null)
    {
      bodyContent = _tldItem(getNodeXmlKey(node), "tag", "bodycontent");
    }
    return "tagdependent".equalsIgnoreCase(bodyContent);
  }

  /**
   * The type the tag's attribute takes as a deferred value, as the tag library gives it ("int"; a
   * deferred value naming no type takes java.lang.Object), or null when the attribute takes no
   * deferred value.
   */
  public String getDeferredValueType(XmlKey key, String attributeName)
  {
    Element tag = _tldEntry(key, "tag");
    // Only direct children of the tag entry are searched. The first attribute with a matching name
    // decides, even if it has no deferred-value.
    for (Node attribute = tag == null ? null : tag.getFirstChild(); attribute != null;
         attribute = attribute.getNextSibling())
    {
      if (attribute.getNodeType() == Node.ELEMENT_NODE && "attribute".equals(_name(attribute)) &&
          attributeName.equals(_childText((Element)attribute, "name")))
      {
        for (Node deferred = attribute.getFirstChild(); deferred != null; deferred = deferred.getNextSibling())
        {
          if (deferred.getNodeType() == Node.ELEMENT_NODE && "deferred-value".equals(_name(deferred)))
          {
            String type = _childText((Element)deferred, "type");
            // A missing or empty type gives "java.lang.Object".
            return type == null || type.length() == 0 ? "java.lang.Object" : type;
          }
        }
        return null;
      }
    }
    return null;
  }

  /**
   * The tag file of the tag as the tag library gives it: a path in the web application
   * ("/WEB-INF/tags/x.tag"), or null when the tag has a handler class.
   */
  @Override
  public String getTagFileLocation(XmlKey key)
  {
    String location = super.getTagFileLocation(key);
    if (location != null)
    {
      return location;
    }
    String namespace = key == null ? null : key.getNamespace();
    if (namespace != null && namespace.startsWith(TAGDIR_URN))
    {
      // Example: namespace "urn:jsptagdir:/WEB-INF/tags" with local name "x" gives
      // "/WEB-INF/tags/x.tag" when that file exists, otherwise "/WEB-INF/tags/x.tagx".
      String dir = namespace.substring(TAGDIR_URN.length());
      if (!dir.endsWith("/"))
      {
        dir = dir + "/";
      }
      URL tag = _resolve(dir + key.getLocalName() + ".tag");
      if (tag != null && _exists(tag))
      {
        return dir + key.getLocalName() + ".tag";
      }
      // ".tagx" is returned even when neither file exists, or when there is no HTML root to check
      // against.
      return dir + key.getLocalName() + ".tagx";
    }
    return _tldItem(key, "tag-file", "path");
  }

  /**
   * The tag file implementing the tag, or null: its location as the tag library gives it, an
   * absolute URL or a path in the web application, resolved against the project's HTML root.
   */
  public URL getTagFileURL(XmlKey xmlKey)
  {
    String location = getTagFileLocation(xmlKey);
    if (location == null || location.length() == 0)
    {
      return null;
    }
    try
    {
      // An absolute location is used as given. A web application path such as
      // "/WEB-INF/tags/x.tag" has no protocol, throws, and is resolved below.
      return new URL(location);
    }
    catch (MalformedURLException e)
    {
      return _resolve(location);
    }
  }

  //
  // Private
  //

  private Project _getProject()
  {
    XmlContext context = _model == null ? null : _model.getContext();
    // Without a JDeveloper context there is no project, and every TLD lookup gives null.
    return context instanceof JDevXmlContext ? ((JDevXmlContext)context).getProject() : null;
  }

  /**
   * A path in the web application resolved against the project's HTML root.
   */
  private URL _resolve(String path)
  {
    Project project = _getProject();
    URL htmlRoot = project == null ? null : J2eeSettings.getInstance(project).getHtmlRootDirectory();
    if (htmlRoot == null)
    {
      return null;
    }
    try
    {
      String root = htmlRoot.toExternalForm();
      // The trailing slash makes the root act as a directory, and the leading "/" is dropped so
      // the path resolves under the root rather than at the host. Example: root
      // "file:/p/public_html" and path "/WEB-INF/tags/x.tag" give
      // "file:/p/public_html/WEB-INF/tags/x.tag".
      return new URL(root.endsWith("/") ? htmlRoot : new URL(root + "/"),
                     path.startsWith("/") ? path.substring(1) : path);
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  private static boolean _exists(URL url)
  {
    try
    {
      // Only file URLs are checked; any other protocol counts as existing.
      return !"file".equals(url.getProtocol()) || new java.io.File(url.toURI()).isFile();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * The text of a child of the TLD entry (a "tag" or "tag-file" element) for the element of the
   * key, or null when the project's tag library of that namespace has no such entry.
   */
  private String _tldItem(XmlKey key, String entryName, String itemName)
  {
    Element entry = _tldEntry(key, entryName);
    return entry == null ? null : _childText(entry, itemName);
  }

  /**
   * The TLD entry (a "tag" or "tag-file" element) for the element of the key, or null when the
   * project's tag library of that namespace has none.
   */
  private Element _tldEntry(XmlKey key, String entryName)
  {
    // Only element keys with a namespace have TLD entries; attribute and text keys give null.
    if (key == null || key.getNodeType() != Node.ELEMENT_NODE || key.getNamespace() == null)
    {
      return null;
    }
    JspLibrary library = JspLibraryProjectUtils.findLibraryFromURI(key.getNamespace(), _getProject());
    if (library == null || library.getTldURL() == null)
    {
      return null;
    }
    Element tld = _readTld(library.getTldURL());
    if (tld == null)
    {
      return null;
    }
    // Only direct children of the TLD root are searched, and the first entry with a matching name
    // wins.
    for (Node entry = tld.getFirstChild(); entry != null; entry = entry.getNextSibling())
    {
      if (entry.getNodeType() == Node.ELEMENT_NODE && entryName.equals(_name(entry)) &&
          key.getLocalName().equals(_childText((Element)entry, "name")))
      {
        return (Element)entry;
      }
    }
    return null;
  }

  /**
   * The root element of a TLD, read once per URL.
   */
  private static Element _readTld(URL tldURL)
  {
    String key = tldURL.toExternalForm();
    // The cache is shared by all models and never emptied, so a TLD edited later is not read
    // again. containsKey, not a null check, is used because an unreadable TLD is stored as null
    // and must not be read again.
    synchronized (_sTlds)
    {
      if (_sTlds.containsKey(key))
      {
        return _sTlds.get(key);
      }
    }
    // The lock is not held while parsing, so two threads may read the same TLD; the last result
    // stored is kept.
    Element root = null;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // TLDs may declare a DOCTYPE; this stops the parser from fetching that DTD.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      InputStream in = tldURL.openStream();
      try
      {
        // The URL is given as system ID so that relative references in the TLD resolve against it.
        root = factory.newDocumentBuilder().parse(in, key).getDocumentElement();
      }
      finally
      {
        in.close();
      }
    }
    catch (Exception e)
    {
      // an unreadable TLD says nothing about its tags
    }
    synchronized (_sTlds)
    {
      _sTlds.put(key, root);
    }
    return root;
  }

  private static String _name(Node node)
  {
    // Nodes built without namespace support have no local name, so the node name is used.
    return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
  }

  private static String _childText(Element element, String localName)
  {
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE && localName.equals(_name(child)))
      {
        // The first matching child wins. Its text is trimmed, so an empty element gives "", not
        // null.
        return child.getTextContent().trim();
      }
    }
    return null;
  }

  private static final Map<String, Element> _sTlds = new HashMap<String, Element>();

  private final AbstractModel _model;
}
