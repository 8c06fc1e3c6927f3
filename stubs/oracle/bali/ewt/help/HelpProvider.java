// Stand-in for the host IDE's help providers (oracle.bali.ewt.help); not the host's code.
package oracle.bali.ewt.help;

import java.awt.Component;

/**
 * Shows the help for a component.
 */
public interface HelpProvider
{
    void showHelp(Component component) throws HelpUnavailableException;
}
