/*
 * Checks caret movement and selection in the design view. Each test clicks at a point, sends key
 * events through EditingFixture, then inspects the model's selection or the edited body markup.
 * One editor on long.html is opened before all tests and closed after them, and the first three
 * tests share it. Each of those begins by clicking at the start of the first p, so no caret state
 * carries over between tests. The other tests open their own page and close it in a finally block.
 * They type a letter after moving and check where it landed in the body. The helpers read the
 * selection on the event dispatch thread and render the caret as text with a bar, or the selected
 * substring.
 */
package oracle.jdevimpl.webapp.editor.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import javax.swing.JComponent;

import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.EditingFixture;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.box.FieldSetBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The arrow, Home/End and paging keys move the caret or extend the selection, and the
 * view scrolls to follow it.
 */
public class KeyboardNavigationTest
{
  /**
   * Modifier masks ORed into key calls, e.g. SHIFT | CTRL for word-by-word selection.
   */
  private static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;
  private static final int CTRL = InputEvent.CTRL_DOWN_MASK;

  /**
   * Shared by the tests that use long.html; its caret and scroll position persist from one test to
   * the next.
   */
  private static AbstractWebAppEditor s_editor;

  @BeforeClass
  public static void open() throws Exception
  {
    s_editor = EditingFixture.open("long.html");
  }

  @AfterClass
  public static void close() throws Exception
  {
    PageFixture.close(s_editor);
  }

  @Test
  public void arrowsMoveTheCaretAndShiftArrowsSelect() throws Exception
  {
    // A single click in the first paragraph puts the caret at its start; one Right then gives
    // "P|aragraph 1 ".
    EditingFixture.click(s_editor, EditingFixture.at(s_editor, "p", 0, 0.0), 1);
    EditingFixture.key(s_editor, KeyEvent.VK_RIGHT, 0);
    assertTrue(caret(), caret().startsWith("P|aragraph 1 "));

    // Shift+Ctrl+Right from index 1 selects to the next word start, taking in the trailing space:
    // "aragraph ".
    EditingFixture.key(s_editor, KeyEvent.VK_RIGHT, SHIFT | CTRL);
    XmlDomUtils.SelectionState sel = selection();
    assertEquals("aragraph ", text(sel));

    // Down collapses the selection and keeps the column of its end: index 10 in "Paragraph 1" maps
    // to "Paragraph |2".
    EditingFixture.key(s_editor, KeyEvent.VK_DOWN, 0);
    assertNull(selection().range);
    assertEquals("Paragraph |2 of a page long enough to scroll.", caret());
  }

  @Test
  public void shiftCtrlLeftExtendsABackwardSelectionWordByWord() throws Exception
  {
    EditingFixture.click(s_editor, EditingFixture.at(s_editor, "p", 0, 0.0), 1);
    EditingFixture.key(s_editor, KeyEvent.VK_END, 0);
    // From the end of paragraph 1, each Shift+Ctrl+Left adds one more word backward, so three give
    // "enough to scroll.".
    for (int i = 0; i < 3; i++)
      EditingFixture.key(s_editor, KeyEvent.VK_LEFT, SHIFT | CTRL);
    assertEquals("enough to scroll.", text(selection()));
  }

  @Test
  public void pagingAndDocumentKeysMoveTheCaretAndScrollTheView() throws Exception
  {
    EditingFixture.click(s_editor, EditingFixture.at(s_editor, "p", 0, 0.0), 1);
    // Ctrl+End goes to the end of the last paragraph, number 60, and scrolls the view to it.
    EditingFixture.key(s_editor, KeyEvent.VK_END, CTRL);
    assertEquals("Paragraph 60 of a page long enough to scroll.|", caret());
    Rectangle bottom = visible();
    assertTrue("scrolled to the end", bottom.y > 0);
    assertEquals("laid out at the viewport's width, so not scrolled sideways", 0, bottom.x);

    EditingFixture.key(s_editor, KeyEvent.VK_HOME, CTRL);
    // The 12 characters compared are the bar plus "Paragraph 1".
    assertEquals("|Paragraph 1", caret().substring(0, 12));
    assertTrue("scrolled back up", visible().y < bottom.y);

    EditingFixture.key(s_editor, KeyEvent.VK_PAGE_DOWN, 0);
    assertTrue("a page down", visible().y > 0);
    // The trailing space matters: "|Paragraph 10" also starts with "|Paragraph 1", but not with
    // "|Paragraph 1 ".
    assertTrue(caret(), !caret().startsWith("|Paragraph 1 "));
  }

