/*
 * Wires the web-app editors into the IDE when the addin starts. initialize sets up
 * container-selection and preference support, registers IDE controllers for the layout and head
 * usages on the editor context menu, and loads editor extensions by class name. It also registers
 * the drag-image transfer plugin, the drop extension, a CSS metadata source and a CSS context
 * provider. Last, it stores the shared GUI factory under WebAppXmlModel and registers the addin as
 * an XmlContext setup hook. When a context is set up later, setup reads the factory map, so
 * factories must be registered before contexts are created.
 */
package oracle.jdevimpl.webapp.editor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ide.util.MetaClass;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.XmlGuiFactory;
import oracle.bali.xml.gui.jdev.JDevStatusBarGui;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.gui.jdev.XmlController;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlContextSetupHook;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Addin;
import oracle.ide.controller.ContextMenu;
import oracle.ide.editor.EditorManager;
import oracle.javatools.datatransfer.AugmentableTransferable;
import oracle.javatools.datatransfer.DataTransferPlugin;
import oracle.javatools.datatransfer.DataTransferPluginFactory;
import oracle.jdeveloper.layout.designer.dnd.DragImageDataTransferPlugin;
import oracle.jdeveloper.webapp.breadcrumbs.WebAppBreadcrumbsGui;
import oracle.jdevimpl.webapp.common.WebAppStatusBarGui;
import oracle.jdevimpl.webapp.common.WebAppXmlModel;
import oracle.jdevimpl.webapp.common.addins.PreferenceSupport;
import oracle.jdevimpl.webapp.common.addins.SelectContainerSupport;
import oracle.jdevimpl.webapp.common.datatransfer.DataTransferPluginFactoryRegistry;
import oracle.jdevimpl.webapp.controller.IdeController;
import oracle.jdevimpl.webapp.editor.dnd.TransferableContextDropExtension;
import oracle.jdevimpl.webapp.editor.dnd.XmlGuiDropExtensionRegistry;
import oracle.jdevimpl.webapp.editor.extensions.EditorExtensionsRegistry;
import oracle.jdevimpl.webapp.editor.html.toolbar.ToolbarIdeCommands;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSOptions;
import oracle.jdevimpl.webapp.model.css.customlevel.CustomCSS;
import oracle.jdevimpl.webapp.model.css.dom.DocumentUtils;
import oracle.jdevimpl.webapp.model.css.html.HtmlCssContext;
import oracle.jdevimpl.webapp.view.head.HeadingGui;

import org.w3c.dom.Node;

/**
 * Customizes registration of the extension addin.
 */
