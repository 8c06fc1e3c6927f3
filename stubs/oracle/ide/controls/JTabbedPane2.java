// Stand-in for the host IDE's Swing controls (oracle.ide.controls); not the host's code.
package oracle.ide.controls;

import javax.swing.JTabbedPane;

/** A tabbed pane. */
public class JTabbedPane2 extends JTabbedPane
{
    public JTabbedPane2()
    {
    }
}
