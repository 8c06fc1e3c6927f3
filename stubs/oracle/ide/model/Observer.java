// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

/** Told of changes to a subject it is attached to. */
public interface Observer
{
    void update(Object observed, UpdateMessage change);
}
