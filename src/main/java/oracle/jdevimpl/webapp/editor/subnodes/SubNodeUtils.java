/*
 * Static helpers for the layout view's sub-node editing: switching the view between the whole
 * document and one node, recording that switch as a navigation point, and building a submenu of
 * candidate sub nodes. updateMenu scans the view's tree with a filter and stores weak node
 * references in a SubNodeEditActions attached to the action. The SubMenuListerner added by
 * createSubmenu fills the menu from it the first time the menu is selected.
 * getcontainerEditingStatus separately reports which sides of a node's rendered box, or of its
 * first not fully visible child, are clipped.
 */
package oracle.jdevimpl.webapp.editor.subnodes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.metadata.XmlKey;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuManager;
import oracle.ide.navigation.NavigationManager;
import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

public final class SubNodeUtils
{

  /**
   * Returns true only when the view's SubNodeInfo was actually replaced. The document itself maps
   * to a null SubNodeInfo (main root); a null node maps to SubNodeInfo(null, false); any other
   * node is marked as zoom-in when the metadata resolver treats it as a potential display root.
   */
  static boolean navigateTo(final Node nodeToShow, final LayoutXmlView lview)
  {
    lview.acquireReadLock();
    try
    {
      SubNodeInfo currentSubNode = lview.getSubNodeInfo();
      SubNodeInfo newSubNode = null;

      if (nodeToShow != null)
      {
        if ( nodeToShow == lview.getDocument() )
        {
          newSubNode = null; //true main root
        }
        else
        {
          final boolean isZoomIn = (lview.getWebAppMetadataResolver().isPotentialDisplayRoot(nodeToShow));
          
          newSubNode = new SubNodeInfo(nodeToShow, isZoomIn);
        }
      }
      else
      {
        newSubNode = new SubNodeInfo(null, false);
      }
      
      // Comparing first avoids resetting the view, and avoids reporting a change, when the same
      // sub-node state is chosen again.
      if ( ModelUtil.areDifferent(newSubNode, currentSubNode) )
      {
        lview.setSubNodeInfo(newSubNode);
        return true;
      }
  
      return false;
  
      
    }
    finally
    {
      lview.releaseReadLock();
    }  
  }
  

  
  static void showContent(final Node nodeToShow, final LayoutXmlView lview)
  {
    // A navigation point is pushed only on a real change, so showing the same node twice adds one
    // history entry.
    final boolean changed = navigateTo(nodeToShow, lview);
    
    if (changed)
    {
      final SubNodeNavigationPoint navPoint = new SubNodeNavigationPoint(lview.getWebAppContext(), nodeToShow);
      
      try
      {
        // Failures from the navigation manager are swallowed; the view has already been switched
        // at this point.
        NavigationManager.getNavigationManager().navigateTo(navPoint, false);
      }
      catch (Exception ignored)
      {
      }
    }
  }

  /**
   * Action property under which updateMenu stores the SubNodeEditActions that the menu listener
   * later reads.
   */
  static final String SUBNODE_EDIT_ACTIONS = "ve.edit.subnode.actions";
  

  /**
   * The menu carries the action itself, which is how the listener finds the stored
   * SubNodeEditActions on each selection.
   */
  static JMenu createSubmenu(MenuManager mgr, IdeAction action)
  {
    final String name = (String)action.getValue("Name");
    final Integer mnemonic = (Integer)action.getValue("MnemonicKey");
    final JMenu subNodeEditingSubMenu = 
                mgr.createSubMenu(name, mnemonic, action.getMenuWeight());
    subNodeEditingSubMenu.setAction(action);
    subNodeEditingSubMenu.addMenuListener(new SubMenuListerner(subNodeEditingSubMenu));
    
    return subNodeEditingSubMenu;
  }
  
