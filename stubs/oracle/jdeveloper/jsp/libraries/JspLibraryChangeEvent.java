// Stand-in for the host IDE's JSP tag libraries (oracle.jdeveloper.jsp.libraries); not the host's code.
package oracle.jdeveloper.jsp.libraries;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import oracle.bali.xml.share.PropertyChange;

/**
 * A change of a JSP tag library: added, removed, a property changed (with the changes by property
 * name, e.g. "runInEditor"), its tag library descriptor changed, or the whole set was reloaded.
 */
public class JspLibraryChangeEvent extends EventObject
{
    public static final int LIBRARY_ADDED = 1;
    public static final int LIBRARY_REMOVED = 2;
    public static final int PROPERTIES_CHANGED = 3;
    public static final int DESCRIPTOR_CHANGED = 4;
    public static final int LIBRARIES_RELOADED = 5;

    private final int _eventType;
    private final JspLibrary _library;
    private final Map<String, PropertyChange> _changes;

    public JspLibraryChangeEvent(Object source, int eventType, JspLibrary library,
                                 Map<String, PropertyChange> changes)
    {
        super(source);
        _eventType = eventType;
        _library = library;
        _changes = changes != null ? changes : Collections.<String, PropertyChange>emptyMap();
    }

    public int getEventType()
    {
        return _eventType;
    }

    public JspLibrary getLibrary()
    {
        return _library;
    }

    public Map<String, PropertyChange> getPropertyChanges()
    {
        return _changes;
    }

    public boolean containsPropertyChange(String propertyName)
    {
        return _changes.containsKey(propertyName);
    }
}
