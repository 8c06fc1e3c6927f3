/*
 * Tests drag and drop on the design view of a page copied from tables-forms.html, driven in two
 * ways. mouseDrag moves the real pointer with java.awt.Robot in screen coordinates. drop builds
 * DropTargetDragEvent and DropTargetDropEvent objects by hand and hands them straight to the
 * editor component's DropTarget. Transferables come from the view itself, by selecting an element
 * and calling createTransferable, or from an element key alone, as a palette item gives. A refused
 * drop must leave the markup exactly as it was; an accepted one is checked by where the element
 * lands. All element positions come from box origins in the view's coordinates.
 */
package oracle.jdevimpl.webapp.editor.dnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.javatools.datatransfer.DefaultExtendedTransferable;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.EditingFixture;
import oracle.jdevimpl.webapp.editor.table.DesignViewInput;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.box.Box;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.w3c.dom.Node;

/**
 * Drag and drop on the design view. A selected image dragged with the mouse moves into a
 * table cell; a style element dragged in from a palette goes into the head; a table row dropped
 * on the upper half of a row goes before it.
 */
public class DragAndDropTest
{
  /**
   * Reassigned when aRowDroppedOnTheUpperHalfOfARowGoesBeforeIt opens a second page, so close gets
   * the last editor opened.
   */
  private AbstractWebAppEditor _editor;

  @Before
  public void open() throws Exception
  {
    // Opened anew before each test, so one test's drop does not carry into the next.
    _editor = PageFixture.open(PageFixture.copyPages("tables-forms.html", "blue.png"));
  }

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void draggingTheSelectedImageMovesItIntoACellNotOntoTheTablesBorder() throws Exception
  {
    // Markup before the refused drag, so the comparison proves that nothing changed.
    String original = DesignViewInput.markup(_editor);
    // Box origins are in the view component's coordinates; mouseDrag adds the component's screen
    // location to them.
    Point img = DesignViewInput.origin(PageFixture.boxes(_editor, "img").get(0));
    Box table = PageFixture.boxes(_editor, "table").get(0);
    Point t = DesignViewInput.origin(table);
    // just inside the table's top border, before its first row, an image may not go: refused
    mouseDrag(new Point(img.x + 20, img.y + 15), new Point(t.x + table.getWidth() / 2, t.y + 1), true);
    // Robot returns once the release is sent. The pause gives a wrongly accepted drop time to show
    // in the markup before the comparison.
    Thread.sleep(500);
    assertEquals(original, DesignViewInput.markup(_editor));
    String markup = dragImageIntoCell();
    // Cuts the markup at cell d, the fourth td, so the check below looks at that cell's content
    // first.
    String cellD = markup.substring(markup.indexOf("<td id=\"d\">"));
    // dropped at the right end of the cell's text, after it
    assertTrue(markup, cellD.startsWith("<td id=\"d\">B2<img alt=\"blue\""));
    // Two spaces between Intro and text show that the image was taken out of the paragraph, so it
    // was moved, not copied.
    assertTrue(markup, markup.contains("<p>Intro  text.</p>"));
  }

