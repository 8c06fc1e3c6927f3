// Stand-in for the host IDE's message dialogs (oracle.javatools.dialogs); not the host's code.
package oracle.javatools.dialogs;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Message and confirmation dialogs as plain Swing option panes. Without a display the message is
 * written to the error stream and a confirmation answers false.
 */
public final class MessageDialog
{
    private MessageDialog()
    {
    }

    public static void error(Component parent, String message, String title, String helpTopic)
    {
        show(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void warning(Component parent, String message, String title, String helpTopic)
    {
        show(parent, message, title, JOptionPane.WARNING_MESSAGE);
    }

    public static void information(Component parent, String message, String title, String helpTopic)
    {
        show(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    private static void show(Component parent, String message, String title, int type)
    {
        if (GraphicsEnvironment.isHeadless())
        {
            System.err.println(title + ": " + message);
            return;
        }
        JOptionPane.showMessageDialog(parent, message, title, type);
    }

    public static boolean confirm(Component parent, Object message, String title, String helpTopic)
    {
        return confirm(parent, message, title, helpTopic, false, null, null);
    }

    /**
     * Asks the question; true when the user takes the OK choice. The labels name the two choices
     * (null for the defaults); with defaultNo set the second choice has the focus.
     */
    public static boolean confirm(Component parent, Object message, String title, String helpTopic,
                                  boolean defaultNo, String okLabel, String cancelLabel)
    {
        if (GraphicsEnvironment.isHeadless())
        {
            System.err.println(title + ": " + message);
            return false;
        }
        if (okLabel == null && cancelLabel == null)
        {
            return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION)
                == JOptionPane.OK_OPTION;
        }
        Object[] options = { okLabel != null ? okLabel : "OK", cancelLabel != null ? cancelLabel : "Cancel" };
        int choice = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE, null, options,
                                                  options[defaultNo ? 1 : 0]);
        return choice == 0;
    }
}
