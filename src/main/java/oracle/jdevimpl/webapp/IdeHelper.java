package oracle.jdevimpl.webapp;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.SwingUtilities;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.TextNode;

/**
 * Helpers for working with the host IDE: contexts, nodes, the main window's cursor, timing of
 * work on the event thread.
 */
public final class IdeHelper
{
  /**
   * Count of showWaitCursor calls not yet ended. It is guarded by the class lock of the
   * synchronized methods.
   */
  private static int s_WaitCursorCount;

  private IdeHelper()
  {
  }

  /**
   * The URL relative URLs of the document at url resolve against: the document's folder.
   */
  public static URL getRealBaseURL(URL url)
  {
    if (url == null)
      return null;
    try
    {
      // Resolving "." drops the last path segment: file:/a/b/page.jsp gives file:/a/b/.
      return new URL(url, ".");
    }
    catch (MalformedURLException e)
    {
      // Falls back to the document URL itself.
      return url;
    }
  }

  /**
   * The longest time, in milliseconds, between the clicks of a double click.
   */
  public static int getMultiClickInterval()
  {
    Object interval = GraphicsEnvironment.isHeadless() ? null
                      : Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
    // 500 ms when headless, or when the toolkit gives no Integer.
    return (interval instanceof Integer) ? ((Integer)interval).intValue() : 500;
  }

  /**
   * Runs the task on the event thread after the repaints already asked for.
   */
  public static void invokeLaterAfterRepaint(final Runnable task)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // Posting again puts the task behind every event queued before the outer runnable ran,
        // repaint requests included.
        SwingUtilities.invokeLater(task);
      }
    });
  }

  /**
   * Shows the wait cursor over the main window until hideWaitCursor is called as many times.
   * @param delay unused; the cursor shows at once
   */
  public static synchronized void showWaitCursor(int delay)
  {
    // Only the first of nested calls sets the cursor.
    if (s_WaitCursorCount++ == 0)
      _setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  /**
   * Ends one showWaitCursor; with force, ends them all.
   */
  public static synchronized void hideWaitCursor(boolean force)
  {
    // An unmatched hide is ignored, so the count never goes below zero.
    if (s_WaitCursorCount == 0)
      return;
    s_WaitCursorCount = force ? 0 : s_WaitCursorCount - 1;
    if (s_WaitCursorCount == 0)
      _setCursor(null);
  }

  private static void _setCursor(Cursor cursor)
  {
    // Without a display there is no main window.
    if (GraphicsEnvironment.isHeadless())
      return;
    Component window = Ide.getMainWindow();
    if (window != null)
      window.setCursor(cursor);
  }

  /**
   * The XML context of the node, made in a copy of the given IDE context.
   */
  public static JDevXmlContext getXmlContext(Node node, Context context)
  {
    Context nodeContext = (context == null) ? new Context() : new Context(context);
    // The node is set on the new context only, never on the one passed in.
    nodeContext.setNode(node);
    return JDevXmlContext.getXmlContext(nodeContext);
  }

  /**
   * An IDE context for the project in the active workspace.
   */
  public static Context getProjectContext(Project project)
  {
    Context context = new Context();
    context.setWorkspace(Ide.getActiveWorkspace());
    context.setProject(project);
    context.setNode(project);
    return context;
  }

  /**
   * The IDE's text node for the URL, made if there is none yet; null when the URL is not a
   * text document.
   */
  public static TextNode findOrCreateTextNode(URL url)
  {
    Node node;
    try
    {
      node = NodeFactory.findOrCreate(url);
    }
    catch (ReflectiveOperationException e)
    {
      // A node that cannot be made gives null, as a non-text document does.
      return null;
    }
    return (node instanceof TextNode) ? (TextNode)node : null;
  }
}
