// Stand-in for the host IDE's issues (oracle.javatools.status.Issue); not the host's code.
package oracle.javatools.status;

/**
 * A problem found in a document: how serious it is and what it says.
 */
public interface Issue
{
    Severity getSeverity();

    String getShortDescription();
}
