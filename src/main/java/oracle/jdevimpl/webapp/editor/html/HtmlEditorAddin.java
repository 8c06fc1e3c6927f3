package oracle.jdevimpl.webapp.editor.html;

import java.util.ArrayList;
import java.util.Collection;

import javax.ide.util.MetaClass;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.XmlGuiFactory;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlContextSetupHook;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.model.XmlViewFactory;
import oracle.ide.Addin;
import oracle.ide.AddinManager;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuManager;
import oracle.ide.editor.EditorManager;
import oracle.jdeveloper.webapp.designer.ShowInDesignerSupport;
import oracle.jdevimpl.J2EEExtensionResource;
import oracle.jdevimpl.webapp.common.ContextMenuListenerManager;
import oracle.jdevimpl.webapp.common.DynamicMenuListenerManager;
import oracle.jdevimpl.webapp.common.ImportDataCallbackRegistry;
import oracle.jdevimpl.webapp.common.InvisibleElementsOptions;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.common.addins.CommonAddin;
import oracle.jdevimpl.webapp.editor.BaseEditorAddin;
import oracle.jdevimpl.webapp.editor.DynamicMenuItemsProviderAdapter;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.WebAppEditorExtension;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.editor.dnd.XmlGuiDropExtensionRegistry;
import oracle.jdevimpl.webapp.editor.extensions.EditorExtensionsRegistry;
import oracle.jdevimpl.webapp.editor.extensions.ReloadButtonExtension;
import oracle.jdevimpl.webapp.editor.html.toolbar.AlignToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.html.toolbar.BasicStyleToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.html.toolbar.IndentToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.html.toolbar.ListToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.table.TableDynamicMenuProvider;
import oracle.jdevimpl.webapp.editor.table.TablePositionsExtension;
import oracle.jdevimpl.webapp.html.HeadContentCallback;
import oracle.jdevimpl.webapp.html.HtmlAddin;
import oracle.jdevimpl.webapp.html.HtmlXmlModel;
import oracle.jdevimpl.webapp.html.XmlHeadView;
import oracle.jdevimpl.webapp.model.content.ContentFactory;
import oracle.jdevimpl.webapp.model.content.ContentFactoryRegistry;
import oracle.jdevimpl.webapp.palette.WebAppPaletteItemHandler;

/**
 * Addin for <code>HtmlEditor</code> instances.
 *
 */
public class HtmlEditorAddin implements XmlContextSetupHook, Addin
{
//  Instance methods - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

  /**
   * Retrieve the editor class associated with this addin.
   * @return <code>HtmlEditor</code> class
   */
  public Class<? extends WebAppEditor> getEditorClass()
  {
    return HtmlEditor.class;
  }
  
