package oracle.jdevimpl.webapp.util;

import java.awt.Component;

import java.io.File;

import java.net.URL;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.gui.swing.ComponentXmlGui;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlContext;
import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.resourcebundle.ResourceBundleCallback;
import oracle.ide.resourcebundle.ResourceBundleManagerDT;
import oracle.javatools.resourcebundle.ResourceBundleManager;
import oracle.javatools.resourcebundle.ResourceBundleWrapper;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Resource bundles in pages: whether a page's text may be edited through its bundle, and the
 * tags (JSF loadBundle, JSTL set and setBundle) and faces-config entries that make a bundle's
 * strings available to a page under a variable. A string is then written as an EL expression on
 * that variable: var.key, or var['key'] for a key that is not a plain name.
 */
public final class ResourceBundleUtils
{
  /** The variable a page's bundle is made available under when the page has none yet. */
  public static final String DEFAULT_BUNDLE_VAR = "res";

  private static final String JSF_CORE = "http://java.sun.com/jsf/core";
  private static final String JSTL_CORE = "http://java.sun.com/jsp/jstl/core";
  private static final String JSTL_FMT = "http://java.sun.com/jsp/jstl/fmt";
  private static final String FACELETS = "http://java.sun.com/jsf/facelets";

  /** #{var.key}, #{var['key']} or ${...}. */
  private static final Pattern BUNDLE_EL =
    Pattern.compile("^[#$]\\{\\s*([A-Za-z_$][\\w$]*)\\s*(?:\\.\\s*([A-Za-z_$][\\w$]*)|\\[\\s*['\"]([^'\"]+)['\"]\\s*\\])\\s*\\}$");

  private ResourceBundleUtils()
  {
  }

  //
  // What the page allows
  //

  /**
   * Whether the page's text may be edited through a resource bundle: the page has one.
   */
  public static boolean isInLineEditingEnabled(AbstractModel model)
  {
    return _bundleId(model) != null;
  }

  /**
   * Whether the page's bundle is an XLIFF file (its id ends in .xlf or .xliff).
   */
  public static boolean isXliffResourceBundleUsed(AbstractModel model)
  {
    String bundleId = _bundleId(model);
    if (bundleId == null)
      return false;
    // Lower-cased, so .XLF counts too.
    String id = bundleId.toLowerCase();
    return id.endsWith(".xlf") || id.endsWith(".xliff");
  }

  /**
   * Whether the page's deployment descriptor allows EL in pages (servlet 2.4 or later, or no
   * descriptor at all).
   */
  public static boolean isELSupported(AbstractModel model)
  {
    Project project = _project(model);
    if (project == null)
      return true;
    int version = WebAppNodeObserver.getObserver(project).getWebAppVersion();
    return version == 0 || version >= 0x204;
  }

  /**
   * Whether the page is a Facelets page: it uses the Facelets namespace or is an .xhtml file.
   */
  public static boolean isFaceletPage(AbstractModel model)
  {
    Document doc = model.getDocument();
    // The namespace decides first, so a Facelets page of any extension counts. The .xhtml
    // extension covers pages that do not use the namespace.
    if (doc != null && DomUtils.getNamespacesInSubtree(doc).contains(FACELETS))
      return true;
    URL url = _url(model);
    return url != null && url.getPath().toLowerCase().endsWith(".xhtml");
  }

  /**
   * Whether the page is a fragment (.jspf, .jsff) whose strings are translated with the page
   * that includes it, so its attributes are not taken into the bundle on their own.
   */
  public static boolean isPartialEditTranslation(AbstractModel model)
  {
    URL url = _url(model);
    if (url == null)
      return false;
    String path = url.getPath().toLowerCase();
    return path.endsWith(".jspf") || path.endsWith(".jsff");
  }

