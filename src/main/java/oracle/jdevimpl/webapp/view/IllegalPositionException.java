package oracle.jdevimpl.webapp.view;

/**
 * A modelchange was done at a wrong position.
 * The <code>LayoutCommand</code> that implements the change may
 * raise such an exception, for instance when applied to an area within an inline
 * sequence that has been partially deleted. Announced by the Reflow control,
 * the Reflow Management has the duty to reflow the content and inform the user.
 *
 *
 */

public class IllegalPositionException extends Exception {
    
}
