/*
 * Checked failure of a thumbnail request, raised in the background step and surfaced to get
 * callers wrapped.
 */
package oracle.jdevimpl.webapp.thumbnail;

class ThumbnailFailedException extends Exception {
    ThumbnailFailedException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
    ThumbnailFailedException(Throwable cause) {
        super(cause);
    }
    
    ThumbnailFailedException(String msg) {
        // The cause is left null.
        this(msg, null);
    }
}
