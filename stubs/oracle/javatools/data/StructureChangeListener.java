// Stand-in for the host IDE's settings tree listeners (oracle.javatools.data); not the host's code.
package oracle.javatools.data;

import java.util.EventListener;

/**
 * Told when a value in a {@link HashStructure} (or anywhere below it) changes.
 */
public interface StructureChangeListener extends EventListener
{
    void structureValuesChanged(StructureChangeEvent event);
}