  /**
   * Whether the node shows a bundle string that can be edited in place: a JSTL message with a
   * key, or an EL expression on a bundle variable of the page.
   */
  public static boolean canStartInlineEditingResourceBundle(AbstractModel model, Node node)
  {
    if (node == null || node.getNodeType() != Node.ELEMENT_NODE || !isInLineEditingEnabled(model))
      return false;
    String local = _localName(node);
    if ("message".equals(local) && _isFmt(node.getNamespaceURI()))
      return ((Element)node).hasAttribute("key");
    if (NamespaceManager.getInstance().isELExpression(node.getNamespaceURI(), local))
    {
      String text = node.getTextContent().trim();
      // Only the text before the first dot is checked as the variable. Text with no dot, or one
      // that starts with a dot, is refused.
      int dot = text.indexOf('.');
      return dot > 0 && _isBundleVar(model, text.substring(0, dot));
    }
    return false;
  }

  /**
   * Whether the attribute's value can be edited through the bundle: plain text (which goes into
   * the bundle) or an EL expression on a bundle variable of the page.
   */
  public static boolean canStartInlineEditingAttrNodeResourceBundle(AbstractModel model, Attr attr)
  {
    if (attr == null || !isInLineEditingEnabled(model))
      return false;
    String value = attr.getValue();
    // Text with no EL is editable, because it can be moved into the bundle. Any EL must be a
    // single bundle reference on a variable of this page.
    if (value.indexOf("#{") < 0 && value.indexOf("${") < 0)
      return true;
    Matcher m = BUNDLE_EL.matcher(value.trim());
    return m.matches() && _isBundleVar(model, m.group(1));
  }

