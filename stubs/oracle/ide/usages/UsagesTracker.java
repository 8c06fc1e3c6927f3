// Stand-in for the host IDE's usage tracking (oracle.ide.usages); not the host's code.
package oracle.ide.usages;

public class UsagesTracker
{
}
