package oracle.jdevimpl.webapp.editor.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.EditingFixture;
import oracle.jdevimpl.webapp.editor.table.DesignViewInput;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Delete and Backspace edit at the caret and undo puts the text back; Cut puts the
 * selection on the clipboard as an XML fragment and as plain text and takes it out, joining the
 * paragraphs it ran across; Paste inserts the fragment (a style or link into the head).
 */
public class DeleteCutCopyPasteTest
{
  /**
   * Shortcut mask for Ctrl+C, X, V, Z and Y.
   */
  private static final int CTRL = InputEvent.CTRL_DOWN_MASK;

  private AbstractWebAppEditor _editor;

  @Before
  public void open() throws Exception
  {
    // Every test starts from editing.html, with blue.png copied beside it; tests that need another
    // page close this one first.
    _editor = EditingFixture.open("editing.html", "blue.png");
  }

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void deleteAndBackspaceAreUndoable() throws Exception
  {
    // Taken before any edit so the undo can be compared against it.
    String original = EditingFixture.body(_editor);
    // Fraction 0.0 puts the caret one pixel inside the second paragraph, before "T"; Delete takes
    // the "T".
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 1, 0.0), 1);
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    assertTrue(EditingFixture.body(_editor).contains("<p>wo <b>bold</b> end.</p>"));

    // Backspace at the start of the paragraph joins it to the one before
    EditingFixture.key(_editor, KeyEvent.VK_BACK_SPACE, 0);
    assertTrue(EditingFixture.body(_editor),
               EditingFixture.body(_editor).contains("<p>One <a href=\"next.html\">link</a> here.wo <b>bold</b> end.</p>"));

    // A single Ctrl+Z restores both the Delete and the Backspace.
    EditingFixture.key(_editor, KeyEvent.VK_Z, CTRL);
    assertEquals(original, EditingFixture.body(_editor));
  }

  @Test
  public void cutJoinsTheParagraphsAndPasteInsertsTheFragment() throws Exception
  {
    // from after the first character of one paragraph to after the first of the next
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 0, 0.0), 1);
    // Right moves past "O". Shift+Down extends the selection to just after the "T" on the next
    // line.
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, 0);
    EditingFixture.key(_editor, KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_X, CTRL);

    String body = EditingFixture.body(_editor);
    assertTrue(body, body.startsWith("<h1>Heading</h1> <p>Owo <b>bold</b> end.</p> <div>"));
    // Reads the system clipboard, so this test needs a real, non-headless toolkit.
    Transferable clip = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
    // Collapsed like body() so line breaks in the copied text do not count.
    assertEquals("ne link here. T",
                 ((String)clip.getTransferData(DataFlavor.stringFlavor)).replaceAll("\\s+", " ").trim());
    DocumentFragment fragment =
      (DocumentFragment)clip.getTransferData(XmlTransferUtils.FLAVOR_DOCUMENTFRAGMENT);
    // The fragment starts with the first paragraph; its children are the text "ne " and then the
    // link.
    assertEquals("p", fragment.getFirstChild().getNodeName());
    assertEquals("a", fragment.getFirstChild().getChildNodes().item(1).getNodeName());

    // pasted at the end of the div, the paragraphs go into it
    EditingFixture.click(_editor, EditingFixture.at(_editor, "div", 0, 0.99), 1);
    EditingFixture.key(_editor, KeyEvent.VK_V, CTRL);
    body = EditingFixture.body(_editor);
    assertTrue(body, body.contains("<div>Plain block<p>ne <a href=\"next.html\">link</a> here.</p> <p>T</p></div>"));
  }
  @Test
  public void aDeleteAtABlockEdgeKeepsTheTableAndTakesTheFirstListItem() throws Exception
  {
    // The page from open() is closed first. _editor is reassigned so close() shuts the new one.
    PageFixture.close(_editor);
    _editor = EditingFixture.open("delete-blocks.html");
    // Backspace at the start of the second cell must not join the cells or break the table.
    EditingFixture.click(_editor, EditingFixture.at(_editor, "td", 1, 0.0), 1);
    EditingFixture.key(_editor, KeyEvent.VK_BACK_SPACE, 0);
    String body = EditingFixture.body(_editor);
    assertTrue(body, body.contains("<tr><td id=\"a\">A1</td><td id=\"b\">B1</td></tr>"));
    // Delete at the end of the div's text pulls in the first list item only.
    EditingFixture.click(_editor, EditingFixture.at(_editor, "div", 0, 0.99), 1);
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    body = EditingFixture.body(_editor);
    assertTrue(body, body.endsWith("<div>BlockOne</div> <ul><li>Two</li></ul>"));
  }

  /**
   * Delete at the end of loose text after a comment: the next paragraph's content, its comment
   * too, joins it there.
   */
  @Test
  public void deleteAtTheEndOfLooseTextAfterACommentJoinsTheNextParagraphThere() throws Exception
  {
    // The click lands in the first paragraph; Up moves to the loose text line and End to its end.
    _openBody("loose.html", "<!-- c -->Loose text<p><!-- k -->Block para</p><p>Last</p>");
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 0, 0.0), 1);
    EditingFixture.key(_editor, KeyEvent.VK_UP, 0);
    EditingFixture.key(_editor, KeyEvent.VK_END, 0);
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    EditingFixture.type(_editor, "X");
    assertEquals("<!-- c -->Loose textX<!-- k -->Block para<p>Last</p>", EditingFixture.body(_editor));
  }

  /** Delete at the end of text after a comment takes the line break after it; the typing goes there. */
  @Test
  public void deleteAtTheEndOfTextAfterACommentTakesTheBreakAndTypesThere() throws Exception
  {
    // From "Last", two lines up: "More" first, then "Text".
    _openBody("break.html", "<!-- c -->Text<br>More<p>Last</p>");
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 0, 0.0), 1);
    EditingFixture.key(_editor, KeyEvent.VK_UP, 0);
    EditingFixture.key(_editor, KeyEvent.VK_UP, 0);
    EditingFixture.key(_editor, KeyEvent.VK_END, 0);
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    EditingFixture.type(_editor, "X");
    assertEquals("<!-- c -->TextXMore<p>Last</p>", EditingFixture.body(_editor));
  }

  /** Delete in an empty paragraph after text and a comment takes the paragraph; the typing goes there. */
  @Test
  public void deleteInAnEmptyParagraphAfterACommentTakesItAndTypesThere() throws Exception
  {
    _openBody("empty.html", "<!-- c -->Text<p></p><p>Last</p>");
    // Click in "Last" (the second p); Up moves into the empty paragraph.
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 1, 0.0), 1);
    EditingFixture.key(_editor, KeyEvent.VK_UP, 0);
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    EditingFixture.type(_editor, "X");
    assertEquals("<!-- c -->TextX<p>Last</p>", EditingFixture.body(_editor));
  }

  /**
   * Delete at the end of a block before loose content (here a bold word), and Backspace at the
   * start of a block after loose text, join the two at the caret, as from the loose side; after
   * loose text and a br, Backspace first takes the br and leaves the caret at the block's start.
   */
  @Test
  public void deleteAtABlocksEndBeforeLooseTextAndBackspaceAtItsStartAfterItJoinThem() throws Exception
  {
    _openBody("block-loose.html",
              "<div><p>Block one</p><b>Loose</b> text</div><div>Loose tw<p>Block two</p></div>" +
              "<div>Loose br<br><p>Block after br</p></div><div>One br<br><p>Block four</p></div>");
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 0, 0.0), 1);
    EditingFixture.key(_editor, KeyEvent.VK_END, 0);
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    EditingFixture.type(_editor, "q");
    // Block two joins; Block after br: the first takes the br, the second joins; Block four: q at its start
    for (int backspaces : new int[] { 1, 2, 1 })
    {
      // Each join removes its p, so p 0 is always the next div's paragraph.
      EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 0, 0.0), 1);
      for (int i = 0; i < backspaces; i++)
        EditingFixture.key(_editor, KeyEvent.VK_BACK_SPACE, 0);
      EditingFixture.type(_editor, "q");
    }
    assertEquals("<div>Block oneq<b>Loose</b> text</div><div>Loose twqBlock two</div>" +
                 "<div>Loose brqBlock after br</div><div>One br<p>qBlock four</p></div>",
                 EditingFixture.body(_editor));
  }

  /** Opens a page of that body in place of the one open. */
  private void _openBody(String name, String body) throws Exception
  {
    PageFixture.close(_editor);
    // copyPages is called only for its directory; the new page is written next to the copied
    // image.
    File page = new File(PageFixture.copyPages("blue.png").getParentFile(), name);
    Files.write(page.toPath(), ("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
    _editor = PageFixture.open(page);
  }

  /** Cells selected by a drag across them are copied, and pasted, in their order in the row. */
  @Test
  public void cellsDraggedOverArePastedInTheirOrder() throws Exception
  {
    _openTable("cells.html", "<tr><td>c1</td><td>c2</td><td>c3</td><td>c4</td>" +
                             "<td>c5</td><td>c6</td><td>c7</td><td>c8</td></tr>");
    // The drag starts at 0.3 of the first cell and ends mid eighth cell, covering all eight.
    EditingFixture.drag(_editor, EditingFixture.at(_editor, "td", 0, 0.3), EditingFixture.at(_editor, "td", 7, 0.5));
    String body = _copyAndPasteIntoTheLastCell();
    // The pasted cells follow x in x's row, in their order c1 to c8.
    assertTrue(body, body.contains("<tr><td>x</td><td>c1</td><td>c2</td><td>c3</td><td>c4</td><td>c5</td>" +
                                   "<td>c6</td><td>c7</td><td>c8</td></tr>"));
  }

  /** Cells whose selection Shift+Down takes into the next row are pasted in their order in the table. */
  @Test
  public void cellsSelectedWithShiftDownArePastedInTheirOrder() throws Exception
  {
    _openTable("cell-rows.html", "<tr><td>a1</td><td>a2</td><td>a3</td><td>a4</td></tr>" +
                                 "<tr><td>b1</td><td>b2</td><td>b3</td><td>b4</td></tr>");
    EditingFixture.drag(_editor, EditingFixture.at(_editor, "td", 0, 0.3), EditingFixture.at(_editor, "td", 3, 0.5));
    // Shift+Down takes the cell selection into row b.
    EditingFixture.key(_editor, KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
    String body = _copyAndPasteIntoTheLastCell();
    assertTrue(body, body.contains("<tr><td>x</td><td>a1</td><td>a2</td><td>a3</td><td>a4</td><td>b1</td>" +
                                   "<td>b2</td><td>b3</td><td>b4</td></tr>"));
  }

  /** Opens a page of a table with these rows and a last row holding the cell x. */
  private void _openTable(String name, String rows) throws Exception
  {
    PageFixture.close(_editor);
    File page = new File(PageFixture.copyPages("blue.png").getParentFile(), name);
    // Both callers give exactly eight cells before x, so x is td index 8.
    Files.write(page.toPath(), ("<html><body><table border=\"1\">" + rows + "<tr><td>x</td></tr></table>" +
                                "</body></html>").getBytes("UTF-8"));
    _editor = PageFixture.open(page);
  }

  /** Copies the selection, pastes it at the end of the cell x (the ninth); the body after. */
  private String _copyAndPasteIntoTheLastCell() throws Exception
  {
    EditingFixture.key(_editor, KeyEvent.VK_C, CTRL);
    // Index 8 holds only while the rows have eight cells in all.
    EditingFixture.click(_editor, EditingFixture.at(_editor, "td", 8, 0.5), 1);
    EditingFixture.key(_editor, KeyEvent.VK_V, CTRL);
    return EditingFixture.body(_editor);
  }

  @Test
  public void aListItemPastedWhereNoEnclosingElementTakesItIsRefusedAndTheSelectionKept() throws Exception
  {
    PageFixture.close(_editor);
    _editor = EditingFixture.open("delete-blocks.html");
    // A refused paste must leave the whole markup unchanged, not just the body.
    String original = DesignViewInput.markup(_editor);
    EditingFixture.click(_editor, EditingFixture.at(_editor, "li", 0, 0.5), 1);
    EditingFixture.key(_editor, KeyEvent.VK_UP, CTRL | InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_C, CTRL);
    // over the div's text: neither the div nor the body may hold a list item; the text stays
    EditingFixture.click(_editor, EditingFixture.at(_editor, "div", 0, 0.0), 1);
    // Shift+End selects the div's text, which a paste would replace.
    EditingFixture.key(_editor, KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_V, CTRL);
    assertEquals(original, DesignViewInput.markup(_editor));
  }

  @Test
  public void aStylePastedInAParagraphGoesIntoTheHead() throws Exception
  {
    PageFixture.close(_editor);
    _editor = EditingFixture.open("sample.html", "blue.png");
    // the head's style chosen as the structure window chooses a node, then copied
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        XmlView view = _editor.getLayoutView();
        // Cleared first so the style is the only selected node.
        view.getSelection().clear();
        view.getSelection().add(view.getDocument().getElementsByTagName("style").item(0));
        return null;
      }
    });
    EditingFixture.key(_editor, KeyEvent.VK_C, CTRL);
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 0, 0.2), 1);
    EditingFixture.key(_editor, KeyEvent.VK_V, CTRL);
    String text = EditingFixture.model(_editor).getText();
    // Splitting the head's text on "<style" gives one more piece than there are tags; 3 pieces
    // means 2 styles, the original and the pasted one.
    assertEquals(text, 2, text.substring(0, text.indexOf("</head>")).split("<style").length - 1);
    assertFalse(text, EditingFixture.body(_editor).contains("<style"));
  }

  @Test
  public void deletingARangeAcrossCellsEmptiesTheCellsInside() throws Exception
  {
    PageFixture.close(_editor);
    _editor = EditingFixture.open("delete-blocks.html");
    // from after the first character of the first cell to the end of the last cell's text
    final XmlView view = DesignViewInput.view(_editor);
    PageFixture.onEdt(new Callable<Boolean>()
    {
      public Boolean call()
      {
        NodeList cells = view.getDocument().getElementsByTagName("td");
        // Offset 1 is after the first character of the first cell; offset 2 is the end of the
        // fourth cell's text. Both cells' first child must be a Text node, or the cast fails.
        return XmlDomUtils.setSelection(view,
                                        DomPositionFactory.createTextPosition((Text)cells.item(0).getFirstChild(), 1),
                                        DomPositionFactory.createTextPosition((Text)cells.item(3).getFirstChild(), 2));
      }
    });
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    assertTrue(EditingFixture.body(_editor), EditingFixture.body(_editor).contains(
      "<tr><td id=\"a\">A</td><td id=\"b\"></td></tr><tr><td id=\"c\"></td><td id=\"d\"></td></tr>"));
  }

  @Test
  public void typingAfterDeletingAllOfACellsTextGoesIntoTheCell() throws Exception
  {
    PageFixture.close(_editor);
    _editor = EditingFixture.open("delete-blocks.html");
    // Home, then Shift+End, selects all of cell b's text.
    EditingFixture.click(_editor, EditingFixture.at(_editor, "td", 1, 0.3), 1);
    EditingFixture.key(_editor, KeyEvent.VK_HOME, 0);
    EditingFixture.key(_editor, KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    EditingFixture.type(_editor, "x");
    assertTrue(EditingFixture.body(_editor), EditingFixture.body(_editor).contains("<td id=\"b\">x</td>"));
  }

  @Test
  public void aBlockEmptiedByDeleteTakesTheTyping() throws Exception
  {
    PageFixture.close(_editor);
    _editor = EditingFixture.open("delete-blocks.html");
    EditingFixture.click(_editor, EditingFixture.at(_editor, "div", 0, 0.0), 1);
    // One Delete per character of "Block", which empties the div.
    for (int i = 0; i < "Block".length(); i++)
      EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    EditingFixture.type(_editor, "x");
    assertTrue(EditingFixture.body(_editor), EditingFixture.body(_editor).contains("<div>x</div>"));
  }

  @Test
  public void backspaceInTheEmptyParagraphEnterMadeJoinsNoSpace() throws Exception
  {
    String original = EditingFixture.body(_editor);
    // At 0.99 the caret is at the end of the first paragraph. Enter adds an empty paragraph;
    // Backspace must take it back with no space added.
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 0, 0.99), 1);
    EditingFixture.key(_editor, KeyEvent.VK_ENTER, 0);
    EditingFixture.key(_editor, KeyEvent.VK_BACK_SPACE, 0);
    assertEquals(original, EditingFixture.body(_editor));
  }

  @Test
  public void aRangeDeleteJoinsBlocksNotTheInlineElementsItsEndsAreIn() throws Exception
  {
    // from inside the link into the next paragraph: that paragraph's rest joins the first, after the link
    EditingFixture.click(_editor, EditingFixture.at(_editor, "a", 0, 0.5), 1);
    java.awt.Point two = EditingFixture.at(_editor, "p", 1, 0.02);
    // A shift-click extends the selection from the caret inside the link.
    DesignViewInput.click(_editor, two.x, two.y, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    assertTrue(EditingFixture.body(_editor),
               EditingFixture.body(_editor).contains("<p>One <a href=\"next.html\">li</a>o <b>bold</b> end.</p>"));

    // within a paragraph into the bold text: the rest of it stays bold
    EditingFixture.key(_editor, KeyEvent.VK_Z, CTRL);
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 1, 0.0), 1);
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, 0);
    java.awt.Point bold = EditingFixture.at(_editor, "b", 0, 0.5);
    DesignViewInput.click(_editor, bold.x, bold.y, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    assertTrue(EditingFixture.body(_editor), EditingFixture.body(_editor).contains("<p>T<b>ld</b> end.</p>"));
  }

  @Test
  public void aRangeDeleteToTheEndOfTheNextParagraphLeavesNoEmptyParagraph() throws Exception
  {
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 0, 0.0), 1);
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, 0);
    EditingFixture.key(_editor, KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
    // Shift+End extends the selection to the end of the second paragraph, leaving it empty of
    // text.
    EditingFixture.key(_editor, KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    assertTrue(EditingFixture.body(_editor), EditingFixture.body(_editor).startsWith("<h1>Heading</h1> <p>O</p> <div>"));
  }

  @Test
  public void aRangeDeleteFromABlockToTheBodysOwnLineKeepsTheBody() throws Exception
  {
    // from inside the div to the end of the next line, the image's, which lies in the body itself
    EditingFixture.click(_editor, EditingFixture.at(_editor, "div", 0, 0.0), 1);
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, 0);
    EditingFixture.key(_editor, KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    assertTrue(EditingFixture.body(_editor), EditingFixture.body(_editor).endsWith("end.</p> <div>P</div>"));

    // the other way: from the start of the div after a table up over the table, which starts in the
    // body itself; typing over it keeps the div
    PageFixture.close(_editor);
    _editor = EditingFixture.open("delete-blocks.html");
    EditingFixture.click(_editor, EditingFixture.at(_editor, "div", 0, 0.5), 1);
    EditingFixture.key(_editor, KeyEvent.VK_HOME, 0);
    EditingFixture.key(_editor, KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK);
    // Typing replaces the selection made by Shift+Up.
    EditingFixture.type(_editor, "x");
    assertTrue(EditingFixture.body(_editor), EditingFixture.body(_editor).startsWith("<div>xBlock</div>"));
  }

  @Test
  public void deletingTextWithinOneParagraphKeepsTheParagraph() throws Exception
  {
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 0, 0.0), 1);
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, 0);
    // Two Shift+Right select "ne" after the "O".
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    assertTrue(EditingFixture.body(_editor),
               EditingFixture.body(_editor).startsWith("<h1>Heading</h1> <p>O <a href=\"next.html\">link</a> here.</p> <p>Two"));
  }

  @Test
  public void aRangeToTheEndOfItsTextIsDeletedAndTheTypingGoesWhereItWas() throws Exception
  {
    EditingFixture.click(_editor, EditingFixture.at(_editor, "div", 0, 0.0), 1);
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, 0);
    EditingFixture.key(_editor, KeyEvent.VK_RIGHT, 0);
    EditingFixture.key(_editor, KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    EditingFixture.type(_editor, "x");
    assertTrue(EditingFixture.body(_editor), EditingFixture.body(_editor).contains("<div>Plx</div>"));
  }

  @Test
  public void aRangeOverOneWholeTextNodeIsDeletedInOneUndoStep() throws Exception
  {
    String original = EditingFixture.body(_editor);
    EditingFixture.click(_editor, EditingFixture.at(_editor, "div", 0, 0.5), 1);
    EditingFixture.key(_editor, KeyEvent.VK_HOME, 0);
    EditingFixture.key(_editor, KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_DELETE, 0);
    assertTrue(EditingFixture.body(_editor), EditingFixture.body(_editor).contains("<div></div>"));
    // the emptied block takes the typing, an undo step of its own
    EditingFixture.type(_editor, "x");
    assertTrue(EditingFixture.body(_editor), EditingFixture.body(_editor).contains("<div>x</div>"));
    // Two steps: the first takes back the typing, the second the delete.
    EditingFixture.key(_editor, KeyEvent.VK_Z, CTRL);
    EditingFixture.key(_editor, KeyEvent.VK_Z, CTRL);
    assertEquals(original, EditingFixture.body(_editor));
  }
}
