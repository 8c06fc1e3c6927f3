// Stand-in for the host IDE's label helpers (oracle.bali.share.nls); not the host's code.
package oracle.bali.share.nls;

import java.awt.event.KeyEvent;

import oracle.javatools.util.StringUtil;

/**
 * Mnemonics in labels: the character after a single '&amp;' ("&amp;Refresh" has mnemonic R).
 */
public final class StringUtils
{
    private StringUtils()
    {
    }

    public static String stripMnemonic(String label)
    {
        return StringUtil.stripMnemonic(label);
    }

    /** The index of the mnemonic character in the stripped label, or -1. */
    public static int getMnemonicIndex(String label)
    {
        if (label == null)
            return -1;
        int removed = 0;
        for (int i = 0; i < label.length() - 1; i++)
        {
            if (label.charAt(i) == '&')
            {
                if (label.charAt(i + 1) == '&')
                {
                    i++;
                    removed++;
                    continue;
                }
                return i - removed;
            }
        }
        return -1;
    }

    /** The key code of the mnemonic, or KeyEvent.VK_UNDEFINED when there is none. */
    public static int getMnemonicKeyCode(String label)
    {
        int index = getMnemonicIndex(label);
        if (index < 0)
            return KeyEvent.VK_UNDEFINED;
        char c = stripMnemonic(label).charAt(index);
        int code = KeyEvent.getExtendedKeyCodeForChar(c);
        return code;
    }
}
