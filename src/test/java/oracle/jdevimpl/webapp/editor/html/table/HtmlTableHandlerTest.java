/*
 * One editor on table-widths.html is opened for the whole class and shared, so each test works on
 * its own table, found by id: "pixels", "percent" or "drag". resize() calls HtmlTableHandler's row
 * and column resize methods directly with a TableView and the table's cell grid. The drag test
 * instead drags a real ResizeHandle region. Results are read back from the td width and height
 * attributes. Model and view work runs through PageFixture.onEdt after the layout is awaited.
 */
package oracle.jdevimpl.webapp.editor.html.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.util.concurrent.Callable;

import oracle.bali.xml.model.XmlView;
import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.table.DesignViewInput;
import oracle.jdevimpl.webapp.editor.table.TableView;
import oracle.jdevimpl.webapp.html.table.TableCellsInfo;
import oracle.jdevimpl.webapp.html.table.TableUtil;
import oracle.jdevimpl.webapp.view.box.Box;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dragging a table's column border moves width between the column and the next one,
 * in pixels or, where the columns are sized in percent, in percent; a row border sets the row's
 * height.
 */
public class HtmlTableHandlerTest
{
  private static AbstractWebAppEditor s_editor;

  @BeforeClass
  public static void open() throws Exception
  {
    s_editor = PageFixture.open(PageFixture.copyPages("table-widths.html"));
  }

  @AfterClass
  public static void close() throws Exception
  {
    PageFixture.close(s_editor);
  }

  @Test
  public void columnBorderMovesPixelsBetweenTheTwoColumnsAndRowBorderSetsHeight() throws Exception
  {
    int[] before = columnWidths("pixels");
    // Column 0 grows by 20 px, taken from column 1, while column 2 keeps its width. For example,
    // widths 100, 80, 60 would become 120, 60, 60.
    assertTrue(resize("pixels", false, 0, before[0] + 20));
    Element[] cells = cells("pixels", 0);
    assertEquals(String.valueOf(before[0] + 20), cells[0].getAttribute("width"));
    assertEquals(String.valueOf(before[1] - 20), cells[1].getAttribute("width"));
    assertEquals(String.valueOf(before[2]), cells[2].getAttribute("width"));
    // the cell spanning both columns keeps no width of its own
    assertFalse(cells("pixels", 1)[0].hasAttribute("width"));

    // Row 0 set to 40: the height is expected on the first row's second cell, and the second row's
    // spanning cell gets none.
    assertTrue(resize("pixels", true, 0, 40));
    assertEquals("40", cells("pixels", 0)[1].getAttribute("height"));
    assertFalse(cells("pixels", 1)[0].hasAttribute("height"));
  }

  @Test
  public void columnsSizedInPercentStayInPercent() throws Exception
  {
    int[] before = columnWidths("percent");
    // Column 1 grows by half its own layout width. The widths must stay percentages that sum to
    // 100, with column 0 still at 25%.
    assertTrue(resize("percent", false, 1, before[1] + before[1] / 2));
    Element[] cells = cells("percent", 0);
    int total = 0;
    for (Element cell : cells)
    {
      String width = cell.getAttribute("width");
      assertTrue(width, width.endsWith("%"));
      // The trailing "%" is dropped before parsing, so "25%" gives 25.
      total += Integer.parseInt(width.substring(0, width.length() - 1));
    }
    assertEquals(100, total);
    assertTrue(percent(cells[1]) > 25 && percent(cells[2]) < 50);
    assertEquals(25, percent(cells[0]));
  }

  @Test
  public void draggingAColumnBorderPastTheNextColumnLeavesItNoNegativeWidth() throws Exception
  {
    // Index 8 counts td boxes in page order across all the tables.
    Box first = PageFixture.boxes(s_editor, "td").get(8);  // the "drag" table's first cell
    Point from = DesignViewInput.origin(first);
    // The start point lies one pixel right of the cell's box at half its height. If a ResizeHandle
    // region contains it, the drag starts from that region's center instead.
    from.translate(first.getWidth() + 1, first.getHeight() / 2);
    for (LayerMouseRegion region : DesignViewInput.regions(s_editor, "design.tables"))
      if (region.getClass().getSimpleName().equals("ResizeHandle") && region.getBounds().contains(from))
        from = DesignViewInput.center(region.getBounds());
    // 300 px to the right carries the border past the next column, whose width must stop at "0".
    DesignViewInput.drag(s_editor, from, new Point(from.x + 300, from.y));
    assertEquals("0", cells("drag", 0)[1].getAttribute("width"));
  }

  private static int percent(Element cell)
  {
    String width = cell.getAttribute("width");
    return Integer.parseInt(width.substring(0, width.length() - 1));
  }

  /** Resizes a row's height or a column's width of the table as the border drag does. */
  private static boolean resize(final String tableId, final boolean row, final int index,
                                final int size) throws Exception
  {
    // The layout is awaited before the table view and the grid are built from it.
    PageFixture.waitForLayout(s_editor);
    return PageFixture.onEdt(new Callable<Boolean>()
    {
      public Boolean call()
      {
        XmlView view = DesignViewInput.view(s_editor);
        Node table = table(tableId);
        // A new handler for each call. The grid comes from TableUtil with the view's metadata
        // resolver cast to WebAppMetadataResolver. index is a row for resizeRowHeight and a column
        // for resizeColumnWidth, and size is the new height or width in the units columnWidths
        // returns.
        HtmlTableHandler handler = new HtmlTableHandler();
        TableView tableView = handler.getTableView(table, s_editor.getEditor());
        TableCellsInfo<Node> grid =
          TableUtil.getTableCellsInfo((WebAppMetadataResolver)view.getXmlMetadataResolver(), table);
        return row ? handler.resizeRowHeight(grid, index, tableView, size, view)
                   : handler.resizeColumnWidth(grid, index, tableView, size, view);
      }
    });
  }

  /**
   * Reads the layout widths of columns 0 to 2 from a fresh TableView; each table used must have at
   * least three columns.
   */
  private static int[] columnWidths(final String tableId) throws Exception
  {
    PageFixture.waitForLayout(s_editor);
    return PageFixture.onEdt(new Callable<int[]>()
    {
      public int[] call()
      {
        Node table = table(tableId);
        TableView tableView = new HtmlTableHandler().getTableView(table, s_editor.getEditor());
        int[] widths = new int[3];
        for (int i = 0; i < 3; i++)
          widths[i] = tableView.getColumnDetails(i).width;
        return widths;
      }
    });
  }

  /**
   * Finds the table by its id attribute in the design view's document; an unknown id fails the
   * test with an AssertionError.
   */
  private static Element table(String id)
  {
    NodeList tables = DesignViewInput.view(s_editor).getDocument().getElementsByTagName("table");
    for (int i = 0; i < tables.getLength(); i++)
    {
      if (id.equals(((Element)tables.item(i)).getAttribute("id")))
        return (Element)tables.item(i);
    }
    throw new AssertionError("no table " + id);
  }

  /**
   * Returns the td elements under the row-th tr in document order. getElementsByTagName searches
   * all descendants, so the cells of a nested table would be counted too.
   */
  private static Element[] cells(String tableId, int row)
  {
    Element table = table(tableId);
    NodeList cells = ((Element)table.getElementsByTagName("tr").item(row)).getElementsByTagName("td");
    Element[] result = new Element[cells.getLength()];
    for (int i = 0; i < result.length; i++)
      result[i] = (Element)cells.item(i);
    return result;
  }
}
