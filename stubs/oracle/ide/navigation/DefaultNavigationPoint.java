// Stand-in for the host IDE's navigation history (oracle.ide.navigation); not the host's code.
package oracle.ide.navigation;

import java.net.URL;

import oracle.ide.Context;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorInfo;
import oracle.ide.editor.EditorManager;
import oracle.ide.net.URLFileSystem;

/**
 * A place in an editor to go back to: the node (by URL) and the editor (by class and id) it was
 * in. Going back opens or activates that editor; the manager drops a point that expired.
 */
public abstract class DefaultNavigationPoint
{
    protected Class viewClass;
    protected String viewID;
    protected URL nodeURL;

    private Context _context;
    private NavigationManager _manager;

    protected DefaultNavigationPoint()
    {
    }

    public Context getContext()
    {
        return _context;
    }

    /** Sets the context and takes the node's URL from it. */
    public void setContext(Context context)
    {
        _context = context;
        if (context != null && context.getNode() != null)
        {
            nodeURL = context.getNode().getURL();
        }
    }

    void setManager(NavigationManager manager)
    {
        _manager = manager;
    }

    /** Goes to this point; 0 when it could. */
    protected int renavigate() throws Exception
    {
        return navigateImpl();
    }

    /** Opens or activates the editor of this point; 0 when there is one. */
    protected int navigateImpl() throws Exception
    {
        return findOrCreateEditor(true) != null ? 0 : 1;
    }

    /** The editor of this point, activated if asked, else the default editor opened for its context. */
    protected Editor findOrCreateEditor(boolean activate)
    {
        EditorInfo info = findEditorInfo(viewID, nodeURL);
        if (info != null)
        {
            if (activate)
            {
                EditorManager.getEditorManager().activateEditor(info);
            }
            return info._getEditor();
        }
        Editor editor = EditorManager.getEditorManager().openDefaultEditorInFrame(_context);
        if (editor != null)
        {
            viewClass = editor.getClass();
            viewID = editor.getId();
        }
        return editor;
    }

    /** The open editor with that id on the node of that URL, or null. */
    protected EditorInfo findEditorInfo(String id, URL url)
    {
        for (EditorInfo info : EditorManager.getEditorManager().getAllEditors())
        {
            Editor e = info._getEditor();
            Context c = e.getContext();
            if (e.getId().equals(id) && c != null && c.getNode() != null
                && URLFileSystem.equals(c.getNode().getURL(), url))
            {
                return info;
            }
        }
        return null;
    }

    /** Checks that the point is still valid (fires expired when not). */
    public void refresh()
    {
    }

    /** Tells the manager this point can no longer be gone to. */
    protected void fireExpired(NavigationPointEvent event)
    {
        if (_manager != null)
        {
            _manager.expired(this);
        }
    }

    @Override
    public String toString()
    {
        return nodeURL == null ? super.toString() : URLFileSystem.getFileName(nodeURL);
    }
}