  /**
   * Looks up the page's bundle and hands it (or null) to the callback on the event thread.
   */
  public static void setResourceBundleCallback(AbstractModel model, final ResourceBundleCallback callback)
  {
    final Project project = _project(model);
    final String bundleId = _bundleId(model);
    // The project and bundle id are read on the calling thread; only the lookup and the callback
    // run on the event thread.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        ResourceBundleManager manager = ResourceBundleManager.getResourceBundleManager();
        ResourceBundleWrapper bundle = null;
        // Only the design-time manager is asked. With any other manager the callback gets null.
        if (project != null && bundleId != null && manager instanceof ResourceBundleManagerDT)
          bundle = ((ResourceBundleManagerDT)manager).getBundle(project, bundleId, false);
        try
        {
          callback.foundBundle(bundle);
        }
        finally
        {
          // Released even when the callback throws, so the bundle must not be used after the
          // callback returns.
          if (bundle != null)
            ((ResourceBundleManagerDT)manager).releaseBundle(bundle);
        }
      }
    });
  }

  //
  // Bundle variables
  //

  /**
   * The variable the project's pages use for their bundle when they declare none.
   */
  public static String getDefaultBundleName(Project project)
  {
    return DEFAULT_BUNDLE_VAR;
  }

  /**
   * The variable of the page's JSTL set that holds the bundle, or null.
   */
  public static String getVarFromSet(AbstractModel model, String bundleId)
  {
    for (Element set : _elements(model.getDocument(), "set"))
    {
      // Any value containing the bundle id matches, as in #{adfBundle['a.b']} for bundle a.b, the
      // form insertSetTag writes.
      if (_isCore(set.getNamespaceURI()) && bundleId != null &&
          set.getAttribute("value").indexOf(bundleId) >= 0 && set.hasAttribute("var"))
        return set.getAttribute("var");
    }
    return null;
  }

  /**
   * The variable the page's JSF loadBundle, or else the application's faces-config, gives the
   * bundle; null when neither does.
   */
  public static String getVarFromFacesConfigOrLoadBundle(AbstractModel model, String bundleId)
  {
    for (Element load : _elements(model.getDocument(), "loadBundle"))
    {
      // The page's own loadBundle in the JSF core namespace is checked before faces-config.
      if (JSF_CORE.equals(load.getNamespaceURI()) && load.getAttribute("basename").equals(bundleId))
        return load.getAttribute("var");
    }
    XmlContext context = model.getContext();
    // faces-config is read only through an IDE context; other contexts give null.
    if (context instanceof JDevXmlContext)
      return getVarFromFacesConfig(((JDevXmlContext)context).createContext(), bundleId);
    return null;
  }

  /**
   * The variable the application's faces-config gives the bundle, or null.
   */
  public static String getVarFromFacesConfig(Context context, String bundleId)
  {
    Document config = _readFacesConfig(context);
    if (config == null)
      return null;
    for (Element bundle : _elements(config, "resource-bundle"))
    {
      // bundleId must not be null here. The first resource-bundle whose base-name equals it
      // decides.
      if (bundleId.equals(_childText(bundle, "base-name")))
        return _childText(bundle, "var");
    }
    return null;
  }

  /**
   * Declares the bundle in the application's faces-config under the default variable.
   * @return whether the faces-config was written
   */
  public static boolean insertResourceBundleInFacesConfig(Context context, String bundleId)
  {
    File file = _facesConfigFile(context);
    Document config = _readFacesConfig(context);
    // Nothing is written without a faces-config file that parses and has a root element.
    if (file == null || config == null || config.getDocumentElement() == null)
      return false;
    Element root = config.getDocumentElement();
    String ns = root.getNamespaceURI();
    Element application = null;
    // The first application element is reused. One is appended to the root only when none exists.
    for (Element e : _elements(config, "application"))
    {
      application = e;
      break;
    }
    if (application == null)
      application = (Element)root.appendChild(config.createElementNS(ns, "application"));
    // Appends without looking for an existing entry, so a caller wanting a single entry checks
    // getVarFromFacesConfig first.
    Element bundle = (Element)application.appendChild(config.createElementNS(ns, "resource-bundle"));
    bundle.appendChild(config.createElementNS(ns, "base-name")).setTextContent(bundleId);
    bundle.appendChild(config.createElementNS(ns, "var")).setTextContent(
      getDefaultBundleName(context.getProject()));
    try
    {
      // Rewrites the whole file from the parsed DOM. Any failure returns false instead of
      // throwing.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(new DOMSource(config), new StreamResult(file));
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Puts a JSTL set of the default variable to the (XLIFF) bundle at the start of the page.
   * @return the variable
   */
  public static String insertSetTag(AbstractModel model, String bundleId)
  {
    String var = getDefaultBundleName(_project(model));
    Element set = _createElement(model.getDocument(), JSTL_CORE, "c", "set");
    set.setAttributeNS(null, "var", var);
    // The value contains the bundle id and the word Bundle, which is how getVarFromSet and
    // _isBundleVar find this set again.
    set.setAttributeNS(null, "value", "#{adfBundle['" + bundleId + "']}");
    _insertAtPageStart(model.getDocument(), set, null);
    return var;
  }

  /**
   * Puts a JSF loadBundle of the bundle under the default variable at the start of the page's
   * view.
   * @return the variable
   */
  public static String insertLoadBundleTag(AbstractModel model, String bundleId)
  {
    String var = getDefaultBundleName(_project(model));
    Element load = _createElement(model.getDocument(), JSF_CORE, "f", "loadBundle");
    load.setAttributeNS(null, "basename", bundleId);
    load.setAttributeNS(null, "var", var);
    // Goes inside the page's first view element when there is one, else at the start of the
    // document element.
    _insertAtPageStart(model.getDocument(), load, "view");
    return var;
  }

  /**
   * Puts a JSTL setBundle of the bundle at the start of the page.
   */
  public static void insertSetBundleTag(AbstractModel model, String bundleId)
  {
    // Uses the JSTL fmt namespace the page already has, so the new tag shares the page's existing
    // prefix.
    Element setBundle = _createElement(model.getDocument(), _fmtNamespace(model.getDocument()),
                                       "fmt", "setBundle");
    setBundle.setAttributeNS(null, "basename", bundleId);
    _insertAtPageStart(model.getDocument(), setBundle, null);
  }

  /**
   * The variable the page has for the bundle, after declaring it (JSTL set for an XLIFF bundle,
   * JSF loadBundle otherwise) when it had none.
   */
  public static String checkAddBundleEntryJSFComp(boolean isXliffRB, AbstractModel model,
                                                  String bundleId)
  {
    // The same split decides lookup and insertion: XLIFF bundles use a JSTL set, and others use
    // loadBundle or faces-config.
    String var = isXliffRB ? getVarFromSet(model, bundleId)
                           : getVarFromFacesConfigOrLoadBundle(model, bundleId);
    if (var == null)
      var = isXliffRB ? insertSetTag(model, bundleId) : insertLoadBundleTag(model, bundleId);
    return var;
  }

  /**
   * The bundle key an attribute value refers to (var.key or var['key'] on the page's variable
   * for the bundle), or null when the value is not such a reference.
   */
  public static String extractKeyFromJSFComponent(ResourceBundleWrapper bundle, boolean isXliffRB,
                                                  AbstractModel model, String value)
  {
    if (bundle == null || value == null)
      return null;
    Matcher m = BUNDLE_EL.matcher(value.trim());
    if (!m.matches())
      return null;
    String var = isXliffRB ? getVarFromSet(model, bundle.getBundleId())
                           : getVarFromFacesConfigOrLoadBundle(model, bundle.getBundleId());
    // A reference on any other variable, even another bundle's, gives null.
    if (var == null || !var.equals(m.group(1)))
      return null;
    return (m.group(2) != null) ? m.group(2) : m.group(3);
  }

  /**
   * Makes the attribute refer to the bundle key on the variable.
   */
  public static void setAttributeNodeValue(boolean isXliffRB, Node attrNode, String var, String key)
  {
    // A plain-name key is written dotted and any other key in brackets. Key title gives
    // #{res.title}, and key page.title gives #{res['page.title']}. For keys without quotes the
    // result matches BUNDLE_EL, so extractKeyFromJSFComponent reads it back.
    boolean plainName = key.matches("[A-Za-z_$][\\w$]*");
    attrNode.setNodeValue("#{" + var + (plainName ? "." + key : "['" + key + "']") + "}");
  }

  /**
   * The component of the context's active editor, a parent for dialogs; null when it has none.
   */
  public static Component getActiveComponent(JDevXmlContext context)
  {
    XmlGui gui = (context == null) ? null : context.getActiveGui();
    // Only an editor that is a Swing component gives a parent.
    return (gui instanceof ComponentXmlGui) ? ((ComponentXmlGui)gui).getComponent() : null;
  }

  //
  // Helpers
  //

  private static String _bundleId(AbstractModel model)
  {
    XmlContext context = (model == null) ? null : model.getContext();
    if (!(context instanceof JDevXmlContext) || ((JDevXmlContext)context).getIdeDocument() == null)
      return null;
    return ((JDevXmlContext)context).getIdeDocument().getBundleId();
  }

  private static Project _project(AbstractModel model)
  {
    XmlContext context = (model == null) ? null : model.getContext();
    return (context instanceof JDevXmlContext) ? ((JDevXmlContext)context).getProject() : null;
  }

  private static URL _url(AbstractModel model)
  {
    XmlContext context = (model == null) ? null : model.getContext();
    return (context == null) ? null : context.getURL();
  }

  private static boolean _isBundleVar(AbstractModel model, String var)
  {
    for (Element load : _elements(model.getDocument(), "loadBundle"))
    {
      if (var.equals(load.getAttribute("var")))
        return true;
    }
    for (Element set : _elements(model.getDocument(), "set"))
    {
      // A JSTL set counts only when its value contains "Bundle" (case-sensitive), as in the
      // adfBundle form insertSetTag writes.
      if (var.equals(set.getAttribute("var")) && set.getAttribute("value").indexOf("Bundle") >= 0)
        return true;
    }
    for (Element setBundle : _elements(model.getDocument(), "setBundle"))
    {
      if (var.equals(setBundle.getAttribute("var")))
        return true;
    }
    String bundleId = _bundleId(model);
    // The last check is the variable that the page or faces-config gives the page's own bundle.
    return bundleId != null && var.equals(getVarFromFacesConfigOrLoadBundle(model, bundleId));
  }

  private static boolean _isCore(String namespace)
  {
    return JSTL_CORE.equals(namespace) || "http://java.sun.com/jstl/core".equals(namespace);
  }

  private static boolean _isFmt(String namespace)
  {
    return JSTL_FMT.equals(namespace) || "http://java.sun.com/jstl/fmt".equals(namespace) ||
           "http://java.sun.com/jstl/fmt_rt".equals(namespace);
  }

  private static String _fmtNamespace(Document doc)
  {
    for (String ns : DomUtils.getNamespacesInSubtree(doc))
    {
      if (_isFmt(ns))
        return ns;
    }
    return JSTL_FMT;
  }

  private static String _localName(Node node)
  {
    String name = node.getLocalName();
    // Without namespace information the local name is what follows the prefix. With no colon,
    // indexOf gives -1 and the whole name is kept.
    return (name != null) ? name : node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
  }

  private static Iterable<Element> _elements(Document doc, String localName)
  {
    java.util.List<Element> found = new java.util.ArrayList<Element>();
    if (doc == null)
      return found;
    // Namespace-aware lookup comes first. If it finds nothing, as in a DOM built without
    // namespaces, every element is matched by its local name instead.
    NodeList all = doc.getElementsByTagNameNS("*", localName);
    for (int i = 0; i < all.getLength(); i++)
      found.add((Element)all.item(i));
    if (found.isEmpty())
    {
      NodeList plain = doc.getElementsByTagName("*");
      for (int i = 0; i < plain.getLength(); i++)
      {
        if (localName.equals(_localName(plain.item(i))))
          found.add((Element)plain.item(i));
      }
    }
    return found;
  }

  private static String _childText(Element parent, String localName)
  {
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
    {
      // Only direct children are searched. The text is trimmed, so whitespace around a value does
      // not affect comparisons.
      if (child.getNodeType() == Node.ELEMENT_NODE && localName.equals(_localName(child)))
        return child.getTextContent().trim();
    }
    return null;
  }

  /**
   * An element of the namespace, with the prefix the page already uses for it (or prefix).
   */
  private static Element _createElement(Document doc, String namespace, String prefix, String name)
  {
    // Reuses the prefix the root already binds to the namespace, so the tag resolves under the
    // page's declaration. The given prefix is a fallback, and no xmlns declaration is added.
    String used = (doc.getDocumentElement() == null) ? null
                  : doc.getDocumentElement().lookupPrefix(namespace);
    return doc.createElementNS(namespace, ((used != null) ? used : prefix) + ":" + name);
  }

  /**
   * Inserts the element as the first child of the page's first element of the given local name
   * (when there is one), else as the first child of the document element.
   */
  private static void _insertAtPageStart(Document doc, Element element, String containerName)
  {
    Node container = null;
    if (containerName != null)
    {
      Iterator<Element> it = _elements(doc, containerName).iterator();
      if (it.hasNext())
        container = it.next();
    }
    if (container == null)
      container = doc.getDocumentElement();
    // A document with no element takes the new one as its root.
    if (container == null)
      doc.appendChild(element);
    else
      container.insertBefore(element, container.getFirstChild());
  }

  private static File _facesConfigFile(Context context)
  {
    Project project = (context == null) ? null : context.getProject();
    if (project == null)
      return null;
    URL root = J2eeSettings.getInstance(project).getHtmlRootDirectory();
    // Only a local file root can be read or written; any other protocol gives null.
    if (root == null || !"file".equals(root.getProtocol()))
      return null;
    try
    {
      // toURI turns escapes such as %20 back into characters, which a plain URL path would keep.
      return new File(new File(new File(root.toURI()), "WEB-INF"), "faces-config.xml");
    }
    catch (Exception e)
    {
      return null;
    }
  }

  private static Document _readFacesConfig(Context context)
  {
    File file = _facesConfigFile(context);
    if (file == null || !file.isFile())
      return null;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // An Apache parser feature that keeps the DOCTYPE's DTD from being fetched. A parser that
      // rejects the feature makes this return null.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return factory.newDocumentBuilder().parse(file);
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
