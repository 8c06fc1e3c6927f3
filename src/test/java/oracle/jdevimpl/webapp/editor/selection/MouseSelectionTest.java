package oracle.jdevimpl.webapp.editor.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.concurrent.Callable;

import oracle.ide.Ide;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.EditingFixture;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.box.Box;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import org.w3c.dom.Node;

/**
 * Dragging the mouse selects text; Select Container selects the element around the
 * selection, then (Ctrl+Shift+Up) its parent; Select All selects the whole body; a click selects an image
 * or a form control.
 */
public class MouseSelectionTest
{
  /**
   * One editor on editing.html is shared by all tests. Any test that opens another page reopens
   * editing.html in its finally block, so the tests after it still find that page.
   */
  private static AbstractWebAppEditor s_editor;

  @BeforeClass
  public static void open() throws Exception
  {
    s_editor = EditingFixture.open("editing.html", "blue.png");
  }

  @AfterClass
  public static void close() throws Exception
  {
    PageFixture.close(s_editor);
  }

  @Test
  public void dragSelectsTextFromOneParagraphIntoTheNext() throws Exception
  {
    EditingFixture.drag(s_editor, EditingFixture.at(s_editor, "p", 0, 0.0),
                        EditingFixture.at(s_editor, "b", 0, 0.6));
    XmlDomUtils.SelectionState sel = selection();
    assertNotNull(sel.range);
    assertEquals("One ", XmlDomUtils.flatten(sel.range.getStart()).node.getNodeValue());
    // Index 0: the range starts before the first character of "One ".
    assertEquals(0, XmlDomUtils.flatten(sel.range.getStart()).index);
    assertEquals("bold", XmlDomUtils.flatten(sel.range.getEnd()).node.getNodeValue());
  }

  @Test
  public void dragBelowThePagesLastLineEndsAtTheEndOfTheContent() throws Exception
  {
    java.awt.Point start = EditingFixture.at(s_editor, "p", 0, 0.0);
    // into the body's bottom margin, below the image on the page's last line
    EditingFixture.drag(s_editor, start, new java.awt.Point(start.x, PageFixture.topBox(s_editor).getHeight() - 3));
    XmlDomUtils.SelectionState sel = selection();
    assertEquals("One ", XmlDomUtils.flatten(sel.range.getStart()).node.getNodeValue());
    // the end of the body's last child (the white space after the image)
    Node last = sel.range.getEnd().getTargetNode();
    assertEquals("body", last.getParentNode().getNodeName());
    assertNull(last.getNextSibling());
    // The end offset equals the length of the body's last text node, that is, after its last
    // character.
    assertEquals(last.getNodeValue().length(), XmlDomUtils.flatten(sel.range.getEnd()).index);
  }

  @Test
  public void aClickInThePagesTopMarginPutsTheCaretBeforeTheFirstLine() throws Exception
  {
    // above the heading, the body's first child
    EditingFixture.click(s_editor, new java.awt.Point(EditingFixture.at(s_editor, "h1", 0, 0.5).x, 3), 1);
    XmlDomUtils.SelectionState sel = selection();
    assertEquals("Heading", XmlDomUtils.flatten(sel.cursor).node.getNodeValue());
    assertEquals(0, XmlDomUtils.flatten(sel.cursor).index);
  }

  @Test
  public void aClickBetweenTwoBlocksPutsTheCaretBeforeTheLowerOne() throws Exception
  {
    Box heading = PageFixture.boxes(s_editor, "h1").get(0);
    // The click's y is halfway between the heading's bottom edge and the paragraph's top edge; for
    // example, 60 and 80 give 70.
    int below = heading.getAbsOrigin(new java.awt.Point()).y + heading.getHeight();
    int above = PageFixture.boxes(s_editor, "p").get(0).getAbsOrigin(new java.awt.Point()).y;
    // in the margins between the heading and the first paragraph
    EditingFixture.click(s_editor, new java.awt.Point(heading.getWidth() / 2, (below + above) / 2), 1);
    XmlDomUtils.SelectionState sel = selection();
    assertEquals("One ", XmlDomUtils.flatten(sel.cursor).node.getNodeValue());
    assertEquals(0, XmlDomUtils.flatten(sel.cursor).index);
  }