  /**
   * Initialize addin.
   */
  public void initialize()
  {
    // Register model specific content factories.    
    MetaClass<ContentFactory> htmlContentFactory = 
      new MetaClass(getClass().getClassLoader(),
                    "oracle.jdevimpl.webapp.model.content.dom.html" +
                    ".HTMLContentFactory");
    // The same HTML content factory is registered under a null namespace and under the XHTML
    // namespace, so documents with no namespace and XHTML documents both get HTML content.
    ContentFactoryRegistry.registerContentFactory(
                null, htmlContentFactory);
    ContentFactoryRegistry.registerContentFactory(
                "http://www.w3.org/1999/xhtml", htmlContentFactory);
    
    // The GUI factory goes onto the shared BaseEditorAddin instance and is keyed by HtmlXmlModel,
    // so only HTML models get the HTML layout GUI.
    BaseEditorAddin baseEditorAddin =
      (BaseEditorAddin)AddinManager.getAddinManager().getAddin(BaseEditorAddin.class);

    // register factory to create basic HTML GUI
    baseEditorAddin.registerGuiFactory(getHtmlGuiFactory(), HtmlXmlModel.class);

    // register so that GUI-less views are created
    XmlContext.registerSetupHook(this);

    // ensure that the HTML editor gets invoked when an HTML source node is chosen
    Class[] types = getSourceNodeClasses();
    // The editor manager may be absent; then no preferred-layout listeners are registered and the
    // rest of initialization still runs.
    EditorManager editorManager = EditorManager.getEditorManager();

    if (editorManager != null)
    {
      // Every class from getSourceNodeClasses gets the same "Web Editing" layout listener for this
      // addin's editor class.
      for (int i=0; i<types.length; i++) {
          Class type = types[i];
          // handle non-plain-text preferred layout options
          editorManager.registerPreferredLayoutListener(
            type, getEditorClass(), "Web Editing",
              CommonAddin.getWebEditingLayoutListener());
        }
    }


    // register the editor extensions common to HTML-based files
    registerExtension("oracle.jdevimpl.webapp.editor.html.HtmlToolbarExtension");
    // Extensions are named by string and wrapped in a MetaClass on this addin's class loader, and
    // all are keyed by getSourceNodeIdentifier.
    registerExtension("oracle.jdevimpl.webapp.editor.html.HtmlToolTipSource");
    registerExtension("oracle.jdevimpl.webapp.editor.html.InputMethodController");
    registerExtension("oracle.jdevimpl.webapp.editor.html.HtmlNavigationPolicy");
    registerExtension("oracle.jdevimpl.webapp.editor.html.InspectorSupport");
    registerExtension("oracle.jdevimpl.webapp.editor.html.SelectionController");
    registerExtension("oracle.jdevimpl.webapp.editor.html.WordNavigationController");
    registerExtension("oracle.jdevimpl.webapp.editor.html.ResizingTagEditorExtension");
    registerExtension("oracle.jdevimpl.webapp.editor.html.TextEditController");
    registerExtension("oracle.jdevimpl.webapp.editor.html.TableCommandController");
    registerExtension("oracle.jdevimpl.webapp.editor.extensions.ScrollCommandController");
    // RolloverController goes into the WebAppEditorExtension registry, not the EditorExtension
    // one.
    registerWebAppExtension("oracle.jdevimpl.webapp.editor.extensions.RolloverController");

    // register provider so that View | Visual Editor | Reload Source
    // works for Visual Editors with incorrect content
    ReloadButtonExtension.addReloadActionProvider(
        new ReloadViewActionProvider());


    // register dynamic menu and toolbar items, which vary based on the
    // current selection
    DynamicMenuListenerManager dmManager =
      DynamicMenuListenerManager.getInstance();
    dmManager.addProvider(new DynamicMenuItemsProviderAdapter(new AlignToolbarItemProvider()));
    dmManager.addProvider(new DynamicMenuItemsProviderAdapter(new BasicStyleToolbarItemProvider()));
    dmManager.addProvider(new DynamicMenuItemsProviderAdapter(new IndentToolbarItemProvider()));
    dmManager.addProvider(new DynamicMenuItemsProviderAdapter(new ListToolbarItemProvider()));

    // make sure separators always appear in their own, unique location
    dmManager.addProvider(new DynamicMenuListenerManager.DynamicMenuItemsProvider()
        {
            // The two separators are built on first use and then reused, so every call hands back
            // the same two instances.
            private JSeparator _mSeparator1;
            private JSeparator _mSeparator2;
            public Collection gatherDynamicActions(WebAppEditor editor,
                                  Context context)
            {
                // Both separators are created together, so checking the first is enough.
                if (_mSeparator1 == null)
                {
                    _mSeparator1 = new JSeparator();
                    // Weights 199 and 399 fix where each separator sorts against the menu-weight
                    // of the other dynamic items.
                    _mSeparator1.putClientProperty("menu-weight",
                          new Float(199f));
                    _mSeparator2 = new JSeparator();
                    _mSeparator2.putClientProperty("menu-weight", 
                          new Float(399f));
                }
                // A new list is returned on each call, so a caller changing it cannot change the
                // cached pair.
                ArrayList separators = new ArrayList(2);
                separators.add(_mSeparator1);
                separators.add(_mSeparator2);
                return separators;
            }
        });

    // register item handlers for the palette items
    WebAppPaletteItemHandler.registerItemHandler(getEditorClass());
    
    // add the HTML content callback - puts content before the
    // &lt;/head&gt; tag , or, if there is no &lt;/head&gt;tag, creates a
    // new head view before the &lt;/html&gt; tag
    XmlGuiDropExtensionRegistry.registerXmlGuiDropExtension(
        XmlGuiEditor.class, new HeadContentCallback());

    // add the HTML content callback for data import...
    ImportDataCallbackRegistry.registerImportDataCallback(HtmlXmlModel.class,
        new HeadContentCallback());
    
    // add the extension that enables dropping inside table cells
    TablePositionsExtension tablePositionsExtension =
      new TablePositionsExtension();
    // One TablePositionsExtension instance serves both as a drop extension and as the position
    // finder registered below.
    XmlGuiDropExtensionRegistry.registerXmlGuiDropExtension(
        XmlGuiEditor.class, tablePositionsExtension);
      
    // and the extension that describes the position of table cells for the
    // XmlGuiEditor
    XmlGuiEditor.registerPositionFinderExtension(tablePositionsExtension);
    
    // set up the context menu providers which provide items for working with
    // tables
    TableDynamicMenuProvider.initializeDynamicMenuProvider();

    // set up the context menu provider that gives items for creating and
    // manipulating HTML FORMS
    FormDynamicMenuProvider.initializeDynamicMenuProvider();
    
    // register the IDE controller for the forms stuff
    ContextMenuListenerManager.getContextMenuListenerManager()
                              .addContextMenuListener(FormIdeController.getInstance());

    // register the IDE controller for the menu stuff
    ContextMenuListenerManager.getContextMenuListenerManager()
                              .addContextMenuListener(MenuIdeController.getInstance());

    // associate actions and options with the "Show in Designer" menu
    // see oracle.jdeveloper.webapp.designer.ShowInDesignerSupport for
    // the background for this...
    ShowInDesignerSupport viewShowSupport = ShowInDesignerSupport.getInstance();
    // Both option sets become preference sources before the three actions are added.
    viewShowSupport.addPreferenceSource(VisualOptions.getOptions());
    viewShowSupport.addPreferenceSource(InvisibleElementsOptions.getOptions());
    viewShowSupport.addAction(createViewHeadAction());
    viewShowSupport.addAction(createViewInvisibleHtmlAction());
    viewShowSupport.addAction(createShowHideVEToolbarAction());

  }
  

