// Stand-in for the host IDE's Swing controls (oracle.ide.controls); not the host's code.
package oracle.ide.controls;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/** A read-only label whose text wraps at word boundaries. */
public class JWrappedLabel extends JTextArea
{
    public JWrappedLabel(String text)
    {
        super(text);
        setLineWrap(true);
        setWrapStyleWord(true);
        setEditable(false);
        setFocusable(false);
        setOpaque(false);
        setFont(UIManager.getFont("Label.font"));
        setBorder(null);
    }
}
