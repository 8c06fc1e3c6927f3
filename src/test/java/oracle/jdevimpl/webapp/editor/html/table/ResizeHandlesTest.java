package oracle.jdevimpl.webapp.editor.html.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.bali.xml.model.XmlView;
import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.table.DesignViewInput;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.NodeList;

/**
 * The handles of a selected element resize it; the new size goes into its width and
 * height attributes, or into its style where the element is sized by CSS; the values size the
 * content box, as the layout takes them.
 */
public class ResizeHandlesTest
{
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void cornerHandleSetsWidthAndHeightAttributes() throws Exception
  {
    _editor = PageFixture.open(PageFixture.copyPages("tables-forms.html", "blue.png"));
    Point img = DesignViewInput.origin(PageFixture.boxes(_editor, "img").get(0));
    // Clicking inside the image selects it, and only a selected element shows resize handles.
    DesignViewInput.click(_editor, img.x + 10, img.y + 10, 0);
    List<LayerMouseRegion> handles = DesignViewInput.regions(_editor, "design.resizing");
    assertEquals("right, corner and bottom handles", 3, handles.size());

    Point corner = DesignViewInput.center(farthest(handles));
    DesignViewInput.drag(_editor, corner, new Point(corner.x + 20, corner.y + 10));
    // Box sizes are read only after the layout has taken the new attributes.
    PageFixture.waitForLayout(_editor);
    String markup = DesignViewInput.markup(_editor);
    // A 20 by 10 drag that gives 68 and 42 means the image was 48 by 32; the attributes come out
    // in name order.
    assertTrue(markup, markup.contains("height=\"42\" id=\"img\" src=\"blue.png\" width=\"68\""));
    assertEquals(68, PageFixture.boxes(_editor, "img").get(0).getWidth());
  }

  @Test
  public void rightHandleOfACssSizedBlockSetsItsStyleWidth() throws Exception
  {
    _editor = PageFixture.open(PageFixture.copyPages("tables-forms.html", "blue.png"));
    dragRightHandle("div", 30);
    String markup = DesignViewInput.markup(_editor);
    assertTrue(markup, markup.contains("width: 150px"));
    assertTrue(markup, markup.contains("height: 40px; background-color: #dddddd"));
  }

  @Test
  public void aFirstResizeGrowsABorderedElementWithNoWidthByTheDrag() throws Exception
  {
    _editor = PageFixture.open(PageFixture.copyPages("tables-forms.html", "blue.png"));
    int before = PageFixture.boxes(_editor, "table").get(0).getWidth();
    dragRightHandle("table", 20);
    PageFixture.waitForLayout(_editor);
    String markup = DesignViewInput.markup(_editor);
    // The box width counts the table's border and the width attribute does not, so 2px for left
    // and right come off: a 100px box gives width="118" after the 20px drag.
    assertTrue(markup, markup.contains("width=\"" + (before - 2 + 20) + "\""));
    // The box grows by exactly the drag, the border unchanged.
    assertEquals(before + 20, PageFixture.boxes(_editor, "table").get(0).getWidth());
  }

  @Test
  public void aPercentageWidthStaysAPercentageOfTheContainingBlock() throws Exception
  {
    // a 50% table in a 400px div, made 40px (10% of the div) wider
    _editor = PageFixture.open(PageFixture.copyPages("percent.html"));
    dragRightHandle("table", 40);
    String markup = DesignViewInput.markup(_editor);
    // 50% of 400px is 200px; 40px more is 240px, which is 60% of the div.
    assertTrue(markup, markup.contains("width=\"60%\""));
  }

  @Test
  public void aPercentageHeightStaysAPercentageOfTheContainingBlock() throws Exception
  {
    // a 50% div in a 400px high div, made 40px (10% of the div) taller
    _editor = PageFixture.open(PageFixture.copyPages("percent.html"));
    dragHandle("div", 0, 40);
    String markup = DesignViewInput.markup(_editor);
    assertTrue(markup, markup.contains("height: 60%"));
  }

  /** Selects the page's last element of that name and drags its right handle by dx. */
  private void dragRightHandle(final String name, int dx) throws Exception
  {
    dragHandle(name, dx, 0);
  }

  /** Drags the right handle of the page's last element of that name, or its bottom one if dy is set. */
  private void dragHandle(final String name, int dx, int dy) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        XmlView view = DesignViewInput.view(_editor);
        NodeList nodes = view.getDocument().getElementsByTagName(name);
        // The last element of that name is the one selected, set on the event thread.
        XmlDomUtils.setSelection(view, nodes.item(nodes.getLength() - 1));
        return null;
      }
    });
    List<LayerMouseRegion> handles = DesignViewInput.regions(_editor, "design.resizing");
    assertEquals(3, handles.size());
    Point right = null;
    for (LayerMouseRegion handle : handles)
    {
      Point c = DesignViewInput.center(handle.getBounds());
      // With dy zero the smallest y picks the right handle, since the corner and bottom handles
      // sit lower; otherwise the smallest x picks the bottom one. Ties keep the first found.
      if (right == null || (dy == 0 ? c.y < right.y : c.x < right.x))
        right = c;
    }
    DesignViewInput.drag(_editor, right, new Point(right.x + dx, right.y + dy));
  }

  /** The handle farthest right and down: the corner one. */
  private static Rectangle farthest(List<LayerMouseRegion> handles)
  {
    Rectangle best = null;
    for (LayerMouseRegion handle : handles)
    {
      Rectangle r = handle.getBounds();
      // The corner handle lies farthest along both axes, so the largest x + y of its bounds'
      // origin finds it. Ties keep the first.
      if (best == null || r.x + r.y > best.x + best.y)
        best = r;
    }
    return best;
  }
}
