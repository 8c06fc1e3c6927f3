// Stand-in for the host IDE's resource bundle support (oracle.ide.resourcebundle); not the host's code.
package oracle.ide.resourcebundle;

public abstract class NodeResourceBundle extends oracle.javatools.resourcebundle.ResourceBundleWrapper
{
}
