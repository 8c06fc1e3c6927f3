// Stand-in for the host IDE's actions and menus (oracle.ide.controller); not the host's code.
package oracle.ide.controller;

import oracle.ide.Context;

/** Fills a context menu before it shows and is told when it hides. */
public interface ContextMenuListener
{
    void menuWillShow(ContextMenu popup);

    void menuWillHide(ContextMenu popup);

    /** Runs the default action for a context (a double-click); true if it did. */
    boolean handleDefaultAction(Context context);
}
