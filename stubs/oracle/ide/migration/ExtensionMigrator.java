// Stand-in for the host IDE's settings migration (oracle.ide.migration); not the host's code.
package oracle.ide.migration;

public class ExtensionMigrator
{
}
