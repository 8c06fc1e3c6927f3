/*
 * Writes a small table page to a temporary file and opens it through its HTML source node. On the
 * resulting view, the tests run table commands or read the slot grid built from the document. Each
 * test calls open itself, so it works on a fresh copy and no edits carry over between tests.
 * Commands act either on the caret set by caretIn or on cells added to the selection.
 */
package oracle.jdevimpl.webapp.html.table;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.common.WebAppXmlContext;
import oracle.jdevimpl.webapp.html.HtmlSourceNode;
import oracle.jdevimpl.webapp.html.HtmlXmlModel;

import org.junit.Test;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The table menu's commands run on a page opened through its HTML node, as the editor
 * opens it, with the caret in a cell.
 */
public class TableIdeControllerTest
{
  /**
   * The grid is three by three. Row 0 holds A in column 0, B in column 1 spanning two rows, and C
   * in column 2. Row 1 holds D in column 0 and E in column 2, because B covers column 1. Row 2 is
   * F alone, spanning all three columns.
   */
  private static final String PAGE =
    "<html><head><title>t</title></head><body><table>" +
    "<tr><td id=\"a\">A</td><td id=\"b\" rowspan=\"2\">B</td><td id=\"c\">C</td></tr>" +
    "<tr><td id=\"d\">D</td><td id=\"e\">E</td></tr>" +
    "<tr><td id=\"f\" colspan=\"3\">F</td></tr>" +
    "</table></body></html>";

  /**
   * Writes the page to a temporary file of its own, then asserts that the node gets the web app
   * context and the HTML model, the ones the editor works through.
   */
  private XmlView open(String page) throws IOException
  {
    File file = File.createTempFile("table", ".html");
    file.deleteOnExit();
    FileWriter w = new FileWriter(file);
    w.write(page);
    w.close();
    HtmlSourceNode node = new HtmlSourceNode(file.toURI().toURL());
    JDevXmlContext context = XMLSourceNode.getXmlContext(new Context(node));
    assertTrue(context instanceof WebAppXmlContext);
    assertTrue(context.getModel() instanceof HtmlXmlModel);
    return context.getView(new XmlUsage("TEST"));
  }

  /**
   * Searches the document as it now stands and returns the td with the matching id. It returns
   * null once a command has removed that cell, which is how the tests check deletions.
   */
  private static Element cell(XmlView view, String id)
  {
    NodeList cells = view.getDocument().getElementsByTagName("td");
    for (int i = 0; i < cells.getLength(); i++)
    {
      if (id.equals(((Element)cells.item(i)).getAttribute("id")))
        return (Element)cells.item(i);
    }
    return null;
  }

  /**
   * Puts the caret at offset 0 of the cell's first child, so the cell must have a child node, such
   * as the text every cell of PAGE holds.
   */
  private static void caretIn(XmlView view, Element cell)
  {
    view.getSelection().setCursorLocation(
      DomPositionFactory.createDomPosition(cell.getFirstChild(), 0));
  }

  /**
   * Builds the grid anew from the first table of the view's current document, so calling it after
   * a command shows the edited table.
   */
  private static TableCellsInfo<Node> grid(XmlView view)
  {
    WebAppMetadataResolver resolver = (WebAppMetadataResolver)view.getXmlMetadataResolver();
    Node table = view.getDocument().getElementsByTagName("table").item(0);
    return TableUtil.getTableCellsInfo(resolver, table);
  }

  @Test
  public void gridFollowsRowAndColumnSpans() throws IOException
  {
    XmlView view = open(PAGE);
    TableCellsInfo<Node> grid = grid(view);
    assertEquals(3, grid.getRowCount());
    assertEquals(3, grid.getColCount());
    // E sits in the third column, because B spans into the second column of row 2.
    assertEquals(cell(view, "e"), grid.getCellNodeAt(1, 2));
    // Slot (1,1) has no cell of its own; its info leads back to B, which spans down into it.
    assertNull(grid.getCellNodeAt(1, 1));
    assertEquals(cell(view, "b"), grid.getTableCellInfoAt(1, 1).getBaseTableCellInfo().getCellNode());
    assertEquals(3, grid.getTableCellInfo(cell(view, "f")).getColSpan());
  }

