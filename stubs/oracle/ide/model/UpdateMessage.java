// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** What changed in a subject: a message id and, for PROPERTY_SET, the names of the properties. */
public class UpdateMessage
{
    public static final int OBJECT_OPENED = 1;
    public static final int OBJECT_CLOSING = 2;
    public static final int OBJECT_CLOSED = 3;
    public static final int OBJECT_RELOADED = 4;
    public static final int OBJECT_RENAMED = 5;
    public static final int OBJECT_SAVED = 6;
    public static final int OBJECT_MODIFIED = 7;
    public static final int CHILD_ADDED = 8;
    public static final int CHILD_REMOVED = 9;
    public static final int CHILD_RENAMED = 10;
    public static final int PROPERTY_SET = 11;
    public static final int ATTRIBUTE_CHANGED = 12;
    public static final int STRUCTURE_CHANGED = 13;

    private final int _messageID;
    private final Object _source;
    private final Set<String> _properties;

    public UpdateMessage(int messageID, Object source)
    {
        this(messageID, source, Collections.<String>emptySet());
    }

    public UpdateMessage(int messageID, Object source, Collection<String> properties)
    {
        _messageID = messageID;
        _source = source;
        _properties = new HashSet<String>(properties);
    }

    public int getMessageID()
    {
        return _messageID;
    }

    public Object getSource()
    {
        return _source;
    }

    public boolean containsProperty(String name)
    {
        return _properties.contains(name);
    }
}
