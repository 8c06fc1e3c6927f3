// Stand-in for the host IDE's accessibility support (oracle.ide.natives.accessibility); not the host's code.
package oracle.ide.natives.accessibility;

public final class HighContrast
{
}
