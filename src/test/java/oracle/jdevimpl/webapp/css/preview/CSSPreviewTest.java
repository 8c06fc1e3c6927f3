package oracle.jdevimpl.webapp.css.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import oracle.ide.Context;
import oracle.ide.model.TextNode;
import oracle.ideimpl.Launcher;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;

import org.junit.Test;

/**
 * Job 46: the CSS preview, opened on a style sheet as the host opens it, renders its sample page
 * (read through the add-in's "ide.css.preview" URLs) with that style sheet.
 */
public class CSSPreviewTest
{
  @Test
  public void theSamplePageIsRenderedWithTheStyleSheet() throws Exception
  {
    final File css = File.createTempFile("preview", ".css");
    css.deleteOnExit();
    Files.write(css.toPath(), "h1 { color: #008000 } p { margin-left: 30px }".getBytes("UTF-8"));
    final CSSPreview preview = PageFixture.onEdt(new Callable<CSSPreview>()
    {
      public CSSPreview call() throws Exception
      {
        Launcher.loadAddins();
        CSSPreview preview = new CSSPreview();
        preview.setContext(new Context(new TextNode(css.toURI().toURL())));
        preview.open();
        JFrame frame = new JFrame();
        frame.getContentPane().add(new JScrollPane(preview.getGUI()));
        frame.setSize(800, 600);
        frame.setVisible(true);
        preview.editorShown();
        return preview;
      }
    });
    final DisplayManager view = (DisplayManager)editor(preview).getViewManager();
    long end = System.currentTimeMillis() + 30000;
    while (PageFixture.onEdt(new Callable<Boolean>()
      {
        public Boolean call()
        {
          return view.getTopBox() == null || !view.isLayoutValid() || view.hasPendingLayout();
        }
      }) && System.currentTimeMillis() < end)
      Thread.sleep(50);

    List<Box> headings = boxes(view.getTopBox(), "h1", new java.util.ArrayList<Box>());
    assertEquals(1, headings.size());
    assertEquals(new Color(0, 0x80, 0), BoxAttrHelper.getColor(headings.get(0).getBoxAttributes()));
    Box body = boxes(view.getTopBox(), "body", new java.util.ArrayList<Box>()).get(0);
    Box paragraph = boxes(view.getTopBox(), "p", new java.util.ArrayList<Box>()).get(0);
    assertEquals(30, paragraph.getAbsOrigin(null).x - body.getAbsOrigin(null).x);
    assertTrue(editor(preview).getViewDocument().getURL().getProtocol()
               .startsWith(CSSPreviewURLFileSystemHelper.PROTOCOL));
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        preview.close();
        return null;
      }
    });
  }

  private static Editor editor(CSSPreview preview) throws Exception
  {
    Field field = CSSPreview.class.getDeclaredField("m_Editor");
    field.setAccessible(true);
    return (Editor)field.get(preview);
  }

  private static List<Box> boxes(Box box, String name, List<Box> found)
  {
    for (; box != null; box = box.nextBox())
    {
      if (box.getContent() != null && name.equals(box.getContent().getName()))
        found.add(box);
      boxes(box.firstChild(), name, found);
    }
    return found;
  }
}
