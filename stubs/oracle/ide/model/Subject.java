// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

/** Something that tells its observers of changes. */
public interface Subject
{
    void attach(Observer observer);

    void detach(Observer observer);

    void notifyObservers(Object observed, UpdateMessage change);
}
