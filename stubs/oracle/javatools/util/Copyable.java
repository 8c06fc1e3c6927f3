// Stand-in for the host IDE's copy contract (oracle.javatools.util.Copyable); not the host's code.
package oracle.javatools.util;

/**
 * An object that can copy its state into another instance of its class.
 */
public interface Copyable
{
    /**
     * Copies this object's state into the target (a new instance when the target is null) and
     * returns the target.
     */
    Object copyTo(Object target);
}
