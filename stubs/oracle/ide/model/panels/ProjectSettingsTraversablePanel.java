// Stand-in for the host IDE's project settings panels (oracle.ide.model.panels); not the host's code.
package oracle.ide.model.panels;

public abstract class ProjectSettingsTraversablePanel extends oracle.ide.panels.DefaultTraversablePanel
{
}