  @Test
  public void insertRowBelowGrowsCrossingSpan() throws IOException
  {
    XmlView view = open(PAGE);
    caretIn(view, cell(view, "a"));
    assertTrue(TableIdeController.getInstance().perform(view, TableIdeController.INSERT_ROW_BELOW_CMD_ID));
    assertEquals(4, view.getDocument().getElementsByTagName("tr").getLength());
    // B spans across the new row, so it grows instead of getting a new cell beside it.
    assertEquals("3", cell(view, "b").getAttribute("rowspan"));
    // The new row sits at index 1, just under the caret's row. It has cells for columns 0 and 2
    // only, since B covers column 1.
    Element newRow = (Element)view.getDocument().getElementsByTagName("tr").item(1);
    assertEquals(2, newRow.getElementsByTagName("td").getLength());
  }

  @Test
  public void deleteColumnShrinksSpanningCell() throws IOException
  {
    XmlView view = open(PAGE);
    caretIn(view, cell(view, "c"));
    assertTrue(TableIdeController.getInstance().perform(view, TableIdeController.DELETE_COLUMN_CMD_ID));
    // C's column is removed, so C and E go. F, which spanned all three columns, stays with its
    // colspan cut from 3 to 2.
    assertNull(cell(view, "c"));
    assertNull(cell(view, "e"));
    assertEquals("2", cell(view, "f").getAttribute("colspan"));
    assertEquals(2, grid(view).getColCount());
  }

  /** The first column selected by its handle (its cells, F spanning on from there) is one column. */
  @Test
  public void deleteColumnOfASelectedColumnLeavesTheColumnsItsCellsSpanInto() throws IOException
  {
    XmlView view = open(PAGE);
    TableUtil.setColumnSelection(view, grid(view), 0);
    assertTrue(TableIdeController.getInstance().perform(view, TableIdeController.DELETE_COLUMN_CMD_ID));
    assertNull(cell(view, "a"));
    assertTrue("B stays", cell(view, "b") != null);
    // F starts in column 0 but spans into columns 1 and 2, so it is kept with a colspan of 2.
    assertEquals("2", cell(view, "f").getAttribute("colspan"));
  }

  @Test
  public void mergeAndSplitCells() throws IOException
  {
    XmlView view = open(PAGE);
    // A and D fill column 0 of rows 0 and 1, a one-by-two rectangle. The merge keeps A with
    // rowspan 2 and appends D's text to it.
    view.getSelection().add(cell(view, "a"));
    view.getSelection().add(cell(view, "d"));
    assertTrue(TableIdeController.getInstance().perform(view, TableIdeController.MERGE_CELLS_CMD_ID));
    Element a = cell(view, "a");
    assertNull(cell(view, "d"));
    assertEquals("2", a.getAttribute("rowspan"));
    assertEquals("AD", a.getTextContent());

    // The earlier picks are cleared so that only the caret names the cell to split.
    view.getSelection().clear();
    caretIn(view, a);
    assertTrue(TableIdeController.getInstance().perform(view, TableIdeController.SPLIT_CELL_CMD_ID));
    assertFalse(a.hasAttribute("rowspan"));
    TableCellsInfo<Node> grid = grid(view);
    assertEquals(a, grid.getCellNodeAt(0, 0));
    assertTrue(grid.getCellNodeAt(1, 0) != null);
  }

  /** Cells picked in any order (a Shift+click rectangle lists them so) join in reading order. */
  @Test
  public void mergeJoinsTheContentInReadingOrder() throws IOException
  {
    XmlView view = open(PAGE);
    // A, B and D cover rows 0 and 1 of columns 0 and 1, with B's span filling (1,1). In reading
    // order they are A, B, then D, so A ends up holding ABD.
    for (String id : new String[] { "d", "b", "a" })
      view.getSelection().add(cell(view, id));
    assertTrue(TableIdeController.getInstance().perform(view, TableIdeController.MERGE_CELLS_CMD_ID));
    assertEquals("ABD", cell(view, "a").getTextContent());
  }

  @Test
  public void deletingRowsMovesACellSpanningOnDownAndDropsCellsWithinThem() throws IOException
  {
    XmlView view = open(PAGE);
    caretIn(view, cell(view, "a"));
    assertTrue(TableIdeController.getInstance().perform(view, TableIdeController.DELETE_ROW_CMD_ID));
    // B started in the deleted row and spanned into the next one: it moves there, one row high.
    Element b = cell(view, "b");
    assertEquals(view.getDocument().getElementsByTagName("tr").item(0), b.getParentNode());
    assertFalse(b.hasAttribute("rowspan"));
    assertEquals(b, grid(view).getCellNodeAt(0, 1));
    assertEquals(cell(view, "e"), grid(view).getCellNodeAt(0, 2));

    // This second case uses a fresh page. Deleting rows 0 and 1 together removes B, which lies
    // wholly inside them, and leaves only F's row.
    view = open(PAGE);
    view.getSelection().add(cell(view, "a"));
    view.getSelection().add(cell(view, "d"));
    assertTrue(TableIdeController.getInstance().perform(view, TableIdeController.DELETE_ROW_CMD_ID));
    assertNull(cell(view, "b"));
    assertEquals(1, grid(view).getRowCount());
    assertEquals(cell(view, "f"), grid(view).getCellNodeAt(0, 0));
  }

