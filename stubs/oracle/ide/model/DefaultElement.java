// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

import javax.swing.Icon;

/** An element that stands for itself and has no label or icon. */
public class DefaultElement implements Element
{
    public Object getData()
    {
        return this;
    }

    public String getShortLabel()
    {
        return String.valueOf(getData());
    }

    public String getLongLabel()
    {
        return getShortLabel();
    }

    public Icon getIcon()
    {
        return null;
    }
}