  @Test
  public void aClickRightOfALineEndingInABreakPutsTheCaretBeforeTheBreak() throws Exception
  {
    PageFixture.close(s_editor);
    // its first paragraph is <p>One<br>Two</p>
    s_editor = EditingFixture.open("invisible.html");
    try
    {
      java.awt.Point br = EditingFixture.at(s_editor, "br", 0, 0.0);
      // 200 px to the right of the break lies past the end of "One".
      EditingFixture.click(s_editor, new java.awt.Point(br.x + 200, br.y), 1);
      EditingFixture.type(s_editor, "q");
      // "<p>Oneq<br>Two</p>" is 18 characters long, so only the first paragraph is compared.
      assertEquals("<p>Oneq<br>Two</p>", EditingFixture.body(s_editor).substring(0, 18));
    }
    finally
    {
      PageFixture.close(s_editor);
      s_editor = EditingFixture.open("editing.html", "blue.png");
    }
  }

  @Test
  public void aClickOnTextBesideOrInAnAbsolutelyPlacedBoxPutsTheCaretInThatTextAndOneBelowItAtTheFlowsEnd() throws Exception
  {
    // fidelity.html's div placed at left 300px, top 20px lies at the heights of the heading and the
    // paragraphs
    XmlDomUtils.Position beside = _caretOfAClickAtTheStartOf("fidelity.html", "h1", 0, 0);
    assertEquals("Title", beside.node.getNodeValue());
    assertEquals(0, beside.index);
    // positioned.html's fifth div, in the table's first cell, is placed at left 600px, top 20px,
    // above the table
    XmlDomUtils.Position in = _caretOfAClickAtTheStartOf("positioned.html", "div", 4, 0);
    assertEquals("in the cell", in.node.getNodeValue());
    assertEquals(0, in.index);
    // the body's last child, a div placed lower than the last paragraph, is out of the flow: a
    // click between them, and one below the div, in the body's bottom padding, go to the flow's end
    XmlDomUtils.Position above = _caretOfAClickAtTheStartOf("positioned.html", "p", 3, 30);
    assertEquals("last", above.node.getNodeValue());
    // Index 4 is the length of "last", the end of the flow.
    assertEquals(4, above.index);
    // 10 px above the body's bottom edge, in its bottom padding.
    XmlDomUtils.Position below = _caretOfAClickAtTheStartOf("positioned.html", "body", 0, -10);
    assertEquals("last", below.node.getNodeValue());
    assertEquals(4, below.index);
  }

  @Test
  public void shiftClickAfterADragExtendsFromTheClick() throws Exception
  {
    // a caret first, so that the drag is not one of a selected range
    EditingFixture.click(s_editor, EditingFixture.at(s_editor, "h1", 0, 0.0), 1);
    // the drag's last steps, past the end of the line, change nothing
    EditingFixture.drag(s_editor, EditingFixture.at(s_editor, "p", 0, 0.0), EditingFixture.at(s_editor, "p", 0, 1.0));
    // This click replaces the dragged range with a caret, and the shift-click extends from it. The
    // range therefore starts at "Two ", not "One ".
    EditingFixture.click(s_editor, EditingFixture.at(s_editor, "p", 1, 0.0), 1);
    shiftClick(EditingFixture.at(s_editor, "b", 0, 0.6));
    XmlDomUtils.SelectionState sel = selection();
    assertEquals("Two ", XmlDomUtils.flatten(sel.range.getStart()).node.getNodeValue());
    assertEquals(0, XmlDomUtils.flatten(sel.range.getStart()).index);
    assertEquals("bold", XmlDomUtils.flatten(sel.range.getEnd()).node.getNodeValue());
  }

