// Stand-in for the host IDE's actions and menus (oracle.ide.controller); not the host's code.
package oracle.ide.controller;

import oracle.ide.Context;

/** Handles and updates IDE actions; each answers true for the actions it took care of. */
public interface Controller
{
    boolean handleEvent(IdeAction action, Context context);

    boolean update(IdeAction action, Context context);
}
