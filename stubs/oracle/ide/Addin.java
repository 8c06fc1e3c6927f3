// Stand-in for the host IDE's platform core (oracle.ide); not the host's code.
package oracle.ide;

/** An add-in: the host calls initialize() once at start-up. */
public interface Addin
{
    void initialize();
}
