package oracle.jdeveloper.webapp.designer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.javatools.util.ModelUtil;

/**
 * Class that contains registered device classes and devices. Need not be thread-safe,
 * i.e. use synchronized methods, since all methods are to be called from
 * the client thread, e.g. AWT-EventQueue-0 in IDE, main in OC4j.
 */
public class DeviceRegistry
{
    /**
     * Required. Key that maps a String-typed value.
     */
    static public final Object KEY_DEVICE_CLASS_NAME = "KEY_DEVICE_CLASS_NAME";

    /**
     * Mandatory. Key that maps a ResourceBundle-typed value. Used in queries for
     * L10N strings.
     */
    static public final Object KEY_DEVICE_CLASS_RESOURCE_BUNDLE =
        "KEY_DEVICE_CLASS_RESOURCE_BUNDLE";

    /**
     * Optional. Key that maps a String that is a key in
     * KEY_DEVICE_CLASS_RESOURCE_BUNDLE. KEY_DEVICE_CLASS_ICON takes precedence over
     * this.
     */
    static public final Object KEY_DEVICE_CLASS_ICON_KEY =
        "KEY_DEVICE_CLASS_ICON_KEY";

    /**
     * Optional. Key that maps an Image-typed value. Takes precedence over
     * KEY_DEVICE_CLASS_ICON_KEY.
     */
    static public final Object KEY_DEVICE_CLASS_ICON =
        "KEY_DEVICE_CLASS_ICON";

    /**
     * Optional. Key that maps a String that is a key in
     * KEY_DEVICE_CLASS_RESOURCE_BUNDLE.
     */
    static public final Object KEY_DEVICE_CLASS_SHORT_DESCRIPTION =
        "KEY_DEVICE_CLASS_SHORT_DESCRIPTION";

    /**
     * Optional. Key that maps a Callback-typed value (see below).
     */
    static public final Object KEY_DEVICE_CLASS_CALLBACK =
        "KEY_DEVICE_CLASS_CALLBACK";

    /**
     * Optional. Key that specifies comparator to use to sort the children of this
     * device class. If not present then String.CASE_INSENSITIVE_ORDER is used.
     */
    static public final Object KEY_DEVICE_CLASS_DEVICE_COMPARATOR =
        "KEY_DEVICE_CLASS_DEVICE_COMPARATOR";

    //-------------------------------------------------------------------------

    /**
     * Required. key that maps a String-typed value.
     */
    static public final Object KEY_DEVICE_NAME =
        "KEY_DEVICE_NAME";

    /**
     * Optional. key that maps a String-typed value.
     */
    static public final Object KEY_DEVICE_USER_AGENT =
        "KEY_DEVICE_USER_AGENT";

    /**
     * Optional. key that maps a Dimension object that is the size of the device,
     * measured in pixels. Only used if a callback is not provided.
     */
    static public final Object KEY_DEVICE_SIZE =
        "KEY_DEVICE_SIZE";

    /**
     * Optional. Must not be null. key that maps a StyleSheet-typed value that is the
     * style sheet for the device. Only used if a callback is not provided.
     */
    static public final Object KEY_DEVICE_STYLE_SHEET =
        "KEY_DEVICE_STYLE_SHEET";

    /**
     * Optional. key that maps a Callback-typed value (see below).
     */
    static public final Object KEY_DEVICE_CALLBACK =
        "KEY_DEVICE_CALLBACK";

    /**
     * Optional. key that maps a Boolean-typed value. When present, this is the
     * preferred reference device.
     */
    static public final Object KEY_PREFERRED_DEVICE =
        "KEY_PREFERRED_DEVICE";

    //-------------------------------------------------------------------------

    /**
     * Mandatory. key that maps a String-typed value.
     */
    static public final Object KEY_NO_DEVICE_LABEL =
        "KEY_NO_DEVICE_LABEL";

    /**
     * Optional. key that maps an Action-typed value.
     */
    static public final Object KEY_CUSTOMIZE_DEVICE_LIST_ACTION =
        "KEY_CUSTOMIZE_DEVICE_LIST_ACTION";

    /**
     * Created eagerly when the class loads. There is a single shared registry, and the class
     * relies on single-thread access rather than locking.
     */
    private static DeviceRegistry _REGISTRY = new DeviceRegistry ();
    public static DeviceRegistry getRegistry () {return _REGISTRY;}

    private final PropertyChangeSupport m_PCS;

    private DeviceRegistry ()
    {
        m_PCS = new PropertyChangeSupport (this);
    }

    public void addPropertyChangeListener (final PropertyChangeListener pcl)
    {
        m_PCS.addPropertyChangeListener (pcl);
    }

