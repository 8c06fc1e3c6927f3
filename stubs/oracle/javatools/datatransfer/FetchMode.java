// Stand-in for the host IDE's data-transfer fetch modes (oracle.javatools.datatransfer); not the host's code.
package oracle.javatools.datatransfer;

/**
 * How far fetching transfer data may go: during a drag only NO_SIDE_EFFECTS is allowed (no files
 * opened, nothing created); on a drop anything is.
 */
public enum FetchMode
{
    NO_SIDE_EFFECTS,
    ALLOW_SIDE_EFFECTS
}
