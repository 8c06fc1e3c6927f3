// Stand-in for the host IDE's utilities (oracle.ide.util); not the host's code.
package oracle.ide.util;

/** A tree of named properties that views save their settings in. */
public interface StructuredPropertyAccess
{
}
