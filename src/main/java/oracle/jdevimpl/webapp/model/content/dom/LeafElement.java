/*
 * Childless element: mayHaveChildren() is false and the child count is zero, so GenericNode's
 * child recursion skips it and getLastOffset returns 0.
 */
package oracle.jdevimpl.webapp.model.content.dom;

import java.util.Iterator;

/**
 * Empty element implementation
 *
 */
public class LeafElement extends GenericElement {
    public boolean mayHaveChildren() {
        return false;
    }

    public int getChildCount() {
        return 0;
    }

    public Iterator getChildren() {
        return null;
    }
}
