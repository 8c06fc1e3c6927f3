package oracle.jdevimpl.webapp.editor.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.EditingFixture;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An HTML page opened from the start is laid out and styled as its markup says; once its
 * editor is closed, its view no longer lays out.
 */
public class OpenHtmlPageTest
{
  /**
   * Shared by the first three tests and closed once after the class; tests that need other pages
   * open their own editors.
   */
  private static AbstractWebAppEditor s_editor;

  @BeforeClass
  public static void open() throws Exception
  {
    File page = PageFixture.copyPages("sample.html", "blue.png");
    s_editor = PageFixture.open(page);
  }

  @AfterClass
  public static void close() throws Exception
  {
    PageFixture.close(s_editor);
  }

  @Test
  public void opensInTheHtmlEditorWithTheEmbeddedStyleApplied() throws Exception
  {
    assertTrue(s_editor instanceof HtmlEditor);
    Box h1 = PageFixture.boxes(s_editor, "h1").get(0);
    // The embedded style's h1 colour, while the paragraph keeps the default black.
    assertEquals(new Color(0xcc, 0, 0), BoxAttrHelper.getColor(h1.getBoxAttributes()));
    Box p = PageFixture.boxes(s_editor, "p").get(0);
    assertEquals(Color.black, BoxAttrHelper.getColor(p.getBoxAttributes()));
    // the user agent's h1 is twice the body's font size and bold
    assertEquals(2 * BoxAttrHelper.getFontSize(p.getBoxAttributes()),
                 BoxAttrHelper.getFontSize(h1.getBoxAttributes()));
  }

  @Test
  public void laysOutBlocksListTableAndImage() throws Exception
  {
    List<Box> paragraphs = PageFixture.boxes(s_editor, "p");
    assertEquals(2, paragraphs.size());
    Box h1 = PageFixture.boxes(s_editor, "h1").get(0);
    // The minus one turns this into "at or below the heading's bottom": a heading at y 10 with
    // height 30 allows the paragraph to start at y 40 but not at 39.
    assertTrue("paragraphs below the heading", abs(paragraphs.get(0)).y > abs(h1).y + h1.getHeight() - 1);
    assertTrue("second paragraph below the first", abs(paragraphs.get(1)).y > abs(paragraphs.get(0)).y);
    assertEquals(2, PageFixture.boxes(s_editor, "li").size());
    assertEquals(2, PageFixture.boxes(s_editor, "tr").size());
    List<Box> cells = PageFixture.boxes(s_editor, "td");
    assertEquals(4, cells.size());
    // Equal y means the first row's two cells are side by side; index 2 is the first cell of the
    // second row.
    assertEquals("cells of a row side by side", abs(cells.get(0)).y, abs(cells.get(1)).y);
    assertTrue(abs(cells.get(1)).x > abs(cells.get(0)).x);
    assertTrue("second row below the first", abs(cells.get(2)).y > abs(cells.get(0)).y);
    Box img = PageFixture.boxes(s_editor, "img").get(0);
    // The image's laid-out size is 48 by 32, the same height the late-image test waits for.
    assertEquals(48, img.getWidth());
    assertEquals(32, img.getHeight());
    assertTrue(PageFixture.boxes(s_editor, "b").size() == 1 && PageFixture.boxes(s_editor, "i").size() == 1);
  }

  @Test
  public void theLoadedPageShowsNoWaitCursor() throws Exception
  {
    int cursor = PageFixture.onEdt(new Callable<Integer>()
    {
      public Integer call()
      {
        // The cursor type of the render component once the page has loaded, read on the event
        // thread.
        return s_editor.getEditor().getViewManager().getRenderComponent().getCursor().getType();
      }
    });
    assertEquals(Cursor.DEFAULT_CURSOR, cursor);
  }

