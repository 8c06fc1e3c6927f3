// Stand-in for the host IDE's property storage (oracle.javatools.data); not the host's code.
package oracle.javatools.data;

/**
 * Something that keeps its settings in a {@link HashStructure}: the preferences, a project.
 */
public interface PropertyStorage
{
    /** The root of the settings tree; never null. */
    HashStructure getProperties();
}