  /**
   * Needs a LayoutViewNodeFilter under "ve.edit.subnode.filter", else returns false and changes
   * nothing. Returns true and installs a fresh, unpopulated SubNodeEditActions when at least one
   * node is accepted; otherwise clears the stored actions so the listener has nothing to populate.
   */
  static boolean updateMenu( final LayoutXmlView lView, final IdeAction subMenuAction)
  {
    final LayoutViewNodeFilter subNodeFilter = (LayoutViewNodeFilter )
                                                                 subMenuAction.getValue("ve.edit.subnode.filter");
    if (subNodeFilter == null)
      return false;
    
    final boolean setRoot = Boolean.TRUE.equals(subMenuAction.getValue("ve.edit.subnode.setroot"));
    
    final List<WeakReference<Node>> nodes = new ArrayList<WeakReference<Node>>();

    lView.acquireReadLock();
    // The filter sees the view only for the duration of the scan and is detached in the finally
    // block, so it holds no view between calls.
    subNodeFilter.setView(lView);
    try
    {
      final TreeTraversal traversal = lView.getTreeTraversal();

      for (Node node : traversal.allNodes(lView.getDocument().getDocumentElement()))
      {
        if (subNodeFilter.acceptNode(node) == NodeFilter.FILTER_ACCEPT)
        {
          // Weak references keep the menu data from holding document nodes alive after edits
          // remove them.
          nodes.add(new WeakReference<Node>(node));
        }
      }
    }
    finally
    {
      subNodeFilter.setView(null);
      lView.releaseReadLock();
    }
    
    if (!nodes.isEmpty())
    {
      // A new instance each time means the next menu opening rebuilds the items instead of reusing
      // stale ones.
      final SubNodeUtils.SubNodeEditActions snActions = 
        new SubNodeUtils.SubNodeEditActions(lView.getViewContext(), nodes, setRoot);
      subMenuAction.putValue(SUBNODE_EDIT_ACTIONS, snActions);
      //enable menu...
      final JMenu menu = (JMenu)subMenuAction.getValue("show-hide-submenu-component");
      if (menu != null)
      {
        menu.setEnabled(true);
      }

      
      return true;
    }
    
    subMenuAction.putValue(SUBNODE_EDIT_ACTIONS, null);
    
    return false;
  }
  
  /**
   * Same scan as updateMenu, but returns the accepted nodes instead of storing them on an action.
   */
  static List<WeakReference<Node>> getSubNodeList(final LayoutXmlView lView, 
                                                  final LayoutViewNodeFilter subNodeFilter)
  {
    final List<WeakReference<Node>> nodes = new ArrayList<WeakReference<Node>>();

    lView.acquireReadLock();
    subNodeFilter.setView(lView);
    try
    {
      final TreeTraversal traversal = lView.getTreeTraversal();

      for (Node node : traversal.allNodes(lView.getDocument().getDocumentElement()))
      {
        if (subNodeFilter.acceptNode(node) == NodeFilter.FILTER_ACCEPT)
        {
          nodes.add(new WeakReference<Node>(node));
        }
      }
    }
    finally
    {
      subNodeFilter.setView(null);
      lView.releaseReadLock();
    }

    return nodes;
}


  
  private static class SubMenuListerner implements MenuListener
  {
    private final JMenu subMenu;

    public SubMenuListerner(final JMenu subMenu)
    {
      this.subMenu = subMenu;
    }

    public void menuDeselected(MenuEvent e)
    {
    }

    public void menuCanceled(MenuEvent e)
    {
    }

    public void menuSelected(MenuEvent e)
    {
      if (subMenu.getAction() != null)
      {
        final SubNodeEditActions actions = (SubNodeEditActions)subMenu.getAction().getValue(SUBNODE_EDIT_ACTIONS);
        if (actions != null)
        {
          actions.populate(subMenu);
        }
      }
    }
  }

  /**
   * Menu data built by updateMenu and consumed once by populate; both the view context and the
   * nodes are weakly held.
   */
  private static class SubNodeEditActions
  {
    private List<WeakReference<Node>> _nodeRefs;
    private WeakReference<LayoutXmlViewContext> _xmlContextRef;
    /**
     * Once set, populate does nothing, and _nodeRefs is emptied at the same time, so the instance
     * cannot be reused.
     */
    private boolean _populated;
    private boolean _setRoot;

