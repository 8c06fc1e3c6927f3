// Stand-in for the host IDE's settings (oracle.ide.config); not the host's code.
package oracle.ide.config;

import java.util.HashMap;
import java.util.Map;

import oracle.ide.keyboard.KeyStrokeOptions;

/** The IDE's settings objects, kept by key, and its key bindings. */
public class IdeSettings
{
    private final Map<String, Object> _legacyData = new HashMap<String, Object>();
    private final KeyStrokeOptions _keyStrokeOptions = new KeyStrokeOptions();

    public synchronized void putLegacyData(String key, Object data)
    {
        _legacyData.put(key, data);
    }

    public synchronized Object getLegacyData(String key)
    {
        return _legacyData.get(key);
    }

    public KeyStrokeOptions getKeyStrokeOptions()
    {
        return _keyStrokeOptions;
    }
}