    public void removePropertyChangeListener (final PropertyChangeListener pcl)
    {
        m_PCS.removePropertyChangeListener (pcl);
    }

    //-------------------------------------------------------------------------

    public static abstract class Callback
    {
        /**
         * Allows reference device to be disabled in menu. Called on AWT dispatch thread
         * so the computations have to run fast.
         */
        public boolean isAvailable (final Context context) {return true;}
    }

    //-------------------------------------------------------------------------

    /**
     * Returns a collection of device class KEYs that are known to DeviceRegistry.
     * Convenience method that makes it easier for the client to work with the
     * collection of device classes
     */
    public Collection<Object> getKnownDeviceClasses ()
    {
        // A read-only live view: device classes added later appear in it, so callers must not hold
        // it across calls that register classes.
        return Collections.unmodifiableCollection (m_DeviceClassIDToProperties.keySet ());
    }

    /**
     * Adds device class represented by key and device class map of properties.
     * Device class properties are not required to be unique since extensions can
     * provide this so long as they supply a unique key value.
     */
    public void addDeviceClass (final Object deviceClassID, final Map deviceClassProperties)
    {
        // A repeated ID replaces the earlier property map, yet the event still reports null as the
        // old value.
        m_DeviceClassIDToProperties.put (deviceClassID, deviceClassProperties);
        m_PCS.firePropertyChange (DEVICE_CLASS_PROP_NAME, null, deviceClassID);
    }

    public Map getDeviceClassProperties (final Object deviceClassID)
    {
        final Map result = m_DeviceClassIDToProperties.get (deviceClassID);
        // An unknown class yields an empty map, never null, so callers can call get() without a
        // null check.
        if (result == null) return Collections.EMPTY_MAP;
        return Collections.unmodifiableMap (result);
    }

    /**
     * A device class key is known by a device class name. This is a convenience method
     * that maps a device class name to a device class key.
     */
    public Object findDeviceClassID (final String deviceClassName)
    {
        // Linear scan in HashMap order. If two classes share a name, which one is returned is not
        // defined.
        for (final Object deviceClassID : m_DeviceClassIDToProperties.keySet ())
        {
            final Map deviceClassProperties = m_DeviceClassIDToProperties.get (deviceClassID);
            if (deviceClassProperties == null) continue;

            // The containsKey check means a null name matches only a class that explicitly maps
            // KEY_DEVICE_CLASS_NAME to null, not classes lacking the key.
            if (!deviceClassProperties.containsKey (KEY_DEVICE_CLASS_NAME)) continue;

            if (ModelUtil.areEqual (deviceClassName,
                    deviceClassProperties.get (KEY_DEVICE_CLASS_NAME))) return deviceClassID;
        }
        return null;
    }

    /**
     * Adds reference device, represented by name, to the device class.
     */
    public void addReferenceDevice (final Object deviceClassID, final String deviceName)
    {
        // The map is new and mutable, because the overload below writes the class ID into it.
        final Map refDeviceProps = new HashMap ();
        refDeviceProps.put (KEY_DEVICE_NAME, deviceName);

        addReferenceDevice (deviceClassID, refDeviceProps);
    }

    public void removeReferenceDevice (final Object deviceClassID,
                                       final String deviceName)
    {
        final Map<String, Map> devices = m_DeviceClassToMapOfDevices.get (deviceClassID);
        if (devices != null)
        {
            // The event fires even when the name was absent, with null as the old value. In that
            // case both values are null and listeners are still notified.
            final Map deviceProps = devices.remove (deviceName);
            m_PCS.firePropertyChange (REFERENCE_DEVICE_PROP_NAME, deviceProps, null);
        }
    }

    public void addReferenceDevice (final Object deviceClassID,
                                    final Map deviceProperties)
    {
        // Devices whose name is missing or not a String are dropped silently, because the name is
        // the key in the per-class map.
        if (!(deviceProperties.get (KEY_DEVICE_NAME) instanceof String)) return;

        // This changes the caller's own map: it stores the class ID under the "deviceClass"
        // property-name string.
        deviceProperties.put (DEVICE_CLASS_PROP_NAME, deviceClassID);
        Map<String, Map> devices = m_DeviceClassToMapOfDevices.get (deviceClassID);
        if (devices == null)
        {
            // Insertion-ordered. A repeated name replaces the properties but keeps its first
            // position, although getKnownReferenceDevices re-sorts anyway.
            devices = new LinkedHashMap ();
            m_DeviceClassToMapOfDevices.put (deviceClassID, devices);
        }

        devices.put ((String)deviceProperties.get (KEY_DEVICE_NAME), deviceProperties);
        m_PCS.firePropertyChange (REFERENCE_DEVICE_PROP_NAME, null, deviceProperties);
    }

