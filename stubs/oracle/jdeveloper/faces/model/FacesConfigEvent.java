// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model;

import java.util.EventObject;

/**
 * A change of a faces configuration; the change type says which kind of element changed.
 */
public class FacesConfigEvent extends EventObject
{
    public static final int APPLICATION_CHANGED = 1;
    public static final int FACTORY_CHANGED = 2;
    public static final int LIFECYCLE_CHANGED = 4;
    public static final int NAVIGATION_RULE_CHANGED = 8;
    public static final int REFERENCED_BEAN_CHANGED = 16;
    public static final int COMPONENT_CHANGED = 32;
    public static final int DESCRIPTION_CHANGED = 64;
    public static final int CONVERTER_CHANGED = 4096;
    public static final int VALIDATOR_CHANGED = 8192;
    public static final int RENDER_KIT_CHANGED = 16384;
    public static final int MANAGED_BEAN_CHANGED = 262144;
    public static final int MANAGED_PROPERTY_CHANGED = 524288;
    public static final int ENTRIES_CHANGED = 1048576;
    public static final int CONFIG_REPLACED = 1073741824;

    private final int _changeType;

    public FacesConfigEvent(FacesConfig source, int changeType)
    {
        super(source);
        _changeType = changeType;
    }

    public FacesConfig getFacesConfig()
    {
        return (FacesConfig)getSource();
    }

    public int getChangeType()
    {
        return _changeType;
    }
}
