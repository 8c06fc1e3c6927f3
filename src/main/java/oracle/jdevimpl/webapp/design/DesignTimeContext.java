/*
 * Holds design-time state shared across workspaces. It keeps a map from each workspace to its
 * DesignTimeWorkspaceContext, a weakly keyed cache from XML contexts to those workspace contexts,
 * a name/value attribute store, and at most one registered
 * LoadResourcesFromClassLoaderFeatureEnabler. A workspace context is created on demand when an XML
 * context first asks for one. It is removed when its workspace closes; cached XML-context entries
 * pointing at it are then dropped and the context is cleaned up. The workspace map's monitor
 * guards both maps.
 */
package oracle.jdevimpl.webapp.design;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.WeakHashMap;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Ide;
import oracle.ide.model.Node;
import oracle.ide.model.NodeEvent;
import oracle.ide.model.NodeListener;
import oracle.ide.model.Workspace;
import oracle.jdeveloper.webapp.design.LoadResourcesFromClassLoaderFeatureEnabler;
import oracle.jdevimpl.webapp.design.util.DebugUtil;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

public class DesignTimeContext
{

  @Deprecated
  public DesignTimeDocumentContext getDocumentContext(OViewDocument oDoc)
  {
    return DesignTimeEngine.getInstance().getDesignTimeDocumentContext(oDoc);
  }

  /**
   * Plain lookup that never creates a context; an unknown workspace gives null.
   */
  public DesignTimeWorkspaceContext getWorkspaceContext(Workspace workspace)
  {
    // No Need to create a workspace context here
    synchronized (_mWorkspaceContexts)
    {
      return (DesignTimeWorkspaceContext)_mWorkspaceContexts.get(workspace);
    }
  }

  public Enumeration getWorkspaces()
  {
    return Collections.enumeration(_mWorkspaceContexts.keySet());
  }

  public void addWorkspaceContext(Workspace workspace,
                                  DesignTimeWorkspaceContext docContext)
  {
    // A null workspace is stored under DEFAULT_WORKSPACE, and a null context removes that
    // workspace's entry instead of storing anything.
    if (workspace == null)
    {
      workspace = DesignTimeWorkspaceContext.DEFAULT_WORKSPACE;
    }
    if (docContext == null)
    {
      this.removeWorkspaceContext(workspace);
      return;
    }

    synchronized (_mWorkspaceContexts)
    {
      _mWorkspaceContexts.put(workspace, docContext);
      workspace.addNodeListener(_workspaceNodeListener); // to be notified when workspace gets closed
    }
  }

  public void removeWorkspaceContext(Workspace workspace)
  {
    synchronized (_mWorkspaceContexts)
    {
      DesignTimeWorkspaceContext docContext = 
        (DesignTimeWorkspaceContext)_mWorkspaceContexts.remove(workspace);
      workspace.removeNodeListener(_workspaceNodeListener);
      // Drops every cached XML-context mapping that points to the removed context, so those XML
      // contexts are resolved again on their next lookup.
      _mXmlContextToWorkspaceContexts.values().removeAll(Collections.singleton(docContext));

      docContext.cleanup();
    }
  }

  /**
   * @return null if create is false and the workspace context does not already exists
   */
  DesignTimeWorkspaceContext getWorkspaceContext(JDevXmlContext xmlContext, boolean create)
  {
    synchronized (_mWorkspaceContexts)
    {
      DesignTimeWorkspaceContext docContext;
      docContext =
        (DesignTimeWorkspaceContext)_mXmlContextToWorkspaceContexts.get(xmlContext);

      // Fast path for an XML context resolved before.
      if (docContext != null)
      {
        return docContext;
      }
      else
      {
        // Workspace fallback order: the XML context's own workspace, then the IDE's active
        // workspace, then DEFAULT_WORKSPACE, so the lookup always has a non-null key.
        Workspace workspace = xmlContext.getWorkspace();
        if (workspace == null)
        {
          workspace = Ide.getActiveWorkspace();
          if (workspace == null)
          {
            workspace = DesignTimeWorkspaceContext.DEFAULT_WORKSPACE;
          }
        }

        docContext = (DesignTimeWorkspaceContext)_mWorkspaceContexts.get(workspace);
        if (docContext == null)
        {
          if (!create)
          {
            return null;
          }
          docContext = new DesignTimeWorkspaceContext(this, workspace);
          // addWorkspaceContext locks the same map; Java monitors are reentrant, so this nested
          // call does not block, and it also attaches the close listener.
          this.addWorkspaceContext(workspace, docContext);
        }
        // The mapping is cached whether the context was found or just created, so the next call
        // for this XML context takes the fast path.
        _mXmlContextToWorkspaceContexts.put(xmlContext, docContext);
        return docContext;
      }
    }
  }

