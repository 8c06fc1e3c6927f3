package oracle.jdevimpl.webapp.template;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import oracle.ide.controller.IdeAction;

/**
 * Runs a command whose dialog is modal and answers the dialog as a user would.
 */
final class DialogFixture
{
  private DialogFixture()
  {
  }

  /** Fires the command's action from the component, as a menu item would, without waiting. */
  static void fireLater(final int cmdId, final Component source)
  {
    // Fired later because the command's modal dialog blocks the event thread's call until it
    // closes; waiting for it here would hang the test.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        IdeAction.find(cmdId).actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, null));
      }
    });
  }

  /** Waits (up to 10 s) for a visible dialog with the title, other than the one given. */
  static JDialog waitForDialog(String title, JDialog other) throws InterruptedException
  {
    // 200 tries 50 ms apart: about 10 s.
    for (int i = 0; i < 200; i++)
    {
      for (Window w : Window.getWindows())
      {
        // A dialog counts only once it holds buttons, so it is not returned before its content is
        // added; "other" lets an error box with the same title be told from its parent.
        if (w instanceof JDialog && w != other && w.isVisible() && title.equals(((JDialog)w).getTitle()) &&
            !find(w, AbstractButton.class).isEmpty())
          return (JDialog)w;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog " + title);
  }

  static JDialog waitForDialog(String title) throws InterruptedException
  {
    return waitForDialog(title, null);
  }

  /** Waits until the dialog is closed. */
  static void waitClosed(JDialog dialog) throws InterruptedException
  {
    // After about 10 s this returns even if the dialog is still visible; the caller's later checks
    // fail then.
    for (int i = 0; i < 200 && dialog.isVisible(); i++)
      Thread.sleep(50);
    Thread.sleep(100);
  }

  /** Presses the dialog's button with that text, on the event thread, without waiting. */
  static void press(final JDialog dialog, final String text)
  {
    // Later, because a button that opens or closes a modal dialog would block this thread in
    // doClick.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        for (AbstractButton b : find(dialog, AbstractButton.class))
        {
          if (text.equals(b.getText()))
          {
            b.doClick();
            return;
          }
        }
      }
    });
  }

  /** The components of that type under the container, in order. */
  static <T> List<T> find(Container container, Class<T> type)
  {
    List<T> found = new ArrayList<T>();
    // Depth first: a container comes before the components under it.
    for (Component c : container.getComponents())
    {
      if (type.isInstance(c))
        found.add(type.cast(c));
      if (c instanceof Container)
        found.addAll(find((Container)c, type));
    }
    return found;
  }
}
