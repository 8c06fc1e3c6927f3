/*
 * Opens a temporary style sheet through Launcher.openPage, which gives a CSSPreview, then waits
 * for the preview's layout to settle and inspects its box tree. The style sheet is changed in
 * three ways: through its text buffer, on disk followed by a revert, and by pointing the CSS
 * preferences at a custom page. The tests check colours, margins, scroll position and where the
 * editor component sits. The preview's inner Editor is read by reflection from its m_Editor field.
 * _laidOut polls through PageFixture.onEdt until the view has a top box, a valid layout and no
 * pending layout.
 */
package oracle.jdevimpl.webapp.css.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import oracle.ide.Ide;
import oracle.ide.ceditor.CodeEditorController;
import oracle.ide.editor.EditorManager;
import oracle.ide.model.TextNode;
import oracle.ide.model.UpdateMessage;
import oracle.ideimpl.Launcher;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.css.addin.CSSPreferences;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;

import org.junit.After;
import org.junit.Test;

/**
 * The start opens a style sheet in the CSS preview, which renders its sample page (read
 * through the add-in's "ide.css.preview" URLs) with that style sheet, scrollable in the editor
 * frame; a change of the style sheet's text or of the preview page renders it again in place.
 */
public class CSSPreviewTest
{
  /**
   * Set by _open and closed by close after each test.
   */
  private CSSPreview _preview;