  private HashMap<Workspace, DesignTimeWorkspaceContext> _mWorkspaceContexts =
    new HashMap<Workspace, DesignTimeWorkspaceContext>();
  /**
   * Weak keys let an entry disappear once its XML context is no longer referenced elsewhere.
   */
  private WeakHashMap<JDevXmlContext, DesignTimeWorkspaceContext> _mXmlContextToWorkspaceContexts =
    new WeakHashMap<JDevXmlContext, DesignTimeWorkspaceContext>();
  private WorkspaceNodeListener _workspaceNodeListener = new WorkspaceNodeListener();
  private class WorkspaceNodeListener extends NodeListener
  {
    /**
     * Only workspaces passed to addWorkspaceContext get this listener, so the node here is a
     * Workspace; closing it removes and cleans up its context.
     */
    public void nodeClosed(NodeEvent e)
    {
      Node node = e.getNode();
      Workspace workspace = (Workspace)node;
      DesignTimeContext.this.removeWorkspaceContext(workspace);
    }
  }

  //------------- Attributes -----------------
  public Object getAttribute(String name)
  {
    synchronized (_mAttributes)
    {
      return _mAttributes.get(name);
    }
  }

  public Enumeration getAttributeNames()
  {
    return Collections.enumeration(_mAttributes.keySet());
  }

  public void setAttribute(String name, Object value)
  {
    // A null name is rejected and a null value removes the attribute, so the map never holds null
    // values.
    if (name == null)
    {
      throw new IllegalArgumentException("Attribute name cannot be null");
    }
    else if (value == null)
    {
      removeAttribute(name);
      return;
    }
    synchronized (_mAttributes)
    {
      _mAttributes.put(name, value);
    }
  }

  public void removeAttribute(String name)
  {
    synchronized (_mAttributes)
    {
      _mAttributes.remove(name);
    }
  }

  void resetAttributes()
  {
    synchronized (_mAttributes)
    {
      _mAttributes.clear();
    }
  }

  private HashMap _mAttributes = new HashMap();
  
  //------------------------------------------------
  //  Feature Enablement
  //------------------------------------------------

  public void registerLoadResourcesFromClassLoaderFeatureEnabler(LoadResourcesFromClassLoaderFeatureEnabler loadResourcesFromClassLoaderFeatureEnabler)
  {
    // Only one enabler may be registered on this context; a second call throws. Registering null
    // leaves the slot empty, so a later registration still succeeds.
    if (m_LoadResourcesFromClassLoaderFeatureEnabler != null)
    {
      throw new IllegalStateException("A LoadResourcesFromClassLoaderFeatureEnabler has already been registered");
    }
    m_LoadResourcesFromClassLoaderFeatureEnabler = loadResourcesFromClassLoaderFeatureEnabler;
  }

  /**
   * The key evaluates to
   * DesignTimeContext#DesignTimeContextLOAD_RESOURCES_FROM_CLASS_LOADER_FEATURE_ENABLED_KEY and
   * names the answer cached on each web app.
   */
  private final static String LOAD_RESOURCES_FROM_CLASS_LOADER_FEATURE_ENABLED_KEY = 
    DesignTimeContext.class.getSimpleName() + "#" + DesignTimeContext.class.getSimpleName() + "LOAD_RESOURCES_FROM_CLASS_LOADER_FEATURE_ENABLED_KEY";
  public boolean isLoadResourcesFromClassLoaderFeatureEnabled(DesignTimeWebApp designTimeWebApp)
  {
    if (m_LoadResourcesFromClassLoaderFeatureEnabler != null)
    {
      // The enabler's answer is cached as an attribute on each DesignTimeWebApp, so it is asked
      // once per web app and reused while that attribute remains.
      Boolean cachedAnswer = (Boolean) designTimeWebApp.getAttribute(LOAD_RESOURCES_FROM_CLASS_LOADER_FEATURE_ENABLED_KEY);
      if (cachedAnswer == null)
      {
        try
        {
          cachedAnswer = m_LoadResourcesFromClassLoaderFeatureEnabler.isFeatureEnabled(designTimeWebApp.getProject());
          designTimeWebApp.setAttribute(LOAD_RESOURCES_FROM_CLASS_LOADER_FEATURE_ENABLED_KEY, cachedAnswer);
        }
        catch(Exception e)
        {
          // On failure nothing is cached, so the next call asks the enabler again; this call
          // reports false.
          DebugUtil.logSevereThrowable(designTimeWebApp, "Problem encountered calling LoadResourcesFromClassLoaderFeatureEnabler", e);
        }
      }
      return cachedAnswer != null && cachedAnswer;
    }
    // With no enabler registered the feature is off.
    return false;
  }
  private LoadResourcesFromClassLoaderFeatureEnabler m_LoadResourcesFromClassLoaderFeatureEnabler;
}
