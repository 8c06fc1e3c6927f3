package oracle.jdevimpl.webapp.design;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import oracle.ide.Ide;
import oracle.ide.model.Node;
import oracle.ide.model.NodeEvent;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.NodeListener;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.natives.FileWatcher;
import oracle.jdevimpl.webapp.util.Debug;

public final class DesignTimeWorkspaceContext
{
    /**
     * Shared placeholder workspace.
     */
    public static final Workspace DEFAULT_WORKSPACE = new Workspace();
    
    public static final Project DEFAULT_PROJECT = Ide.getDefaultProject();
    
    
    
    
    private final DesignTimeContext      _mContext;
    private final Workspace              _mWorkspace;
    private final HashMap<String,Object> _mAttributes = new HashMap<String,Object>();
    
    
    public DesignTimeWorkspaceContext(DesignTimeContext context, Workspace workspace)
    {
        _mContext   = context;
        _mWorkspace = workspace;
    }
    
    
    public void cleanup()
    {
        // Nothing to clean up.
    }
    
    
    public DesignTimeContext getDesignTimeContext()
    {
        return _mContext;
    }
    
    
    /**
     * Reads and writes lock on the map itself.
     */
    public Object getAttribute(String name)
    {
        synchronized (_mAttributes)
        {
            return _mAttributes.get(name);
        }
    }
    
    
    /**
     * Not locked and not copied: iterating while another thread sets or removes an attribute can
     * fail.
     */
    public Enumeration getAttributeNames()
    {
        return Collections.enumeration(_mAttributes.keySet());
    }
    
    
    public void setAttribute(String name, Object value)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("Attribute name cannot be null");
        }
        // A null value removes the attribute, so a stored value is never null.
        if (value == null)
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
 
    

    


    /**
     * Watches the file of the given Node for external changes, so that the
     * Node is reverted (reloaded from disk) when the file is modified.
     * The watch ends when the workspace is closed. Each file is watched
     * only once, however many workspaces use it.
     */
    void listenForExternalChanges(Node node)
    {
        // Adds the same static listener on every call; whether repeated adds are merged depends on
        // Workspace.
        _mWorkspace.addNodeListener(_workspaceNodeListener);
        _externalChangeListener.startListeningForExternalChanges(node, _mWorkspace);
    }

    
    private static WorkspaceNodeListener _workspaceNodeListener =
                                              new WorkspaceNodeListener();
    
    
    /**
     * Fires when a workspace closes: it detaches itself and releases every file watch held only
     * for that workspace.
     */
    private static class WorkspaceNodeListener extends NodeListener
    {
        @Override
        public void nodeClosed(NodeEvent e)
        {
            // unregister ourselves from this Node
            final Node node = e.getNode();
            node.removeNodeListener(this);

            // The cast assumes this listener is only attached to workspaces.
            _externalChangeListener.stopListeningForExternalChanges(
              (Workspace) node);
        }
    }

    

    private static ExternalChangeListener _externalChangeListener =
                                           new ExternalChangeListener();
    
    
    /**
     * Keeps one FileWatcher per file URL, shared by all workspaces that use it. Its map is not
     * synchronized, so callers and watcher callbacks must not run at the same time.
     */
    private static class ExternalChangeListener
          implements FileWatcher.FileListener
    {

        private static class Watcher
        {
            FileWatcher fileWatcher;
            HashSet<Workspace> workspaces = new HashSet<Workspace>();
        }

        
        private HashMap<String,Watcher> watchers =
                                          new HashMap<String,Watcher>();


        public ExternalChangeListener()
        {
        }

        
        public void startListeningForExternalChanges(Node node, Workspace workspace)
        {
            final URL url = node.getURL();
            final String sUrl = url.toExternalForm();
            Watcher watcher = watchers.get(sUrl);
            if (watcher == null)
            {
                FileWatcher fileWatcher =
                  FileWatcher.createFileWatcher(url, this);
                // When no watcher can be created, nothing is recorded, so a later call tries
                // again.
                if (fileWatcher == null)
                {
                    // no file watcher available; the file is not watched
                    return;
                }
                watcher = new Watcher();
                watcher.fileWatcher = fileWatcher;
                watchers.put(sUrl, watcher);
            }
            
            watcher.workspaces.add(workspace);
        }

        
        public void stopListeningForExternalChanges(Workspace workspace)
        {
            final Iterator<Map.Entry<String,Watcher>> iter =
                   watchers.entrySet().iterator();
            while (iter.hasNext())
            {
                final Map.Entry<String,Watcher> entry = iter.next();
                final Watcher watcher = entry.getValue();
                // The native watcher is destroyed only when the last workspace using the file
                // stops listening.
                if (   watcher.workspaces.remove(workspace)
                    && watcher.workspaces.isEmpty())
                {
                    FileWatcher.destroyFileWatcher(watcher.fileWatcher);
                    iter.remove();
                }
            }
        }
        
        
        
        //======================================================================
        //     F i l e L i s t e n e r   I m p l e m e n t a t i o n
        //======================================================================
        
        /**
         * This method will be called whenever a file which we are watching
         * has been updated; only modifications are acted upon.
         */
        public void fileUpdate(FileWatcher.FileEvent event)
        {
            switch (event.getEventType())
            {
                // Event type 3 is treated as a modification; every other event type is ignored.
                case 3: // modified
                {
                    final URL url = event.getFileURL();
                    fileModified(url);
                    break;
                }
                default:
                    break;
            }
        }


        /**
         * This method will be called whenever the file watch has been
         * cancelled even if the actual file was not modified or deleted.
         */
        public void watchCancelled(FileWatcher.FileEvent event)
        {
            final URL url = event.getFileURL();
            final String sUrl = url.toExternalForm();
            // Only the map entry is dropped; the file is watched again on the next start call.
            watchers.remove(sUrl);
        }
        
        
        
        void fileModified(URL url)
        {
            // A file with no loaded Node is ignored. A failed revert is logged and not rethrown.
            final Node node = NodeFactory.find(url);
            if (node != null)
            {
                try
                {
                    node.revert();
                }
                catch(IOException ioex)
                {
                    Debug.logSevereThrowable(
                      "Problem reverting Node of file in jar " + url, ioex);
                }
            }
        }
    }
}
