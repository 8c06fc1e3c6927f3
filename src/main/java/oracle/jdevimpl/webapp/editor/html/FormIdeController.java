package oracle.jdevimpl.webapp.editor.html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.gui.jdev.selection.XmlSelectionElement;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuManager;
import oracle.ide.controls.ToggleMenuItem;
import oracle.ide.model.Element;
import oracle.jdeveloper.JDeveloperMenuConstants;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;

public class FormIdeController 
  implements Controller, 
             ContextMenuListener
{
  /* note: The form menu structure is:
   *  Form
   *    Select
   *    Remove
   *    Method
   *      Post
   *      Get
   */
  
  public static final int FORM_CMD_ID               = 
    Ide.findOrCreateCmdID("ve.html.form");

  public static final int FORM_SELECT_CMD_ID        = 
    Ide.findOrCreateCmdID("ve.html.form-select");
  public static final int FORM_REMOVE_CMD_ID        = 
    Ide.findOrCreateCmdID("ve.html.form-remove");
  public static final int FORM_METHOD_CMD_ID        = 
    Ide.findOrCreateCmdID("ve.html.form-method");
  public static final int FORM_METHOD_POST_CMD_ID   = 
    Ide.findOrCreateCmdID("ve.html.form-method.post");
  public static final int FORM_METHOD_GET_CMD_ID    = 
    Ide.findOrCreateCmdID("ve.html.form-method.get");

  public static final IdeAction FormAction          =
    getAction(FORM_CMD_ID, 
              HtmlArb.getString(104), 
              (int)HtmlArb.getMnemonic(105));

  public static final IdeAction FormSelectAction   =
    getAction(FORM_SELECT_CMD_ID,
              HtmlArb.getString(106),
              (int)HtmlArb.getMnemonic(107));
  public static final IdeAction FormRemoveAction   =
    getAction(FORM_REMOVE_CMD_ID,
              HtmlArb.getString(108),
              (int)HtmlArb.getMnemonic(109));
  public static final IdeAction FormMethodAction= 
    getAction(FORM_METHOD_CMD_ID,
              HtmlArb.getString(110),
              (int)HtmlArb.getMnemonic(111));
  /**
   * The POST and GET labels are literal HTTP method names and are not localized. They also serve
   * as the toggle labels.
   */
  public static final IdeAction FormMethodPostAction= 
    getAction(FORM_METHOD_POST_CMD_ID, 
              "POST",
              new Integer('P'));
  public static final IdeAction FormMethodGetAction = 
    getAction(FORM_METHOD_GET_CMD_ID, 
              "GET",
              new Integer('G'));

  /**
   * Util for creating an action. 
   * 
   * Method handles the common tasks of creating a new action with a
   * specific command identifier, a given label and mnemonic. Other action
   * creation parameters are defaults.
   * 
  * @param cmdId int value of the command identifier
  * @param label String value of label for the action
  * @param mnemonic Integer value of mnemonic for the action
   * @return configured IdeAction
   */
  private static IdeAction getAction(int cmdId, 
                                     String label, 
                                     Integer mnemonic)
                                     
  {
    // The remaining arguments are EditorKeys defaults. The true flag is passed to every action,
    // including the method toggles.
    IdeAction action = 
      EditorKeys.getAction(
             cmdId, 
             label, 
             mnemonic, 
             null, 
             -1, 
             null, 
             true, 
             null,
             null);
    
    return action;
  }

  // Sort order for menu items is done based on floats. 
  private static final float MAIN_SUBMENU_SECTION   = 1.0f;
  /**
   * This weight places the Method submenu after the Select and Remove items, which use section
   * 1.0.
   */
  private static final float METHOD_SUBMENU_SECTION = 1.1f;

  // Weights for the items added to the subMenu.
  private static final float SELECT_FORM_WEIGHT
    = 1.0f ;
    
  private static final float REMOVE_FORM_WEIGHT
    = 1.1f; 

  /**
   * getInstance - returns the instance of the controller.
   * @return returns the one and only instance of the FormIdeController.
   */
  public static FormIdeController getInstance() 
  {
    return _sFormIdeController;
  }

 
  
  /**
   * menuWillShow - implements interface method.
   * 
   * Method intercepts context menu pop up and dynamically adds 
   * the "Form" menu. 
   * 
   * @param popup - ContextMenu object representing pop-up menu
   */
  @Override
  public void menuWillShow(ContextMenu popup) 
  {
    Context context = popup.getContext();
    Element element = context.getElement();
       
    if ((element == null) || (element.getData() == null)) 
    {
      return;
    }
    
    if (element.getData() instanceof XmlSelectionElement) 
    {
      JDevXmlContext xmlContext = 
        JDevXmlContext.getXmlContext(context);

      if ((xmlContext == null) ||
          (xmlContext.getActiveView() == null)) 
      {
        return;
      }
      
      menuWillShowDomDocument(popup,context,xmlContext);
    }
  }

  /**
   * menuWillShowDomDocument - method intercepts menu pop-up showing the form 
   * menu if relevant.
   * 
   * @param popup - ContextMenu object representing pop-up menu
   * @param context - Context in which pop-up happened
   * @param xmlContext - JDevXmlContext, DOM related information about where pop-up happened
   */
  private void menuWillShowDomDocument(final ContextMenu popup, 
                                       final Context context, 
                                       final JDevXmlContext xmlContext) 
  {
    XmlView view = xmlContext.getActiveView();


    try 
    {
      view.acquireReadLock();
      org.w3c.dom.Element formNode = findFormDomNode(view.getSelection());
      
      if (formNode != null) 
      {
        // The submenu is built once and cached, then re-added to each popup. The actions are
        // refreshed before the popup is shown so that the checked marks match this form.
        JMenu formSubMenu = buildMenu(popup,true);
        
        String methodValue = formNode.getAttributeNS(null,
                                                     "method");
  
        // Remove and Method are disabled when the view is read-only or when the metadata resolver
        // marks this particular form node as immutable.
        boolean isReadOnly = 
           view.isReadOnly() || 
           view.getXmlMetadataResolver().isImmutable(formNode);
        
 
        updateActions(true, methodValue, isReadOnly);
        
        // The submenu is added only when the selection lies within a form, so the Form entry never
        // appears otherwise.
        popup.add(formSubMenu, JDeveloperMenuConstants.SECTION_DYNAMIC_CTXT_MENU);
        
      }
    }
    finally 
    {
      // The read lock is released on every path, including when the selection holds no form.
      view.releaseReadLock();
    }
  }

  /**
   * menuWillHide implementation of interface method - method does nothing.
   * @param popup
   */
  @Override
  public void menuWillHide(ContextMenu popup){}

  /**
   * handleDefaultAction implementation of interface method - method does nothing.
   * @param context
   * @return false
   */
  @Override
  public boolean handleDefaultAction(Context context)
  {
    return false;
  }

  /**
   * handleEvent - method handles IDE context menu and main menu events
   * by the form menu items
   * 
   * Method checks that the selected element is an XML selection. If it is, 
   * it calls the appropriate method to handle the event. If not, nothing 
   * happens.
   * 
   * @param action - IdeAction that happened
   * @param context - Context where it happened
   * @return boolean indicating whether or not a proper event happened
   */
  @Override
  public boolean handleEvent(IdeAction action, 
                             Context context) 
  {
    Element element = context.getElement();

    if ((element == null) || (element.getData() == null)) 
    {
      return false;
    }
    
    if (element.getData() instanceof XmlSelectionElement) 
    {
      return handleDomNodeEvent(action, context);      
    }
    
    return false;
  }

  /**
   * handleDomNodeEvent - method for handling form actions on the DOM.
   * @param action - IdeAction that happened
   * @param context - Context of the action
   * @return boolean indicating the action was handled
   */
  private boolean handleDomNodeEvent(IdeAction action, Context context) 
  {
    JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);
    XmlView view = xmlContext.getActiveView();   
     
    // The lock is released before the edit so that setMethod and removeForm can open their own
    // transactions. If findFormDomNode throws, releaseReadLock is skipped, because there is no
    // try/finally here. xmlContext and its view are assumed non-null here, unlike in menuWillShow.
    view.acquireReadLock();
    org.w3c.dom.Element formNode = findFormDomNode(view.getSelection());
    view.releaseReadLock();

    int cmdId = action.getCommandId();
    
    // Each helper below ignores a null formNode, so a command invoked with no enclosing form does
    // nothing but still reports that it was handled.
    if (cmdId == FORM_SELECT_CMD_ID) 
    {
      selectForm(formNode, xmlContext);
      
      return true;
    }
    
    if (cmdId == FORM_REMOVE_CMD_ID) 
    {
      removeForm(formNode, xmlContext);
      return true;
    }
    
    if (cmdId == FORM_METHOD_GET_CMD_ID) 
    {
      // For toggle actions, getState gives the item's new checked state. Unchecking GET or POST
      // removes the method attribute rather than switching it to the other value.
      if (action.getState()) 
      {
        setMethod(formNode, "get", xmlContext);
      }
      else 
      {
        setMethod(formNode, null, xmlContext);
      }
      
      return true;
    }
    
    if (cmdId == FORM_METHOD_POST_CMD_ID) 
    {
      if (action.getState()) 
      {
        setMethod(formNode, "post", xmlContext);        
      } 
      else 
      {
        setMethod(formNode, null, xmlContext);
      }
      
      return true;
    }

    return false;
  }

  /**
   * update
   * 
   * Method allows controller to update its actions
   * 
   *
   * @param action
   * @param content
   *
   * @returns boolean indicating if update happened
   */
  @Override
  public boolean update(IdeAction action, 
                        Context content) 
  {
    return updateAction(action.getCommandId(), content);    
  }


  /***
   * updateAction - method updates state and enabled/disabled 
   * state of menu elements based on current selection.
   * 
   * @param cmdId
   * 
   * @param context 
   */
  private static boolean updateAction(final int cmdId, 
                                         final Context context) 
  {
    // Only the top-level Form and Select commands drive the refresh. Their update call recomputes
    // the enabled and checked state of all six actions at once, and the other commands return
    // false so they are left as last set.
    if((cmdId != FORM_SELECT_CMD_ID) && (cmdId != FORM_CMD_ID)) 
    {
      return false;
    }
    
    // know whether a form node is contained in the selection
    String methodValue = null;
    boolean inForm = false;
    // These defaults apply when there is no XML selection or no active view: every action is
    // disabled and both method toggles stay unchecked.
    boolean isReadOnly = true;

    Element element =  context.getElement();
    
    if ((element != null) 
          && (element.getData() != null) 
          && (element.getData() instanceof XmlSelectionElement)) 
    {
      org.w3c.dom.Element formNode = null;
      
      JDevXmlContext xmlContext = 
        JDevXmlContext.getXmlContext(context);

      if ((xmlContext != null) &&
          (xmlContext.getActiveView() != null)) 
      {
        XmlView view = xmlContext.getActiveView();
   
        try 
        {
          view.acquireReadLock();
          formNode = findFormDomNode(view.getSelection());
          if (formNode != null) 
          {
            inForm = true;
            methodValue = formNode.getAttributeNS(null,
                                                  "method");
        
            isReadOnly = 
               view.isReadOnly() || 
               view.getXmlMetadataResolver().isImmutable(formNode);
          }
        }
        finally 
        {
          view.releaseReadLock();
        }
      }
    }
    
    updateActions(inForm, methodValue,isReadOnly);
    return true;
  }
  
  private static void updateActions(final boolean inForm, 
                                    final String methodValue, 
                                    final boolean isReadOnly)
  {
    if(!inForm) 
    {
      FormAction.setEnabled(false);
      FormSelectAction.setEnabled(false);
      FormRemoveAction.setEnabled(false);
      FormMethodAction.setEnabled(false);
      FormMethodPostAction.setEnabled(false);
      FormMethodGetAction.setEnabled(false);
    } 
    else 
    {
      FormAction.setEnabled(true);
      FormSelectAction.setEnabled(true);
      // Select stays enabled on a read-only or immutable form, since it changes only the selection
      // and not the document.
      FormRemoveAction.setEnabled(!isReadOnly);
      FormMethodAction.setEnabled(!isReadOnly);
      FormMethodPostAction.setEnabled(!isReadOnly);
      FormMethodGetAction.setEnabled(!isReadOnly);

      // The method value is matched without regard to case, so "Post" checks POST. A missing,
      // empty or unrecognised value such as "put" leaves both toggles unchecked.
      if(methodValue == null || "".equals(methodValue))
      {
        FormMethodPostAction.setState(false);
        FormMethodGetAction.setState(false);
      } 
      else if(methodValue.equalsIgnoreCase("POST"))
      {
        FormMethodPostAction.setState(true);
        FormMethodGetAction.setState(false);
      } 
      else if(methodValue.equalsIgnoreCase("GET"))
      {
        FormMethodPostAction.setState(false);
        FormMethodGetAction.setState(true);
      } 
      else 
      {
        // neither POST or GET is set as method.
        FormMethodPostAction.setState(false);
        FormMethodGetAction.setState(false);
      }

      // ensure that the menuitems use the current state of the action.
      ToggleMenuItem menuItem = (ToggleMenuItem)FormMethodPostAction.getValue("UserData");
      
      if (menuItem != null) 
      {
        menuItem.setState(FormMethodPostAction.getState());
      }
      
      menuItem = (ToggleMenuItem)FormMethodPostAction.getValue("toggleItem");
      
      if (menuItem != null) 
      {
        menuItem.setState(FormMethodPostAction.getState());
      }
     
      menuItem = (ToggleMenuItem)FormMethodGetAction.getValue("UserData");
     
      if (menuItem != null) 
      {
        menuItem.setState(FormMethodGetAction.getState());
      }
      
      menuItem = (ToggleMenuItem)FormMethodGetAction.getValue("toggleItem");
      
      if (menuItem != null) 
      {
        menuItem.setState(FormMethodGetAction.getState());
      }
    }
  }
  
  /**
   * selectForm - method selects entire form element.
   * 
   * @param form DOM node representing the form
   * 
   * @param xmlContext DOM context information. If this information is not available,
   * the formIdeController will take no action.
   * 
   */
  private static void selectForm(final Node form, final JDevXmlContext xmlContext) 
  {
    if ((form != null) && (xmlContext != null)) 
    {
      XmlView view = xmlContext.getActiveView();
      
      if (view == null) 
      {
        return;
      }
      
      XmlDomUtils.setSelection(view,form);
    }
  }
  
  /**
   * removeForm  - method removes form container element
   * 
   * @param form DOM node representing the form
   * @param xmlContext DOM context information. If this information is not available,
   *                   the formIdeController will take no action.
   */
  private static void removeForm(final org.w3c.dom.Element form, 
                                 final JDevXmlContext xmlContext) 
  {    
    if ((form != null) && (xmlContext != null)) 
    {
      XmlView view = xmlContext.getActiveView();
      
      if (view == null) 
      {
        return;
      }
            
      // The removal runs as one undoable transaction labelled by the resource string. On any
      // failure it is rolled back so that no partial removal is left in the model.
      view.startTransaction(HtmlArb.getString(184));
      try 
      {
        // Only the form container element is removed. Whether its children are kept is up to
        // ModelDomUtil.
        ModelDomUtil.removeContainerElement(form);
        view.commitTransaction();
      }
      catch (XmlCommitException commitExc) 
      {
        view.rollbackTransaction();
        commitExc.printStackTrace(); /// TODO: LOGGING & EXCEPTION HANDLING
      }
      catch (Exception commitExc) 
      {
        view.rollbackTransaction();
        commitExc.printStackTrace(); /// TODO: LOGGING & EXCEPTION HANDLING
      }

    }
    
  }
  
  /**
   * setMethod - method sets/unsets the method attribute of the form element
   * 
   * @param form 
   * @param methodValue string value of method attribute (null = unsets the method )
   * 
   * @param xmlContext DOM context information. If this information is not available,
   * the formIdeController will take no action.
   * 
   */
  public void setMethod(final org.w3c.dom.Element form, 
                        final String methodValue, 
                        final JDevXmlContext xmlContext) 
  {
    if ((form != null) && (xmlContext != null)) 
    {
      XmlView view = xmlContext.getActiveView();

      if (view == null) 
      {
        return;
      }
      
      // The attribute change is wrapped in its own transaction so that it undoes as a single step.
      // Any exception rolls back the transaction.
      view.startTransaction(HtmlArb.getString(185));

      try 
      {
        if(methodValue == null) 
        {
          // A null methodValue removes the attribute completely, which makes updateActions leave
          // both toggles unchecked.
          form.removeAttributeNS(null, "method");
        } else 
        {
          form.setAttributeNS(null, 
                              "method", 
                              methodValue);
        }
        
        view.commitTransaction();
      }
      catch (XmlCommitException commitExc) 
      {
        view.rollbackTransaction();
        
        /// TODO: LOGGING & EXCEPTION HANDLING
        commitExc.printStackTrace();
      }
      catch (Exception commitExc) 
      {
        view.rollbackTransaction();
        
        /// TODO: LOGGING & EXCEPTION HANDLING
        commitExc.printStackTrace();
      }
    }
  }

  /**
   * element data objects that are allowed to be forms
   */
  private static ArrayList formElements;
  
  /**
   * This block runs before formElements is declared further down and before the singleton exists.
   * formElements therefore starts null, and registerFormElementId creates the list lazily on first
   * use.
   */
  static 
  {
    // support out of box standard form tags as well as common frameworks' usage
    registerFormElementId(HtmlMetadataKeys.FORM_EL);
    registerFormElementId(MetadataUtils.getElementMetadataKey("http://struts.apache.org/tags-html", "form"));

    // support for really old frameworks' usage
    registerFormElementId(MetadataUtils.getElementMetadataKey("http://jakarta.apache.org/struts/tags-html", "form"));    
  }

  /**
   * registerFormElementId - method allows consumers of this IDE controller to support other tag lib's
   * as they would like
   * @param formElId string id that is registered for the forms tag lib. This will be treated like the form el
   */
  public static void registerFormElementId(final Object formElId) 
  {
    // The list is created lazily because registration can run from the static block before the
    // field would otherwise be assigned. Duplicate registrations are not filtered out.
    if(formElements == null) 
    {
      formElements = new ArrayList();
    }
    
    formElements.add(formElId);
  }

  /**
   * findFormDomNode method finds the form element for which the selection lies
   * @param selection active selection
   * @return form DOM node
   */
  private static org.w3c.dom.Element findFormDomNode(final Selection selection) 
  {
    // The result is non-null only when every node of the selection lies inside one form. The form
    // is taken as the nearest registered form ancestor, or the node itself, of the first node. Any
    // later node outside that form makes the result null. An empty selection also gives null.
    org.w3c.dom.Element formNode = null;

    if ( formElements != null )
    {
      Object[] forms = formElements.toArray();

      XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection(selection);
      List<Node> nodes = Collections.emptyList();

      // Explicit selected nodes take precedence. A bare caret falls back to its container node,
      // and otherwise the raw selected nodes list is used.
      if (selState.nodes != null)
      {
        nodes = selState.nodes;
      }
      else if (selState.cursor != null)
      {
        nodes = Collections.singletonList(selState.cursor.getContainerNode());
      }
      else
      {
        nodes = selection.getSelectedNodesList();
      }

      Iterator<Node> it = nodes.iterator();

      while (it.hasNext())
      {
        Node node = it.next();

        if (formNode == null)
        {
          formNode = XmlDomUtils.getAncestorOrNode(node, forms);
          if (formNode == null)
          {
            // The first node has no enclosing form, so the whole selection counts as outside a
            // form and formNode stays null.
            break; // one or more nodes aren't within form elements
          }

        }
        else if (!DomUtils.isDescendant(node, formNode))
        {
          formNode = null;
          break; // one or more nodes aren't within the form
        }
      }
    }

    return formNode;
  }
  
  /**
   * buildMenu method builds context sub menu for the form (if needed)
   * @param  mgr menu manager context object
   * @param forCtxtMenu indicates if the menu will be shown in the editor context menu or not
   * @returns JMenu form menu reference
   */
  public static synchronized JMenu buildMenu(final MenuManager mgr, final boolean forCtxtMenu) 
  {
    // The context menu and the dynamic menu are separate Swing trees, because one JMenu cannot
    // have two parents. Each is built once and cached in its own static field.
    if(forCtxtMenu)
    {
      _buildContextMenu(mgr);
      return _sContextFormSubMenu;
    }
    else
    {
      _buildDynamicMenu(mgr);
      return _sDynamicFormSubMenu;
    }
  }
  
  /**
   * _buildContextMenu method builds the context sub menu for the form (if needed)
   * 
   * @param  mgr menu manager context object
   */
  private static synchronized void _buildContextMenu(final MenuManager mgr) 
  {
    if (_sContextFormSubMenu == null) 
    {
      _sContextFormSubMenu = 
        mgr.createSubMenu(HtmlArb.getString(104),
                          Integer.valueOf(HtmlArb.getMnemonic(105)),
                          MAIN_SUBMENU_SECTION);

      _sContextFormSubMenu.setAction(FormAction);

      mgr.add(mgr.createMenuItem(FormSelectAction, SELECT_FORM_WEIGHT), 
              _sContextFormSubMenu, MAIN_SUBMENU_SECTION);

      mgr.add(mgr.createMenuItem(FormRemoveAction, REMOVE_FORM_WEIGHT), 
                                 _sContextFormSubMenu, MAIN_SUBMENU_SECTION);

      // since action and menu item differ to be used by context menu vs 
      // dynamic menu, we have to do some work.
      _sContextFormMethodSubMenu= 
        mgr.createSubMenu(HtmlArb.getString(110),
                          Integer.valueOf(HtmlArb.getMnemonic(111)));

      _sContextFormMethodSubMenu.setAction(FormMethodAction);

      ToggleMenuItem toggleMenu = new ToggleMenuItem(FormMethodPostAction);
      _sContextFormMethodSubMenu.add(toggleMenu);

      FormMethodPostAction.putValue("UserData", toggleMenu);
  
      toggleMenu = new ToggleMenuItem(FormMethodGetAction);
      _sContextFormMethodSubMenu.add(toggleMenu);

      FormMethodGetAction.putValue("UserData", toggleMenu);
  
      mgr.add(_sContextFormMethodSubMenu, 
              _sContextFormSubMenu, 
              METHOD_SUBMENU_SECTION);
    }
  
  }
  
  /**
   * _buildDynamicMenu method builds the "dynamic" sub menu for the form (if needed)
   * @param  mgr menu manager context object
   */
  private static synchronized void _buildDynamicMenu(final MenuManager mgr) 
  {
    if (_sDynamicFormSubMenu == null) 
    {
      // The weight of 100.0f places the dynamic Form menu apart from the context-menu section
      // weights defined above.
      _sDynamicFormSubMenu = 
        mgr.createSubMenu(HtmlArb.getString(104),
                          Integer.valueOf(HtmlArb.getMnemonic(105)),
                          100.0f);

      _sDynamicFormSubMenu.setAction(FormAction);

      mgr.add(mgr.createMenuItem(FormSelectAction, SELECT_FORM_WEIGHT), 
              _sDynamicFormSubMenu, MAIN_SUBMENU_SECTION);

      mgr.add(mgr.createMenuItem(FormRemoveAction, REMOVE_FORM_WEIGHT), 
                                 _sDynamicFormSubMenu, MAIN_SUBMENU_SECTION);

      _sDynamicFormMethodSubMenu = 
        mgr.createSubMenu(HtmlArb.getString(110),
                          Integer.valueOf(HtmlArb.getMnemonic(111)));

      _sDynamicFormMethodSubMenu.setAction(FormMethodAction);
  
      ToggleMenuItem toggleMenu = new ToggleMenuItem(FormMethodPostAction);
      _sDynamicFormMethodSubMenu.add(toggleMenu);

      FormMethodPostAction.putValue("toggleItem", toggleMenu);
      
  
      toggleMenu = new ToggleMenuItem(FormMethodGetAction);
      _sDynamicFormMethodSubMenu.add(toggleMenu);

      FormMethodGetAction.putValue("toggleItem", toggleMenu);
  
      // submenu integration
      _sDynamicFormSubMenu.add(_sDynamicFormMethodSubMenu);
  
      mgr.add(_sDynamicFormMethodSubMenu, 
              _sDynamicFormSubMenu, 
              METHOD_SUBMENU_SECTION);
    }
  
  }

  /**
   * FormIdeController constructor
   * Private constructor to enforce singleton pattern
   */
  private FormIdeController()
  {
  }

  /**
   * Form Controller singleton instance
   */
  private static final FormIdeController _sFormIdeController = new FormIdeController();

  /**
   * submenu containing form specific items (context menu)
   */
  private static JMenu _sContextFormSubMenu;
  
  /**
   * submenu containing form method items
   */
  private static JMenu _sContextFormMethodSubMenu;
  
  /**
   * submenu containing form specific items (dynamic menu)
   */
  private static JMenu _sDynamicFormSubMenu;
  
  /**
   * submenu containing form method items
   */
  private static JMenu _sDynamicFormMethodSubMenu;
 
  static {
    // Every action routes its update and handleEvent calls to the singleton. This block must run
    // after _sFormIdeController is initialized, and static initializers run in textual order, so
    // it has to stay below that field.
    FormAction.addController(_sFormIdeController);
    FormSelectAction.addController(_sFormIdeController);
    FormRemoveAction.addController(_sFormIdeController);
    FormMethodAction.addController(_sFormIdeController);
    FormMethodPostAction.addController(_sFormIdeController);
    FormMethodGetAction.addController(_sFormIdeController);

  }
}
