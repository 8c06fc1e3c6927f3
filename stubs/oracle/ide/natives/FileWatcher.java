// Stand-in for the host IDE's file watching (oracle.ide.natives); not the host's code.
package oracle.ide.natives;

public class FileWatcher
{
}
