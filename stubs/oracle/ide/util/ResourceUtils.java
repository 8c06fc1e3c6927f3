// Stand-in for the host IDE's utilities (oracle.ide.util); not the host's code.
package oracle.ide.util;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * Sets the text of labels and buttons from resource strings, where an ampersand marks the
 * mnemonic ("&Name" shows "Name" with N as mnemonic).
 */
public final class ResourceUtils
{
    private ResourceUtils()
    {
    }

    public static void resButton(AbstractButton button, String text)
    {
        int amp = mnemonicIndex(text);
        button.setText(strip(text, amp));
        if (amp >= 0)
        {
            button.setMnemonic(text.charAt(amp + 1));
            button.setDisplayedMnemonicIndex(amp);
        }
    }

    /** Sets the label's text; the label is for the component given (may be null). */
    public static void resLabel(JLabel label, Component labelFor, String text)
    {
        int amp = mnemonicIndex(text);
        label.setText(strip(text, amp));
        if (amp >= 0)
        {
            label.setDisplayedMnemonic(text.charAt(amp + 1));
            label.setDisplayedMnemonicIndex(amp);
        }
        if (labelFor != null)
        {
            label.setLabelFor(labelFor);
        }
    }

    private static int mnemonicIndex(String text)
    {
        int amp = text == null ? -1 : text.indexOf('&');
        return amp >= 0 && amp + 1 < text.length() ? amp : -1;
    }

    private static String strip(String text, int amp)
    {
        return amp < 0 ? text : text.substring(0, amp) + text.substring(amp + 1);
    }
}
