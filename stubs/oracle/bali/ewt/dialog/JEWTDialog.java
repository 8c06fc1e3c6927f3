// Stand-in for the host IDE's standard dialog (oracle.bali.ewt.dialog); not the host's code.
package oracle.bali.ewt.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import oracle.bali.ewt.help.HelpUnavailableException;
import oracle.bali.ewt.help.HelpUtils;
import oracle.ide.editor.EditorManager;

/**
 * A modal dialog with a content component and OK, Cancel and Help buttons (as the button mask
 * says). OK first asks the vetoable-change listeners with a "dialogClosing" event; a veto keeps
 * the dialog open.
 */
public class JEWTDialog extends JDialog
{
    public static final int BUTTON_OK = 1;
    public static final int BUTTON_CANCEL = 2;
    public static final int BUTTON_HELP = 4;
    public static final int BUTTON_DEFAULT = BUTTON_OK | BUTTON_CANCEL;

    private static final String DIALOG_CLOSING = "dialogClosing";

    private final VetoableChangeSupport _veto = new VetoableChangeSupport(this);
    private final JPanel _buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private Component _content;
    private boolean _ok;

    public JEWTDialog(Component parent, String title)
    {
        this(parent, title, BUTTON_DEFAULT);
    }

    public JEWTDialog(Component parent, String title, int buttonMask)
    {
        super(parent instanceof Window ? (Window)parent
              : parent != null ? SwingUtilities.getWindowAncestor(parent) : null,
              title, ModalityType.APPLICATION_MODAL);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(_buttons, BorderLayout.SOUTH);
        if ((buttonMask & BUTTON_OK) != 0)
        {
            JButton ok = new JButton("OK");
            ok.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    try
                    {
                        _veto.fireVetoableChange(DIALOG_CLOSING, Boolean.FALSE, Boolean.TRUE);
                    }
                    catch (PropertyVetoException pve)
                    {
                        return;
                    }
                    _ok = true;
                    setVisible(false);
                }
            });
            _buttons.add(ok);
            getRootPane().setDefaultButton(ok);
        }
        if ((buttonMask & BUTTON_CANCEL) != 0)
        {
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    _ok = false;
                    setVisible(false);
                }
            });
            _buttons.add(cancel);
        }
        if ((buttonMask & BUTTON_HELP) != 0)
        {
            JButton help = new JButton("Help");
            help.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Component c = _content != null ? _content : getContentPane();
                    try
                    {
                        HelpUtils.getHelpProvider(c).showHelp(c);
                    }
                    catch (HelpUnavailableException hue)
                    {
                        // no help to show
                    }
                }
            });
            _buttons.add(help);
        }
    }

    public void setContent(Component content)
    {
        if (_content != null)
            getContentPane().remove(_content);
        _content = content;
        if (content != null)
            getContentPane().add(content, BorderLayout.CENTER);
    }

    public Component getContent()
    {
        return _content;
    }

    /** Shows the dialog modally; true when it was closed with OK. */
    public boolean runDialog()
    {
        _ok = false;
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        // closed, it gives the keyboard focus back to the active editor
        EditorManager.getEditorManager().getCurrentEditor().getDefaultFocusComponent().requestFocus();
        return _ok;
    }

    public static boolean isDialogClosingEvent(PropertyChangeEvent event)
    {
        return event != null && DIALOG_CLOSING.equals(event.getPropertyName())
            && Boolean.TRUE.equals(event.getNewValue());
    }

    public void addVetoableChangeListener(VetoableChangeListener listener)
    {
        _veto.addVetoableChangeListener(listener);
    }

    public void removeVetoableChangeListener(VetoableChangeListener listener)
    {
        _veto.removeVetoableChangeListener(listener);
    }
}
