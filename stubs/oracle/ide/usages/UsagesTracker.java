// Stand-in for the host IDE's usage tracking (oracle.ide.usages); not the host's code.
package oracle.ide.usages;

/** Collects how features are used; this stand-in sends the reports nowhere. */
public class UsagesTracker
{
    private static final UsagesTracker INSTANCE = new UsagesTracker();

    public static UsagesTracker getUsagesTracker()
    {
        return INSTANCE;
    }

    public UsageData createUsageData()
    {
        return new UsageData();
    }

    public void report(UsageData data)
    {
    }
}
