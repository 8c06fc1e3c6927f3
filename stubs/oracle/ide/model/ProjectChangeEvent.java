// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

import java.util.EventObject;

public class ProjectChangeEvent extends EventObject
{
    private final String _dataKey;

    public ProjectChangeEvent(Project project, String dataKey)
    {
        super(project);
        _dataKey = dataKey;
    }

    public Project getProject()
    {
        return (Project)getSource();
    }

    public String getDataKey()
    {
        return _dataKey;
    }
}
