// Stand-in for the host IDE's actions and menus (oracle.ide.controller); not the host's code.
package oracle.ide.controller;

import javax.swing.JMenuBar;

/** The main window's menu bar. */
public class Menubar extends MenuManager
{
    private final JMenuBar _menuBar = new JMenuBar();

    public JMenuBar getJMenuBar()
    {
        return _menuBar;
    }
}
