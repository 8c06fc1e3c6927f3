/*
 * Before each test, editing.html is opened with blue.png, and after each test it is closed; some
 * tests swap in another page first. The tests place the caret by clicking or with arrow keys and
 * send keys and text through EditingFixture. They then check the body markup, cut out by fixed
 * lengths, by tag positions or with the paragraph helper. The undo tests press Ctrl+Z once and
 * assert which edits survive, which pins down how typing, Enter and deletes are grouped into undo
 * steps.
 */
package oracle.jdevimpl.webapp.editor.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import oracle.ide.Ide;
import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.EditingFixture;
import oracle.jdevimpl.webapp.editor.table.DesignViewInput;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Text typed into the design view goes into the page; Shift+Enter inserts a line break
 * and Enter a new block (splitting a paragraph it is in), and typing goes on after them.
 */
public class TypeTextTest
{
  /**
   * The editor under test. Tests that need another page close it and reassign it, so close()
   * disposes of the last one opened.
   */
  private AbstractWebAppEditor _editor;

  @Before
  public void open() throws Exception
  {
    _editor = EditingFixture.open("editing.html", "blue.png");
  }

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void keysTypedWithNoClickGoInAtTheCaretThePageOpensWith() throws Exception
  {
    // Waits at most 100 × 50 ms, about five seconds, for the main window to be focused, because
    // Robot key presses go to the focused window. If focus never comes, the test goes on anyway.
    for (int i = 0; i < 100 && !Ide.getMainWindow().isFocused(); i++)
      Thread.sleep(50);
    // every key goes in, not only the first: the white space the caret sits in gets a box
    Robot robot = new Robot();
    // Real key events from Robot, not EditingFixture.type, and no click before them: the keys must
    // reach the caret the page opened with.
    for (int key : new int[] {KeyEvent.VK_X, KeyEvent.VK_Y, KeyEvent.VK_Z})
    {
      robot.keyPress(key);
      robot.keyRelease(key);
    }
    // waitForIdle lets the queued key events be handled, and the layout is awaited before the
    // markup is read.
    robot.waitForIdle();
    PageFixture.waitForLayout(_editor);
    // "xyz <h1>Heading</h1>" is exactly 20 characters (4 + 16), so the typed text must come first,
    // directly ahead of the heading.
    assertEquals("xyz <h1>Heading</h1>", EditingFixture.body(_editor).substring(0, 20));
  }