  /**
   * Sets up a newly-created XmlContext instance.
   * Registers the HTML view factory for HTML models.
   * @param context the newly created context
   */
  public void setup( XmlContext context )
  {
    
    // The hook runs for every new XmlContext, but only contexts whose model is an HtmlXmlModel get
    // the HTML view factory.
    if ( context.getModel() instanceof HtmlXmlModel )
    {
      // register our view factory so the correct type of view
      // is created
      context.registerViewFactory( getHtmlViewFactory() );
    }
    
  }

  /**
   * Retrieves a unique String identifier for source nodes handled by this
   * addin.
   * @return String constant representing this object's type of source nodes.
   */
  protected String getSourceNodeIdentifier()
  {
    // This identifier keys every extension registered through registerExtension and
    // registerWebAppExtension, so overriding it moves all of them.
    return "HTML";
  }

  /**
   * Utility method to create an instance of an <code>EditorExtension</code>.
   * @param extensionClass The - as a <code>String</code> - name of the class
   *   to be registered with the <code>EditorExtensionsRegistry</code>
   */
  protected void registerExtension(String extensionClass)
  {
    MetaClass<EditorExtension> extensionMetaClass = 
      new MetaClass<EditorExtension>(getClass().getClassLoader(), extensionClass);
    EditorExtensionsRegistry.registerExtension(extensionMetaClass,getSourceNodeIdentifier());
  }