  @Test
  public void insertColumnGrowsACellSpanningAcrossIt() throws IOException
  {
    XmlView view = open(PAGE);
    caretIn(view, cell(view, "a"));
    assertTrue(TableIdeController.getInstance().perform(view, TableIdeController.INSERT_COLUMN_AFTER_CMD_ID));
    TableCellsInfo<Node> grid = grid(view);
    // The new column goes after column 0. F, spanning every column, grows to 4; an empty td takes
    // (0,1), which pushes B to (0,2) and E to (1,3).
    assertEquals(4, grid.getColCount());
    assertEquals("4", cell(view, "f").getAttribute("colspan"));
    Node newCell = grid.getCellNodeAt(0, 1);
    assertEquals("td", newCell.getNodeName());
    assertFalse(newCell.hasChildNodes());
    assertEquals(cell(view, "b"), grid.getCellNodeAt(0, 2));
    assertEquals(cell(view, "e"), grid.getCellNodeAt(1, 3));
  }

  @Test
  public void mergeNeedsCellsFillingARectangle() throws IOException
  {
    XmlView view = open(PAGE);
    view.getSelection().add(cell(view, "a"));
    view.getSelection().add(cell(view, "e"));
    // A and E leave B's and D's slots of their rectangle out.
    assertFalse(TableIdeController.getInstance().perform(view, TableIdeController.MERGE_CELLS_CMD_ID));
    assertEquals("A", cell(view, "a").getTextContent());
    assertFalse(cell(view, "a").hasAttribute("colspan"));

    view.getSelection().clear();
    view.getSelection().add(cell(view, "b"));
    view.getSelection().add(cell(view, "c"));
    view.getSelection().add(cell(view, "e"));
    // B, C and E fill rows 0 and 1 of columns 1 and 2, with B's span covering (1,1). The merge
    // succeeds into B, with both spans set to 2 and the text BCE.
    assertTrue(TableIdeController.getInstance().perform(view, TableIdeController.MERGE_CELLS_CMD_ID));
    Element b = cell(view, "b");
    assertNull(cell(view, "c"));
    assertEquals("2", b.getAttribute("rowspan"));
    assertEquals("2", b.getAttribute("colspan"));
    assertEquals("BCE", b.getTextContent());
    assertEquals(b, grid(view).getTableCellInfoAt(1, 2).getBaseTableCellInfo().getCellNode());

    // Splitting the merged cell fills the slots it covered with empty cells again.
    view.getSelection().clear();
    caretIn(view, b);
    assertTrue(TableIdeController.getInstance().perform(view, TableIdeController.SPLIT_CELL_CMD_ID));
    TableCellsInfo<Node> grid = grid(view);
    assertEquals(b, grid.getCellNodeAt(0, 1));
    assertFalse(b.hasAttribute("colspan"));
    // Each slot B covered besides its own, namely (0,2), (1,1) and (1,2), now holds a new empty
    // cell.
    for (int[] slot : new int[][] { { 0, 2 }, { 1, 1 }, { 1, 2 } })
    {
      Node added = grid.getCellNodeAt(slot[0], slot[1]);
      assertTrue(added != null && !added.hasChildNodes());
    }
    assertEquals(cell(view, "d"), grid.getCellNodeAt(1, 0));
  }

  @Test
  public void tabMovesToNextCellAndStopsAtTheEnd() throws IOException
  {
    XmlView view = open(PAGE);
    TableCellsInfo<Node> grid = grid(view);
    // Starting from A's text node rather than the cell shows that the lookup accepts a node inside
    // a cell.
    assertEquals(cell(view, "b"), TableUtil.getNextCellOrGroup(grid, cell(view, "a").getFirstChild()));
    // From C, the last cell of row 0, the next cell is D, the first of row 1.
    assertEquals(cell(view, "d"), TableUtil.getNextCellOrGroup(grid, cell(view, "c")));
    // F is the last cell, so there is no next one and null comes back. Going back from F gives E,
    // the last cell of row 1.
    assertNull(TableUtil.getNextCellOrGroup(grid, cell(view, "f")));
    assertEquals(cell(view, "e"), TableUtil.getPreviousCellOrGroup(grid, cell(view, "f")));
  }
}
