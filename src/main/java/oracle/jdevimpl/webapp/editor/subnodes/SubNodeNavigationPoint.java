/*
 * Records a place in a web-app layout editor: either the editor's document root or one sub node,
 * saved as a NodeCacheInfo taken under the model's read lock. On renavigation the cached info is
 * resolved against the layout view's current document and handed to SubNodeUtils.navigateTo, after
 * an editor has been found or opened. setContext builds the display label from the same
 * resolution. refresh fires an expired event once the sub node can no longer be resolved in the
 * model's document.
 */
package oracle.jdevimpl.webapp.editor.subnodes;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Context;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorInfo;
import oracle.ide.editor.EditorManager;
import oracle.ide.navigation.DefaultNavigationPoint;
import oracle.ide.navigation.NavigationPointEvent;
import oracle.jdevimpl.J2EEExtensionResource;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.util.NodeCacheInfo;

import org.w3c.dom.Node;

/**
 * NavigationPoint placed on the current editor if the root is in nested mode.
 */
public class SubNodeNavigationPoint
  extends DefaultNavigationPoint
{
  /**
   * Position of the sub node in its document, resolved again against whatever document is current;
   * stays null when the constructor is given a null node.
   */
  private NodeCacheInfo subNodeInfo;
  /**
   * True only for the no-argument constructor; navigation then ignores subNodeInfo and shows the
   * whole document.
   */
  private boolean       useDeafultEditorRoot;
  /**
   * Null until a non-null context is set, in which case toString falls back to the inherited text.
   */
  private String        label;
  
  /**
   * Default constructor; navigating to it shows the editor's document root.
   */
  public SubNodeNavigationPoint()
  {
    // No node is recorded here, so renavigate and setContext take the root branch, which needs no
    // subNodeInfo.
    useDeafultEditorRoot = true;
  }

  /**
   * A null subNode leaves subNodeInfo null, which renavigate turns into navigateTo(null, view), a
   * sub-node state distinct from the document root.
   */
  public SubNodeNavigationPoint(JDevXmlContext context, Node subNode)
  {
    super();
    
    if (subNode != null)
    {
      context.getModel().acquireReadLock();
      try
      {
        subNodeInfo = NodeCacheInfo.createNodeCacheInfo(subNode);
      }
      finally
      {
        context.getModel().releaseReadLock();
      }
    }
    // Must come after subNodeInfo is set, because the overridden setContext reads it to build the
    // label.
    setContext(context.createContext());
  }

  public void setContext(Context context)
  {
    super.setContext(context);
    
    if (context != null)
    {
      // Inherited text is the fallback when the node cannot be resolved or no XML context exists.
      label = super.toString();
      
      if (!useDeafultEditorRoot)
      {
        JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);
        if (xmlContext != null)
        {
          xmlContext.getModel().acquireReadLock();
          try
          {
            if (subNodeInfo != null)
            {
                Node node = NodeCacheInfo.resolveNodeCacheInfo(subNodeInfo, xmlContext.getModel().getDocument());
               
                if (node != null)
                {  
                  // Example label: the document's short label, then " - ", then the node's medium
                  // display name from the metadata resolver.
                  label = xmlContext.getIdeDocument().getShortLabel()
                          + " - "
                          + xmlContext.getModel().getXmlMetadataResolver().getMediumDisplayName(node);
                }
            }
          }
          finally
          {
            xmlContext.getModel().releaseReadLock();
          }
        }
      }
    }
  }

  /**
   * Returns 0 on success and 1 when no editor opens, the layout view is absent or the cached node
   * no longer resolves; editors other than AbstractWebAppEditor use the inherited navigation.
   */
  protected int renavigate()
    throws Exception
  {

    Editor editor = findOrCreateEditor(true);
    if (editor == null)
    {
      return 1;
    }

    if (editor instanceof AbstractWebAppEditor)
    {
      AbstractWebAppEditor designer = (AbstractWebAppEditor) editor;
      LayoutXmlView layoutView = designer.getLayoutView();
      if (layoutView != null)
      {
        layoutView.acquireReadLock();
        try
        {
          if ( useDeafultEditorRoot )
          {
            SubNodeUtils.navigateTo(layoutView.getDocument(), layoutView );
            
            return 0;
          }
          
          if (subNodeInfo != null)
          {
            // Resolved against the layout view's document, not the model's, because that is the
            // document navigateTo changes.
            Node node = NodeCacheInfo.resolveNodeCacheInfo(subNodeInfo, layoutView.getDocument());
            
            if (node != null)
            {
               SubNodeUtils.navigateTo(node, layoutView );
               
              return 0;
            }
            else
            {
              return 1;
            }
          }
          else
          {
            SubNodeUtils.navigateTo(null, layoutView );
            
            return 0;
          }
        }
        finally
        {
          layoutView.releaseReadLock();
        }
      }
      else
      {
        return 1;
      }
    }

    return super.navigateImpl();
  }

  /**
   * viewID and nodeURL come from the inherited state; when a new editor is opened they are
   * overwritten so the next lookup finds it rather than opening another.
   */
  protected Editor findOrCreateEditor(boolean activate)
  {
    EditorInfo info = findEditorInfo(viewID, nodeURL);
    Editor editor = (info != null) ? info._getEditor()
                            : null;

    if (editor == null)
    {
      EditorManager mgr = EditorManager.getEditorManager();
      if (mgr == null) return null;

      editor = mgr.openDefaultEditorInFrame(getContext());
      if (editor != null)
      {
        viewClass = editor.getClass();
        viewID = editor.getId();
      }
    }
    else if (activate)
    {
      EditorManager mgr = EditorManager.getEditorManager();
      if (mgr != null)
      {
        mgr.activateEditor(info);
      }
      editor.activate();
    }

    return editor;
  }
  
  public String toString()
  {
    // Example: label "page - panel" becomes "page - panel [" plus the EDITOR_LABEL resource text
    // plus "]".
    return label == null ? super.toString() : label + " [" + J2EEExtensionResource.get("EDITOR_LABEL") + "]"; 
  }
  
  public void refresh()
  {
    //check here if subNode is stil in the document... if not, then fire expired...
    Context context = getContext();
    
    if ( context != null )
    {
      // Checked first so refresh only inspects XML contexts that already exist; without this,
      // getXmlContext would be asked for a context that may not exist yet.
      if ( JDevXmlContext.hasXmlContextBeenCreated(context) )
      {
        JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);
        if ( xmlContext != null )
        {
          if (subNodeInfo != null)
          {
            xmlContext.getModel().acquireReadLock();
            try
            {
              Node node = NodeCacheInfo.resolveNodeCacheInfo(subNodeInfo, xmlContext.getModel().getDocument());
              
              if (node == null)
              {
                // The node was removed or moved so far that its cached position no longer matches
                // anything.
                fireExpired(new NavigationPointEvent(this));
              }
            }
            finally
            {
              xmlContext.getModel().releaseReadLock();
            }
          }
        }
        else
        {
          fireExpired(new NavigationPointEvent(this));
        }
      }
      
    }
    
    // Runs in every case, whether or not expiry was fired.
    super.refresh();
  }
}