    public Map getReferenceDeviceProperties (final Object deviceClassID, final String deviceName)
    {
        final Map<String, Map> devices = m_DeviceClassToMapOfDevices.get (deviceClassID);
        if (devices != null)
        {
            final Map deviceProps = devices.get (deviceName);
            // Read-only view of the stored map, so later property changes show through it.
            if (deviceProps != null) return Collections.unmodifiableMap (deviceProps);
        }
        return Collections.EMPTY_MAP;
    }

    public void setReferenceDeviceProperty (final Object deviceClassID, final String deviceName,
                                            final Object propertyKey, final Object propertyValue)
    {
        // The name cannot be changed this way, because it is the key that locates the device in
        // its class map.
        if (KEY_DEVICE_NAME.equals (propertyKey)) return;

        final Map<String, Map> devices = m_DeviceClassToMapOfDevices.get (deviceClassID);
        if (devices != null)
        {
            final Map deviceProps = devices.get (deviceName);
            if (deviceProps != null)
            {
                // The copy must be taken before the put. The stored map is changed in place, so
                // without a snapshot the old and new values would be one object, and
                // PropertyChangeSupport fires nothing when old equals new.
                final HashMap oldProperties = new HashMap (deviceProps);
                deviceProps.put (propertyKey, propertyValue);
                m_PCS.firePropertyChange
                    (REFERENCE_DEVICE_PROPERTIES_PROP_NAME, oldProperties, deviceProps);
            }
        }
    }

    public void removeReferenceDeviceProperty (final Object deviceClassID, final String deviceName,
                                               final Object propertyKey)
    {
        // The name property is protected from removal, for the same reason as in
        // setReferenceDeviceProperty.
        if (KEY_DEVICE_NAME.equals (propertyKey)) return;

        final Map<String, Map> devices = m_DeviceClassToMapOfDevices.get (deviceClassID);
        if (devices != null)
        {
            final Map deviceProps = devices.get (deviceName);
            if (deviceProps != null)
            {
                // Snapshot taken before removal, since the stored map is changed in place.
                final HashMap oldProperties = new HashMap (deviceProps);
                deviceProps.remove (propertyKey);
                m_PCS.firePropertyChange
                    (REFERENCE_DEVICE_PROPERTIES_PROP_NAME, oldProperties, deviceProps);
            }
        }
    }

    public Collection<String> getKnownReferenceDevices (final Object deviceClassID)
    {
        final Map<String, Map> devices = m_DeviceClassToMapOfDevices.get (deviceClassID);
        if (devices == null) return Collections.EMPTY_LIST;

        final Map deviceClassProps = getDeviceClassProperties (deviceClassID);

        // The comparator comes from the class properties. An unchecked cast means a wrongly typed
        // value fails only when sort() runs.
        Comparator<String> comp = (Comparator)deviceClassProps.get (KEY_DEVICE_CLASS_DEVICE_COMPARATOR);
        if (comp == null) comp = String.CASE_INSENSITIVE_ORDER;

        // A fresh sorted copy, so unlike the other getters the result does not track later
        // additions.
        final ArrayList<String> orderedNames = new ArrayList (devices.keySet ());
        Collections.sort (orderedNames, comp);
        return Collections.unmodifiableCollection (orderedNames);
    }

    //-------------------------------------------------------------------------

    /**
     * Returns name of a reference device, possibly null, to test the JSPDT with.
     * The name of the device is cached in the DT cache. The name of a device is
     * unique within a device class. Reference devices are not persisted in
     * the project but are persisted for each workspace, project, URL.
     * @return the cached name, not checked against any device class.
     * @see #setReferenceDeviceName
     */
    public String getReferenceDeviceName (final Context context)
    {
        // A null class ID skips validation and preferred-device lookup and returns the cached
        // value as stored, with the null sentinel mapped back to null.
        return getReferenceDeviceName (context, (Object)null);
    }

    /**
     * @param deviceClassName name of the device class; if no device class has this
     *   name, the cached name is returned without being checked.
     * @return not guaranteed to be a  registered device class name or device name.
     * @see #setReferenceDeviceName
     * @see #findDeviceClassID
     */
    public String getReferenceDeviceName (final Context context, final String deviceClassName)
    {
        final Object deviceClassID = findDeviceClassID (deviceClassName);
        return getReferenceDeviceName (context, deviceClassID);
    }

