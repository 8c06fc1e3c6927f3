// Stand-in for the host IDE's property inspector (oracle.ide.inspector); not the host's code.
package oracle.ide.inspector;

/** The property inspector: this stand-in has none to show. */
public class InspectorManager
{
    /** The inspector, or null when the IDE has none (as here). */
    public static InspectorManager getInspectorManager()
    {
        return null;
    }

    public void showLastView(Object context)
    {
    }
}