  @Test
  public void downMovesIntoABlockWhoseFirstChildIsAFloat() throws Exception
  {
    // A separate editor, closed in finally, so the shared one is not changed by typing.
    AbstractWebAppEditor editor = EditingFixture.open("float.html");
    try
    {
      EditingFixture.click(editor, EditingFixture.at(editor, "p", 0, 0.0), 1);
      EditingFixture.key(editor, KeyEvent.VK_DOWN, 0);
      EditingFixture.type(editor, "q");
      String body = EditingFixture.body(editor);
      // Down from the paragraph lands at the start of the block's text after the float's "Fl", so
      // "q" precedes "Block".
      assertTrue(body, body.endsWith("Fl</div>qBlock text here</div>"));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  @Test
  public void upAndDownKeepTheColumnPastACellSpanningTwo() throws Exception
  {
    // its first table: "one one", "two two two", "three" over a two-column "wide" and "x"
    AbstractWebAppEditor editor = EditingFixture.open("table-widths.html");
    try
    {
      // Cells 0 to 4 are the first table's cells in order. Up from "x" lands before "three", and
      // Down from cell 1 lands at the end of "wide", giving "wider".
      EditingFixture.click(editor, EditingFixture.at(editor, "td", 4, 0.0), 1);
      EditingFixture.key(editor, KeyEvent.VK_UP, 0);
      EditingFixture.type(editor, "q");
      EditingFixture.click(editor, EditingFixture.at(editor, "td", 1, 0.0), 1);
      EditingFixture.key(editor, KeyEvent.VK_DOWN, 0);
      EditingFixture.type(editor, "r");
      String body = EditingFixture.body(editor);
      assertTrue(body, body.contains("<td>two two two</td><td>qthree</td></tr> <tr><td colspan=\"2\" rowspan=\"1\">wider</td><td>x</td>"));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  @Test
  public void downAndUpPassACellSpanningRows() throws Exception
  {
    // its last table: "rows" spanning two rows beside "b1" and "b2", over a two-column "cols"
    AbstractWebAppEditor editor = EditingFixture.open("table-widths.html");
    try
    {
      // Cells 11 to 14 are "rows", "b1", "b2" and "cols". Down from "rows" lands before "cols",
      // and Up from "cols" lands before "rows".
      EditingFixture.click(editor, EditingFixture.at(editor, "td", 11, 0.0), 1);
      EditingFixture.key(editor, KeyEvent.VK_DOWN, 0);
      EditingFixture.type(editor, "q");
      EditingFixture.click(editor, EditingFixture.at(editor, "td", 14, 0.0), 1);
      EditingFixture.key(editor, KeyEvent.VK_UP, 0);
      EditingFixture.type(editor, "r");
      String body = EditingFixture.body(editor);
      assertTrue(body, body.contains("<td rowspan=\"2\">rrows</td><td>b1</td></tr> <tr><td>b2</td></tr> <tr><td colspan=\"2\">qcols</td>"));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  @Test
  public void endMovesToTheEndOfAFieldsetsLegend() throws Exception
  {
    AbstractWebAppEditor editor = EditingFixture.open("fieldset.html");
    try
    {
      // In both fieldsets End must stop at the end of the legend's text, giving "NoSpacex" and
      // "WithSpaceq", not move past the legend.
      EditingFixture.click(editor, inLegend(editor, 0), 1);
      EditingFixture.key(editor, KeyEvent.VK_END, 0);
      EditingFixture.type(editor, "x");
      EditingFixture.click(editor, inLegend(editor, 1), 1);
      EditingFixture.key(editor, KeyEvent.VK_END, 0);
      EditingFixture.type(editor, "q");
      String body = EditingFixture.body(editor);
      assertTrue(body, body.contains("<legend>NoSpacex</legend>Content A</fieldset> <fieldset> <legend>WithSpaceq</legend> Content B"));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  /** A point in the legend of the n-th fieldset: the legend is laid out above its principal box. */
  private static Point inLegend(AbstractWebAppEditor editor, int n)
  {
    FieldSetBox fieldset = (FieldSetBox)PageFixture.boxes(editor, "fieldset").get(n);
    Point p = fieldset.getAbsOrigin(new Point());
    // 15 pixels right of the fieldset's origin and halfway down to the principal box. If the
    // principal box is at y 20, the point is 10 pixels below the origin.
    return new Point(p.x + 15, p.y + fieldset.getPrincipalBox().getY() / 2);
  }

  private static XmlDomUtils.SelectionState selection() throws Exception
  {
    return PageFixture.onEdt(new Callable<XmlDomUtils.SelectionState>()
    {
      public XmlDomUtils.SelectionState call()
      {
        return XmlDomUtils.analyzeSelection(EditingFixture.model(s_editor).getSelection());
      }
    });
  }

  /** The caret's text with a bar where the caret is. */
  private static String caret() throws Exception
  {
    // flatten turns the cursor into a node and an index. The caret must be in a text node, or the
    // assert fails. Index 1 in "Paragraph 1 …" gives "P|aragraph 1 …".
    XmlDomUtils.Position p = XmlDomUtils.flatten(selection().cursor);
    String text = p.node.getNodeValue();
    assertNotNull("caret in text", text);
    return text.substring(0, p.index) + "|" + text.substring(p.index);
  }

  private static String text(XmlDomUtils.SelectionState sel)
  {
    XmlDomUtils.Position start = XmlDomUtils.flatten(sel.range.getStart());
    XmlDomUtils.Position end = XmlDomUtils.flatten(sel.range.getEnd());
    // The selection must start and end in the same text node; the text between the two indexes is
    // returned.
    assertEquals(start.node, end.node);
    return start.node.getNodeValue().substring(start.index, end.index);
  }

  private static Rectangle visible() throws Exception
  {
    return PageFixture.onEdt(new Callable<Rectangle>()
    {
      public Rectangle call()
      {
        // The editing component's visible rectangle, whose y grows as the view scrolls down.
        return ((JComponent)EditingFixture.component(s_editor)).getVisibleRect();
      }
    });
  }
}