  @Test
  public void selectContainerClimbsFromTheCaretAndSelectAllTakesTheBody() throws Exception
  {
    EditingFixture.click(s_editor, EditingFixture.at(s_editor, "b", 0, 0.5), 1);
    command("select-container");
    assertEquals(Arrays.asList("b"), names(selection()));
    // its key, Ctrl+Shift+Up, as the action declares it
    EditingFixture.key(s_editor, KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
    // The key goes through the component's event handling, so the test waits for layout before
    // reading the selection.
    PageFixture.waitForLayout(s_editor);
    assertEquals(Arrays.asList("p"), names(selection()));

    EditingFixture.key(s_editor, KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
    XmlDomUtils.SelectionState all = selection();
    // Select All gives a range over the body, not a node selection.
    assertNull(all.nodes);
    assertEquals("body", XmlDomUtils.flatten(all.range.getStart()).node.getNodeName());
    assertEquals(0, XmlDomUtils.flatten(all.range.getStart()).index);
    assertEquals("body", XmlDomUtils.flatten(all.range.getEnd()).node.getNodeName());
  }

  @Test
  public void aClickOnAnImageSelectsIt() throws Exception
  {
    EditingFixture.click(s_editor, EditingFixture.at(s_editor, "img", 0, 0.5), 1);
    assertEquals(Arrays.asList("img"), names(selection()));
  }

  @Test
  public void aClickOnAFormControlSelectsIt() throws Exception
  {
    PageFixture.close(s_editor);
    // its form holds <p id="inside">Name <input type="text" name="n"></p>
    s_editor = EditingFixture.open("tables-forms.html", "blue.png");
    try
    {
      EditingFixture.click(s_editor, EditingFixture.at(s_editor, "input", 0, 0.5), 1);
      assertEquals(Arrays.asList("input"), names(selection()));
    }
    finally
    {
      PageFixture.close(s_editor);
      s_editor = EditingFixture.open("editing.html", "blue.png");
    }
  }

  @Test
  public void aDragIntoTheNextCellAndBackSelectsTextFromWhereItStarted() throws Exception
  {
    PageFixture.close(s_editor);
    s_editor = EditingFixture.open("delete-blocks.html");
    try
    {
      // into B1 the cells are selected; back in A1 the text from the press on is
      final java.awt.Point[] path = { EditingFixture.at(s_editor, "td", 0, 0.1), EditingFixture.at(s_editor, "td", 1, 0.5),
                                      EditingFixture.at(s_editor, "td", 0, 0.6), EditingFixture.at(s_editor, "td", 0, 0.9) };
      PageFixture.onEdt(new Callable<Object>()
      {
        public Object call()
        {
          java.awt.Component c = EditingFixture.component(s_editor);
          int button = InputEvent.BUTTON1_DOWN_MASK;
          // The press is at the first point and the drag events run through all four points,
          // including the first. Drag events carry a click count of 0.
          c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, button, path[0].x, path[0].y, 1, false, MouseEvent.BUTTON1));
          for (java.awt.Point p : path)
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, button, p.x, p.y, 0, false, 0));
          // The release carries no button-down mask, since no button is held any more.
          c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, path[3].x, path[3].y, 1, false, MouseEvent.BUTTON1));
          return null;
        }
      });
      XmlDomUtils.SelectionState sel = selection();
      assertNotNull(sel.range);
      assertEquals("A1", XmlDomUtils.flatten(sel.range.getStart()).node.getNodeValue());
      assertEquals("A1", XmlDomUtils.flatten(sel.range.getEnd()).node.getNodeValue());
    }
    finally
    {
      PageFixture.close(s_editor);
      s_editor = EditingFixture.open("editing.html", "blue.png");
    }
  }

  /**
   * Dispatches press, release and click straight to the view component on the event thread. Shift
   * is in every event's modifiers, while the button mask is only on the press.
   */
  private static void shiftClick(final java.awt.Point p) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        java.awt.Component c = EditingFixture.component(s_editor);
        int shift = InputEvent.SHIFT_DOWN_MASK;
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, shift | InputEvent.BUTTON1_DOWN_MASK,
                                       p.x, p.y, 1, false, MouseEvent.BUTTON1));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, shift, p.x, p.y, 1, false, MouseEvent.BUTTON1));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, shift, p.x, p.y, 1, false, MouseEvent.BUTTON1));
        return null;
      }
    });
    PageFixture.waitForLayout(s_editor);
  }

  /**
   * Runs the IDE action of that name on the event thread, with the main window as the source, then
   * waits for the layout it causes.
   */
  private static void command(final String name) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        Ide.getIdeActionMap().get(name).actionPerformed(new ActionEvent(Ide.getMainWindow(), 0, name));
        return null;
      }
    });
    PageFixture.waitForLayout(s_editor);
  }

  private static java.util.List<String> names(XmlDomUtils.SelectionState sel)
  {
    // Fails, rather than returning an empty list, when the selection is a caret or a range.
    assertNotNull("nodes selected", sel.nodes);
    java.util.List<String> names = new java.util.ArrayList<String>();
    for (Node n : sel.nodes)
      names.add(n.getNodeName());
    return names;
  }

  /**
   * The caret after a click at the start of the n-th element of that tag in that page, opened in
   * place of the shared one; or, belowItsBottom not 0, at its left that many pixels below its
   * bottom edge (above it where negative).
   */
  private static XmlDomUtils.Position _caretOfAClickAtTheStartOf(String page, String tag, int n,
                                                                 int belowItsBottom) throws Exception
  {
    // Closes the shared editor first; the finally block reopens editing.html whether or not the
    // click succeeded.
    PageFixture.close(s_editor);
    s_editor = EditingFixture.open(page, "blue.png");
    try
    {
      java.awt.Point p = EditingFixture.at(s_editor, tag, n, 0.0);
      if (belowItsBottom != 0)
      {
        Box box = PageFixture.boxes(s_editor, tag).get(n);
        // Only y moves; x stays at the element's start.
        p.y = box.getAbsOrigin(new java.awt.Point()).y + box.getHeight() + belowItsBottom;
      }
      EditingFixture.click(s_editor, p, 1);
      XmlDomUtils.SelectionState sel = selection();
      assertNotNull("a caret", sel.cursor);
      return XmlDomUtils.flatten(sel.cursor);
    }
    finally
    {
      PageFixture.close(s_editor);
      s_editor = EditingFixture.open("editing.html", "blue.png");
    }
  }

  private static XmlDomUtils.SelectionState selection() throws Exception
  {
    return PageFixture.onEdt(new Callable<XmlDomUtils.SelectionState>()
    {
      public XmlDomUtils.SelectionState call()
      {
        // The selection is read on the event thread.
        return XmlDomUtils.analyzeSelection(EditingFixture.model(s_editor).getSelection());
      }
    });
  }

  @Test
  public void aDoubleClickOnAWordSelectsIt() throws Exception
  {
    // Click count 2 makes it a double-click.
    EditingFixture.click(s_editor, EditingFixture.at(s_editor, "b", 0, 0.5), 2);
    XmlDomUtils.SelectionState sel = selection();
    assertNotNull(sel.range);
    assertEquals("bold", XmlDomUtils.flatten(sel.range.getStart()).node.getNodeValue());
    assertEquals(0, XmlDomUtils.flatten(sel.range.getStart()).index);
    // End index 4 is the length of "bold", so the range covers the whole word.
    assertEquals(4, XmlDomUtils.flatten(sel.range.getEnd()).index);
  }
}
