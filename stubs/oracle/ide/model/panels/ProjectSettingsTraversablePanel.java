// Stand-in for the host IDE's project settings panels (oracle.ide.model.panels); not the host's code.
package oracle.ide.model.panels;

import oracle.ide.Ide;
import oracle.ide.model.Project;
import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.javatools.data.PropertyStorage;

/**
 * A page of the project settings dialog: the dialog's settings are a project's (or the default
 * project's).
 */
public abstract class ProjectSettingsTraversablePanel extends DefaultTraversablePanel
{
    /** Loads the page for the project of the context. */
    public abstract void onProjectPanelEntry(TraversableContext tc);

    /** The key of this page's data. */
    public abstract String getDataKey();

    public abstract String[] getPropertyKeys();

    @Override
    public void onEntry(TraversableContext tc)
    {
        onProjectPanelEntry(tc);
    }

    public boolean isUserOnly()
    {
        return false;
    }

    protected Project getProject(TraversableContext tc)
    {
        PropertyStorage storage = tc.getPropertyStorage();
        return storage instanceof Project ? (Project)storage : null;
    }

    protected boolean isDefaultProject(TraversableContext tc)
    {
        return getProject(tc) == Ide.getDefaultProject();
    }

    protected PropertyStorage getPropertyData(TraversableContext tc)
    {
        return tc.getPropertyStorage();
    }
}