  @After
  public void close() throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        EditorManager.getEditorManager().closeEditor(_preview);
        // Turns the custom preview page off again, so the next test renders the sample page.
        CSSPreferences.getPreferences().setUseCustomPreviewPage(false);
        return null;
      }
    });
  }

  @Test
  public void theSamplePageIsRenderedWithTheStyleSheet() throws Exception
  {
    _open("h1 { color: #008000 } p { margin-left: 30px }");
    DisplayManager view = _laidOut();
    // boxes collects matches in document order into the fresh list, so get(0) is the first h1 box.
    Box heading = boxes(view.getTopBox(), "h1", new java.util.ArrayList<Box>()).get(0);
    // The rule's #008000 has red 0, green 0x80 and blue 0, hence Color(0, 0x80, 0).
    assertEquals(new Color(0, 0x80, 0), BoxAttrHelper.getColor(heading.getBoxAttributes()));
    Box body = boxes(view.getTopBox(), "body", new java.util.ArrayList<Box>()).get(0);
    Box paragraph = boxes(view.getTopBox(), "p", new java.util.ArrayList<Box>()).get(0);
    // The paragraph's absolute x minus the body's must be exactly the 30px given to p.
    assertEquals(30, paragraph.getAbsOrigin(null).x - body.getAbsOrigin(null).x);
    // The view document's URL uses the add-in's preview protocol, showing the sample page was read
    // through those URLs.
    assertTrue(editor(_preview).getViewDocument().getURL().getProtocol()
               .startsWith(CSSPreviewURLFileSystemHelper.PROTOCOL));
    // the sample page is taller than the editor frame, which scrolls it
    final JScrollPane scrollPane = PageFixture.onEdt(new Callable<JScrollPane>()
    {
      public JScrollPane call()
      {
        return (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, editor(_preview).getComponent());
      }
    });
    // A scrollbar maximum above the viewport height means the page is taller than the visible
    // frame.
    assertTrue(scrollPane.getVerticalScrollBar().getMaximum() > scrollPane.getViewport().getExtentSize().height);

    // the user scrolls the preview down, then the host's code editor changes the style sheet's text
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // 200 lies within the scroll range because the sample page is taller than the 1024×768
        // window set in _open.
        scrollPane.getVerticalScrollBar().setValue(200);
        return null;
      }
    });
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        TextNode node = (TextNode)_preview.getContext().getNode();
        node.acquireTextBuffer().setText("h1 { color: #0000ff }");
        // Setting the buffer alone is not the whole edit; observers also get an update carrying
        // the code editor's undo-wrapper message id.
        node.notifyObservers(node, new UpdateMessage(CodeEditorController.UNDO_WRAPPER_MSG, node));
        return null;
      }
    });
    // _laidOut is called again to wait for the re-render that the edit starts.
    heading = boxes(_laidOut().getTopBox(), "h1", new java.util.ArrayList<Box>()).get(0);
    assertEquals(Color.BLUE, BoxAttrHelper.getColor(heading.getBoxAttributes()));
    // it re-renders where it was scrolled
    assertEquals(200, (int)PageFixture.onEdt(new Callable<Integer>()
    {
      public Integer call()
      {
        // The viewport must still be at y 200, not back at the top, after the re-render.
        return scrollPane.getViewport().getViewPosition().y;
      }
    }));
  }

  @Test
  public void aChangeOfTheFileOnDiskRendersThePreviewAgain() throws Exception
  {
    final File file = _open("h1 { color: #008000 }");
    _laidOut();
    // the file changes outside the editor and the host reloads its node
    Files.write(file.toPath(), "h1 { color: #0000ff }".getBytes("UTF-8"));
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call() throws Exception
      {
        // revert reloads the node from the file just rewritten on disk.
        _preview.getContext().getNode().revert();
        return null;
      }
    });
    Box heading = boxes(_laidOut().getTopBox(), "h1", new java.util.ArrayList<Box>()).get(0);
    assertEquals(Color.BLUE, BoxAttrHelper.getColor(heading.getBoxAttributes()));
  }

  @Test
  public void aCustomPreviewPageIsShownInTheEditorFrame() throws Exception
  {
    _open("h1 { color: #008000 }");
    _laidOut();
    final File page = File.createTempFile("preview", ".html");
    page.deleteOnExit();
    Files.write(page.toPath(), "<html><body><h1>Own page</h1></body></html>".getBytes("UTF-8"));
    // the host's Preferences dialog sets a custom preview page
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        CSSPreferences preferences = CSSPreferences.getPreferences();
        preferences.setUseCustomPreviewPage(true);
        preferences.setCustomPreviewPageLocation(page.getPath());
        // The change event is fired once both settings are in place.
        preferences.fireChangeEvent();
        return null;
      }
    });
    DisplayManager view = _laidOut();
    // The custom page has no p, so finding none shows the sample page was replaced.
    assertEquals(0, boxes(view.getTopBox(), "p", new java.util.ArrayList<Box>()).size());
    assertTrue(PageFixture.onEdt(new Callable<Boolean>()
    {
      public Boolean call()
      {
        // The preview component must still be inside the IDE's main window after the page switch.
        return SwingUtilities.isDescendingFrom(editor(_preview).getComponent(), Ide.getMainWindow());
      }
    }));
  }

  /** Opens a style sheet with that text as the start does. */
  private File _open(String css) throws Exception
  {
    final File file = File.createTempFile("preview", ".css");
    file.deleteOnExit();
    Files.write(file.toPath(), css.getBytes("UTF-8"));
    _preview = PageFixture.onEdt(new Callable<CSSPreview>()
    {
      public CSSPreview call() throws Exception
      {
        // Add-ins are loaded before opening; the result is cast to CSSPreview, so any other editor
        // type fails here.
        PageFixture.loadAddins();
        CSSPreview preview = (CSSPreview)Launcher.openPage(file);
        // A visible 1024×768 window gives the layout a real frame size, which the scrolling checks
        // rely on.
        Ide.getMainWindow().setSize(1024, 768);
        Ide.getMainWindow().setVisible(true);
        return preview;
      }
    });
    return file;
  }

  /** Waits (up to 30 s) until the preview's view is laid out with no layout pending. */
  private DisplayManager _laidOut() throws Exception
  {
    long end = System.currentTimeMillis() + 30000;
    Callable<Boolean> pending = new Callable<Boolean>()
    {
      public Boolean call()
      {
        DisplayManager view = (DisplayManager)editor(_preview).getViewManager();
        // Layout counts as pending while there is no top box, the layout is invalid, or more
        // layout is queued.
        return view.getTopBox() == null || !view.isLayoutValid() || view.hasPendingLayout();
      }
    };
    // The loop also ends at the deadline; the view is then returned as it stands, and the
    // assertions report any problem.
    while (PageFixture.onEdt(pending) && System.currentTimeMillis() < end)
      Thread.sleep(50);
    return (DisplayManager)editor(_preview).getViewManager();
  }

  private static Editor editor(CSSPreview preview)
  {
    try
    {
      Field field = CSSPreview.class.getDeclaredField("m_Editor");
      field.setAccessible(true);
      return (Editor)field.get(preview);
    }
    catch (ReflectiveOperationException e)
    {
      // Wraps any reflective failure, such as a missing field, in an unchecked exception.
      throw new IllegalStateException(e);
    }
  }

  private static List<Box> boxes(Box box, String name, List<Box> found)
  {
    // Walks siblings in a loop and recurses into the first child, a depth-first walk in document
    // order; boxes with no content are not matched, but their children are still searched.
    for (; box != null; box = box.nextBox())
    {
      if (box.getContent() != null && name.equals(box.getContent().getName()))
        found.add(box);
      boxes(box.firstChild(), name, found);
    }
    return found;
  }
}
