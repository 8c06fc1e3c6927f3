/*
 * Drives the template commands for HTML and template documents: inserting an editable region and
 * applying a template. One shared instance is the controller of three IdeActions and feeds two
 * submenus. The context-menu submenu is refilled on each menuWillShow, and the editor's
 * dynamic-menu submenu holds both items and is enabled by update. Both menu paths call an
 * _updateMenu overload that stores a fresh TemplateAction under TEMPLATE_ACTION. Opening a submenu
 * calls menuSelected, which populates that stored object once to set per-document enablement, and
 * handleEvent dispatches by command ID to insertER or applyTemplate.
 */
package oracle.jdevimpl.webapp.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JSeparator;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.gui.jdev.selection.XmlSelectionElement;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuManager;
import oracle.ide.model.Element;
import oracle.ide.model.Project;
import oracle.javatools.dialogs.MessageDialog;
import oracle.jdeveloper.JDeveloperMenuConstants;
import oracle.jdevimpl.webapp.common.DynamicMenuListenerManager;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.html.HtmlSourceNode;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.template.wizards.ApplyTemplateWizard;
import oracle.jdevimpl.webapp.template.wizards.panels.EditableRegionDialog;
import oracle.jdevimpl.webapp.util.WebAppUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * One object plays three listener roles: IDE action controller, context-menu listener, and Swing
 * menu listener for the submenus it builds.
 */
public class TemplateIdeController implements Controller, ContextMenuListener, MenuListener {
 
  /**
   * Returns the single instance created during static initialization; _buildMenu registers it as
   * the menu listener on each submenu.
   */
  public static TemplateIdeController getInstance() {
    return _sTemplateIdeController;
  }
  
  private TemplateIdeController() {
    super();
  }

  /**
   * Creates the provider at most once and hands that same instance to the
   * DynamicMenuListenerManager on each call.
   */
  public void initializeDynamicMenuProvider() {
    if (_sTemplateDynamicMenuProvider == null) {
      _sTemplateDynamicMenuProvider = new TemplateDynamicMenuProvider();
    }
    DynamicMenuListenerManager.getInstance().addProvider(_sTemplateDynamicMenuProvider);
  }
  
