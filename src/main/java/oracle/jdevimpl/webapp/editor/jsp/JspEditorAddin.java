/*
 * Plugs the JSP visual editor into the IDE. On initialize it does the following: registers a GUI
 * factory for JspXmlModel, installs itself as an XmlContext setup hook, registers editor
 * extensions by class name, maps the inline-editing and restart-web-app commands onto the layout
 * and head XML controllers, and adds the view-menu toggle actions. Each XmlContext whose model is
 * a JspXmlModel then gets a JspViewFactory, which picks a view per usage, while the GUI factory
 * builds a GUI only for the layout usage. Explorer and preferred-layout registration waits until
 * the IDE reports that addins are loaded, after which the addin stops listening. The toggle
 * actions write their state into the shared InvisibleElementsOptions or VisualOptions and fire a
 * change event after each write.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import javax.ide.util.MetaClass;

import oracle.bali.share.nls.StringUtils;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.XmlGuiFactory;
import oracle.bali.xml.gui.jdev.XmlController;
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
import oracle.ide.IdeEvent;
import oracle.ide.IdeListener;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.editor.EditorManager;
import oracle.ide.explorer.ExplorerManager;
import oracle.ide.model.Project;
import oracle.ide.navigation.NavigationManager;
import oracle.jdeveloper.model.JspSourceNode;
import oracle.jdeveloper.webapp.XMLSourceNodeDelegateIdentifierUtils;
import oracle.jdeveloper.webapp.XMLSourceNodeDelegateIdentifiers;
import oracle.jdeveloper.webapp.designer.ShowInDesignerSupport;
import oracle.jdevimpl.webapp.common.ContextMenuListenerManager;
import oracle.jdevimpl.webapp.common.InvisibleElementsOptions;
import oracle.jdevimpl.webapp.common.ShowHideContextualActionProvider;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.VisualEditorELCustomizations;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.common.WebAppXmlExplorer;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.common.addins.CommonAddin;
import oracle.jdevimpl.webapp.controller.IdeController;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.BaseEditorAddin;
import oracle.jdevimpl.webapp.editor.EditorCustomizerRegistry;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.editor.extensions.EditorExtensionsRegistry;
import oracle.jdevimpl.webapp.editor.extensions.ReloadButtonExtension;
import oracle.jdevimpl.webapp.editor.subnodes.ContainerEditingContextualActionProvider;
import oracle.jdevimpl.webapp.editor.subnodes.SubNodeController;
import oracle.jdevimpl.webapp.editor.subnodes.SubNodeEditorCustomizer;
import oracle.jdevimpl.webapp.editor.subnodes.SubNodeMenuListener;
import oracle.jdevimpl.webapp.editor.subnodes.SubNodeNavigationPoint;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.html.XmlHeadView;
import oracle.jdevimpl.webapp.jsp.JspAddin;
import oracle.jdevimpl.webapp.jsp.JspArb;
import oracle.jdevimpl.webapp.jsp.JspExplorerView;
import oracle.jdevimpl.webapp.jsp.JspUtils;
import oracle.jdevimpl.webapp.jsp.JspXmlModel;
import oracle.jdevimpl.webapp.jsp.tag.TagEditorCustomizer;
import oracle.jdevimpl.webapp.palette.WebAppPaletteItemHandler;

/**
 * initialize registers this same instance as the XmlContext setup hook and as an IDE listener,
 * which is how setup and addinsLoaded come to be called on it.
 */
public class JspEditorAddin implements XmlContextSetupHook, IdeListener, Addin {
  /**
   * Shared "menu-section-id" value given to the user-friendly-values toggle and to all four EL
   * display-style actions, so the five carry one section tag.
   */
  private static final Float DISPLAY_STYLE_ACTIONS_GROUP_WEIGHT = new Float(2.5);

  /**
   * Command name resolved in mapJspActions only while no restart action has been created yet.
   */
  private static final String BOUNCE_WEBAPP_CMD_NAME = "restart-web-app";

  private static final String BEGIN_INLINE_EDIT_CMD_ID_NAME = "begin-inline-editing";

