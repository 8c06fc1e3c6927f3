// Stand-in for the host IDE's usage tracking (oracle.ide.usages); not the host's code.
package oracle.ide.usages;

/** One usage report: what was used, and how. */
public class UsageData
{
    private String _propertyId;
    private String _propertyValue;
    private String _usageType;
    private String _extensionId;

    public void setExtensionId(String id)
    {
        _extensionId = id;
    }

    public void setPropertyId(String id)
    {
        _propertyId = id;
    }

    public void setPropertyValue(String value)
    {
        _propertyValue = value;
    }

    public void setUsageType(String type)
    {
        _usageType = type;
    }
}