    public SubNodeEditActions(final LayoutXmlViewContext xmlContext, final List<WeakReference<Node>> nodes,
                              boolean setRoot)
    {
      this._xmlContextRef = new WeakReference<LayoutXmlViewContext>(xmlContext);
      this._nodeRefs = nodes;
      this._setRoot = setRoot;
   }

    /**
     * If the view context has been collected, the menu is left empty and _populated stays false,
     * because the return comes before the try block.
     */
    private void populate(final JMenu subMenu)
    {
      if (_populated)
        return;

      subMenu.removeAll();
      final LayoutXmlViewContext xmlContext = _xmlContextRef.get();
      if (xmlContext == null)
        return;

      xmlContext.getXmlView().acquireReadLock();
      try
      {
        ONode shownNode = null;

        final XmlGuiEditor editor = 
          xmlContext.isGuiCreated() ? xmlContext.getGui() : null;
        if (editor != null)
        {
          // Left null when no GUI exists, which disables all matching against the shown content
          // below.
          shownNode = editor.getViewManager().getShownContent();
        }
        final WebAppMetadataResolver r = xmlContext.getXmlView().getWebAppMetadataResolver();

        boolean added = false;
        boolean subnodeShown = false;

        for (WeakReference<Node> nodeRef : _nodeRefs)
        {
          final Node node = nodeRef.get();
          if (node == null)
            continue;

          Object obj = null;

          if (editor != null)
          {
            obj = editor.getViewDocument().getViewNodesFromSourceNode(node);
          }

          // A node with no view nodes is dropped when it or any ancestor that allows show/hide has
          // its design-time show/hide attribute set to "false"; otherwise it is still listed.
          if (obj == null)
          {
            LayoutXmlView lview = xmlContext.getXmlView();

            final TreeTraversal traversal = lview.getTreeTraversal();
            boolean hidden = false;

            for (Node nd = node; (nd != null); 
                 nd = traversal.getParentNode(nd))
            {
              final XmlKey key = r.getNodeXmlKey(nd);

              if (r.isShowHideAllowed(nd, key))
              {
                final String attrName = r.getShowHideAttributeName(nd, key);
                
                if (attrName != null)
                {
                  final String attrValue = lview.getDesignTimeAttrValue(nd, attrName);
                  
                  if (attrValue != null && "false".equals(attrValue))
                  {
                    hidden = true;
                    break;
                  }
                }
              }
            }

            if (hidden)
            {
              continue;
            }
          }
          
          // Every accepted node is cast to Element here, so the filter must only accept elements.
          // Example: a node with id "panel1" gets its short display name, then " - panel1"; with
          // no id it gets its medium display name.
          final String idValue = ((Element)node).getAttribute("id");
          final String menuName = ModelUtil.hasLength(idValue) ?  r.getShortDisplayName(node) + " - " + idValue : 
                                   r.getMediumDisplayName(node);
          final SubNodeAction snAction = 
            new SubNodeAction(menuName, this._xmlContextRef, nodeRef);
          final JMenuItem item = new JMenuItem(snAction);
          subMenu.add(item);

          if (shownNode != null)
          {
            ONode vnode = null;

            if (obj != null)
            {
              // A single view node is used directly; for a list only the first view node is
              // compared with the shown content.
              if (obj instanceof Node)
                vnode = (ONode)obj;
              else
                vnode = (ONode)((List)obj).get(0);
            }

            if (vnode == shownNode)
            {
              // The entry for the node already on screen is disabled, and the root entry below is
              // then enabled.
              snAction.setEnabled(false);
              subnodeShown = true;
            }
          }

          added = true;
        }

        _nodeRefs.clear();

        if (added)
        {
          // The root entry targets null when the action asks for setroot, otherwise the document
          // itself; navigateTo treats these two differently.
          final Node mainRootNode = _setRoot ? null : xmlContext.getXmlView().getDocument();
          final SubNodeAction snAction = new SubNodeAction(VisualArb.getString(50), 
                    this._xmlContextRef, new WeakReference<Node>(mainRootNode));
          final JMenuItem item = new JMenuItem(snAction);
          subMenu.add(item);

          if (!subnodeShown)
          {
            snAction.setEnabled(false);
          }
        } 
        else
        {
          // No live, visible candidates remained, so the whole submenu is greyed out.
          subMenu.setEnabled(false);
        }
      }
      finally
      {
        _populated = true;
        xmlContext.getXmlView().releaseReadLock();
      }
    }
  }



