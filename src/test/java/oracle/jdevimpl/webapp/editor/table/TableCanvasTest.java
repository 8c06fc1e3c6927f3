package oracle.jdevimpl.webapp.editor.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.EditingFixture;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.box.Box;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Tables on the canvas. Tab and Shift+Tab move the caret between cells; Tab in the last
 * cell adds a row; a row's edge handle selects the row; a click on a column border resizes nothing.
 */
public class TableCanvasTest
{
  /**
   * Shared by every test of the class, so one test's edits, such as the row Tab adds, stay in the
   * page for the tests that run after it.
   */
  private static AbstractWebAppEditor s_editor;

  @BeforeClass
  public static void open() throws Exception
  {
    s_editor = PageFixture.open(PageFixture.copyPages("tables-forms.html", "blue.png"));
  }

  @AfterClass
  public static void close() throws Exception
  {
    PageFixture.close(s_editor);
  }

  @Test
  public void tabMovesThroughTheCellsAndAddsARowAtTheEnd() throws Exception
  {
    // A few pixels in from the first cell's corner, so the click lands inside cell a.
    Point a = DesignViewInput.origin(PageFixture.boxes(s_editor, "td").get(0));
    DesignViewInput.click(s_editor, a.x + 4, a.y + 6, 0);
    assertEquals("a", caretCell());
    DesignViewInput.key(s_editor, KeyEvent.VK_TAB, 0);
    assertEquals("b", caretCell());
    // Two Tabs go from b to c, the first cell of the next row, and then to d.
    DesignViewInput.key(s_editor, KeyEvent.VK_TAB, 0);
    DesignViewInput.key(s_editor, KeyEvent.VK_TAB, 0);
    assertEquals("d", caretCell());
    // Tab in the last cell adds a row of two empty cells, one per column, and moves the caret into
    // the first of them. That cell has no id, so caretCell gives "".
    DesignViewInput.key(s_editor, KeyEvent.VK_TAB, 0);
    String markup = DesignViewInput.markup(s_editor);
    assertTrue(markup, markup.contains("<td id=\"d\">B2</td></tr><tr><td></td><td></td></tr>"));
    assertEquals("", caretCell());  // the new row's first cell
    DesignViewInput.key(s_editor, KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK);
    assertEquals("d", caretCell());
  }

  @Test
  public void rowEdgeSelectsTheRow() throws Exception
  {
    LayerMouseRegion rowHandle = null;
    // Matched by simple class name; only the first row handle found is used.
    for (LayerMouseRegion region : DesignViewInput.regions(s_editor, "design.tables"))
      if (rowHandle == null && region.getClass().getSimpleName().equals("RowSelectionHandle"))
        rowHandle = region;
    assertTrue("the tables layer has row handles", rowHandle != null);
    Point p = DesignViewInput.center(rowHandle);
    DesignViewInput.click(s_editor, p.x, p.y, 0);
    List<Node> selected = DesignViewInput.selection(s_editor);
    // Exactly one node, and it is the row element, not a cell inside it.
    assertEquals(1, selected.size());
    assertEquals("tr", selected.get(0).getNodeName());
  }

  /** Dragging from the second row's edge handle up to the first row's selects both rows. */
  @Test
  public void draggingUpTheRowEdgeSelectsTheRowsPassed() throws Exception
  {
    List<Point> handles = new java.util.ArrayList<Point>();
    for (LayerMouseRegion region : DesignViewInput.regions(s_editor, "design.tables"))
      if (region.getClass().getSimpleName().equals("RowSelectionHandle"))
        handles.add(DesignViewInput.center(region.getBounds()));
    // This relies on regions listing the row handles from the top row down, so index 1 is the
    // second row.
    DesignViewInput.drag(s_editor, handles.get(1), handles.get(0));
    List<Node> rows = DesignViewInput.selection(s_editor);
    assertEquals(2, rows.size());
    // The first selected row is the top one; its text is its two cells joined.
    assertEquals("A1B1", rows.get(0).getTextContent());
  }

