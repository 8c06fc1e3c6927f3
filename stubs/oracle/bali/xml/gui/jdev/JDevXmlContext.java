// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.jdev;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.SimpleGrammarProvider;
import oracle.bali.xml.gui.GuiXmlContext;
import oracle.bali.xml.gui.GuiXmlContextUtils;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.XmlGuiFactory;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.controller.ContextMenu;
import oracle.ide.editor.EditorManager;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.view.View;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.jdeveloper.jsp.libraries.TldGrammar;
import oracle.jdeveloper.webapp.WebDocumentNode;
import oracle.jdeveloper.xml.dtd.DtdRegistry;

/**
 * The XML context of an IDE document (an {@link XMLSourceNode}): its model, its views and the
 * GUIs over them, which are created once per usage through the registered GUI factories; the
 * project and workspace it was opened in; the active GUI. A web document's context has the
 * host's HTML grammars.
 */
public class JDevXmlContext extends XmlContext implements GuiXmlContext
{
  protected JDevXmlContext()
  {
  }

  public JDevXmlContext(XMLSourceNode ideDocument, XmlModel model)
  {
    super(model);
    setIdeDocument(ideDocument);
    if (ideDocument instanceof WebDocumentNode)
    {
      final GrammarProvider html = _htmlGrammars();
      setGrammarProvider(new GrammarProvider()
      {
        public Grammar getGrammarForNamespace(String namespace)
        {
          Grammar g = html.getGrammarForNamespace(namespace);
          return (g != null) ? g : TldGrammar.getGrammar(getProject(), namespace);
        }
      });
    }
  }

  /** HTML's grammars: for no namespace and for the XHTML namespace. */
  private static GrammarProvider _htmlGrammars()
  {
    SimpleGrammarProvider provider = new SimpleGrammarProvider();
    try
    {
      provider.addGrammar(DtdRegistry.getGrammarDefinition(null, "html", "http://www.w3.org/TR/html4/loose.dtd"));
      provider.addGrammar(DtdRegistry.getGrammarDefinition(null, "html",
                                                           "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd"));
    }
    catch (Exception e)
    {
      // the web document goes without grammars
    }
    return provider;
  }

  //////////////////////////////////////////////////////////////////////////////
  // The IDE side
  //////////////////////////////////////////////////////////////////////////////

  /** The XML context of the context's node, created if needed; null if it has none. */
  public static JDevXmlContext getXmlContext(Context context)
  {
    return XMLSourceNode.getXmlContext(context);
  }

  public static boolean hasXmlContextBeenCreated(Context context)
  {
    Object node = (context == null) ? null : context.getNode();
    return (node instanceof XMLSourceNode) && ((XMLSourceNode)node).hasXmlContext();
  }

  /** An IDE context on the context's document. */
  public static Context createContext(JDevXmlContext xmlContext)
  {
    return (xmlContext == null) ? null : xmlContext.createContext();
  }

  /** Shows the IDE's context menu for a mouse event in a GUI hosted in an IDE view. */
  public static void showContextMenu(XmlGui gui, MouseEvent e)
  {
    ContextMenu menu = EditorManager.getEditorManager().getContextMenu();
    if (menu == null || gui == null)
      return;
    View view = (gui instanceof JDevViewHostedGui) ? ((JDevViewHostedGui)gui).getOwningJDevView() : null;
    Context context;
    if (view != null)
    {
      context = view.getContext(e);
    }
    else
    {
      JDevXmlContext xmlContext =
        (gui.getGuiContext() instanceof JDevXmlContext) ? (JDevXmlContext)gui.getGuiContext() : null;
      if (xmlContext == null)
        return;
      context = xmlContext.createContext();
      context.setEvent(e);
    }
    if (context != null)
      menu.show(context);
  }

  public XMLSourceNode getIdeDocument()
  {
    return _ideDocument;
  }

  protected void setIdeDocument(XMLSourceNode ideDocument)
  {
    _ideDocument = ideDocument;
    if (ideDocument != null && getURL() == null)
      setURL(ideDocument.getURL());
  }

  public Project getProject()
  {
    return _project;
  }

  public Workspace getWorkspace()
  {
    return _workspace;
  }

  /** Sets the project and workspace of the IDE context the document was opened in. */
  public void setIdeContext(Context ideContext)
  {
    if (ideContext == null)
      return;
    if (ideContext.getProject() != null)
      _project = ideContext.getProject();
    if (ideContext.getWorkspace() != null)
      _workspace = ideContext.getWorkspace();
  }

  /** A new IDE context on this document, its project and workspace. */
  public Context createContext()
  {
    Context context = new Context(_ideDocument);
    context.setProject(_project);
    context.setWorkspace(_workspace);
    return context;
  }

  //////////////////////////////////////////////////////////////////////////////
  // GUIs
  //////////////////////////////////////////////////////////////////////////////

  /** Registers a GUI factory; factories are asked in the order they were registered. */
  public void registerGuiFactory(XmlGuiFactory factory)
  {
    if (factory != null && !_guiFactories.contains(factory))
      _guiFactories.add(factory);
  }

  public XmlGui getGui(XmlUsage usage)
  {
    return getGui(usage, true);
  }

  public XmlGui getGui(XmlUsage usage, boolean createIfNecessary)
  {
    synchronized (_guis)
    {
      XmlGui gui = _guis.get(usage);
      if (gui != null && !gui.isDisposed())
        return gui;
      if (gui != null)
        _guis.remove(usage);
    }
    if (!createIfNecessary || isDisposed())
      return null;
    XmlView view = getView(usage);
    if (view == null)
      return null;
    for (XmlGuiFactory factory : _guiFactories)
    {
      XmlGui gui = GuiXmlContextUtils.createGui(factory, view, usage);
      if (gui != null)
      {
        synchronized (_guis)
        {
          _guis.put(usage, gui);
        }
        return gui;
      }
    }
    return null;
  }

  public XmlGui getActiveGui()
  {
    return _activeGui;
  }

  public void acquireActiveGui(XmlGui gui)
  {
    _activeGui = gui;
    setActiveView((gui == null) ? null : gui.getView());
  }

  public void releaseActiveGui(XmlGui gui)
  {
    if (_activeGui == gui)
    {
      _activeGui = null;
      setActiveView(null);
    }
  }

  public ExtendedTransferable getDropTransferable()
  {
    return _dropTransferable;
  }

  public void setDropTransferable(ExtendedTransferable transferable)
  {
    _dropTransferable = transferable;
  }

  /** Disposes the GUIs, then the context. */
  public void dispose()
  {
    List<XmlGui> guis;
    synchronized (_guis)
    {
      guis = new ArrayList<XmlGui>(_guis.values());
      _guis.clear();
    }
    for (XmlGui gui : guis)
      gui.dispose();
    _activeGui = null;
    super.dispose();
  }

  private XMLSourceNode _ideDocument;
  private Project _project;
  private Workspace _workspace;
  private final List<XmlGuiFactory> _guiFactories = new CopyOnWriteArrayList<XmlGuiFactory>();
  private final Map<XmlUsage, XmlGui> _guis = new HashMap<XmlUsage, XmlGui>();
  private XmlGui _activeGui;
  private ExtendedTransferable _dropTransferable;
}
