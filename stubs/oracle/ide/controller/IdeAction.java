// Stand-in for the host IDE's actions and menus (oracle.ide.controller); not the host's code.
package oracle.ide.controller;

public class IdeAction extends oracle.ide.controls.ToggleAction
{
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
    }
}
