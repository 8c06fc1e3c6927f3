/*
 * Builds the dynamic-UI context-menu actions for a node in the layout editor, and carries them out
 * when one is chosen. getContextualActions joins three groups in a fixed order: switch to a
 * sibling state, insert or surround, and disclose. _setupAction tags each action with a verb, the
 * target key and a weak reference to the target node, and registers this object as its controller.
 * handleEvent reads those values back from the action and dispatches to the matching helper, which
 * edits the model in a transaction or sets design-time attributes on the layout view.
 */
package oracle.jdevimpl.webapp.common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.gui.jdev.selection.XmlSelectionElement;
import oracle.bali.xml.metadata.DerivedXmlKey;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.util.ContextualActionProvider;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuConstants;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.metadata.MetadataItemNames;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.resource.VisualEditorArb;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SelectStateContextualActionProvider 
  implements ContextualActionProvider, Controller
{ 

  /**
   * Concatenates the switch, modify and disclose groups in that order, so switch entries come
   * first in the merged list. Each helper returns the shared Collections.EMPTY_LIST when it has
   * nothing, and those are skipped. The caller gets EMPTY_LIST rather than a new empty list when
   * all three are empty.
   */
  @SuppressWarnings("unchecked")
  public List getContextualActions(XmlContext context,
                                   XmlKey focusKey,
                                   Node focusNode)
  {    
    List all = new ArrayList();
    
    List list = _switchStateList(context, focusKey, focusNode);
    if (list != null && list != Collections.EMPTY_LIST)
      all.addAll(list);      

    list = _modStateList(context, focusKey, focusNode);
    if (list != null && list != Collections.EMPTY_LIST)
      all.addAll(list);

    list = _discloseStateList(context, focusKey, focusNode);
    if (list != null && list != Collections.EMPTY_LIST)
      all.addAll(list);

    if(!all.isEmpty())
      return all;
    return Collections.EMPTY_LIST;
  }

  private List _discloseStateList(XmlContext context,
                                  XmlKey focusKey,
                                  Node focusNode)
  {
    WebAppMetadataResolver resolver;
    resolver = 
      (WebAppMetadataResolver)context.getActiveAbstractModel().getXmlMetadataResolver();
    MetadataEvaluator eval = resolver.getMetadataEvaluator();
    // The passed-in key is replaced by the node's own key, so the metadata lookups below always
    // use the focus node's key.
    focusKey = resolver.getNodeXmlKey(focusNode);
    Boolean v = (Boolean)eval.getMetadataItem(focusKey,
                                              MetadataItemNames.DYNAMICUI_ENABLED, 
                                              focusNode);
    if (v != null && v)
    {
      // Disclosure is only offered when there is no dynamic UI child type.
      QualifiedName chqn = resolver.getDynamicUIChildType(focusNode, focusKey);
      String attr = (String)eval.getMetadataItem(focusKey,
                                                 MetadataItemNames.DYNAMICUI_ACTION_NODE_ATTR_NAME, 
                                                 focusNode);
      // Both conditions are needed: a missing action attribute name leaves nothing to toggle, and
      // a non-null child type means the node uses switching instead.
      if (attr != null && chqn == null)
      {
        LayoutXmlView lView = null;
        if (context.getActiveView() instanceof LayoutXmlView)
          lView = (LayoutXmlView)context.getActiveView();
        else
          lView = (LayoutXmlView)context.getView(WebAppEditor.WEBAPP_LAYOUT_EDITOR);

        if (lView != null)
        {
          // A design-time value takes precedence over the source. The source attribute is read
          // only when no design-time value exists, so a design-time "false" hides a source "true".
          String val = lView.getDesignTimeAttrValue(focusNode, attr);
          boolean checkSrc = (val==null);
          boolean disclosed = (val != null && "true".equals(val));
          if(!disclosed && checkSrc)
          {
            // The node is cast to Element here, so the disclose path expects an element focus
            // node.
            val = ((Element)focusNode).getAttribute(attr);
            disclosed = (val != null && "true".equals(val)); 
          }
          String lbl = null;
          // The label reflects the current state, and the action below stores the opposite state,
          // so choosing it toggles disclosure.
          if (disclosed)
          {
            String disclosedLabel = VisualArb.getString(161);
            lbl = disclosedLabel + " " + resolver.getShortDisplayName(focusKey);
          }
          else
          {
            String undisclosedLabel = VisualArb.getString(162);
            lbl = undisclosedLabel + " " + resolver.getShortDisplayName(focusKey);
          }
          IdeAction action = 
            IdeAction.get(Ide.findOrCreateCmdID(DYNAMICUI_DISCLOSE_CMD), lbl, (Integer)null);
          if (action != null)
          {
            _setupAction(action, focusNode, focusKey, lbl, "disclose", resolver);
            // Stored as the target state: disclosed=true stores false, and discloseNode then
            // writes "false".
            action.putValueDirectly("dynamicui.disclose", !disclosed);
            action.putValueDirectly("menu-section-id", 
                                    MenuConstants.decrement(MenuConstants.SECTION_DYNAMIC_CTXT_MENU));
            return (Collections.singletonList(action));      
          }
        }
      }
    }
    return Collections.EMPTY_LIST;
  }

  private List _modStateList(XmlContext context,
                             XmlKey focusKey,
                             Node focusNode)
  {
    // Child insertion needs a DomPosition inside the focus node, so only elements are handled
    // here.
    if (((Node)focusNode).getNodeType() != Node.ELEMENT_NODE)
      return Collections.EMPTY_LIST;
    
    WebAppMetadataResolver resolver;
    resolver = 
      (WebAppMetadataResolver)context.getActiveAbstractModel().getXmlMetadataResolver();
    // Offset 0 of the focus node is the point every candidate child is checked against, and
    // insertNode inserts at the same kind of position.
    DomPosition pos = DomPositionFactory.createDomPosition(focusNode, 0);
    List<Action> actions = new ArrayList<Action>();
    
    Collection<XmlKey> alch = resolver.getPreferredChildrenXmlKeys(focusNode);
    // Preferred child keys are used when present; the full allowable set is only a fallback.
    if (alch == null || alch.isEmpty())
    {
      alch = resolver.getAllowableChildrenKeys(focusNode);
    }
    if (alch != null && !alch.isEmpty())
    {
      // The counter gives each insert action a distinct command id. It is only incremented in the
      // second loop, so ids follow the filtered list: dynamicui.insert.cmd0, dynamicui.insert.cmd1
      // and so on.
      int i = 0;
      Collection<XmlKey> validAllowableChildren = new LinkedList<XmlKey>();
      for(XmlKey alc : alch)
      {
        XmlKey keyToUse = alc;
        // A derived key is replaced by a plain element key with the same qualified name. The
        // palette and insertion checks, and later the inserted key, use that plain key.
        if (keyToUse instanceof DerivedXmlKey)
          keyToUse = ImmutableXmlKey.createElementKey(alc.getElementQName());          
        if(!resolver.isXmlKeyCreatableInPalette(keyToUse))
          continue;
        if (!resolver.isValidInsertion(pos, Collections.singletonList(keyToUse)))
          continue;
        validAllowableChildren.add(keyToUse);
      }
      String menuPrefix = VisualArb.getString(163);
      // At five or more valid children the entries go into a submenu named by the prefix and show
      // bare names. With four or fewer they stay flat, each labelled "prefix -> name".
      boolean createSubmenu = validAllowableChildren.size() >= 5;
      for (XmlKey keyToUse : validAllowableChildren)
      {      
        String cmdname = DYNAMICUI_INSERT_CMD + i++;              
        String lbl = resolver.getShortDisplayName(keyToUse);
        if (!createSubmenu)
          lbl = menuPrefix + " -> " + lbl;
        IdeAction action = IdeAction.get(Ide.findOrCreateCmdID(cmdname), lbl, (Integer)null);
        if (action != null)
        {
          _setupAction(action, focusNode, keyToUse, lbl, "insert", resolver);
          action.putValueDirectly("menu-section-id", 
                                  MenuConstants.decrement(MenuConstants.SECTION_DYNAMIC_CTXT_MENU));
          actions.add(action);
          // This must follow _setupAction, which resets context-actions-submenu to null and would
          // otherwise drop the submenu.
          if (createSubmenu)
            action.putValueDirectly("context-actions-submenu", 
                                    menuPrefix);
        }
      }
    }

    // A sibling insert, when allowed, is listed after the child inserts and before the surround
    // entries.
    IdeAction ins = _getInsertSiblingAction(focusNode, focusKey, resolver);
    if (ins != null)
      actions.add(ins);
    
    alch = resolver.getSurroundWithParentKeys(focusNode, focusKey);
    if (alch != null && !alch.isEmpty())
    {
      int i = 0;
      for(XmlKey alc : alch)
      {
        if(!resolver.isXmlKeyCreatableInPalette(alc))
          continue;

        // Recomputed on each pass, but the value depends only on the focus node's parent.
        XmlKey pkey = 
          (focusNode.getParentNode() != null) ? resolver.getNodeXmlKey(focusNode.getParentNode()) : null;
        // Reaching the key the parent already has stops the loop with break. Candidates after it
        // are not listed, while those before it have already been added.
        if(pkey != null && pkey.equals(alc))
          break;  
          
        // The suffix is appended straight to the command name with no separator, and it counts
        // only the entries actually created.
        String cmdname = DYNAMICUI_SURROUND_CMD + i++;              
        String lbl = VisualArb.getString(164) + " " + resolver.getShortDisplayName(alc);
        IdeAction action = IdeAction.get(Ide.findOrCreateCmdID(cmdname), lbl, (Integer)null);
        if (action != null)
        {
          _setupAction(action, focusNode, alc, lbl, "surround", resolver);
          action.putValueDirectly("menu-section-id", 
                                  MenuConstants.decrement(MenuConstants.SECTION_DYNAMIC_CTXT_MENU));
          actions.add(action);
        }
      }
    }

    if(!actions.isEmpty())
      return actions;
    return Collections.EMPTY_LIST;
  }

  /**
   * Returns null when there is no parent, when the focus is not an element, when the focus key is
   * not valid under the parent's key, or when allowInsertAsSibling is not true. It can also return
   * null if IdeAction.get does.
   */
  private IdeAction _getInsertSiblingAction(Node focusNode,
                                            XmlKey focusKey,
                                            WebAppMetadataResolver resolver)
  {
    if (focusNode.getParentNode() == null)    
      return null;
    // Callers may pass a null key; it is then taken from the node.
    if (focusKey == null)
      focusKey = resolver.getNodeXmlKey(focusNode);

    if (focusNode.getNodeType() == Node.ELEMENT_NODE &&
      resolver.isValidInsertion(resolver.getNodeXmlKey(focusNode.getParentNode()), focusKey))      
    {
      MetadataEvaluator eval = resolver.getMetadataEvaluator();
      Boolean allow = (Boolean)eval.getMetadataItem(focusKey, 
        QualifiedName.getQualifiedName("http://xmlns.oracle.com/bali/xml/metadata/jdev/webapp",
          "allowInsertAsSibling"), focusNode);
      if (allow != null && allow)
      {
        String lbl = VisualArb.getString(165) + " " + resolver.getShortDisplayName(focusKey);
        IdeAction action = IdeAction.get(Ide.findOrCreateCmdID(DYNAMICUI_INSERT_CMD), 
          lbl, (Integer)null);
        if (action != null)
        {
          // The target node is the parent, so insertNode inserts a new element of the focus key at
          // offset 0 of the parent.
          _setupAction(action, focusNode.getParentNode(), focusKey, lbl, "insert", resolver);
          action.putValueDirectly("menu-section-id", 
                                  MenuConstants.decrement(MenuConstants.SECTION_DYNAMIC_CTXT_MENU));
        }
        // Returned even when the action is null, which the caller treats the same as no action.
        return action;
      }
    }
    return null;
  }

  /**
   * Every dynamic-UI action goes through here, so the keys handleEvent and its helpers read are
   * all set in one place. The node is held only weakly, so a stored action does not keep a DOM
   * node alive. Later reads can therefore get null from the reference.
   */
  private void _setupAction(IdeAction ideAction,
                            Node focusNode, XmlKey focusKey, 
                            String lbl, String action, 
                            WebAppMetadataResolver resolver)
  {
    ideAction.putValue(Action.NAME, lbl);
    Icon smallIcon = (focusKey != null)? resolver.getSmallIcon((XmlKey)focusKey) : null;
    if (smallIcon != null)
      ideAction.putValue (Action.SMALL_ICON, smallIcon);
    if (focusKey != null)
      ideAction.putValueDirectly("dynamicui.nodekey", focusKey);
    if (focusNode != null)
      ideAction.putValueDirectly("dynamicui.node", new WeakReference<Node>(focusNode));
    ideAction.putValueDirectly("dynamicui.action", action);
    // Registering this object as controller is what routes the chosen action back to handleEvent.
    ideAction.addController(this);
    ideAction.putValueDirectly("show-in-context-menu", Boolean.FALSE);
    ideAction.putValueDirectly("show-in-pi", Boolean.FALSE);
    // Clears any submenu left from an earlier use of the action. Callers that want a submenu must
    // set it after this call.
    ideAction.putValueDirectly("context-actions-submenu", null);
  }

  /**
   * Walks up from the focus node to the nearest node with dynamic UI enabled. It offers one
   * "switch" action for each of that node's children of the configured child type. Only the child
   * on the path from the focus node is left out.
   */
  private List _switchStateList(XmlContext context,
                                XmlKey focusKey,
                                Node focusNode)
  {
    WebAppMetadataResolver resolver;
    resolver = 
      (WebAppMetadataResolver)context.getActiveAbstractModel().getXmlMetadataResolver();
    MetadataEvaluator eval = resolver.getMetadataEvaluator();

    Node nodeToSearch = null;
    Node currentChild = null;

    LayoutXmlView lView = null;
    if (context.getActiveView() instanceof LayoutXmlView)
      lView = (LayoutXmlView)context.getActiveView();
    else
      lView = (LayoutXmlView)context.getView(WebAppEditor.WEBAPP_LAYOUT_EDITOR);

    if (lView == null)
      return Collections.EMPTY_LIST;
      
    // The layout view's traversal supplies parents, so the walk follows the view's notion of the
    // tree.
    TreeTraversal traversal = lView.getTreeTraversal();
    for (;
         (focusNode) != null;
         focusNode = traversal.getParentNode(focusNode))
    {
      // When the loop ends by break, focusKey belongs to nodeToSearch. currentChild stays null if
      // the focus node itself is enabled, and then no child is excluded.
      focusKey = resolver.getNodeXmlKey(focusNode);
      Boolean v = (Boolean)eval.getMetadataItem(focusKey,
                                                MetadataItemNames.DYNAMICUI_ENABLED, 
                                                focusNode);
      if (v != null && v)
      {
        nodeToSearch = focusNode;
        break;
      }
      currentChild = focusNode;
    }
    if (nodeToSearch != null)
    {
      QualifiedName chqn = resolver.getDynamicUIChildType(nodeToSearch, focusKey);
      if (chqn != null)
      {
        List<Node> chs = new ArrayList<Node>();
        for (Node ch = nodeToSearch.getFirstChild(); 
             ch != null; 
             ch = ch.getNextSibling())
        {
          if (ch != currentChild)
          {
            String localName = ch.getLocalName();
            // A null or empty local name, as DOM nodes without a namespace-aware name such as text
            // nodes have, is skipped before any qualified name is built.
            if (localName == null || localName.equals(""))
            {
              continue;
            }
            QualifiedName qn = QualifiedName.getQualifiedName(ch.getNamespaceURI(), ch.getLocalName());
            if (qn.equals(chqn))
              chs.add(ch);
          }  
        }

        if (chs.size() > 0)
        {
          List<IdeAction> actions = new ArrayList<IdeAction>();   
          String lblprop = (String)eval.getMetadataItem(
                                                focusKey,
                                                QualifiedName.getQualifiedName(
                                                  "http://xmlns.oracle.com/bali/xml/metadata/jdev/webapp",
                                                  "dynamicUIListing_NodeLabelAttributeName"), 
                                                nodeToSearch);
          int i = 0;
          for (Node ch : chs)
          {
            String cmdname = DYNAMICUI_SELECTSTATE_CMD + i++;              
            String lbl = null;
            if (lblprop != null)
            {
              lbl = ((Element)ch).getAttribute(lblprop);    
              // Empty values are rejected, and so are values containing "#{", which are
              // expressions rather than literal text. An absent attribute reads as "" from
              // getAttribute and also falls back.
              if (lbl != null && (lbl.length() == 0 || lbl.indexOf("#{") != -1))
                lbl = null;
            }
            
            if (lbl == null)
            {
              // i has already been incremented, so fallback labels start at 1: three unlabelled
              // "item" children become item1, item2 and item3.
              lbl = ch.getLocalName() + i;
            }
            lbl = VisualEditorArb.format(7, lbl);
            IdeAction action = 
              IdeAction.get(Ide.findOrCreateCmdID(cmdname), lbl, (Integer)null);
            if (action != null)
            {
              // A null key leaves out the icon and the dynamicui.nodekey entry; switching needs
              // only the node.
              _setupAction(action, ch, null, lbl, "switch", resolver);
              action.putValueDirectly("menu-section-id", 
                                      MenuConstants.decrement(MenuConstants.SECTION_DYNAMIC_CTXT_MENU));
              actions.add(action);
            }
          }
          if(!actions.isEmpty())
            return actions;
        }
      }
    }  
    return Collections.EMPTY_LIST;
  }


  /**
   * Acts only when the context's element wraps an XmlSelectionElement and the active XML view is a
   * LayoutXmlView. Otherwise, and for an unknown verb, it returns false. The verb is the
   * dynamicui.action string stored by _setupAction.
   */
  public boolean handleEvent(IdeAction action, Context context)
  {
    oracle.ide.model.Element element = context.getElement();
    if ((element == null) || (element.getData() == null))
      return false;
       
    if (!(element.getData() instanceof XmlSelectionElement))
      return false;

    JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);
    if (xmlContext == null || xmlContext.getActiveView() == null)
      return false;
          
    if(xmlContext.getActiveView() instanceof LayoutXmlView)
    {
      LayoutXmlView xmlView = (LayoutXmlView)xmlContext.getActiveView();
      String act = (String)action.getValue("dynamicui.action");
      if("switch".equals(act))
        return switchAction(action, xmlView);
      
      else if("insert".equals(act))
        return insertAction(action, xmlView);
      
      else if("disclose".equals(act))
        return discloseAction(action, xmlView);
      
      else if("surround".equals(act))
        return surroundAction(action, xmlView);
      
      else
        return false;
    }
    else
    {
      return false;
    }     
  }

  /**
   * Wraps the current selection of the base model in a new element of the stored key; the stored
   * node is not used. A commit failure rolls back, and the method returns true either way.
   */
  private boolean surroundAction(IdeAction action,
                                 LayoutXmlView layoutXmlView)
  {
    XmlKey key = (XmlKey)action.getValue("dynamicui.nodekey");
    try
    {
      layoutXmlView.startTransaction(VisualArb.getString(167) + " " + key.getLocalName());
      layoutXmlView.getBaseModel().surroundSelection(key);
      layoutXmlView.commitTransaction();
    }
    catch(XmlCommitException commitExc)
    {
      layoutXmlView.rollbackTransaction();
    }
    return true;
  }

  private boolean switchAction(IdeAction action,
                               LayoutXmlView view)
  {
    // The weak reference may now hold null if the node has been collected.
    Node n = ((WeakReference<Node>)action.getValue("dynamicui.node")).get();
    return selectNode(n, view);
  }

  private boolean insertAction(IdeAction action,
                               LayoutXmlView view)
  {
    return insertNode(((WeakReference<Node>)action.getValue("dynamicui.node")).get(),
                      (XmlKey)action.getValue("dynamicui.nodekey"),
                      view);
  }

  private boolean discloseAction(IdeAction action,
                                 LayoutXmlView view)
  {
    return discloseNode(((WeakReference<Node>)action.getValue("dynamicui.node")).get(),
                    (XmlKey)action.getValue("dynamicui.nodekey"),
                    (Boolean)action.getValue("dynamicui.disclose"),
                    view);
  }

  /**
   * Sets the node's design-time action attribute to "true" or "false" under a read lock, with no
   * model transaction. It returns false when the key has no action attribute name in metadata.
   * disclose must be non-null because equals is called on it.
   */
  public static boolean discloseNode(
    Node focusNode,
    XmlKey focusKey, 
    Boolean disclose, 
    LayoutXmlView view)
  {
    WebAppMetadataResolver resolver;
    resolver = 
      (WebAppMetadataResolver)view.getXmlMetadataResolver();
    MetadataEvaluator eval = resolver.getMetadataEvaluator();
    HashMap<Node, Map<String, String>> node2attr;
    node2attr = new HashMap<Node, Map<String, String>>();
    HashMap<String, String> attrs = new HashMap<String, String>(1);
    
    view.acquireReadLock();
    try
    {
      String attr = (String)eval.getMetadataItem(
        focusKey,
        MetadataItemNames.DYNAMICUI_ACTION_NODE_ATTR_NAME, 
        focusNode);
      if(attr == null)
        return false;
      if(disclose.equals(Boolean.TRUE))
      {
        attrs.put(attr, "true");
      }
      else
      {
        attrs.put(attr, "false");
      }
      node2attr.put(focusNode, attrs);
      _setDesignTimeAttr(view, node2attr);
    }
    finally
    {
      view.releaseReadLock();
    }
    return true;
  }
  
    /**
     * Always returns false and leaves the action's state unchanged.
     */
    public boolean update(IdeAction action, Context context)
    {
        return false;
    }

  /**
   * Copies the child's action attribute value onto the parent under the parent attribute name. A
   * child value "tab2" gives {parent: {parentAttrName: "tab2"}}. It returns null when the value is
   * empty or there is no parent, and selectNode then sets nothing.
   */
  private static Map<Node, Map<String, String>> _parentUpdatedMap(Node ch,
                                                                 String attrName,
                                                                 String parentAttrName)
  {
    HashMap<Node, Map<String, String>> rtnMap = null;
    Node parent = ch.getParentNode();
    String val = ((Element)ch).getAttribute(attrName);
    if (val != null && val.length() > 0 && parent != null)
    {
      rtnMap = new HashMap<Node, Map<String, String>>();
      HashMap<String, String> attrs = new HashMap<String, String>(1);
      attrs.put(parentAttrName, val);
      rtnMap.put(parent, attrs);
    }
    return rtnMap;
  }

  /**
   * Marks the chosen child "true". If exclusive, every other element sibling with the same
   * qualified name is marked "false". With siblings A, B and C sharing one name, selecting B gives
   * A=false, B=true, C=false. Without exclusivity only B is written.
   */
  private static Map<Node, Map<String, String>> _childrenUpdatedMap(Node ch,
                                                                   String attrName, 
                                                                   Boolean excl)
  {
    HashMap<Node, Map<String, String>> node2attr;
    node2attr = new HashMap<Node, Map<String, String>>();
    HashMap<String, String> attrs = new HashMap<String, String>(1);
    attrs.put(attrName, "true");
    node2attr.put(ch, attrs);
    if (excl != null && excl)
    {
      QualifiedName qn = QualifiedName.getQualifiedName(ch.getNamespaceURI(), ch.getLocalName());
      // ch must have a parent here; selectNode checks this before calling.
      for (Node child = ch.getParentNode().getFirstChild(); 
           child != null; 
           child = child.getNextSibling())
      {
        if (child != ch &&
            child.getNodeType() == Node.ELEMENT_NODE)
        {
          QualifiedName chqn = QualifiedName.getQualifiedName(child.getNamespaceURI(), 
                                                              child.getLocalName());              
          if (qn.equals(chqn))
          {
            attrs = new HashMap<String, String>(1);
            attrs.put(attrName, "false");
            node2attr.put(child, attrs);
          }
        }  
      }
    }
  
    return node2attr;
  }

  /**
   * Returns true whether the commit succeeds or is rolled back.
   */
  private static boolean insertNode(Node parent,
                                    XmlKey key,
                                    LayoutXmlView layoutXmlView)
  {
    try
    {
      // A commit failure rolls the transaction back, as in surroundAction.
      layoutXmlView.startTransaction(VisualArb.getString(168) + " " + key.getLocalName());
      DomPosition pos = DomPositionFactory.createDomPosition(parent, 0);
      layoutXmlView.insertXmlKey(key, pos);
      layoutXmlView.commitTransaction();
    }
    catch(XmlCommitException commitExc)
    {
      layoutXmlView.rollbackTransaction();
    }
    return true;    
  } 

  /**
   * Same as the three-argument form with updateSelection set to true.
   */
  public static boolean selectNode(Node ch, LayoutXmlView layoutView)
  {
    return selectNode(ch, layoutView, true);
  }

  /**
   * Runs in two phases: the parent's key and action attribute name are read under a read lock, and
   * the attributes are then written in a transaction. It returns false only for a node with no
   * parent or a parent with no action attribute name. Otherwise it returns true, even after a
   * rollback.
   */
  public static boolean selectNode(Node ch, LayoutXmlView layoutView, boolean updateSelection)
  {
    WebAppMetadataResolver resolver;
    resolver = 
      (WebAppMetadataResolver)layoutView.getXmlMetadataResolver();
    MetadataEvaluator eval = resolver.getMetadataEvaluator();
    Node parent = ch.getParentNode();
    if (parent == null)
      return false;
    XmlKey key = null;
    String attr = null;
    
    try
    {
      layoutView.acquireReadLock();
      key = resolver.getNodeXmlKey(parent);
      attr = (String)eval.getMetadataItem(
       key,
       MetadataItemNames.DYNAMICUI_ACTION_NODE_ATTR_NAME, 
       parent);
      if (attr == null)
        return false;
    }
    finally
    {
      layoutView.releaseReadLock();
    }
    // failed is cleared only after a successful commit, so the finally block also rolls back when
    // any exception leaves the try block.
    boolean failed = true;
    layoutView.startTransaction(new TransactionOptions("Select node", true));
    try
    {
      String parentAttr = (String)eval.getMetadataItem(
       key,
       MetadataItemNames.DYNAMICUI_ACTION_PARENTNODE_ATTR_NAME, 
       parent);
      Map<Node, Map<String, String>> node2attr = null;

      // A parent attribute name means the choice is recorded on the parent alone; otherwise it is
      // recorded as flags on the children.
      if (parentAttr != null)
      {
        node2attr = _parentUpdatedMap(ch, attr, parentAttr);
      }
      else
      {
        Boolean excl = (Boolean)eval.getMetadataItem(
          key,
          QualifiedName.getQualifiedName(
            "http://xmlns.oracle.com/bali/xml/metadata/jdev/webapp",
            "dynamicUIAction_NodeAttributeExclusive"),
           parent);
        node2attr = _childrenUpdatedMap(ch, attr, excl);         
      }
      // A null map writes no attributes and leaves the selection as it was, but the empty
      // transaction is still committed.
      if (node2attr != null)      
      {
        _setDesignTimeAttr(layoutView, node2attr);
        if (updateSelection)        
          XmlDomUtils.setSelection(layoutView, ch);      
      }
      layoutView.commitTransaction();
      failed = false;
    }
    catch(XmlCommitException commitExc)
    {
      failed = true;
    }
    finally
    {
      if(failed)
        layoutView.rollbackTransaction();
    }
    return true;    
  }

  private static void _setDesignTimeAttr(LayoutXmlView layoutView,
                                         Map<Node, Map<String,String>> attr)
  {
    layoutView.setDesignTimeAttrs(attr);
  }
                                                       
  /**
   * This prefix ends in a dot and gets a counter appended, giving ids such as
   * dynamicui.selectstate.cmd.0.
   */
  private static final String DYNAMICUI_SELECTSTATE_CMD = 
    "dynamicui.selectstate.cmd.";

  /**
   * Used bare by the sibling insert and with a counter appended directly by the child inserts, so
   * the two never share a command id.
   */
  private static final String DYNAMICUI_INSERT_CMD = 
    "dynamicui.insert.cmd";

  private static final String DYNAMICUI_SURROUND_CMD = 
    "dynamicui.surround.cmd";
  
  private static final String DYNAMICUI_DISCLOSE_CMD = 
    "dynamicui.disclose.cmd";  

  
}