  private SubNodeUtils()
  {
  }


  public enum ContainerEditing {NONE, RIGHT, BOTTOM, RIGHT_BOTTOM}



  /**
   * Returns NONE when there is no layout GUI, no view node or no box for the node. Otherwise the
   * box's visibility is used; if that is fully visible, children are checked in order and the
   * first not fully visible child decides. Example: a fully visible box whose second child is
   * clipped only on the right gives RIGHT.
   */
  public static final ContainerEditing getcontainerEditingStatus(final JDevXmlContext xmlContext,
                                                                 final Node node)
  {
    final XmlGuiEditor gui = (XmlGuiEditor)xmlContext.getGui(WebAppEditor.WEBAPP_LAYOUT_EDITOR, false);
    if (gui == null)
    {
      return ContainerEditing.NONE;
    }
    
    final ONode topNode = findTopmostGeneratedNode(gui, node);

    if (topNode != null)
    {
      final DisplayManager dManager = gui.getViewManager();
      final Box box = dManager.findBox(topNode);
      if (box == null)
      {
        return ContainerEditing.NONE;
      }

      BoxHelper.BoxVisibility bv = BoxHelper.getBoxVisibility(box);
      if (bv.isFullyvisible())
      {
        for (Box ch = box.firstChild(); ch != null; ch = ch.nextBox())
        {
          bv = BoxHelper.getClippedBoxVisibility(ch);
          if (!bv.isFullyvisible())
            break;
        }
      }

      // Both sides are tested first so a box clipped on both sides is not reported as RIGHT alone.
      if (bv.isBottomSideClipped() && bv.isRightSideClipped())
      {
        return ContainerEditing.RIGHT_BOTTOM;
      }

      if (bv.isRightSideClipped())
      {
        return ContainerEditing.RIGHT;
      }

      if (bv.isBottomSideClipped())
      {
        return ContainerEditing.BOTTOM;
      }
    }
    
    return ContainerEditing.NONE;
  }

  /**
   * A single view node is returned only if displayed. For a list, the common ancestor of all
   * displayed view nodes is returned, e.g. displayed siblings A and B under P give P. The result
   * is null when nothing is displayed.
   */
  private static ONode findTopmostGeneratedNode(final XmlGuiEditor gui,
                                                final Node node)
  {
    if (node == null)
    {
      return null;
    }

    final Object obj = gui.getViewDocument().getViewNodesFromSourceNode(node);

    if (obj == null)
    {
      return null;
    }

    if (obj instanceof ONode)
    {
      if (isViewNodeVisible(gui, (ONode)obj))
      {
        return (ONode)obj;
      }

      return null;
    }

    if (obj instanceof List)
    {
      ONode viewAncestor = null;

      for (Iterator viewNodes = ((List)obj).iterator(); viewNodes
         .hasNext(); )
      {
        final Object viewObject = viewNodes.next();

        if (viewObject instanceof ONode)
        {
          final ONode viewNode = (ONode)viewObject;

          if (isViewNodeVisible(gui, viewNode))
          {
            if (viewAncestor == null)
            {
              viewAncestor = viewNode;
            }
            else
            {
              viewAncestor =
                  oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil
                      .findCommonAncestor(viewAncestor, viewNode);
            }
          }
        }
      }

      return viewAncestor;
    }

    return null;
  }


  /**
   * Without a view manager every view node counts as visible.
   */
  private static boolean isViewNodeVisible(final XmlGuiEditor gui,
                                           final ONode viewNode)
  {
    if (gui.getViewManager() != null)
    {
      return gui.getViewManager().isDisplayed(viewNode);
    }
    else
    {
      return true;
    }
  }
}
