// Stand-in for the host IDE's URL file system (oracle.ide.net); not the host's code.
package oracle.ide.net;

public final class JarUtil
{
}
