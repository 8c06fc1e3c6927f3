package oracle.jdevimpl.webapp;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import oracle.ide.Ide;
import oracle.ide.editor.EditorManager;
import oracle.ideimpl.Launcher;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.box.Box;

/**
 * Opens pages the way the program's start does (the launcher's add-ins, the editor registered for
 * the page's node type, its GUI in the main window) and waits until the design view is laid out.
 * Needs a display (Xvfb on a machine without one).
 */
public final class PageFixture
{
  private static boolean s_addinsLoaded;

  private PageFixture()
  {
  }

  /** Runs the call on the event thread and hands back its result. */
  public static <T> T onEdt(final Callable<T> call) throws Exception
  {
    // The list carries either the result or the exception out of the Runnable. invokeAndWait
    // blocks until run has finished, so it holds exactly one element by the check below.
    final List<Object> result = new ArrayList<Object>();
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        try
        {
          result.add(call.call());
        }
        catch (Exception e)
        {
          // The exception is caught on the event thread and rethrown on the caller's thread as
          // itself, not wrapped.
          result.add(e);
        }
      }
    });
    if (result.get(0) instanceof Exception)
      throw (Exception)result.get(0);
    return (T)result.get(0);
  }

  /** Copies test resources (under /pages/) into a fresh folder and gives the first one's file. */
  public static File copyPages(String... names) throws IOException
  {
    File dir = Files.createTempDirectory("pages").toFile();
    dir.deleteOnExit();
    for (String name : names)
    {
      // The resource must exist under /pages/. A null stream fails in Files.copy.
      InputStream in = PageFixture.class.getResourceAsStream("/pages/" + name);
      File target = new File(dir, name);
      // Names may contain folders, e.g. "WEB-INF/s.tld"; their parents are created inside the
      // temporary folder.
      target.getParentFile().mkdirs();
      Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      in.close();
    }
    // At least one name is required; with none, names[0] throws.
    return new File(dir, names[0]);
  }

  /** Loads the launcher's add-ins once (on the event thread), as the start does before a page. */
  public static void loadAddins()
  {
    // Later calls do nothing. If Launcher.loadAddins throws, the flag stays false and the next
    // call tries again.
    if (!s_addinsLoaded)
    {
      Launcher.loadAddins();
      s_addinsLoaded = true;
    }
  }

  /** Paints the editor's design view into an image, on the event thread. */
  public static BufferedImage paint(final AbstractWebAppEditor editor) throws Exception
  {
    return onEdt(new Callable<BufferedImage>()
    {
      public BufferedImage call()
      {
        Component view = displayManager(editor).getRenderComponent();
        // BufferedImage throws on a width or height of 0, so paint only after the view has been
        // laid out.
        BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(),
                                                BufferedImage.TYPE_INT_RGB);
        view.paint(image.getGraphics());
        return image;
      }
    });
  }

  /** Opens the page in its editor in the main window and waits for the laid-out view. */
  public static AbstractWebAppEditor open(final File page) throws Exception
  {
    AbstractWebAppEditor editor = onEdt(new Callable<AbstractWebAppEditor>()
    {
      public AbstractWebAppEditor call() throws Exception
      {
        loadAddins();
        AbstractWebAppEditor editor = (AbstractWebAppEditor)Launcher.openPage(page);
        // A fixed window size gives the design view the same size on every run.
        Ide.getMainWindow().setSize(1024, 768);
        Ide.getMainWindow().setVisible(true);
        return editor;
      }
    });
    // This is called outside the event thread. waitForLayout calls invokeAndWait, which throws
    // when called from the event thread itself.
    waitForLayout(editor);
    return editor;
  }

  /** Waits (up to 30 s) until the editor's view document is laid out with no layout pending. */
  public static void waitForLayout(final AbstractWebAppEditor editor) throws Exception
  {
    // 30000 ms, checked about every 50 ms plus the time each check takes on the event thread.
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end)
    {
      boolean ready = onEdt(new Callable<Boolean>()
      {
        public Boolean call()
        {
          // Until the editor has its XML context, none of the later calls can be answered.
          if (editor.getXmlContext() == null)
            return false;
          // A size change Swing has not validated yet starts another reflow; validate it now.
          RepaintManager.currentManager(displayManager(editor).getRenderComponent()).validateInvalidComponents();
          Editor inner = editor.getEditor();
          return inner.getViewDocument() != null && inner.getViewManager().isLayoutValid() &&
            !inner.getViewManager().hasPendingLayout() && topBox(editor) != null;
        }
      });
      if (ready)
        return;
      Thread.sleep(50);
    }
    throw new AssertionError("the design view was not laid out");
  }

  /** Closes the editor, as the host does when its tab is closed. */
  public static void close(final AbstractWebAppEditor editor) throws Exception
  {
    onEdt(new Callable<Object>()
    {
      public Object call()
      {
        EditorManager.getEditorManager().closeEditor(editor);
        return null;
      }
    });
  }

  public static DisplayManager displayManager(AbstractWebAppEditor editor)
  {
    return (DisplayManager)editor.getEditor().getViewManager();
  }

  public static Box topBox(AbstractWebAppEditor editor)
  {
    return displayManager(editor).getTopBox();
  }

  /** The boxes, in document order, whose content is an element of that name. */
  public static List<Box> boxes(AbstractWebAppEditor editor, String elementName)
  {
    List<Box> found = new ArrayList<Box>();
    collect(topBox(editor), elementName, found);
    return found;
  }

  private static void collect(Box box, String elementName, List<Box> found)
  {
    // Siblings are walked in a loop and children by recursion, so boxes come out depth-first in
    // document order. The match ignores case, so "P" and "p" both count.
    for (; box != null; box = box.nextBox())
    {
      if (box.getContent() != null && elementName.equalsIgnoreCase(box.getContent().getName()))
        found.add(box);
      collect(box.firstChild(), elementName, found);
    }
  }
}
