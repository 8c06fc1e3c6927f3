// Stand-in for the host IDE's platform core (oracle.ide); not the host's code.
package oracle.ide;

import java.util.HashMap;
import java.util.Map;

import javax.ide.extension.ElementName;

import oracle.ide.extension.HashStructureHook;

/**
 * The extension hooks, by element name. No extension manifest is read here, so each hook is an
 * empty settings hook, made once per name.
 */
public class ExtensionRegistry
{
    private static final ExtensionRegistry INSTANCE = new ExtensionRegistry();

    private final Map<ElementName, Object> _hooks = new HashMap<ElementName, Object>();

    public static ExtensionRegistry getExtensionRegistry()
    {
        return INSTANCE;
    }

    public synchronized Object getHook(ElementName name)
    {
        Object hook = _hooks.get(name);
        if (hook == null)
        {
            hook = new HashStructureHook(name);
            _hooks.put(name, hook);
        }
        return hook;
    }
}