  @Test
  public void oneUndoTakesBackAMoveWithinThePage() throws Exception
  {
    String original = DesignViewInput.markup(_editor);
    dragImageIntoCell();
    // A single Ctrl+Z must restore the exact markup, so the removal and the insertion of the move
    // form one undo step.
    EditingFixture.key(_editor, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
    assertEquals(original, DesignViewInput.markup(_editor));
  }

  @Test
  public void aDivDroppedInsideItselfStaysAsItWas() throws Exception
  {
    // The first div is selected beforehand, and mouseDrag is called with clickFirst false so a
    // click does not replace that selection.
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        XmlDomUtils.setSelection(view(), view().getDocument().getElementsByTagName("div").item(0));
        return null;
      }
    });
    String original = DesignViewInput.markup(_editor);
    Point div = DesignViewInput.origin(PageFixture.boxes(_editor, "div").get(0));
    // Pressed 10,10 inside the div and released at 80,20, still inside it: the div cannot go into
    // itself.
    mouseDrag(new Point(div.x + 10, div.y + 10), new Point(div.x + 80, div.y + 20), false);
    Thread.sleep(500);
    assertEquals(original, DesignViewInput.markup(_editor));
  }

  @Test
  public void aTableDraggedToTheRightOfAParagraphsTextStaysOutOfIt() throws Exception
  {
    // The table is selected first, so the press on its border drags the whole table.
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        XmlDomUtils.setSelection(view(), view().getDocument().getElementsByTagName("table").item(0));
        return null;
      }
    });
    Point t = DesignViewInput.origin(PageFixture.boxes(_editor, "table").get(0));
    Point row = DesignViewInput.origin(PageFixture.boxes(_editor, "tr").get(1));
    Point p = DesignViewInput.origin(PageFixture.boxes(_editor, "p").get(0));
    // pressed on the table's left border between the rows' selection handles (they select a row)
    mouseDrag(new Point(t.x + 1, row.y - 4), new Point(p.x + 400, p.y + 20), false);
    Thread.sleep(500);
    String markup = DesignViewInput.markup(_editor);
    // The paragraph must still close right after its text, and the table must not end up inside
    // it.
    assertTrue(markup, markup.contains("text.</p>") && !markup.contains("</table></p>"));
  }

  /** Drags the image with the mouse to the right end of the last cell; the markup after. */
  private String dragImageIntoCell() throws Exception
  {
    Point img = DesignViewInput.origin(PageFixture.boxes(_editor, "img").get(0));
    Box cell = PageFixture.boxes(_editor, "td").get(3);
    Point to = DesignViewInput.origin(cell);
    // The press is 20,15 into the image. The release is 4 pixels inside the fourth cell's right
    // edge and 8 below its top, so the image lands after the cell's text.
    mouseDrag(new Point(img.x + 20, img.y + 15), new Point(to.x + cell.getWidth() - 4, to.y + 8), true);
    // Waits for the paragraph as it reads once the image has left it.
    return waitForMarkup("<p>Intro  text.</p>");
  }

  /** Drags with the real mouse from one point of the view to another (clicking first if asked). */
  private void mouseDrag(Point from, Point to, boolean clickFirst) throws Exception
  {
    // The component's screen location is read inside an onEdt call and added to every point, since
    // Robot moves in screen coordinates.
    Point screen = PageFixture.onEdt(new Callable<Point>()
    {
      public Point call()
      {
        return _editor.getEditor().getComponent().getLocationOnScreen();
      }
    });
    Robot robot = new Robot();
    // Robot waits 20 ms after each event, so presses and moves are not sent back to back.
    robot.setAutoDelay(20);
    robot.mouseMove(screen.x + from.x, screen.y + from.y);
    // A click first selects what lies under the pointer, so the press that follows starts a drag
    // of that selection.
    if (clickFirst)
    {
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      robot.waitForIdle();
    }
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    // Twenty steps along the straight line. Integer division places step i at i/20 of the way, and
    // step 20 lands exactly on to: from x 100 to 300, step 1 is at 110 and step 20 at 300.
    for (int i = 1; i <= 20; i++)
      robot.mouseMove(screen.x + from.x + (to.x - from.x) * i / 20, screen.y + from.y + (to.y - from.y) * i / 20);
    // Waiting before the release lets the last moves be handled before the drop.
    robot.waitForIdle();
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.waitForIdle();
  }

  @Test
  public void styleFromThePaletteGoesIntoTheHead() throws Exception
  {
    // A transferable holding only an element key for style, in the document element's namespace,
    // with no existing element behind it.
    DefaultExtendedTransferable style = new DefaultExtendedTransferable();
    style.augment(XmlTransferUtils.FLAVOR_XMLKEY,
                  ImmutableXmlKey.createElementKey(view().getDocument().getDocumentElement().getNamespaceURI(),
                                                   "style"), 1f, null);
    Point p = DesignViewInput.origin(PageFixture.boxes(_editor, "p").get(0));
    // Dropped 10,5 into the first paragraph, yet the style must land in the head, after the title.
    drop(style, new Point(p.x + 10, p.y + 5));
    String markup = DesignViewInput.markup(_editor);
    assertTrue(markup, markup.contains("<title>Tables and forms</title>\n  <style></style></head>"));
  }

  @Test
  public void aRuleDroppedOnAParagraphsTextGoesBesideTheParagraph() throws Exception
  {
    DefaultExtendedTransferable rule = new DefaultExtendedTransferable();
    rule.augment(XmlTransferUtils.FLAVOR_XMLKEY,
                 ImmutableXmlKey.createElementKey(view().getDocument().getDocumentElement().getNamespaceURI(),
                                                  "hr"), 1f, null);
    Point p = DesignViewInput.origin(PageFixture.boxes(_editor, "p").get(0));
    drop(rule, new Point(p.x + 10, p.y + 5));
    String markup = DesignViewInput.markup(_editor);
    // The rule goes in before the paragraph, not into its text.
    assertTrue(markup, markup.contains("<hr><p>Intro"));
  }

  @Test
  public void aTableDroppedAtTheRightEdgeOfAParagraphsLineGoesAfterIt() throws Exception
  {
    // A copy of the first table, made by the view from a selection of it.
    Transferable table = transferableOf("table", 0);
    Box p = PageFixture.boxes(_editor, "p").get(0);
    Point o = DesignViewInput.origin(p);
    // 5 pixels inside the paragraph's right edge and 5 below its top.
    drop(table, new Point(o.x + p.getWidth() - 5, o.y + 5));
    String markup = DesignViewInput.markup(_editor);
    assertTrue(markup, markup.contains("text.</p><table"));
  }

  @Test
  public void aRowDroppedOnAParagraphsTextIsRefused() throws Exception
  {
    // The second row; the target point below lies 400 right of and 20 below the paragraph's
    // origin.
    Transferable row = transferableOf("tr", 1);
    String original = DesignViewInput.markup(_editor);
    Point p = DesignViewInput.origin(PageFixture.boxes(_editor, "p").get(0));
    // neither inside the paragraph nor beside it may a row go
    drop(row, new Point(p.x + 400, p.y + 20));
    assertEquals(original, DesignViewInput.markup(_editor));
  }

  @Test
  public void aRowDroppedOnTheUpperHalfOfARowGoesBeforeIt() throws Exception
  {
    // Dropped 2 pixels below the top of the first cell, in the upper half of the first row; the
    // second row (A2, B2) must then come first.
    Transferable row = transferableOf("tr", 1);
    Point a = DesignViewInput.origin(PageFixture.boxes(_editor, "td").get(0));
    drop(row, new Point(a.x + 6, a.y + 2));
    String markup = DesignViewInput.markup(_editor);
    assertTrue(markup, markup.contains("<table border=\"1\" id=\"t\">\n      " +
                                       "<tr><td id=\"c\">A2</td><td id=\"d\">B2</td></tr>" +
                                       "<tr><td id=\"a\">A1</td>"));
    // in a table with a caption, the third row dropped just above the middle of the second
    PageFixture.close(_editor);
    // A page in a temporary directory, so the caption sits above the rows and shifts their boxes
    // down.
    File page = new File(Files.createTempDirectory("pages").toFile(), "caption.html");
    Files.write(page.toPath(), ("<html><body><table border=\"1\" cellpadding=\"4\"><caption>Caption</caption>\n" +
                                "<tr><td>a1</td></tr>\n<tr><td>b1</td></tr>\n<tr><td>c1</td></tr>\n" +
                                "</table></body></html>").getBytes("UTF-8"));
    _editor = PageFixture.open(page);
    Transferable third = transferableOf("tr", 2);
    Box b = PageFixture.boxes(_editor, "td").get(1);
    Point o = DesignViewInput.origin(b);
    // Three pixels above the middle of b1's cell: for a cell 30 high, 12 below its top, still in
    // that row's upper half.
    drop(third, new Point(o.x + 6, o.y + b.getHeight() / 2 - 3));
    markup = DesignViewInput.markup(_editor);
    // c1 before b1 shows that the third row went before the second.
    assertTrue(markup, markup.indexOf("c1") < markup.indexOf("b1"));
  }

  @Test
  public void theCellsOfARowDroppedOnACellGoBesideIt() throws Exception
  {
    // Selects the first row's first and last cells, A1 and B1, and makes the transferable inside
    // one onEdt call.
    Transferable cells = PageFixture.onEdt(new Callable<Transferable>()
    {
      public Transferable call()
      {
        Node firstRow = view().getDocument().getElementsByTagName("tr").item(0);
        XmlDomUtils.setSelection(view(), java.util.Arrays.asList(firstRow.getFirstChild(), firstRow.getLastChild()));
        return view().createTransferable();
      }
    });
    Point d = DesignViewInput.origin(PageFixture.boxes(_editor, "td").get(3));
    // Dropped 4,6 into cell d, the fourth cell, near its left edge.
    drop(cells, new Point(d.x + 4, d.y + 6));
    String markup = DesignViewInput.markup(_editor);
    // cells go into a row, not between rows
    assertTrue(markup, markup.contains("<tr><td id=\"c\">A2</td><td id=\"a\">A1</td><td id=\"b\">B1</td><td id=\"d\">B2</td></tr>"));
  }

  /** The transferable that the design view makes of the n-th element of that tag, selected. */
  private Transferable transferableOf(final String tag, final int n) throws Exception
  {
    return PageFixture.onEdt(new Callable<Transferable>()
    {
      public Transferable call()
      {
        // The selection is set before createTransferable inside one onEdt call, and the view
        // builds the transferable from that selection.
        XmlDomUtils.setSelection(view(), view().getDocument().getElementsByTagName(tag).item(n));
        return view().createTransferable();
      }
    });
  }

  /**
   * Reads the view through DesignViewInput on every call, so the editor assigned last is the one
   * used.
   */
  private XmlView view()
  {
    return DesignViewInput.view(_editor);
  }

  /**
   * Drags the transferable over the design view's drop target to the point and drops it there
   * (copying), as the drag source of the host hands it over.
   */
  private void drop(final Transferable transferable, final Point p) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // Events are built on the editor component's own drop target and its context.
        Component c = _editor.getEditor().getComponent();
        DropTarget target = c.getDropTarget();
        DropTargetContext context = target.getDropTargetContext();
        // These events are made outside any drag session, so getTransferable and
        // getCurrentDataFlavors are overridden to answer with the given transferable.
        DropTargetDragEvent drag =
          new DropTargetDragEvent(context, p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE)
          {
            public Transferable getTransferable()
            {
              return transferable;
            }

            public DataFlavor[] getCurrentDataFlavors()
            {
              return transferable.getTransferDataFlavors();
            }
          };
        // dragEnter, then dragOver, then drop, the order in which a real drag reaches a target.
        target.dragEnter(drag);
        target.dragOver(drag);
        // Copy as the drop action, with copy-or-move as the source actions offered.
        target.drop(new DropTargetDropEvent(context, p, DnDConstants.ACTION_COPY,
                                            DnDConstants.ACTION_COPY_OR_MOVE)
          {
            public Transferable getTransferable()
            {
              return transferable;
            }

            public DataFlavor[] getCurrentDataFlavors()
            {
              return transferable.getTransferDataFlavors();
            }
          });
        return null;
      }
    });
  }

  /** The markup once it holds the text (waiting up to 5 s for the drop to finish). */
  private String waitForMarkup(String text) throws Exception
  {
    String markup = DesignViewInput.markup(_editor);
    // Polls every 50 ms, at most 100 times (5 seconds). It returns the last markup read even
    // without the text, so the caller's assertion shows it on timeout.
    for (int i = 0; i < 100 && !markup.contains(text); i++)
    {
      Thread.sleep(50);
      markup = DesignViewInput.markup(_editor);
    }
    return markup;
  }
}
