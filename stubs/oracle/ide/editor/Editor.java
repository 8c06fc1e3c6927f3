// Stand-in for the host IDE's editor framework (oracle.ide.editor); not the host's code.
package oracle.ide.editor;

import java.awt.Component;

import oracle.ide.Context;
import oracle.ide.controls.Toolbar;
import oracle.ide.help.HelpInfo;
import oracle.ide.model.Observer;
import oracle.ide.model.UpdateMessage;
import oracle.ide.util.StructuredPropertyAccess;
import oracle.ide.view.View;

/**
 * An editor on a node. The editor manager drives its life: setContext, open, editorShown,
 * activate, then deactivate, editorHidden and close.
 */
public abstract class Editor extends View implements Observer
{
    protected Editor()
    {
    }

    /** Loads the editor's content for its context. */
    public abstract void open();

    public void close()
    {
    }

    /** Called when the editor's GUI has become visible. */
    public void editorShown()
    {
    }

    /** Called when the editor's GUI has been hidden. */
    public void editorHidden()
    {
    }

    public void activate()
    {
    }

    public void deactivate()
    {
    }

    public HelpInfo getHelpInfo()
    {
        return null;
    }

    /** Told of changes to the node the editor is on. */
    public void update(Object observed, UpdateMessage change)
    {
    }

    public void saveSettings(StructuredPropertyAccess settings)
    {
    }

    public void loadSettings(StructuredPropertyAccess settings)
    {
    }

    /** A named attribute of the editor; none here. */
    public Object getEditorAttribute(String attribute)
    {
        return null;
    }

    /** The editor's own toolbar; none here. */
    public Toolbar getToolbar()
    {
        return null;
    }

    public Component getDefaultFocusComponent()
    {
        return getGUI();
    }

    /** The context the editor was opened on, with the editor as its view. */
    @Override
    public void setContext(Context context)
    {
        super.setContext(context);
        if (context != null)
        {
            context.setView(this);
        }
    }
}