  /**
   * Utility method to create an instance of a <code>WebAppEditorExtension</code>.
   * @param extensionClass The - as a <code>String</code> - name of the class
   *   to be registered with the <code>EditorExtensionsRegistry</code>
   */
  protected void registerWebAppExtension(String extensionClass)
  {
    MetaClass<WebAppEditorExtension> extensionMetaClass = 
      new MetaClass<WebAppEditorExtension>(getClass().getClassLoader(),
                      extensionClass);
    EditorExtensionsRegistry.registerWebAppExtension(extensionMetaClass,
        getSourceNodeIdentifier());
  }

  /**
   * Retrieves an array of source node classes supported by this addin.
   * @return the array
   */
  protected Class[] getSourceNodeClasses()
  {
    return HtmlAddin.getHtmlSourceNodeClasses();
  }
  
//  Private methods  - - - - - - - - - - - - - - - - - - - - - - - - - - - -

  private static IdeAction createViewHeadAction() {
    // findOrCreateCmdID returns the same id for the same name, so building this action again
    // reuses the command id.
    int VIEW_HEAD_CMD_ID = Ide.findOrCreateCmdID("ViewShowSupport.VIEW_HEAD_CMD_ID");
    IdeAction action = EditorKeys.getAction(
          VIEW_HEAD_CMD_ID,
          VisualArb.getString(80),
          Integer.valueOf(VisualArb.getMnemonic(81)),
          null, -1, null, true, "Check", null);

    // The flag starts enabled; update clears it whenever no VisualOptions exist.
    action.putValueDirectly("show-hide-cmd-enabled", Boolean.TRUE);
    action.addController(new Controller(){
        public boolean update(IdeAction action, Context context){
            VisualOptions options =
              VisualOptions.getOptions();
            if (options != null)
              action.setState(options.getShowHeadContent());
            else
                action.putValueDirectly("show-hide-cmd-enabled", Boolean.FALSE);
            return true;
        }
        public boolean handleEvent(IdeAction action, Context context){
            VisualOptions options =
              VisualOptions.getOptions();
            if (options != null){
                // The action's current check state is copied into the option unchanged; the
                // toolbar action below inverts the option itself instead.
                boolean oldState = action.getState();
                options.setShowHeadContent(oldState);
                // Listeners on the options are only told of the change through this event.
                options.fireChangeEvent();
                }
            return true;
        }
    });
    return action;
  }

  private static IdeAction createViewInvisibleHtmlAction() {
    int VIEW_INVISIBLE_HTML_CMD_ID = Ide.findOrCreateCmdID("ToolbarIdeCommands.VIEW_INVISIBLE_HTML_CMD_ID");
    IdeAction action = EditorKeys.getAction(
          VIEW_INVISIBLE_HTML_CMD_ID,
          VisualArb.getString(82),
          Integer.valueOf(VisualArb.getMnemonic(83)),
          null, -1, null, true, "Check", null);

    // The flag starts enabled; update clears it whenever no InvisibleElementsOptions exist.
    action.putValueDirectly("show-hide-cmd-enabled", Boolean.TRUE);
    action.addController(new Controller(){
        public boolean update(IdeAction action, Context context){
            InvisibleElementsOptions options =
              InvisibleElementsOptions.getOptions();
            if (options != null)
              action.setState(options.getShowInvisibleHtmlElements());
            else
                action.putValueDirectly("show-hide-cmd-enabled", Boolean.FALSE);
            return true;
        }
        public boolean handleEvent(IdeAction action, Context context){
            InvisibleElementsOptions options =
              InvisibleElementsOptions.getOptions();
            if (options != null){
                // The action's check state is copied into the option as it is, not inverted.
                boolean oldState = action.getState();
                options.setShowInvisibleHtmlElements(oldState);
                options.fireChangeEvent();
                }
            return true;
        }
    });
    return action;
  }
  
