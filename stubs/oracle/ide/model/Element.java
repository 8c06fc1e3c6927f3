// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

import javax.swing.Icon;

/** Something shown in the IDE's trees and selections; getData() is what it stands for. */
public interface Element
{
    Object getData();

    String getShortLabel();

    String getLongLabel();

    Icon getIcon();
}
