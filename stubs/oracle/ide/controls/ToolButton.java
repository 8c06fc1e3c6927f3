// Stand-in for the host IDE's Swing controls (oracle.ide.controls); not the host's code.
package oracle.ide.controls;

public class ToolButton extends javax.swing.JButton
{
}
