// Stand-in for the host IDE's extension registry (oracle.ide.extension); not the host's code.
package oracle.ide.extension;

public class HashStructureHook
{
}