  @Test
  public void typedTextLineBreakAndNewBlockGoIntoThePage() throws Exception
  {
    // the caret at the start of the second paragraph's text
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 1, 0.0), 1);
    EditingFixture.type(_editor, "New ");
    EditingFixture.key(_editor, KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.type(_editor, "x");
    // Shift+Enter put a <br> after "New ", and the next typing followed it inside the same
    // paragraph.
    assertEquals("<p>New <br>xTwo <b>bold</b> end.</p>", paragraph(1));

    // A click at 0.99 of the div puts the caret after "Plain block". The expected markup shows the
    // div's bare text wrapped in its own p, next to the new p that holds the typing.
    EditingFixture.click(_editor, EditingFixture.at(_editor, "div", 0, 0.99), 1);
    EditingFixture.key(_editor, KeyEvent.VK_ENTER, 0);
    EditingFixture.type(_editor, "y");
    String body = EditingFixture.body(_editor);
    // Adding 5 skips the opening "<div>", so only the div's content is compared.
    assertEquals("<p>Plain block</p><p>y</p>", body.substring(body.indexOf("<div>") + 5, body.indexOf("</div>")));

    // Enter inside a paragraph splits it
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 0, 0.0), 1);
    // Two Right arrows move the caret from the start of "One" to after "On", where Enter splits
    // the paragraph.
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, 0);
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, 0);
    EditingFixture.key(_editor, KeyEvent.VK_ENTER, 0);
    EditingFixture.type(_editor, "z");
    body = EditingFixture.body(_editor);
    // The cut runs from the first <p> through the second </p>: the inner indexOf + 4 starts the
    // search just past the first </p>, and the outer + 4 includes the second closing tag.
    assertEquals("<p>On</p><p>ze <a href=\"next.html\">link</a> here.</p>",
                 body.substring(body.indexOf("<p>"), body.indexOf("</p>", body.indexOf("</p>") + 4) + 4));
  }

  @Test
  public void enterAtTheEndOfAHeadingMakesAHeadingThatTakesTheTyping() throws Exception
  {
    EditingFixture.click(_editor, EditingFixture.at(_editor, "h1", 0, 0.99), 1);
    EditingFixture.key(_editor, KeyEvent.VK_ENTER, 0);
    EditingFixture.type(_editor, "x");
    // 26 is the length of "<h1>Heading</h1>" (16) plus "<h1>x</h1>" (10).
    assertEquals("<h1>Heading</h1><h1>x</h1>", EditingFixture.body(_editor).substring(0, 26));
  }

  @Test
  public void enterAtTheStartOfAHeadingLeavesTheCaretBeforeItsText() throws Exception
  {
    EditingFixture.click(_editor, EditingFixture.at(_editor, "h1", 0, 0.5), 1);
    // Home moves the caret from mid-heading to the start of its text, before Enter.
    EditingFixture.key(_editor, KeyEvent.VK_HOME, 0);
    EditingFixture.key(_editor, KeyEvent.VK_ENTER, 0);
    EditingFixture.type(_editor, "x");
    // 32 = 15 + 17. The emptied heading keeps a non-breaking space (&#160;) so it is not left
    // empty, and the typing lands before "Heading" in the second heading.
    assertEquals("<h1>&#160;</h1><h1>xHeading</h1>", EditingFixture.body(_editor).substring(0, 32));
  }

  @Test
  public void enterWithAnImageSelectedSplitsItsParagraphAfterIt() throws Exception
  {
    PageFixture.close(_editor);
    _editor = EditingFixture.open("tables-forms.html", "blue.png");
    // The cell is clicked first, then the image is clicked to select it. Enter must keep the image
    // and split its paragraph after it.
    EditingFixture.click(_editor, EditingFixture.at(_editor, "td", 0, 0.3), 1);
    EditingFixture.click(_editor, EditingFixture.at(_editor, "img", 0, 0.5), 1);
    EditingFixture.key(_editor, KeyEvent.VK_ENTER, 0);
    String body = EditingFixture.body(_editor);
    // The index must be 0, so the paragraph pair has to open the body; the message prints the
    // whole body on failure.
    assertEquals(body, 0, body.indexOf("<p>Intro <img alt=\"blue\" height=\"32\" id=\"img\" src=\"blue.png\" width=\"48\"></p><p> text.</p>"));
  }

  @Test
  public void typingOverARowSelectedByItsHandlePutsNoTextIntoTheTable() throws Exception
  {
    PageFixture.close(_editor);
    _editor = EditingFixture.open("tables-forms.html", "blue.png");
    // Takes the first region of class RowSelectionHandle in the design.tables layer; the row ==
    // null check keeps the first one when the loop meets several.
    LayerMouseRegion row = null;
    for (LayerMouseRegion region : DesignViewInput.regions(_editor, "design.tables"))
      if (row == null && region.getClass().getSimpleName().equals("RowSelectionHandle"))
        row = region;
    EditingFixture.click(_editor, DesignViewInput.center(row), 1);
    EditingFixture.type(_editor, "X");
    String body = EditingFixture.body(_editor);
    // The first row must still start with the cell "A1", so the typed X went nowhere into the
    // table.
    assertTrue(body, body.contains("<table border=\"1\" id=\"t\"> <tr><td id=\"a\">A1</td>"));
  }

  @Test
  public void enterAtTheStartOfACellsTextLeavesAVisibleParagraphBefore() throws Exception
  {
    PageFixture.close(_editor);
    _editor = EditingFixture.open("delete-blocks.html");
    // Home puts the caret before "A1" in the cell. Enter must leave a visible empty paragraph
    // (&#160;) and move the text into a paragraph of its own.
    EditingFixture.click(_editor, EditingFixture.at(_editor, "td", 0, 0.5), 1);
    EditingFixture.key(_editor, KeyEvent.VK_HOME, 0);
    EditingFixture.key(_editor, KeyEvent.VK_ENTER, 0);
    String body = EditingFixture.body(_editor);
    assertTrue(body, body.contains("<td id=\"a\"><p>&#160;</p><p>A1</p></td>"));
  }

  @Test
  public void enterAfterTheLastInlineOfTheBodyMakesAParagraphThatTakesTheTyping() throws Exception
  {
    // A click on the image selects the last inline content of the body. The expected ending shows
    // the image wrapped in a p, followed by a new p with the typing.
    EditingFixture.click(_editor, EditingFixture.at(_editor, "img", 0, 0.5), 1);
    EditingFixture.key(_editor, KeyEvent.VK_ENTER, 0);
    EditingFixture.type(_editor, "x");
    assertTrue(EditingFixture.body(_editor), EditingFixture.body(_editor).endsWith("width=\"48\"></p><p>x</p>"));
  }

  @Test
  public void enterInAnEmptyLastListItemEndsTheList() throws Exception
  {
    PageFixture.close(_editor);
    _editor = EditingFixture.open("list.html");
    // The caret goes to the end of the last item. The first Enter adds an empty item, and the
    // second Enter in that empty item ends the list, so the typing lands in a p after </ul>.
    EditingFixture.click(_editor, EditingFixture.at(_editor, "li", 1, 0.99), 1);
    EditingFixture.key(_editor, KeyEvent.VK_ENTER, 0);
    EditingFixture.key(_editor, KeyEvent.VK_ENTER, 0);
    EditingFixture.type(_editor, "x");
    String body = EditingFixture.body(_editor);
    assertEquals("<ul> <li>One</li> <li>Two</li> </ul><p>x</p>", body.substring(body.indexOf("<ul>")));
  }

  @Test
  public void eachTypingRunAndADeleteAfterARangeDeleteAreUndoStepsOfTheirOwn() throws Exception
  {
    // "ab" in the first paragraph and "c" in the second are separate typing runs; the single
    // Ctrl+Z below must undo only "c".
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 0, 0.0), 1);
    EditingFixture.type(_editor, "ab");
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 1, 0.0), 1);
    EditingFixture.type(_editor, "c");
    EditingFixture.key(_editor, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
    assertEquals("<p>abOne <a href=\"next.html\">link</a> here.</p>", paragraph(0));
    assertEquals("<p>Two <b>bold</b> end.</p>", paragraph(1));

    // "wo" deleted as a range, then "T" before it with Backspace
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 1, 0.0), 1);
    // One Right arrow leaves the caret after "T", and two Shift+Right select "wo". Delete removes
    // the range and Backspace then removes "T". One undo must bring back only "T".
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, 0);
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    EditingFixture.key(_editor, KeyEvent.VK_BACK_SPACE, 0);
    EditingFixture.key(_editor, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
    assertEquals("<p>T <b>bold</b> end.</p>", paragraph(1));
  }

  @Test
  public void typingAfterEnterIsAnUndoStepOfItsOwn() throws Exception
  {
    // After "a", Enter and "b", one Ctrl+Z removes only "b", and the split made by Enter stays:
    // "a" keeps its own paragraph ahead of the original text.
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 0, 0.0), 1);
    EditingFixture.type(_editor, "a");
    EditingFixture.key(_editor, KeyEvent.VK_ENTER, 0);
    EditingFixture.type(_editor, "b");
    EditingFixture.key(_editor, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
    assertEquals("<p>a</p>", paragraph(0));
    assertEquals("<p>One <a href=\"next.html\">link</a> here.</p>", paragraph(1));
  }

  @Test
  public void typingAfterSelectAllReplacesThePage() throws Exception
  {
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 0, 0.5), 1);
    // Ctrl+A selects the whole page, so one typed character replaces all the body's content.
    EditingFixture.key(_editor, KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
    EditingFixture.type(_editor, "x");
    assertEquals("x", EditingFixture.body(_editor));
  }

  @Test
  public void typingBesideBlocksHoldingPositionedBoxesLeavesTheFlowInPlace() throws Exception
  {
    PageFixture.close(_editor);
    _editor = EditingFixture.open("positioned.html");
    // each positioned box reaches below the line of text beside it, not into the flow: after a
    // block holding text and the box, after a plain block holding a relative block (the box's
    // containing block), and in a table cell
    int[] y = { PageFixture.boxes(_editor, "p").get(0).getAbsOrigin(new Point()).y,
                PageFixture.boxes(_editor, "p").get(2).getAbsOrigin(new Point()).y };
    // The left edge of the second cell's box; typing in the cell must leave it unchanged. The
    // vertical positions are recorded before any typing, for p 0 and p 2.
    int x = PageFixture.boxes(_editor, "td").get(1).getAbsOrigin(new Point()).x;
    // paragraphs[i] is the index of the p that is clicked, and typed[i] is the text that p must
    // hold once an x is typed there.
    int[] paragraphs = { 0, 2, 3 };
    String[] typed = { "one twox", "afterx", "lastx" };
    for (int i = 0; i < typed.length; i++)
    {
      EditingFixture.click(_editor, EditingFixture.at(_editor, "p", paragraphs[i], 0.5), 1);
      EditingFixture.type(_editor, "x");
      assertTrue(EditingFixture.body(_editor), EditingFixture.body(_editor).contains("<p>" + typed[i] + "</p>"));
      // Only the first two runs compare a top edge, against y[i]. The cell's run is checked by the
      // cell's x after the loop.
      if (i < 2)
        assertEquals(typed[i], y[i], PageFixture.boxes(_editor, "p").get(paragraphs[i]).getAbsOrigin(new Point()).y);
    }
    assertEquals(x, PageFixture.boxes(_editor, "td").get(1).getAbsOrigin(new Point()).x);
  }

  @Test
  public void enterAndShiftEnterOverASelectionReplaceItAsTypingDoes() throws Exception
  {
    // "ain b" of "Plain block" selected: the break takes its place and the typing goes after it
    EditingFixture.click(_editor, EditingFixture.at(_editor, "div", 0, 0.0), 1);
    // Home and then two Right arrows leave the caret after "Pl". Five Shift+Right select "ain b",
    // which Shift+Enter replaces with a <br>.
    EditingFixture.key(_editor, KeyEvent.VK_HOME, 0);
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, 0);
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, 0);
    for (int i = 0; i < 5; i++)
      EditingFixture.key(_editor, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.type(_editor, "x");
    String body = EditingFixture.body(_editor);
    // Adding 6 takes in the closing "</div>".
    assertEquals("<div>Pl<br>xlock</div>", body.substring(body.indexOf("<div>"), body.indexOf("</div>") + 6));

    // from after "O" to the line below: the two paragraphs are joined, as typing over it does,
    // and split there; one undo step puts them back
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 0, 0.0), 1);
    // One Right arrow puts the caret after "O", and Shift+Down extends the selection to the line
    // below. The expected markup shows that the selection ends after the "T" of the second
    // paragraph.
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, 0);
    EditingFixture.key(_editor, KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_ENTER, 0);
    assertEquals("<p>O</p>", paragraph(0));
    assertEquals("<p>wo <b>bold</b> end.</p>", paragraph(1));
    // A single Ctrl+Z restores both paragraphs, so the join and the split form one undo step.
    EditingFixture.key(_editor, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
    assertEquals("<p>One <a href=\"next.html\">link</a> here.</p>", paragraph(0));
    assertEquals("<p>Two <b>bold</b> end.</p>", paragraph(1));
  }

  /**
   * Returns the markup of the n-th "<p>", counted from zero, through its first "</p>". Each pass
   * searches from one past the previous match, so n = 1 finds the second "<p>". Only a bare "<p>"
   * tag counts; a p with attributes does not.
   */
  private String paragraph(int n) throws Exception
  {
    String body = EditingFixture.body(_editor);
    int start = -1;
    for (int i = 0; i <= n; i++)
      start = body.indexOf("<p>", start + 1);
    return body.substring(start, body.indexOf("</p>", start) + 4);
  }
}
