// Stand-in for the host IDE's actions and menus (oracle.ide.controller); not the host's code.
package oracle.ide.controller;

import javax.swing.JComponent;

import oracle.ide.Context;

/** Gives the menu items that depend on the context. */
public interface DynamicMenuListener
{
    JComponent[] gatherDynamicActions(Context context);
}
