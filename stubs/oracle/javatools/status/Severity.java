// Stand-in for the host IDE's issue severities (oracle.javatools.status); not the host's code.
package oracle.javatools.status;

/**
 * How serious an {@link Issue} is, most serious first.
 */
public enum Severity
{
    ERROR,
    WARNING,
    INCOMPLETE,
    ADVISORY,
    INFO
}