  /**
   * The id is fixed once at class initialization, and the controller below compares against it.
   */
  private static final int TOGGLE_TOOLBAR_CMD_ID =
    Ide.findOrCreateCmdID("VisualEditor.ToggleToolbar");
  
  private static IdeAction createShowHideVEToolbarAction() {
    IdeAction action = IdeAction.get(TOGGLE_TOOLBAR_CMD_ID, null,
        J2EEExtensionResource.get("EDITOR_PANEL_NAME"),
        IdeMainWindow.ACTION_CATEGORY_TOOLS, null, null, null, null, true);
    action.putValue("Check", Boolean.TRUE);
    Controller controller = new Controller() {
      public boolean update(IdeAction action, Context context) {
        // Any other command id returns false, so this controller leaves that action unhandled.
        if (action.getCommandId() == TOGGLE_TOOLBAR_CMD_ID) {
          final VisualOptions options = VisualOptions.getOptions();
          boolean showToolbar = options.getShowToolbar();
          action.setState(showToolbar);
          return true;
        } else {
          return false;
        }
      }
      
      public boolean handleEvent(IdeAction action, Context context) {
        if (action.getCommandId() == TOGGLE_TOOLBAR_CMD_ID) {
          final VisualOptions options = VisualOptions.getOptions();
          boolean showToolbar = options.getShowToolbar();
          // The toggle flips the stored option (not the action's check state) and tells the
          // open editors, whose toolbars follow it.
          options.setShowToolbar(!showToolbar);
          options.fireChangeEvent();
          return true;
        } else {
          return false;
        }
      }
    };
    action.addController(controller);
    MenuManager menuManager = Ide.getMenubar();
    // With no menubar, no menu item is added, but the action is still returned and registered.
    if (menuManager != null) {
      JMenuItem item = menuManager.createMenuItem(action);
      menuManager.add(item,
                      MenuManager.getJMenu("ViewToolbars"));
    }
    return action;
  }
  
  /**
   * Retrieve the HTML-specific view factory.
   */
  private static XmlViewFactory getHtmlViewFactory()
  {
    // Each call builds a new factory instance.
    return new HtmlViewFactory();
  }

  /**
   * View factory that handles creation of the head and layout views.
   */
  private static class HtmlViewFactory extends XmlViewFactory
  {

    /**  
     * Creates a view.
     * @param model The XmlModel that is building the view.
     * @param usage Indicates the purpose of the view.
     * @return An implementation of {@link XmlView}.
     */
    public XmlView createView(XmlModel model, XmlUsage usage)
    {
      // Layout usage yields an HtmlLayoutXmlView; the GUI factory below relies on this when it
      // casts to LayoutXmlView.
      if ( WebAppEditor.WEBAPP_LAYOUT_EDITOR.equals( usage ) )
      {
        return new HtmlLayoutXmlView();
      }

      else if ( WebAppEditor.WEBAPP_HEAD_EDITOR.equals( usage ) )
      {
        return new XmlHeadView();
      }
      
      else
      {
        // let the parent handle any other usage
        return super.createView(model,usage);
      }
    
    }
  
  }

  /**
   * Retrieve the HTML-specific GUI factory.
   */
  private static HtmlGuiFactory getHtmlGuiFactory()
  {
    return new HtmlGuiFactory();
  }

  /**
   * Factory that creates an {@link HtmlXmlGuiEditor}.
   */
  private static class HtmlGuiFactory extends XmlGuiFactory
  {

    /**  
     * Create the GUI for the layout view.
     */
    public XmlGui createGui(XmlView view,XmlUsage usage)
    {
      
      // Only layout usage gets a GUI; head and all other usages get null.
      if ( WebAppEditor.WEBAPP_LAYOUT_EDITOR.equals( usage ) )
      {
        XmlGuiEditor editor = new HtmlXmlGuiEditor((LayoutXmlView)view, true);
        return editor;
      }

      else
      {
        // there is no default GUI class for the head view
        // so just return null
        return null;
      }
    
    }
  
  }

}
