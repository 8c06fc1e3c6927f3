// Stand-in for the host IDE's J2EE extension labels (oracle.jdevimpl.J2EEExtensionResource); not the host's code.
package oracle.jdevimpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Labels of the host's J2EE extension, by key; an unknown key answers itself.
 */
public final class J2EEExtensionResource
{
    private static final Map<String, String> s_labels = new HashMap<String, String>();

    static
    {
        s_labels.put("EDITOR_PANEL_NAME", "Design");
        s_labels.put("EDITOR_LABEL", "Design");
    }

    private J2EEExtensionResource()
    {
    }

    public static String get(String key)
    {
        String label = s_labels.get(key);
        return label != null ? label : key;
    }
}