  /**
   * Adds the template submenu only when the selection is an XmlSelectionElement, the document is
   * an HTML source node or a TemplateNode, and there is an active view. The popup serves as the
   * MenuManager for both building and filling the submenu, and the view read lock is released in
   * finally even if either step throws.
   */
  public void menuWillShow(ContextMenu popup) {
    Context context = popup.getContext();

        Element element = context.getElement();
        
        if (element == null || element.getData() == null) {
          return;
        } else if (!(element.getData() instanceof XmlSelectionElement)) {
          return;
        }
        
        JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);
        XMLSourceNode xNode = xmlContext.getIdeDocument();
        if (!((oracle.ide.model.Node)xNode).getClass().isAssignableFrom (HtmlSourceNode.class) &&
            !(xNode instanceof TemplateNode)) {
          return;
        }
        XmlView aView = xmlContext.getActiveView();
        if (aView == null) {
          return;
        }
        aView.acquireReadLock();        
        try {
          _buildMenu(popup, true);
          // The submenu is attached only when an item was added, so an empty submenu is never
          // placed on the popup.
          if (_updateMenu(xmlContext, popup)) {
            popup.add(_sTemplateSubMenu, JDeveloperMenuConstants.SECTION_DYNAMIC_CTXT_MENU);
          }
        }
        finally {
          aView.releaseReadLock();
        }
        return;

  }

  public void menuWillHide(ContextMenu popup) {

  }
  
  public boolean handleDefaultAction(Context ctx) {
    return false;
  }
  
  
  /**
   * Claims only the parent TEMPLATE_CMD_ID, returning true after setting the dynamic submenu's
   * enablement from _updateMenu. The two item commands return false here, so their state comes
   * from _updateMenu and populate.
   */
  public boolean update(oracle.ide.controller.IdeAction action, Context context) {
    if (action.getCommandId() == TEMPLATE_CMD_ID) {
      JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);
      if (_updateMenu(xmlContext)) {
        _sDynamicTemplateSubMenu.setEnabled(true);
      } else {
        _sDynamicTemplateSubMenu.setEnabled(false);
      }
      return true;
    }
    return false;
  }

  /**
   * Runs insertER or applyTemplate for a selection element and returns false in every case,
   * including after a command runs; an exception from a command is printed rather than propagated.
   */
  public boolean handleEvent(oracle.ide.controller.IdeAction action, Context context) {
    Element element = context.getElement();
    
    if (element == null || element.getData() == null) {
      return false;
    }
    
    JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);

    if (element.getData() instanceof XmlSelectionElement) {
      try {
        int cmdId = action.getCommandId(); 
        if (cmdId == TEMPLATE_INSERT_ER_CMD_ID) {
          insertER(xmlContext);
        }
        else if (cmdId == TEMPLATE_APPLY_CMD_ID) {
          applyTemplate(context, xmlContext);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    return false;
  }
  
  /**
   * Wraps the cursor position in a begin and end comment marker named by the user. Example: with
   * the cursor in an empty HTML paragraph, the target is its empty text node, so tNode becomes the
   * paragraph. If the resolver reports it as a removable, empty block, it is deleted and the
   * markers go where the deletion leaves the cursor; otherwise they go at the original cursor.
   */
  private static void insertER(JDevXmlContext xmlContext) {
    if (xmlContext == null) {
      return;
    }
    XmlView v = xmlContext.getActiveView();
    if (v == null) {
      return;
    }
    // The view read lock covers only the cursor read; the dialog below runs after it is released.
    v.acquireReadLock();
    DomPosition pos = v.getSelection().getCursorLocation();
    v.releaseReadLock();
    if (pos == null) {
      return;
    }
    WebAppMetadataResolver resolver = (WebAppMetadataResolver)v.getXmlMetadataResolver();
    Node replaceNode = null;
    Node tNode = pos.getTargetNode();
    // Replacement is considered only for nodes in the HTML namespace; any other target leaves
    // replaceNode null.
    if (NamespaceManager.getInstance().isHtmlNamespace(tNode.getNamespaceURI(), xmlContext.getGrammarProvider())) {
      if (XmlDomUtils.isEmptyTextNode(tNode)) {
        tNode = tNode.getParentNode();
      }
      // The three resolver queries read the base model, so they run under its read lock.
      v.getBaseModel().acquireReadLock();
      boolean isdel = resolver.isRemoveableContainer(tNode);
      boolean isempty = XmlDomUtils.isEmptyContainer(resolver, tNode);
      XmlKey key = resolver.getNodeXmlKey(tNode); 
      v.getBaseModel().releaseReadLock();

      // All three conditions must hold; a removable block that still has content is kept, and the
      // markers are inserted at the cursor.
      if (resolver.isBlock(key) && isdel && isempty) {
        replaceNode = tNode;
      }
    }
    // The owner document comes from the container node, or from the target node when there is no
    // container or it has no owner document. With neither, the method returns before opening the
    // dialog.
    Document doc = null;
    
    if (pos.getContainerNode() != null)
      doc = pos.getContainerNode().getOwnerDocument();
    if (doc == null && pos.getTargetNode() != null)
      doc = pos.getTargetNode().getOwnerDocument();
    
    if (doc == null)
      return;
    
    EditableRegionDialog dlg = new EditableRegionDialog(xmlContext);
    
    // Returns without any change when the dialog is cancelled.
    if (!dlg.getDialog().runDialog())
      return;
    
    String regionname = dlg.getEditableRegionName();
    
    
    // Any deletion and both insertions happen in one transaction labelled with the insert action's
    // string, so a failure rolls them back together.
    v.startTransaction(TemplateArb.getString(0));
    try {
      List l = new ArrayList(2);
      // Both markers are built from the same region name, so begin and end identify one region.
      Node begin = doc.createComment(TemplateUtils.generateEditableRegionBeginData(regionname));
      Node end =  doc.createComment(TemplateUtils.generateEditableRegionEndData(regionname));
      
      l.add(begin);
      l.add(end);
      if (replaceNode != null) {
        // The position moves inside the node being replaced, and the position the deletion returns
        // becomes the insertion point.
        pos = DomPositionFactory.inside(replaceNode);
        pos = ModelDomUtil.deleteAtCursorLocation(resolver, pos, true);
      }
      ModelDomUtil.InsertionResult result = ModelDomUtil.doInsertNodes((WebAppMetadataResolver)v.getXmlMetadataResolver(), DomUtils.collectionToNodeList(l), pos);
      
      // On a successful insertion, the selection is placed right after the begin comment and one
      // space is inserted there, between the two markers.
      if (result != null) {
        XmlDomUtils.setSelection(v, DomPositionFactory.after(begin));
        ModelDomUtil.insertString(resolver, DomPositionFactory.after(begin), " ");       
      }
      v.commitTransaction();
    }
    catch (XmlCommitException commitExc) {  
      v.rollbackTransaction();
      MessageDialog.error(Ide.getMainWindow(), 
                          TemplateArb.getString(8), 
                          TemplateArb.getString(9), 
                          null);     
    }
    catch (Exception commitExc) {  
      v.rollbackTransaction();
      MessageDialog.error(Ide.getMainWindow(), 
                          TemplateArb.getString(8), 
                          TemplateArb.getString(9), 
                          null);
    }
    
  }

  /**
   * Skips template documents; for any other document, the DOM is read under the model read lock
   * and an ApplyTemplateWizard is opened on it.
   */
  private void applyTemplate(Context context, JDevXmlContext xmlContext) {
    XMLSourceNode n = xmlContext.getIdeDocument();
    if (n instanceof TemplateNode) { 
      return; 
    }
    xmlContext.getModel().acquireReadLock();
    Document d = (xmlContext.getModel()).getDocument();
    xmlContext.getModel().releaseReadLock();
    ApplyTemplateWizard atw = new ApplyTemplateWizard(context, d, _getClass(n.getClass()));    
    atw.invokeWizard();      
  }
    
  /**
   * Sets the submenu items' enablement when a submenu opens, using the TemplateAction stored by
   * the last _updateMenu that returned true; nothing happens if none has been stored.
   */
  public void menuSelected(MenuEvent e) {
    // TemplateAction here is the static IdeAction field, not the nested class, because Java
    // resolves an ambiguous name to the variable in scope before the type. The value read back is
    // the nested TemplateAction stored under TEMPLATE_ACTION.
    TemplateAction action = (TemplateAction)TemplateAction.getValue(TEMPLATE_ACTION);
    if (action != null) {
      action.populate();
    }
  }
    
  public void menuDeselected(MenuEvent e) {
      // nothing
  }
    
  public void menuCanceled(MenuEvent e) {
    // nothing
  }
      

  /**
   * Returns HtmlTemplateSourceNode.class for any argument.
   */
  private static Class _getClass(Class targetNodeClass) {
    return HtmlTemplateSourceNode.class;
  }
  
  /**
   * Sets both item actions' enablement for the dynamic submenu and returns whether either applies.
   * Both start disabled: a template source enables insert, and an HTML source enables apply only
   * when the project holds at least one HtmlTemplateSourceNode URL. The template check comes
   * first, so a node matching both types takes the insert branch.
   */
  private boolean _updateMenu(JDevXmlContext xmlContext) {
    XMLSourceNode xNode =  xmlContext.getIdeDocument();
    boolean menuSet = false;
    InsertERAction.setEnabled(false);
    ApplyTemplateAction.setEnabled(false);
    if (xNode instanceof HtmlTemplateSourceNode) {
      InsertERAction.setEnabled(true);
      menuSet = true;
    } else if (xNode instanceof HtmlSourceNode) {
      Project prj = xmlContext.getProject();
      if (prj != null) {
        Class cls = HtmlTemplateSourceNode.class;
        Iterator it = WebAppUtils.findNodeURLs(prj, cls);
        if (it.hasNext()) {
          ApplyTemplateAction.setEnabled(true);
          menuSet = true;
         } 
      }
    }
    // A new TemplateAction replaces any stored one, so the next menuSelected evaluates this
    // document instead of reusing an already populated object.
    if (menuSet) {
      // Store the action for this open document:
      TemplateAction action = new TemplateAction(xmlContext);
      TemplateAction.putValue(TEMPLATE_ACTION, action);
    }
    
    return menuSet;          
  }  
  
  /**
   * Context-menu counterpart: clears the submenu and adds only the item that applies, using the
   * same rules as the other overload but leaving action enablement unchanged. Weights 1.0 and 1.1
   * place insert before apply.
   */
  private boolean _updateMenu(JDevXmlContext xmlContext, MenuManager mgr) {
    // Clearing first keeps items from piling up, since the same submenu object is reused on every
    // show.
    _sTemplateSubMenu.removeAll();
    XMLSourceNode xNode =  xmlContext.getIdeDocument();
    boolean menuAdded = false;
    if (xNode instanceof HtmlTemplateSourceNode) {
      mgr.add(mgr.createMenuItem(InsertERAction, 1.0f), 
                                 _sTemplateSubMenu, 1.0f);
      menuAdded = true;
    } else if (xNode instanceof HtmlSourceNode) {
      Project prj = xmlContext.getProject();
      if (prj != null) {
        Class cls = HtmlTemplateSourceNode.class;
        Iterator it = WebAppUtils.findNodeURLs(prj, cls);
        if (it.hasNext()) {
          mgr.add(mgr.createMenuItem(ApplyTemplateAction, 1.0f), 
                  _sTemplateSubMenu, 1.1f);
          menuAdded = true;
        } 
      }
    }
    if (menuAdded) {
      // Store the action for this open document:
      TemplateAction action = new TemplateAction(xmlContext);
      TemplateAction.putValue(TEMPLATE_ACTION, action);
    }
    
    return menuAdded;          
  }

    
  /**
   * Creates each shared submenu at most once, synchronized so concurrent callers cannot create
   * two. The context submenu starts empty and is filled per show, while the dynamic submenu
   * receives both items here and relies on enablement to show which applies.
   */
  private static synchronized void _buildMenu(MenuManager mgr, boolean forContextMenu) {
    if (forContextMenu) {
      // Build a submenu for the context menu:
      if (_sTemplateSubMenu == null) {
        _sTemplateSubMenu = mgr.createSubMenu(TemplateArb.getString(70), 
                                              TemplateArb.getInteger(71), 
                                              JDeveloperMenuConstants.WEIGHT_DESIGN_WEBAPP_TEMPLATE);
            
        _sTemplateSubMenu.setAction(TemplateAction);
        _sTemplateSubMenu.addMenuListener(getInstance());
      }
     
    }
    if (!forContextMenu) {
      if (_sDynamicTemplateSubMenu == null) {
        _sDynamicTemplateSubMenu = mgr.createSubMenu(TemplateArb.getString(70), 
                                              TemplateArb.getInteger(71), 
                                              500.0f);
        
        _sDynamicTemplateSubMenu.setAction(TemplateAction);
        _sDynamicTemplateSubMenu.addMenuListener(getInstance());
        mgr.add(mgr.createMenuItem(InsertERAction, 1.0f), 
                                   _sDynamicTemplateSubMenu, 1.0f);
        mgr.add(mgr.createMenuItem(ApplyTemplateAction, 1.0f), 
                _sDynamicTemplateSubMenu, 1.1f);
      }
    }
  }
  
  
    /**
     * A controller to manage the lifecycle of the actions
     * that are acting on a specific open XML document.
     *
     */
    private static class TemplateAction {
      private JDevXmlContext _xmlContext;
      /**
       * Makes populate run its checks once per instance; a fresh instance is stored whenever a
       * menu is rebuilt.
       */
      private boolean _populated;
        
      /**
       * Create the controller instance for the given XML context.
       */
      public TemplateAction(JDevXmlContext xmlContext) {
        _xmlContext = xmlContext;
      }
        
      /**
       * For a TemplateNode, apply is disabled and insert is enabled only when the cursor is not
       * inside an editable region. For any other document, insert is disabled and apply follows
       * whether the project has a template source.
       */
      public void populate() {
        if (_populated) {
          return;
        }
        XmlView aView = _xmlContext.getActiveView();
        XMLSourceNode n =  _xmlContext.getIdeDocument();
        if (n instanceof TemplateNode) {
          ApplyTemplateAction.setEnabled(false);
          DomPosition pos = aView.getSelection().getCursorLocation();
          boolean status = false;
          if (pos != null) {
            Node target = pos.getTargetNode();
            // A before or after position is turned into the node at the caret. Cursor after child
            // index 0 of a parent with three children: idx becomes 1, so target is the child at
            // index 1. Cursor after the last child: idx 3 equals cnt 3, so the parent is used.
            if (pos.isBefore() || pos.isAfter()) {
              Node p = pos.getTargetNode().getParentNode();
              int idx = DomUtils.getChildIndex(target);
              if (pos.isAfter()) {
                idx++;
              }
              int cnt = XmlDomUtils.getChildCount(p);
              if (idx < cnt) {              
                target = DomUtils.getChildAtIndex(p, idx);
                // A caret right before a region's begin marker is judged by the parent, so it
                // counts as outside that region.
                if (pos.isBefore() && TemplateUtils.isTemplateEditableRegionBegin(target)) {
                      target = p;
                }
              } else {
                target = p;
              }
            }
            // A null cursor leaves status false, keeping insert disabled.
            if (!TemplateUtils.isInsideEditableRegion(_xmlContext.getModel(), target)) {
              status = true;
            }
          }        
          InsertERAction.setEnabled(status);
        } else {
          InsertERAction.setEnabled(false);
          boolean at = false;
          Project prj = _xmlContext.getProject();
          if (prj != null) {
            Class cls = HtmlTemplateSourceNode.class;
            Iterator it = WebAppUtils.findNodeURLs(prj, cls);
            if (it.hasNext()) {
              at = true;
            } 
          }
          ApplyTemplateAction.setEnabled(at);          
        }
        _populated = true;
        return;
      }
    } // TemplateAction


  /**
   * Supplies the dynamic submenu, preceded by a separator, for HTML source or template documents,
   * and an empty list for any other node.
   */
  private static class TemplateDynamicMenuProvider implements DynamicMenuListenerManager.DynamicMenuItemsProvider {
      
    public Collection gatherDynamicActions(WebAppEditor editor, Context context) {
      oracle.ide.model.Node xNode = context.getNode();
      if (xNode == null || !(xNode.getClass().isAssignableFrom (HtmlSourceNode.class) ||
                             xNode instanceof TemplateNode)) {
        return Collections.EMPTY_LIST;
      }
                        
      // The menubar acts as the MenuManager here; the submenu is built only on the first call.
      _buildMenu(Ide.getMenubar(), false);
                        
      ArrayList template = new ArrayList();
      // The separator is created once per provider and reused; weight 499 places it directly
      // before the submenu's 500.
      if (_mSeparator1 == null) {
        _mSeparator1 = new JSeparator();
        _mSeparator1.putClientProperty("menu-weight", 
                                       499.0f);
      }
      template.add(_mSeparator1);
      template.add(_sDynamicTemplateSubMenu);
      return template;        
    }
    
    private JSeparator _mSeparator1;
  }
  
  /**
   * Declared before the actions below, so static initialization creates it first and the static
   * block can register it.
   */
  private static final TemplateIdeController _sTemplateIdeController = 
                                              new TemplateIdeController();
  // Custom menu that will hold the actions
  private static JMenu _sTemplateSubMenu; 
  /**
   * Dynamic editor-menu submenu holding both items permanently, unlike the context-menu submenu
   * above, which is refilled per show.
   */
  private static JMenu _sDynamicTemplateSubMenu;
  private static DynamicMenuListenerManager.DynamicMenuItemsProvider _sTemplateDynamicMenuProvider;

  /**
   * Command IDs are looked up by name; update and handleEvent compare incoming commands against
   * these.
   */
  public static final int TEMPLATE_CMD_ID = Ide.findOrCreateCmdID("ve.webapp.template");
  public static final int TEMPLATE_INSERT_ER_CMD_ID = Ide.findOrCreateCmdID("ve.webapp.template.inserter");
  public static final int TEMPLATE_APPLY_CMD_ID = Ide.findOrCreateCmdID("ve.webapp.template.apply");

  /**
   * Key under which the current per-document TemplateAction is stored in the values of the
   * TemplateAction IdeAction.
   */
  private static final String TEMPLATE_ACTION = "ve.template.action";

  /**
   * Parent action carried by both submenus; the two below are the item actions whose enablement
   * _updateMenu and populate set.
   */
  public static final IdeAction TemplateAction = getAction(TEMPLATE_CMD_ID, TemplateArb.getString(70), 
                                        (int) TemplateArb.getMnemonic(71));
  public static final IdeAction InsertERAction = getAction(TEMPLATE_INSERT_ER_CMD_ID, TemplateArb.getString(0), 
                                         (int) TemplateArb.getMnemonic(1));
  public static final IdeAction ApplyTemplateAction = getAction(TEMPLATE_APPLY_CMD_ID, TemplateArb.getString(57), 
                                              (int) TemplateArb.getMnemonic(58));

  static {
    // Registers the single controller on all three actions, so its update and handleEvent receive
    // their commands.
    TemplateAction.addController(_sTemplateIdeController);
    InsertERAction.addController(_sTemplateIdeController);
    ApplyTemplateAction.addController(_sTemplateIdeController);
    }

  /**
   * The int mnemonic passed by each caller is boxed to Integer; the remaining EditorKeys arguments
   * are the same for all three actions.
   */
  private static IdeAction getAction(int cmdId, String label, Integer mnemonic) {
    return EditorKeys.getAction(cmdId, label, mnemonic, null, -1, null, true, null, null);
  }
}