public class BaseEditorAddin implements Addin, XmlContextSetupHook {
  @Override
  public void initialize() {
    m_SelectContainerSupport.initialize();
    m_PreferenceSupport.initialize();

    new ShowHideExtension().initialize();

    //
    // Register commands for XML gui
    //
    ContextMenu editorMenu = EditorManager.getEditorManager().getContextMenu();
    // Each usage gets its own IdeController, and both share the editor manager's context menu.
    XmlController.registerXmlController(new IdeController(WebAppEditor.WEBAPP_LAYOUT_EDITOR), editorMenu);
    XmlController.registerXmlController(new IdeController(WebAppEditor.WEBAPP_HEAD_EDITOR), editorMenu);

    // Touch the toolbar actions so that they get created.
    Object action;
    // Only the side effect matters and the value in action is thrown away: reading a static field
    // makes ToolbarIdeCommands run its static initialization.
    action = ToolbarIdeCommands.boldAction;
    action = ToolbarIdeCommands.italicAction;
    action = ToolbarIdeCommands.underlineAction;

    // IDE editors extensions
    //
    registerExtension("oracle.jdevimpl.webapp.editor.extensions.CommonCommandController");
    // The class name is only wrapped in a MetaClass here, so a misspelled name fails when the
    // registry loads the class, not at this call.
    registerExtension("oracle.jdevimpl.webapp.editor.embed.EmbeddedObjectsSupportExtension");
    registerExtension("oracle.jdevimpl.webapp.editor.extensions.NavigationCommandController");
    registerExtension("oracle.jdevimpl.webapp.editor.selection.SelectionExtension");
    registerExtension("oracle.jdevimpl.webapp.editor.extensions.DeviceIconEditorExtension");

    // This goes to the separate WebAppEditorExtension registry, not the general EditorExtension
    // one.
    registerWebAppExtension("oracle.jdevimpl.webapp.editor.extensions.ReferenceDeviceEditorExtension");

    registerExtension("oracle.jdevimpl.webapp.editor.extensions.LayersExtension");

    registerExtension("oracle.jdevimpl.webapp.common.SelectStateEditingExtension");
    registerExtension("oracle.jdevimpl.webapp.editor.table.TableEditingExtension");

    registerWebAppExtension("oracle.jdevimpl.webapp.editor.dnd.DropHandlerExtension");
    registerExtension("oracle.jdevimpl.webapp.editor.dnd.DragHandlerExtension");

    // Register data transfer plug-in factory for drag images in the layout editor
    DataTransferPluginFactoryRegistry.registerDataTransferPluginFactory(WebAppXmlModel.class, new DataTransferPluginFactory() {
      public DataTransferPlugin createPlugin(AugmentableTransferable transferable) {
        // The transferable is ignored, and each call returns a new plugin bound to the layout
        // editor usage.
        return new DragImageDataTransferPlugin(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
      }
    });
    
    // Keyed by the XmlGuiEditor class, so the extension applies to drops on that GUI type.
    XmlGuiDropExtensionRegistry.registerXmlGuiDropExtension(XmlGuiEditor.class, 
                                                            new TransferableContextDropExtension());

    // The metadata getter is keyed by this namespace string and always returns the CustomCSS
    // singleton, with isCSSVersion reporting true.
    CSSOptions.addMetadataGetter("http://xmlns.oracle.com/jdev/webapp/css", new CSSOptions.MetadataGetter() {
      public CSSMetadata getMetadata() {
        return CustomCSS.INSTANCE;
      }
      public boolean isCSSVersion() {
        return true;
      }
    });


    DocumentUtils.setCSSContextProvider(
    new DocumentUtils.CSSContextProvider() {
      // Computes CSS only against a live layout editor, returning null whenever a step along the
      // way is missing.
      public DocumentUtils.CSSContext getCSSContext(XmlContext xmlContext, Node sourceNode) {
        // Find layout editor, if there.
        //
        LayoutXmlView layoutView = (LayoutXmlView) xmlContext.getExistingView(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
        if (layoutView == null) {
          return null;
        }
        // getGui is called with false, and a null result means there is no editor to take the CSS
        // manager from.
        Editor editor = layoutView.getViewContext().getGui(false);
        if (editor == null) {
          return null;
        }
        
        OViewDocument viewDoc = editor.getViewDocument();
        // A view document that is not up to date could map source nodes to stale view nodes, so no
        // context is returned.
        if (viewDoc == null || !viewDoc.isUpToDate()) {
          return null;
        }
        
        ONode oNode = null;
        if (sourceNode != null) {
          // The lookup yields either one ONode or a List of them. With a list, the first entry is
          // used. An empty list, any other type or a null sourceNode leaves oNode null.
          Object generatedNodes = viewDoc.getViewNodesFromSourceNode(sourceNode);
          if (generatedNodes instanceof ONode) {
            oNode = (ONode)generatedNodes;
          } else if (generatedNodes instanceof List) {
            List list = (List)generatedNodes;
            if (list.size() > 0) {
              oNode = (ONode)list.get(0);
            }
          }
        }

        // A context is still built when oNode is null, carrying only the CSS manager and the view
        // document.
        return new HtmlCssContext(editor.getViewManager().getCSSManager(), editor.getViewDocument(), oNode);
      }
    });

    // The shared factory is filed under the base model class, so setup finds it for every
    // WebAppXmlModel subclass.
    registerGuiFactory(getWebAppGuiFactory(), WebAppXmlModel.class);
    XmlContext.registerSetupHook(this);
  }

  /**
   * Loads the extension class through this addin's class loader, which lets a subclass addin
   * register classes from its own loader.
   */
  protected void registerExtension(String extensionClass) {
    MetaClass<EditorExtension> extensionMetaClass =
      new MetaClass<EditorExtension>(getClass().getClassLoader(), extensionClass);
    EditorExtensionsRegistry.registerExtension(extensionMetaClass);
  }

  protected void registerWebAppExtension(String extensionClass) {
    MetaClass<WebAppEditorExtension> extensionMetaClass =
      new MetaClass<WebAppEditorExtension>(getClass().getClassLoader(), extensionClass);
    EditorExtensionsRegistry.registerWebAppExtension(extensionMetaClass);
  }

  public void setup(XmlContext context) {
    // Contexts for other models are left untouched.
    if (context.getModel() instanceof WebAppXmlModel) {
      Class modelClass = context.getModel().getClass();
      // Walks from the model's concrete class up to WebAppXmlModel. For example, if SubModel
      // extends WebAppXmlModel, the factory for SubModel is registered first, then the base
      // factory. The loop ends because the instanceof check guarantees WebAppXmlModel lies on the
      // chain.
      while (true) {
        XmlGuiFactory factory = m_XmlGuiFactoryMap.get(modelClass);
        if (factory != null) {
          ((JDevXmlContext) context).registerGuiFactory(factory);
        }
        if (modelClass == WebAppXmlModel.class) {
          return;
        }
        modelClass = (Class) modelClass.getSuperclass();
      }
    }
  }

  public void registerGuiFactory(XmlGuiFactory factory,
                                 Class<? extends WebAppXmlModel> modelType) {
    // A second call for the same model type replaces the earlier factory, so each class holds at
    // most one.
    m_XmlGuiFactoryMap.put(modelType, factory);
  }

  /**
   * Maps a model class to its GUI factory, filled by registerGuiFactory and read in setup.
   */
  private final Map<Class, XmlGuiFactory> m_XmlGuiFactoryMap =
    new HashMap<Class, XmlGuiFactory>();
  
  private final SelectContainerSupport m_SelectContainerSupport =
    new SelectContainerSupport();

  private final PreferenceSupport m_PreferenceSupport =
    new PreferenceSupport();

  private static WebAppGuiFactory instance = null;
  private static class WebAppGuiFactory extends XmlGuiFactory {
    /**
     * Returns null for any usage other than layout, head, status bar or breadcrumbs.
     */
    public XmlGui createGui(XmlView view, XmlUsage usage) {
      // Usages are compared with equals, and the layout usage needs the view to be a
      // LayoutXmlView, since the cast fails otherwise.
      if (WebAppEditor.WEBAPP_LAYOUT_EDITOR.equals(usage)) {
        XmlGuiEditor editor =  new XmlGuiEditor((LayoutXmlView) view, true);
        return  editor;
      } else if (WebAppEditor.WEBAPP_HEAD_EDITOR.equals(usage)){
        return new HeadingGui(view);
      } else if (JDevStatusBarGui.STATUS_BAR_USAGE.equals(usage)) {
        return new WebAppStatusBarGui(view);
      } else if (WebAppBreadcrumbsGui.WEBAPP_BREADCRUMBS_USAGE.equals(usage)) {
        return new WebAppBreadcrumbsGui(view);
      }
      return null;
    }
  };
  
  /**
   * Created on the first call and reused afterwards, so each model type maps to the same factory
   * object.
   */
  private static WebAppGuiFactory getWebAppGuiFactory() {
    if (instance == null) {
      instance = new WebAppGuiFactory();
    }
    return instance;
  }
}