  private static final String END_INLINE_EDIT_CMD_ID_NAME = "end-inline-editing";

  /**
   * Created by the first mapJspActions call and reused by the second, so the layout and head
   * controllers both map "bounceWebApp" to one command id; initialize passes it to the reload
   * toolbar extension after both mappings.
   */
  private IdeAction m_BounceWebAppAction;

  /**
   * Editor class used as the key for the palette item handler, the design explorers and the
   * preferred layout listeners; a subclass can return another editor class and reuse all of this
   * registration.
   */
  public Class<? extends WebAppEditor> getEditorClass() {
    return JspEditor.class;
  }

  public void initialize() {
    // Fetches the base editor addin instance from the addin manager; the cast requires that the
    // registered addin is a BaseEditorAddin.
    BaseEditorAddin baseEditorAddin = (BaseEditorAddin)AddinManager.getAddinManager().getAddin(BaseEditorAddin.class);

    // Every JspXmlModel now gets its GUI from a JspGuiFactory, which only builds one for the
    // layout usage.
    baseEditorAddin.registerGuiFactory(getJspGuiFactory(), JspXmlModel.class);
    XmlContext.registerSetupHook(this);

    // Each extension is named by its class string and, through the one-argument overload,
    // registered under both the JSP identifier and FACELET.
    registerExtension("oracle.jdevimpl.webapp.editor.jsp.JspToolTipSource");
    registerExtension("oracle.jdevimpl.webapp.editor.jsp.CollapseTagExtension");
    registerExtension("oracle.jdevimpl.webapp.editor.extensions.ReadOnlyFeedbackEditorExtension");
    registerExtension("oracle.jdevimpl.webapp.editor.jsp.JspTextEditingController");
    registerExtension("oracle.jdevimpl.webapp.editor.jsp.AttributeInlineEditor");
    registerExtension("oracle.jdevimpl.webapp.editor.subnodes.SubNodeEditingExtension");
    registerExtension("oracle.jdevimpl.webapp.editor.subnodes.ContainerEditingController");
    registerExtension("oracle.jdevimpl.webapp.jsp.tag.TagFileJspVisualEditorExtension");
    registerExtension("oracle.jdevimpl.webapp.editor.jsp.JspNavigationPolicy");
    registerExtension("oracle.jdevimpl.webapp.design.view.policy.DesignTimeNavigationPolicyEditorExtension");


    // Now register specific actions for both the head and layout views
    XmlController lyoutXmlController = XmlController.getXmlController(WebAppEditor.WEBAPP_LAYOUT_EDITOR);

    // When layout view not created yet. We use the context menu from jsp editor.
    if (null == lyoutXmlController) {
      // With no layout controller present, both the layout and head IdeControllers are created
      // here and bound to the editor manager's shared context menu.
      lyoutXmlController = new IdeController(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
      ContextMenu editorMenu = EditorManager.getEditorManager().getContextMenu();
      XmlController.registerXmlController(lyoutXmlController, editorMenu);

      XmlController.registerXmlController(new IdeController(WebAppEditor.WEBAPP_HEAD_EDITOR), editorMenu);
    }

    // Must run before the reload provider is added below, because this first call is where
    // m_BounceWebAppAction gets created.
    mapJspActions(lyoutXmlController);

    // Looked up separately because the branch above may already have registered a head controller;
    // another IdeController is created only when none is found.
    XmlController headerXmlController = XmlController.getXmlController(WebAppEditor.WEBAPP_HEAD_EDITOR);

    // When head view not created yet. We use the context menu from jsp editor.
    if (null == headerXmlController) {
      headerXmlController = new IdeController(WebAppEditor.WEBAPP_HEAD_EDITOR);
      ContextMenu editorMenu = EditorManager.getEditorManager().getContextMenu();
      XmlController.registerXmlController(headerXmlController, editorMenu);

    }

    // This second call finds m_BounceWebAppAction set and reuses its command id instead of
    // building a new action.
    mapJspActions(headerXmlController);

    // The field is null here only if EditorKeys returned no action in mapJspActions; otherwise the
    // restart button joins the reload toolbar extension.
    if (m_BounceWebAppAction != null) {
      // Add the bounce web app button to the reload toolbar extension
      ReloadButtonExtension.addReloadActionProvider(new RestartWebAppActionProvider(m_BounceWebAppAction));
    }

    WebAppPaletteItemHandler.registerItemHandler(getEditorClass());

    // The navigation point is registered against the AbstractWebAppEditor base class rather than
    // JspEditor itself.
    NavigationManager.getNavigationManager().registerEditorNavigationPoint(SubNodeNavigationPoint.class,
                                                                           AbstractWebAppEditor.class);

    // Both customizers are keyed by JspXmlModel, the same model type the GUI factory was
    // registered for.
    EditorCustomizerRegistry.registerEditorCustomizer(JspXmlModel.class, new TagEditorCustomizer());
    EditorCustomizerRegistry.registerEditorCustomizer(JspXmlModel.class, new SubNodeEditorCustomizer());

    // The actions reach the show-in-designer support in the order of the addAction calls that
    // follow.
    ShowInDesignerSupport viewShowSupport = ShowInDesignerSupport.getInstance();
    viewShowSupport.addAction(createViewInvisibleJspAction());
    viewShowSupport.addAction(createViewPreludeCodaAction());

    // The user-friendly-values toggle is added only when the EL customizations return null for
    // resolving user expressions; any non-null value leaves it out.
    if (VisualEditorELCustomizations.getVisualEditorELCustomizations().isResolveUserExpressions() == null) {
      viewShowSupport.addAction(createShowUserFriendlyValuesAction());
    }

    // Likewise, the four EL display-style radio actions are built only when no fallback value type
    // is returned.
    if (VisualEditorELCustomizations.getVisualEditorELCustomizations().getFallbackValueType() == null) {
      createElDisplayStyleActions(viewShowSupport);
    }

    // Support for JSF sub node editing
    IdeAction subNodeEditAction = SubNodeController.getSubNodeEditAction();
    // The sub-node edit action and the alternative page-root edit action each get a designer entry
    // here and a context menu listener below.
    viewShowSupport.addAction(subNodeEditAction);

    IdeAction altRootEditAction = SubNodeController.getAlternativePageRootEditAction();
    viewShowSupport.addAction(altRootEditAction);

    // Create menu listeners for these "SubNode" actions.
    ContextMenuListenerManager.getContextMenuListenerManager().addContextMenuListener(new SubNodeMenuListener(subNodeEditAction));
    ContextMenuListenerManager.getContextMenuListenerManager().addContextMenuListener(new SubNodeMenuListener(altRootEditAction));
    // The container-editing listener comes ready-made from its provider, unlike the two sub-node
    // listeners built around their actions.
    ContextMenuListenerManager.getContextMenuListenerManager().addContextMenuListener(ContainerEditingContextualActionProvider.getContextMenuListener());

    // Registered last; addinsLoaded removes this listener again once its deferred registrations
    // are done.
    Ide.addIdeListener(this);
  }

  //---------------------
  // Protected methods
  //---------------------
  protected String getSourceNodeIdentifier() {
    // Identifier under which registerExtension files every extension, so overriding it retargets
    // all of those registrations.
    return "JSP";
  }

  protected void registerExtension(String extensionClass) {
    registerExtension(extensionClass, true);
  }

  protected void registerExtension(String extensionClass, boolean includeFaceletNodes) {
    // The MetaClass pairs the class name with this addin's class loader, so the extension is
    // identified by name here rather than instantiated.
    MetaClass<EditorExtension> extensionMetaClass = new MetaClass(getClass().getClassLoader(), extensionClass);
    EditorExtensionsRegistry.registerExtension(extensionMetaClass, getSourceNodeIdentifier());
    // Passing false keeps the extension under the source node identifier only.
    if (includeFaceletNodes)
      EditorExtensionsRegistry.registerExtension(extensionMetaClass, "FACELET");
  }

  protected Class[] getSourceNodeClasses() {
    // Node classes for which addinsLoaded registers design explorers and preferred layout
    // listeners.
    return JspAddin.getJspSourceNodeClasses();
  }

  //---------------------------------------------
  // XmlContextSetupHook implementation methods
  //---------------------------------------------

  /**
   * Register the view factories and popup menus
   */
  public void setup(XmlContext context) {
    // Runs for every XmlContext that is set up; contexts whose model is not a JspXmlModel are left
    // untouched.
    if (context.getModel() instanceof JspXmlModel) {
      // A new JspViewFactory is created per JSP context, and the global show/hide action provider
      // is attached only to these contexts.
      context.registerViewFactory(getJspViewFactory());

      context.registerGlobalContextualActionProvider(ShowHideContextualActionProvider.getContextualActionProvider());
    }
  }

  public void addinsLoaded(IdeEvent ideEvent) {
    // Register the explorers and their associated editors
    Class editorClass = getEditorClass();
    Class[] types = getSourceNodeClasses();
    // Register the design explorer
    ExplorerManager explorerMgr = ExplorerManager.getExplorerManager();

    // Skipped when no explorer manager is available; the layout registration below runs
    // regardless.
    if (explorerMgr != null) {
      final String EDITOR_TITLE = JspEditorArb.getString(0);

      // Each node class gets the same explorer class, editor, title and icon; for example, three
      // node classes yield three identical registrations differing only by node type.
      for (Class nodeType : types) {
        explorerMgr.register(nodeType, JspDesignExplorer.class, editorClass, EDITOR_TITLE, JspArb.getIcon(12));
      }
    }

    // Register the specific editor layouts 
    EditorManager editorManager = EditorManager.getEditorManager();

    if (editorManager != null) {
      for (int i = 0; i < types.length; i++) {
        // Pairs every node type with the editor class under the "Web Editing" layout, using the
        // listener supplied by CommonAddin.
        Class nodeType = types[i];
        // Register a preferred layout listener for this editor/node type combination
        editorManager.registerPreferredLayoutListener(nodeType, editorClass, "Web Editing",
                                                      CommonAddin.getWebEditingLayoutListener());
      }
    }
    // Removing the listener after the first addinsLoaded keeps the explorer and layout
    // registrations from being repeated.
    Ide.removeIdeListener(this);
  }

  /**
   * Required by IdeListener; no work is done when the main window closes or opens.
   */
  public void mainWindowClosing(IdeEvent ideEvent) {
  }

  public void mainWindowOpened(IdeEvent ideEvent) {
  }

  /**
   * Called once per controller. Ide.findOrCreateCmdID returns the existing id for a known name, so
   * the second call resolves both inline-editing names to the ids created by the first call.
   */
  private void mapJspActions(XmlController xmlController) {
    // Add additional command IDs
    int beginInlineEditCmd = Ide.findOrCreateCmdID(BEGIN_INLINE_EDIT_CMD_ID_NAME);

    String label = JspEditorArb.getString(6);
    // The returned action is not kept; the call only obtains the action for this command id with
    // the given label before the mapping is registered.
    EditorKeys.getAction(beginInlineEditCmd, label);

    xmlController.registerActionMapping("begin_inline_editing", beginInlineEditCmd);

    int endInlineEditCmd = Ide.findOrCreateCmdID(END_INLINE_EDIT_CMD_ID_NAME);
    label = JspEditorArb.getString(7);
    EditorKeys.getAction(endInlineEditCmd, label);
    xmlController.registerActionMapping("end_inline_editing", endInlineEditCmd);

    // Register the bounce web app action
    int bounceWebAppCmd;
    // Reuse branch, taken on the second call, so the head controller maps to the layout
    // controller's restart command.
    if (m_BounceWebAppAction != null) {
      bounceWebAppCmd = m_BounceWebAppAction.getCommandId();
    } else {
      bounceWebAppCmd = Ide.findOrCreateCmdID(BOUNCE_WEBAPP_CMD_NAME);
      label = JspArb.getString(18);

      // Label text comes from JspArb, while the icon is drawn from HtmlArb.
      m_BounceWebAppAction = EditorKeys.getAction(bounceWebAppCmd, label, HtmlArb.getInstance(), 22);
    }

    xmlController.registerActionMapping("bounceWebApp", bounceWebAppCmd);
  }

  /**
   * Design explorer type registered in addinsLoaded for each JSP node class; it adds nothing to
   * WebAppXmlExplorer.
   */
  public static class JspDesignExplorer extends WebAppXmlExplorer {

  }

  /**
   * Builds a check-style toggle whose check mark mirrors
   * InvisibleElementsOptions.getShowInvisibleJspElements.
   */
  private static IdeAction createViewInvisibleJspAction() {
    final int VIEW_INVISIBLE_JSP_CMD_ID = Ide.findOrCreateCmdID("ToolbarIdeCommands" + "." + "VIEW_INVISIBLE_JSP_CMD_ID");

    IdeAction action =
    EditorKeys.getAction(VIEW_INVISIBLE_JSP_CMD_ID,
                         VisualArb.getString(84), 
                         VisualArb.getMnemonic(85),
                         null, -1, null, true, "Check", null);


    // update enables the command for JSP or Facelet nodes and syncs the check mark from the
    // options; handleEvent copies the check state back and fires a change event.
    action.addController(new Controller() {
        public boolean update(IdeAction action, Context context) {
          if (context != null &&
              XMLSourceNodeDelegateIdentifierUtils.isNode(context.getNode(), context,
                                                          XMLSourceNodeDelegateIdentifiers.JSP_AND_FACELET_IDENTIFIERS)) {
            action.putValueDirectly("show-hide-cmd-enabled", true);
          } else {
            action.putValueDirectly("show-hide-cmd-enabled", false);
          }

          InvisibleElementsOptions options = InvisibleElementsOptions.getOptions();
          if (options != null) {
            action.setState(options.getShowInvisibleJspElements());
          } else {
            // Missing options disable the command even for a JSP node, overriding the flag set
            // just above.
            action.putValueDirectly("show-hide-cmd-enabled", false);
          }

          return true;
        }

        public boolean handleEvent(IdeAction action, Context context) {
          InvisibleElementsOptions options = InvisibleElementsOptions.getOptions();
          if (options != null) {
            // The action's current check state is written straight into the options before
            // listeners are notified.
            options.setShowInvisibleJspElements(action.getState());
            options.fireChangeEvent();
          }

          return true;
        }
      });
    return action;
  }

  /**
   * Builds a check-style toggle tied to the show-content-outside-body option.
   */
  private static IdeAction createViewPreludeCodaAction() {
    final int VIEW_PRELUED_CODA_CMD_ID = Ide.findOrCreateCmdID("ViewShowSupport" + "." + "VIEW_PRELUDE_CODA_CMD_ID");

    IdeAction action =
    EditorKeys.getAction(VIEW_PRELUED_CODA_CMD_ID, VisualArb.getString(86), 
                         VisualArb.getMnemonic(87),
                         null, -1, null, true, "Check", null);


    action.addController(new Controller() {
        public boolean update(IdeAction action, Context context) {
          // Starts disabled and is enabled only for a JSP node, not a Facelet one, whose project
          // defines preludes or codas for it.
          action.putValueDirectly("show-hide-cmd-enabled", false);
          if (context != null &&
              XMLSourceNodeDelegateIdentifierUtils.isNode(context.getNode(), context, "JSP")) {
            Project prj = context.getProject();
            // The cast depends on the JSP identifier check just above.
            JspSourceNode node = (JspSourceNode)context.getNode();
            if (JspUtils.arePreludesDefined(node, prj) || JspUtils.areCodasDefined(node, prj)) {
              action.putValueDirectly("show-hide-cmd-enabled", true);
            }
          }

          InvisibleElementsOptions options = InvisibleElementsOptions.getOptions();
          if (options != null) {
            // The check mark follows getShowContentOutsideBody whether or not the command ended up
            // enabled.
            action.setState(options.getShowContentOutsideBody());
          } else {
            action.putValueDirectly("show-hide-cmd-enabled", false);
          }

          return true;
        }

        public boolean handleEvent(IdeAction action, Context context) {
          InvisibleElementsOptions invOptions = InvisibleElementsOptions.getOptions();
          if (invOptions != null) {
            invOptions.setShowContentOutsideBody(action.getState());
            invOptions.fireChangeEvent();
          }

          return true;
        }
      });

    return action;
  }

  /**
   * Builds a check-style toggle bound to VisualOptions.getShowUserFriendlyValues; its mnemonic and
   * label come from the same VisualArb entry.
   */
  private static IdeAction createShowUserFriendlyValuesAction() {

    final int SHOW_USER_FRIENDLY_VALUES_CMD_ID = Ide.findOrCreateCmdID("ViewShowSupport" + "." + "SHOW_USER_FRIENDLY_VALUES_CMD_ID");

    final int mnemonic = VisualArb.getMnemonic(11);

    IdeAction action =
    EditorKeys.getAction(SHOW_USER_FRIENDLY_VALUES_CMD_ID, VisualArb.getString(11), mnemonic,
                         null, -1, null, true, "Check", null);

    // Shown on the toolbar and tagged with the shared display-style section id.
    action.putValueDirectly("toolbar-enabled", true);
    action.putValueDirectly("menu-section-id", DISPLAY_STYLE_ACTIONS_GROUP_WEIGHT);

    action.addController(new Controller() {
        public boolean update(IdeAction action, Context context) {
          VisualOptions options = VisualOptions.getOptions();


          // All three conditions must hold to enable it; otherwise only the command is disabled
          // and the check mark is left as it was.
          if (context != null &&
              XMLSourceNodeDelegateIdentifierUtils.isNode(context.getNode(), context,
                                                          XMLSourceNodeDelegateIdentifiers.JSP_AND_FACELET_IDENTIFIERS) &&
              options != null) {
            action.putValueDirectly("show-hide-cmd-enabled", true);
            action.setState(options.getShowUserFriendlyValues());
          } else {
            action.putValueDirectly("show-hide-cmd-enabled", false);
          }

          return true;
        }

        public boolean handleEvent(IdeAction action, Context context) {
          VisualOptions options = VisualOptions.getOptions();

          if (options != null) {
            options.setShowUserFriendlyValues(action.getState());
            options.fireChangeEvent();
          }
          return true;
        }
      });
    return action;
  }

  /**
   * Four radio actions share displayGroup and a single controller, which tells them apart by
   * identity and maps each to a style number from 0 to 3.
   */
  private void createElDisplayStyleActions(ShowInDesignerSupport viewShowSupport) {
    final int EL_DISPLAY_STYLE_FULL_CMD_ID = Ide.findOrCreateCmdID("ViewShowSupport" + "." + "EL_DISPLAY_STYLE_FULL_CMD_ID");
    final int EL_DISPLAY_STYLE_ABBR_CMD_ID = Ide.findOrCreateCmdID("ViewShowSupport" + "." + "EL_DISPLAY_STYLE_ABBR_CMD_ID");
    final int EL_DISPLAY_STYLE_NONE_CMD_ID = Ide.findOrCreateCmdID("ViewShowSupport" + "." + "EL_DISPLAY_STYLE_NONE_CMD_ID");
    final int EL_DISPLAY_STYLE_DUMMY_DATA_CMD_ID =
        Ide.findOrCreateCmdID("ViewShowSupport" + "." + "EL_DISPLAY_STYLE_DUMMY_DATA_CMD_ID");

    final String displayGroup = "elDisplayStyle";

    final String elDisplayStyleLabel = VisualArb.getString(13);

    final String elDisplayStyleFullLabel = VisualArb.getString(15);
    final IdeAction elDisplayStyleFullAction =
        EditorKeys.getAction(EL_DISPLAY_STYLE_FULL_CMD_ID, elDisplayStyleFullLabel, StringUtils.getMnemonicKeyCode(elDisplayStyleFullLabel),
                             null, -1, null, true, "Radio", displayGroup);
    // Each of the four actions gets the same toolbar flag, submenu label, weight 2.0 and section
    // id, which places them together in one submenu.
    elDisplayStyleFullAction.putValueDirectly("toolbar-enabled", true);
    elDisplayStyleFullAction.putValueDirectly("show-hide-submenu", elDisplayStyleLabel);
    elDisplayStyleFullAction.putValueDirectly("show-hide-weight", 2.0f);
    elDisplayStyleFullAction.putValueDirectly("menu-section-id", DISPLAY_STYLE_ACTIONS_GROUP_WEIGHT);

    final String elDisplayStyleAbbrLabel = VisualArb.getString(16);
    final IdeAction elDisplayStyleAbbrAction =
        EditorKeys.getAction(EL_DISPLAY_STYLE_ABBR_CMD_ID, elDisplayStyleAbbrLabel, StringUtils.getMnemonicKeyCode(elDisplayStyleAbbrLabel),
                             null, -1, null, true, "Radio", displayGroup);
    elDisplayStyleAbbrAction.putValueDirectly("toolbar-enabled", true);
    elDisplayStyleAbbrAction.putValueDirectly("show-hide-submenu", elDisplayStyleLabel);
    elDisplayStyleAbbrAction.putValueDirectly("show-hide-weight", 2.0f);
    elDisplayStyleAbbrAction.putValueDirectly("menu-section-id", DISPLAY_STYLE_ACTIONS_GROUP_WEIGHT);

    final String elDisplayStyleNoneLabel = VisualArb.getString(17);
    final IdeAction elDisplayStyleNoneAction =
        EditorKeys.getAction(EL_DISPLAY_STYLE_NONE_CMD_ID, elDisplayStyleNoneLabel, StringUtils.getMnemonicKeyCode(elDisplayStyleNoneLabel),
                             null, -1, null, true, "Radio", displayGroup);
    elDisplayStyleNoneAction.putValueDirectly("toolbar-enabled", true);
    elDisplayStyleNoneAction.putValueDirectly("show-hide-submenu", elDisplayStyleLabel);
    elDisplayStyleNoneAction.putValueDirectly("show-hide-weight", 2.0f);
    elDisplayStyleNoneAction.putValueDirectly("menu-section-id", DISPLAY_STYLE_ACTIONS_GROUP_WEIGHT);

    final String elDisplayStyleDummyDataLabel = VisualArb.getString(18);
    final IdeAction elDisplayStyleDummyDataAction =
        EditorKeys.getAction(EL_DISPLAY_STYLE_DUMMY_DATA_CMD_ID, elDisplayStyleDummyDataLabel,
                             StringUtils.getMnemonicKeyCode(elDisplayStyleDummyDataLabel), null, -1, null, true, "Radio", displayGroup);
    elDisplayStyleDummyDataAction.putValueDirectly("toolbar-enabled", true);
    elDisplayStyleDummyDataAction.putValueDirectly("show-hide-submenu", elDisplayStyleLabel);
    elDisplayStyleDummyDataAction.putValueDirectly("show-hide-weight", 2.0f);
    elDisplayStyleDummyDataAction.putValueDirectly("menu-section-id",
                                                   DISPLAY_STYLE_ACTIONS_GROUP_WEIGHT);

    // The four actions are added to the designer support before any controller is attached to
    // them.
    viewShowSupport.addAction(elDisplayStyleFullAction);
    viewShowSupport.addAction(elDisplayStyleAbbrAction);
    viewShowSupport.addAction(elDisplayStyleNoneAction);
    viewShowSupport.addAction(elDisplayStyleDummyDataAction);

    // Display styles: 0 = full, 1 = abbreviated, 2 = none, 3 = dummy data
    Controller controller = new Controller() {
      // Example: a stored style of 3 checks only the dummy-data action; as the full, abbreviated
      // and none actions are updated, each is set unchecked.
      public boolean update(IdeAction action, Context context) {
        VisualOptions options = VisualOptions.getOptions();

        if (context != null &&
            XMLSourceNodeDelegateIdentifierUtils.isNode(context.getNode(), context,
                                                        XMLSourceNodeDelegateIdentifiers.JSP_AND_FACELET_IDENTIFIERS) &&
            options != null) {
          action.putValueDirectly("show-hide-cmd-enabled", true);
          int displayStyle = options.getElExprDisplayStyle();
          boolean state = false;
          if (action == elDisplayStyleFullAction) {
            state = displayStyle == 0;
          } else if (action == elDisplayStyleAbbrAction) {
            state = displayStyle == 1;
          } else if (action == elDisplayStyleNoneAction) {
            state = displayStyle == 2;
          } else if (action == elDisplayStyleDummyDataAction) {
            state = displayStyle == 3;
          }
          action.setState(state);
        } else {
          action.putValueDirectly("show-hide-cmd-enabled", false);
        }

        return true;
      }

      // Writes only when the action's state is true, so a radio action that is not selected leaves
      // the style alone and fires no event.
      public boolean handleEvent(IdeAction action, Context context) {
        VisualOptions options = VisualOptions.getOptions();

        if (options != null) {
          boolean state = action.getState();

          if (state) {
            if (action == elDisplayStyleFullAction) {
              options.setElExprDisplayStyle(0);
            } else if (action == elDisplayStyleAbbrAction) {
              options.setElExprDisplayStyle(1);
            } else if (action == elDisplayStyleNoneAction) {
              options.setElExprDisplayStyle(2);
            } else if (action == elDisplayStyleDummyDataAction) {
              options.setElExprDisplayStyle(3);
            }
            options.fireChangeEvent();
          }
        }

        return true;
      }
    };

    // The same controller instance is attached to all four actions, which is why it compares the
    // incoming action by identity.
    elDisplayStyleFullAction.addController(controller);
    elDisplayStyleAbbrAction.addController(controller);
    elDisplayStyleNoneAction.addController(controller);
    elDisplayStyleDummyDataAction.addController(controller);
  }

  /**
   * Builds a new factory on each call, so each JSP context set up in setup receives its own
   * instance.
   */
  private static XmlViewFactory getJspViewFactory() {
    return new JspViewFactory();
  }

  public static JspGuiFactory getJspGuiFactory() {
    return new JspGuiFactory();
  }

  //----------------------
  // Private inner classes
  //----------------------
  private static class JspViewFactory extends XmlViewFactory {
    /**
     * Picks a view by usage; for example, WEBAPP_HEAD_EDITOR yields an XmlHeadView, and any usage
     * not matched falls through to the superclass.
     */
    public XmlView createView(XmlModel model, XmlUsage usage) {
      if (WebAppEditor.WEBAPP_LAYOUT_EDITOR.equals(usage)) {
        return new JspLayoutXmlView();
      } else if (XmlUsage.EXPLORER.equals(usage)) {
        // The explorer view wraps the context's XML code explorer view; the cast requires that
        // view to be a JspExplorerView, which this factory's XML_CODE_EXPLORER branch creates.
        XmlView sourceView = model.getContext().getView(XmlUsage.XML_CODE_EXPLORER);
        return new JspDesignExplorerView((JspExplorerView)sourceView);
      } else if (XmlUsage.XML_CODE_EXPLORER.equals(usage)) {
        return new JspExplorerView();
      } else if (WebAppEditor.WEBAPP_HEAD_EDITOR.equals(usage)) {
        return new XmlHeadView();
      } else {
        // Any usage other than layout, explorer or head gets the default view.
        return super.createView(model, usage);
      }
    }
  }

  private static class JspGuiFactory extends XmlGuiFactory {

    /**
     * Only the layout usage gets a GUI, a JspXmlGuiEditor over the view cast to LayoutXmlView.
     */
    public XmlGui createGui(XmlView view, XmlUsage usage) {
      if (WebAppEditor.WEBAPP_LAYOUT_EDITOR.equals(usage)) {
        XmlGuiEditor editor = new JspXmlGuiEditor((LayoutXmlView)view, true);
        return editor;
      }
      // Every usage other than the layout editor gets no GUI from this factory.
      return null;
    }
  }
}
