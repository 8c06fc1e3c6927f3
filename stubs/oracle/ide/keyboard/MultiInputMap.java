// Stand-in for the host IDE's key bindings (oracle.ide.keyboard); not the host's code.
package oracle.ide.keyboard;

public class MultiInputMap extends javax.swing.InputMap
{
}
