// Stand-in for the host IDE's link button (oracle.javatools.controls); not the host's code.
package oracle.javatools.controls;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button drawn as a link: no border or fill, blue text, hand cursor.
 */
public class HyperlinkButton extends JButton
{
    public HyperlinkButton()
    {
        this(null);
    }

    public HyperlinkButton(Action action)
    {
        super(action);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setForeground(Color.blue);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