    /**
     * Returns true if a reference device is set for this context. This does not tell
     * the client if the reference device name is valid relative to a particular device
     * class, but just that a device was set for this context.
     */
    public boolean isReferenceDeviceNameSet (final Context context)
    {
        final String dtKey = _getDTCacheDeviceNameKey (context);
        if (dtKey != null)
        {
            // An explicit null is stored as a sentinel string, so this returns true after
            // setReferenceDeviceName(context, null) as well.
            final String refDeviceName = Ide.getDTCache ().getString (dtKey);
            return refDeviceName != null;
        }
        return false;
    }

    /**
     * @param deviceClassID device class to check the cached name against. Providing
     *   null returns the cached name without checking it.
     * @return a valid name of a device in the specified device class, the preferred
     *   device if none is cached, or null
     * @see #setReferenceDeviceName
     * @see #getKnownDeviceClasses
     * @see #findDeviceClassID
     */
    public String getReferenceDeviceName (final Context context, final Object deviceClassID)
    {
        final String dtKey = _getDTCacheDeviceNameKey (context);
        if (dtKey != null)
        {
            String refDeviceName = Ide.getDTCache ().getString (dtKey);
            // The sentinel marks that null was chosen on purpose. It is turned back into null
            // before any validation.
            if (_NULL_REF_DEVICE_NAME.equals (refDeviceName)) refDeviceName = null;

            if (deviceClassID != null)
            {
                final Collection<String> refDevices = getKnownReferenceDevices (deviceClassID);
                if (refDeviceName == null)
                {
                    // Falls back to the first preferred device in sorted order. Any non-null
                    // KEY_PREFERRED_DEVICE value counts, even Boolean.FALSE. This also runs when
                    // null was set explicitly.
                    for (String currentRefDeviceName : refDevices)
                    {
                        final Map refDeviceProps =
                            getReferenceDeviceProperties (deviceClassID, currentRefDeviceName);
                        if (refDeviceProps.get (KEY_PREFERRED_DEVICE) != null)
                        {
                            refDeviceName = currentRefDeviceName;
                            break;
                        }
                    }
                }
                else
                {
                    // A cached name unknown to this class yields null, not a fallback to the
                    // preferred device.
                    if (!refDevices.contains (refDeviceName))
                        refDeviceName = null;
                }
            }
            return refDeviceName;
        }
        return null;
    }

    /**
     * Sets name of reference device to test the template with for the provided context.
     * This is called regardless of whether the name is null or not.
     */
    public void setReferenceDeviceName (final Context context, final String name)
    {
        final String dtKey = _getDTCacheDeviceNameKey (context);
        if (dtKey != null)
        {
            // Null cannot be stored directly, so the sentinel stands for it. That keeps an
            // explicit null distinct from "never set" in isReferenceDeviceNameSet.
            final String value = (name == null)? _NULL_REF_DEVICE_NAME : name;
            Ide.getDTCache ().putString (dtKey, value);
        }
    }

    //-------------------------------------------------------------------------

    /**
     * device class maps to a map of devices; device maps to a map of properties
     */
    private final Map<Object, Map<String, Map>> m_DeviceClassToMapOfDevices =
        new HashMap ();

    /**
     * Device class ID maps to device class properties
     */
    private final Map<Object, Map> m_DeviceClassIDToProperties =
        new HashMap ();

    //-------------------------------------------------------------------------

    public static final String DEVICE_CLASS_PROP_NAME = "deviceClass";
    public static final String REFERENCE_DEVICE_PROP_NAME = "referenceDevice";
    public static final String REFERENCE_DEVICE_PROPERTIES_PROP_NAME = "referenceDevicePreoperties";

    private static final String _DEFAULT_DEVICE_CLASS_NAME = "unspecified-device-class";

    private static String _KEY_SEPARATOR = "$";
    private static String _NULL_REF_DEVICE_NAME = "_NULL_REF_DEVICE_NAME";

    /**
     * The key is built per workspace, project and node URL, for example
     * "ws$prj$<url>$REFERENCE_DEVICE_NAME". If any part is missing the result is null, and callers
     * then neither read nor write the cache.
     */
    private static String _getDTCacheDeviceNameKey (final Context context)
    {
        final Workspace ws = context.getWorkspace ();
        final Project prj = context.getProject ();
        final Node node = context.getNode ();
        if ((ws != null) && (prj != null) && (node != null))
            return ws.getShortLabel () + _KEY_SEPARATOR +
                   prj.getShortLabel () + _KEY_SEPARATOR +
                   node.getURL () + _KEY_SEPARATOR +
                   "REFERENCE_DEVICE_NAME";
        return null;
    }

    //-------------------------------------------------------------------------
}
