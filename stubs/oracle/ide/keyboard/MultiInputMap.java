// Stand-in for the host IDE's key bindings (oracle.ide.keyboard); not the host's code.
package oracle.ide.keyboard;

import javax.swing.InputMap;

/** An input map that also looks key strokes up in its parent maps. */
public class MultiInputMap extends InputMap
{
    public MultiInputMap()
    {
    }
}
