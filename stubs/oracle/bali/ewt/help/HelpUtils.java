// Stand-in for the host IDE's help helpers (oracle.bali.ewt.help); not the host's code.
package oracle.bali.ewt.help;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Help ids and help providers kept on components (as client properties), looked up through the
 * component's ancestors. The host's help system is absent: the default provider has no help.
 */
public final class HelpUtils
{
    private static final String HELP_ID = "oracle.bali.ewt.help.helpID";
    private static final String HELP_PROVIDER = "oracle.bali.ewt.help.helpProvider";

    private static final HelpProvider s_default = new HelpProvider()
    {
        public void showHelp(Component component) throws HelpUnavailableException
        {
            throw new HelpUnavailableException("No help for " + getHelpID(component));
        }
    };

    private HelpUtils()
    {
    }

    public static void setHelpID(Component component, String helpID)
    {
        if (component instanceof JComponent)
            ((JComponent)component).putClientProperty(HELP_ID, helpID);
    }

    public static String getHelpID(Component component)
    {
        Object id = find(component, HELP_ID);
        return id instanceof String ? (String)id : null;
    }

    public static void setHelpProvider(Component component, HelpProvider provider)
    {
        if (component instanceof JComponent)
            ((JComponent)component).putClientProperty(HELP_PROVIDER, provider);
    }

    public static HelpProvider getHelpProvider(Component component)
    {
        Object p = find(component, HELP_PROVIDER);
        return p instanceof HelpProvider ? (HelpProvider)p : s_default;
    }

    public static HelpProvider getDefaultHelpProvider()
    {
        return s_default;
    }

    private static Object find(Component c, String key)
    {
        for (; c != null; c = c.getParent())
        {
            if (c instanceof JComponent)
            {
                Object value = ((JComponent)c).getClientProperty(key);
                if (value != null)
                    return value;
            }
        }
        return null;
    }
}