  @Test
  public void theViewOfAClosedEditorTakesResizes() throws Exception
  {
    AbstractWebAppEditor editor = PageFixture.open(PageFixture.copyPages("sample.html", "blue.png"));
    // The view component is kept beyond the close so it can be resized once the editor is gone.
    final Component view = editor.getEditor().getComponent();
    PageFixture.close(editor);
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // Grows the view by 10 pixels each way and lays it out on the event thread; the test
        // passes if this throws nothing.
        view.setSize(view.getWidth() + 10, view.getHeight() + 10);
        view.doLayout();
        return null;
      }
    });
  }

  @Test
  public void aPageWhoseImageComesLateOpensWithTheCaretAtItsStartAndTheViewAtItsTop() throws Exception
  {
    // the layout waits for the page's image, served here: it comes while the editor, opening the
    // page, looks for the first visible child to put the caret in
    final Thread edt = PageFixture.onEdt(new Callable<Thread>()
    {
      public Thread call()
      {
        // The event dispatch thread itself is captured so the server's handler can look at its
        // stack.
        return Thread.currentThread();
      }
    });
    // The copied image's bytes are what the server sends back.
    final byte[] png = Files.readAllBytes(PageFixture.copyPages("blue.png").toPath());
    // Port 0 lets the system choose a free port, which is read back for the page's img src.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/late.png", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws IOException
      {
        // held until the editor is in that search (at most a second)
        long end = System.currentTimeMillis() + 1000;
        // Checks the event thread's stack for that method name every millisecond (parkNanos
        // 1000000), for at most 1000 ms, and answers either way.
        while (System.currentTimeMillis() < end &&
               !Arrays.toString(edt.getStackTrace()).contains("getLeftMostVisibleChild"))
          LockSupport.parkNanos(1000000);
        exchange.sendResponseHeaders(200, png.length);
        exchange.getResponseBody().write(png);
        exchange.close();
      }
    });
    server.start();
    StringBuilder page = new StringBuilder("<html><body>\n");
    // 150 paragraphs make the page long enough that the view could be left scrolled away from its
    // top.
    for (int i = 1; i <= 150; i++)
      page.append("<p>Paragraph ").append(i).append(".</p>\n");
    page.append("<img src=\"http://127.0.0.1:" + server.getAddress().getPort() + "/late.png\">\n</body></html>");
    File file = new File(Files.createTempDirectory("pages").toFile(), "late.html");
    Files.write(file.toPath(), page.toString().getBytes("UTF-8"));
    final AbstractWebAppEditor editor = PageFixture.open(file);
    try
    {
      String caret = PageFixture.onEdt(new Callable<String>()
      {
        public String call()
        {
          // The selection's cursor is flattened to a node and an offset and reported together with
          // the view's top y, so a failure message shows both.
          XmlDomUtils.Position p = XmlDomUtils.flatten(XmlDomUtils.analyzeSelection(
            EditingFixture.model(editor).getSelection()).cursor);
          return p.node.getNodeName() + " " + p.index + " " + p.node.getNodeValue() + ", view at y " +
            PageFixture.displayManager(editor).getRenderComponent().getVisibleRect().y;
        }
      });
      // at the start of the body or of its first paragraph
      assertTrue(caret, caret.equals("body 0 null, view at y 0") ||
                        caret.equals("#text 0 Paragraph 1., view at y 0"));
    }
    finally
    {
      PageFixture.close(editor);
      server.stop(0);
    }
  }

  @Test
  public void aPageWhoseImageNeverComesIsLaidOutOnceTheWaitForImagesEnds() throws Exception
  {
    // the server holds the image's request until the test ends; the layout waits for the page's
    // images a second at most, then lays the page out without it
    final CountDownLatch held = new CountDownLatch(1);
    // The handler does not answer until held is counted down, so the image stays missing for the
    // whole test.
    HttpServer server = heldImageServer(held);
    AbstractWebAppEditor editor = null;
    try
    {
      editor = PageFixture.open(page(server, "<p>Text.</p><img>"));
      // A positive height shows that the paragraph was laid out while the image request was still
      // pending.
      assertTrue(PageFixture.boxes(editor, "p").get(0).getHeight() > 0);
    }
    finally
    {
      if (editor != null)
        PageFixture.close(editor);
      // Released after the editor closes, so the handler returns before the server stops.
      held.countDown();
      server.stop(0);
    }
  }

  @Test
  public void keysTypedWhileAnImageIsStillLoadingAllArrive() throws Exception
  {
    // the wait for the image has run out; the keys come faster than its checks (each second)
    final CountDownLatch held = new CountDownLatch(1);
    HttpServer server = heldImageServer(held);
    final AbstractWebAppEditor editor = PageFixture.open(page(server, "<p>Text.</p><img>"));
    try
    {
      // A single click places the caret in the first paragraph before any typing.
      EditingFixture.click(editor, EditingFixture.at(editor, "p", 0, 0.0), 1);
      for (final char c : "xyz".toCharArray())
      {
        PageFixture.onEdt(new Callable<Object>()
        {
          public Object call()
          {
            Component view = EditingFixture.component(editor);
            // A KEY_TYPED event carries the character itself, so each letter is inserted without a
            // key press before it.
            view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                                            KeyEvent.VK_UNDEFINED, c));
            return null;
          }
        });
        // At 100 ms apart, all three keys arrive within about 300 ms.
        Thread.sleep(100);
      }
      PageFixture.waitForLayout(editor);
      // The body serves as the failure message; it must start with the three letters, in order,
      // before "Text.".
      assertTrue(EditingFixture.body(editor), EditingFixture.body(editor).startsWith("<p>xyzText.</p>"));
    }
    finally
    {
      PageFixture.close(editor);
      held.countDown();
      server.stop(0);
    }
  }

  @Test
  public void whiteSpaceAfterABreakAtTheEndOfABlockOpensNoLine() throws Exception
  {
    File file = new File(Files.createTempDirectory("pages").toFile(), "break.html");
    // The first paragraph has a newline after its br and the second has none, so equal heights
    // show that the newline opened no line.
    Files.write(file.toPath(), "<html><body><p>a<br>\n</p><p>a<br></p></body></html>".getBytes("UTF-8"));
    AbstractWebAppEditor editor = PageFixture.open(file);
    try
    {
      List<Box> paragraphs = PageFixture.boxes(editor, "p");
      assertEquals(paragraphs.get(1).getHeight(), paragraphs.get(0).getHeight());
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  @Test
  public void theMarginsOfAParagraphInAListItemCollapseThroughTheItemAsInADiv() throws Exception
  {
    File file = new File(Files.createTempDirectory("pages").toFile(), "items.html");
    // Used both as list items and as divs: each | becomes a closing and an opening tag, giving for
    // example "<li><p>one</p></li><li><p style=...>two</p></li><li>three</li>".
    String items = "<p>one</p>|<p style=\"margin: 30px 0 40px\">two</p>|three";
    Files.write(file.toPath(), ("<html><body><ul><li>" + items.replace("|", "</li><li>") +
      "</li></ul><div>" + items.replace("|", "</div><div>") + "</div></body></html>").getBytes("UTF-8"));
    AbstractWebAppEditor editor = PageFixture.open(file);
    try
    {
      // Paragraphs 0 and 1 are in the list and 2 and 3 in the divs; li and div index 2 hold the
      // bare "three".
      List<Box> paragraphs = PageFixture.boxes(editor, "p");
      Box inList = PageFixture.boxes(editor, "li").get(2);
      Box inDiv = PageFixture.boxes(editor, "div").get(2);
      // The second paragraph's 30px top margin must set the same gap in both structures.
      assertEquals("between the first two items as between the divs",
                   abs(paragraphs.get(3)).y - abs(paragraphs.get(2)).y,
                   abs(paragraphs.get(1)).y - abs(paragraphs.get(0)).y);
      // Below the 40px bottom margin, the third item must start as far below the second paragraph
      // as the third div does.
      assertEquals("below the second item's paragraph as below the div's",
                   abs(inDiv).y - abs(paragraphs.get(3)).y, abs(inList).y - abs(paragraphs.get(1)).y);
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  @Test
  public void anAbsoluteBoxGivenRightEndsAtThePaddingEdgeOfABorderedBlock() throws Exception
  {
    File file = new File(Files.createTempDirectory("pages").toFile(), "right.html");
    // The relative holder has a 10px border and a 300px width; the absolute child, with right 0
    // and width 50, is laid out against it.
    Files.write(file.toPath(), ("<html><body style=\"margin: 0\"><div style=\"position: relative; border: 10px " +
      "solid; width: 300px; height: 100px\">Holder<div style=\"position: absolute; right: 0; top: 0; " +
      "width: 50px; height: 50px\"></div></div></body></html>").getBytes("UTF-8"));
    AbstractWebAppEditor editor = PageFixture.open(file);
    try
    {
      Box block = PageFixture.boxes(editor, "div").get(0);
      Box placed = PageFixture.boxes(editor, "div").get(1);
      // inside the block's right border, which stays 300px right of its left one
      assertEquals(abs(block).x + 10 + 300, abs(placed).x + placed.getWidth());
      // 320 is the 300px width plus the two 10px borders.
      assertEquals(320, block.getWidth());
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  @Test
  public void aFloatInAnotherBlockIsStillHitAfterTyping() throws Exception
  {
    AbstractWebAppEditor editor = EditingFixture.open("float.html");
    try
    {
      // The x typed after this click must land at the end of the first paragraph, as the expected
      // body shows.
      EditingFixture.click(editor, EditingFixture.at(editor, "p", 0, 1.0), 1);
      EditingFixture.type(editor, "x");
      // After the first edit the page is laid out again, and this click must still reach the float
      // in the second div, as y following "Fly" shows.
      EditingFixture.click(editor, EditingFixture.at(editor, "div", 1, 0.9), 1);
      EditingFixture.type(editor, "y");
      String body = EditingFixture.body(editor);
      assertTrue(body, body.startsWith("<p>Para abovex</p>") && body.contains("Fly</div>Block text here"));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  @Test
  public void aFloatedImageTallerThanItsLineIsResizedByItsCorner() throws Exception
  {
    AbstractWebAppEditor editor = EditingFixture.open("float-image.html", "blue.png");
    try
    {
      Box image = PageFixture.boxes(editor, "img").get(0);
      java.awt.Point at = abs(image);
      // A click inside the image, 40 pixels below its top, selects it so that its corner can be
      // dragged.
      EditingFixture.click(editor, new java.awt.Point(at.x + 10, at.y + 40), 1);
      java.awt.Point corner = new java.awt.Point(at.x + image.getWidth(), at.y + image.getHeight());
      // Drags the bottom-right corner 20 pixels right and 10 down; the body must then hold the new
      // width and height attributes.
      EditingFixture.drag(editor, corner, new java.awt.Point(corner.x + 20, corner.y + 10));
      String body = EditingFixture.body(editor);
      assertTrue(body, body.contains("height=\"74\"") && body.contains("width=\"68\""));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  @Test
  public void aLateImageThatGrowsThePageLeavesNoGreyStripBelowIt() throws Exception
  {
    // the image comes after the wait for it has run out; the page grows before its view does
    final byte[] png = Files.readAllBytes(PageFixture.copyPages("blue.png").toPath());
    HttpServer server = imageServer(new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws IOException
      {
        // Parks for 1.5 s (1500000000 ns), longer than the second the layout waits for images, so
        // the image arrives after the first layout.
        LockSupport.parkNanos(1500000000L);
        exchange.sendResponseHeaders(200, png.length);
        exchange.getResponseBody().write(png);
        exchange.close();
      }
    });
    AbstractWebAppEditor editor = PageFixture.open(page(server, "<p>Above.</p><img><p>Below.</p>"));
    try
    {
      // A height of 32 shows the image has arrived and been laid out; this loop has no time limit.
      while (PageFixture.boxes(editor, "img").get(0).getHeight() != 32)
        Thread.sleep(50);
      PageFixture.waitForLayout(editor);
      // A further half second lets the view catch up with the grown page before it is painted.
      Thread.sleep(500);
      // the page's last row, below the text after the image
      BufferedImage image = PageFixture.paint(editor);
      // The middle pixel of the bottom row must be white rather than grey.
      assertEquals(Color.white.getRGB(), image.getRGB(image.getWidth() / 2, image.getHeight() - 1));
    }
    finally
    {
      PageFixture.close(editor);
      server.stop(0);
    }
  }

  /** A server of the page's image (/image.png) that holds each request until released. */
  private static HttpServer heldImageServer(final CountDownLatch held) throws IOException
  {
    return imageServer(new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws IOException
      {
        try
        {
          // An interrupt ends the wait just as a release does; either way the exchange is closed
          // with no response sent.
          held.await();
        }
        catch (InterruptedException e)
        {
        }
        exchange.close();
      }
    });
  }

  private static HttpServer imageServer(HttpHandler handler) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/image.png", handler);
    server.start();
    return server;
  }

  /** A page of that body whose img elements show the server's image. */
  private static File page(HttpServer server, String body) throws IOException
  {
    File file = new File(Files.createTempDirectory("pages").toFile(), "page.html");
    // Each literal "<img>" in the body gets a src pointing at this server's /image.png; all other
    // markup is kept as written.
    Files.write(file.toPath(), ("<html><body>" + body.replace("<img>", "<img src=\"http://127.0.0.1:" +
      server.getAddress().getPort() + "/image.png\">") + "</body></html>").getBytes("UTF-8"));
    return file;
  }

  private static java.awt.Point abs(Box box)
  {
    // Gives the box's origin in absolute coordinates in a new Point, so boxes under different
    // parents can be compared.
    return box.getAbsOrigin(new java.awt.Point());
  }
}