  /** A plain click on a column border (no drag) resizes nothing. */
  @Test
  public void aClickOnAColumnBorderWritesNoWidth() throws Exception
  {
    Point border = null;
    for (LayerMouseRegion region : DesignViewInput.regions(s_editor, "design.tables"))
      if (region.getClass().getSimpleName().equals("ResizeHandle") && region.getBounds().height > 8)
        border = DesignViewInput.center(region.getBounds());
    DesignViewInput.click(s_editor, border.x, border.y, 0);
    String markup = DesignViewInput.markup(s_editor);
    // The first row is written exactly as before, with no width added.
    assertTrue(markup, markup.contains("<tr><td id=\"a\">A1</td><td id=\"b\">B1</td></tr>"));
  }

  /** Tab into a cell that starts with an image selects the image (no caret inside it). */
  @Test
  public void tabIntoACellStartingWithAnImageSelectsTheImage() throws Exception
  {
    // The page is written beside the copied image, so its relative src finds it.
    File page = new File(PageFixture.copyPages("blue.png").getParentFile(), "image-cell.html");
    Files.write(page.toPath(), ("<html><body><table border=\"1\"><tr><td>A1</td><td><img src=\"blue.png\"" +
                                " width=\"30\" height=\"20\"></td></tr></table></body></html>").getBytes("UTF-8"));
    final AbstractWebAppEditor editor = PageFixture.open(page);
    try
    {
      Point a = DesignViewInput.origin(PageFixture.boxes(editor, "td").get(0));
      DesignViewInput.click(editor, a.x + 4, a.y + 6, 0);
      DesignViewInput.key(editor, KeyEvent.VK_TAB, 0);
      List<Node> nodes = PageFixture.onEdt(new Callable<List<Node>>()
      {
        public List<Node> call()
        {
          // nodes is null when the selection is only a caret, hence the null check below.
          return XmlDomUtils.analyzeSelection(DesignViewInput.view(editor).getSelection()).nodes;
        }
      });
      assertTrue("the image is selected", nodes != null && "img".equals(nodes.get(0).getNodeName()));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  /**
   * Tab into a cell that starts with a list puts the caret in the list's first item, and into one
   * that starts with a comment (an editable region's marker) and the white space of its lines
   * after them, in its paragraph: typing goes there. Tab and Shift+Tab into a cell written on lines
   * of its own put the caret before its first character shown, not before the white space that
   * collapses: typing shows no space before it.
   */
  @Test
  public void tabIntoACellStartingWithAListOrACommentTypesAtItsFirstText() throws Exception
  {
    File page = new File(PageFixture.copyPages("blue.png").getParentFile(), "list-cell.html");
    // Rows: A1 and a list; a comment with a paragraph, and x; then "left" and "right", each
    // written on lines of its own.
    Files.write(page.toPath(), ("<html><body><table border=\"1\"><tr><td>A1</td><td><ul><li>one</li>" +
                                "<li>two</li></ul></td></tr><tr><td><!-- note -->\n  <p>B1</p>\n</td><td>x</td></tr>" +
                                "<tr><td>\n   left\n</td><td>\n   right\n</td></tr></table></body></html>").getBytes("UTF-8"));
    AbstractWebAppEditor editor = PageFixture.open(page);
    try
    {
      Point a = DesignViewInput.origin(PageFixture.boxes(editor, "td").get(0));
      DesignViewInput.click(editor, a.x + 4, a.y + 6, 0);
      // From A1, Tab reaches the list cell, and S goes before "one".
      DesignViewInput.key(editor, KeyEvent.VK_TAB, 0);
      EditingFixture.type(editor, "S");
      // Tab wraps to the next row's first cell; T goes into the paragraph, past the comment and
      // the white space.
      DesignViewInput.key(editor, KeyEvent.VK_TAB, 0);
      EditingFixture.type(editor, "T");
      // Three Tabs go through x, left and right, so q lands before "right". Shift+Tab then goes
      // back to left for p.
      for (int i = 0; i < 3; i++)
        DesignViewInput.key(editor, KeyEvent.VK_TAB, 0);
      EditingFixture.type(editor, "q");
      DesignViewInput.key(editor, KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK);
      EditingFixture.type(editor, "p");
      String markup = DesignViewInput.markup(editor);
      assertTrue(markup, markup.contains("<ul><li>Sone</li>"));
      assertTrue(markup, markup.contains("<td><!-- note -->\n  <p>TB1</p>\n</td>"));
      // The collapsing white space stays ahead of the typed character.
      assertTrue(markup, markup.contains("<td>\n   pleft\n</td><td>\n   qright\n</td>"));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  /** A click in the middle of a cell spanning two rows, after a cell spanning two columns, puts the caret in it. */
  @Test
  public void aClickInACellSpanningRowsAfterAColspanLandsInIt() throws Exception
  {
    File page = new File(PageFixture.copyPages("blue.png").getParentFile(), "span-cell.html");
    Files.write(page.toPath(), ("<html><body><table border=\"1\"><tr><td colspan=\"2\">A</td>" +
                                "<td id=\"c\" rowspan=\"2\">C</td></tr><tr><td>D</td><td>E</td></tr>" +
                                "</table></body></html>").getBytes("UTF-8"));
    AbstractWebAppEditor editor = PageFixture.open(page);
    try
    {
      // Cells in document order are A, C, D, E, so index 1 is C. Its middle lies at the line
      // between the two rows it spans.
      Box c = PageFixture.boxes(editor, "td").get(1);
      Point o = DesignViewInput.origin(c);
      DesignViewInput.click(editor, o.x + c.getWidth() / 2, o.y + c.getHeight() / 2, 0);
      Node node = DesignViewInput.selection(editor).get(0);
      assertEquals("C", node.getTextContent());
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  /**
   * A foot written before the body (as HTML 4 has it) is shown last; the handle beside a body row selects that row.
   * So does the handle beside the first row of a table with a caption, which is laid out above that row. In a table
   * with a border and cell spacing a click beside a row's lower part selects that row too.
   */
  @Test
  public void theRowHandleBesideABodyRowSelectsItWhenTheFootIsWrittenFirstOrACaptionIsAbove() throws Exception
  {
    File page = new File(PageFixture.copyPages("blue.png").getParentFile(), "foot-first.html");
    Files.write(page.toPath(), ("<html><body><table border=\"1\"><tfoot><tr><td>F</td></tr></tfoot>" +
                                "<tbody><tr><td>A</td></tr><tr><td>B</td></tr></tbody></table>" +
                                "<table border=\"1\"><caption>Caption</caption><tr><td>C</td></tr><tr><td>D</td></tr>" +
                                "</table><table border=\"5\" cellspacing=\"8\"><tr><td>nut</td></tr><tr><td>olive</td></tr>" +
                                "<tr><td>peach</td></tr></table></body></html>").getBytes("UTF-8"));
    AbstractWebAppEditor editor = PageFixture.open(page);
    try
    {
      // One x for all three tables: two pixels inside the first table's left edge, where the row
      // handles sit.
      int x = DesignViewInput.origin(PageFixture.boxes(editor, "table").get(0)).x + 2;
      for (String row : new String[] {"A", "C", "nut", "olive", "peach"})
      {
        Box cell = null;
        // The last cell with that text wins; each text here occurs once.
        for (Box td : PageFixture.boxes(editor, "td"))
          if (row.equals(td.getContent().getSourceNode().getTextContent()))
            cell = td;
        // Two clicks per row: at the cell's middle and at its last pixel row, which is the lower
        // part that cell spacing moves.
        for (int y : new int[] {cell.getHeight() / 2, cell.getHeight() - 1})
        {
          DesignViewInput.click(editor, x, DesignViewInput.origin(cell).y + y, 0);
          // Each row has one cell, so the selected row's text is that cell's text.
          assertEquals(row, DesignViewInput.selection(editor).get(0).getTextContent());
        }
      }
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  /** The id of the cell holding the caret. */
  private static String caretCell() throws Exception
  {
    // Walks up from the selected node to its cell. A cell without an id gives "", as DOM
    // getAttribute does for an absent attribute.
    Node node = DesignViewInput.selection(s_editor).get(0);
    while (node != null && !"td".equals(node.getNodeName()))
      node = node.getParentNode();
    return ((Element)node).getAttribute("id");
  }
}
