package oracle.jdevimpl.webapp.editor.html.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.ide.webbrowser.BrowserRunner;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.EditingFixture;
import oracle.jdevimpl.webapp.jsp.taglibraries.WebProjects;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * The formatting commands of the design toolbar, each run on a page opened as the start
 * opens it: the selection is set in the editor's view, the toolbar item the editor installed is
 * used as the user uses it, and the page's markup is read back.
 */
public class FormattingToolbarTest
{
  private AbstractWebAppEditor _editor;

  @Before
  public void open() throws Exception
  {
    _editor = ToolbarFixture.open("toolbar.html");
  }

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  private String body() throws Exception
  {
    return ToolbarFixture.body(_editor);
  }

  /** Bold wraps the selection; with a caret only, the next typed text comes out italic. */
  @Test
  public void boldItalicUnderline() throws Exception
  {
    // Offsets 6 to 11 of p1 are "words".
    ToolbarFixture.select(_editor, "p1", 6, 11);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    ToolbarFixture.select(_editor, "p3", 0, 5);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.UNDERLINE_CMD_ID);
    ToolbarFixture.caret(_editor, "p1", 0);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.ITALIC_CMD_ID);
    type("Hi");
    // Bold comes out as strong and italic as em.
    assertTrue(body(), body().startsWith("<p id=\"p1\"><em>Hi</em>Plain <strong>words</strong> to format.</p>"));
    assertTrue(body(), body().contains("<p id=\"p3\"><u>Third</u> paragraph.</p>"));
  }

  /** At a caret at the start of bold text, bold off puts the next typed text before it. */
  @Test
  public void boldOffAtTheStartOfBoldText() throws Exception
  {
    ToolbarFixture.caret(_editor, "b", 0);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    type("x");
    assertTrue(body(), body().contains("<p id=\"p2\">Some x<b id=\"b\">bold</b> text.</p>"));
  }

  /** At a caret inside bold text, bold off puts the next typed text between its parts. */
  @Test
  public void boldOffInsideBoldText() throws Exception
  {
    ToolbarFixture.caret(_editor, "b", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    type("x");
    // Bold off at offset 1 splits the b in two, each part keeping the element's attributes.
    assertTrue(body(), body().contains("<p id=\"p2\">Some <b id=\"b\">b</b>x<b id=\"b\">old</b> text.</p>"));
  }

  /** A space typed first into the style a caret only took is kept. */
  @Test
  public void aSpaceTypedFirstIntoTheNewStyleIsKept() throws Exception
  {
    // Offset 16 is the end of "Third paragraph.", so the caret sits after the text.
    ToolbarFixture.caret(_editor, "p3", 16);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    type(" zulu");
    // The leading space is written as &#160; and so survives inside the new strong element.
    assertTrue(body(), body().contains("<p id=\"p3\">Third paragraph.<strong>&#160;zulu</strong></p>"));
  }

  /** Bold taken off a whole element leaves the same text selected, so bold puts it back. */
  @Test
  public void boldOffLeavesTheTextSelected() throws Exception
  {
    ToolbarFixture.select(_editor, "p1", 6, 11);
    // Three clicks turn bold on, off and on; each leaves "words" selected, so it ends bold.
    for (int i = 0; i < 3; i++)
      ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    assertTrue(body(), body().startsWith("<p id=\"p1\">Plain <strong>words</strong> to format.</p>"));
  }

  /** Bold set across paragraphs (white space between them) comes off with a second click. */
  @Test
  public void boldAcrossParagraphsComesOffAgain() throws Exception
  {
    ToolbarFixture.select(_editor, "p1", 0, "p3", 5);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    assertTrue(body(), body().contains("<strong>Third</strong>"));
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    assertFalse(body(), body().contains("<strong>"));
  }

  /**
   * Bold set from a paragraph into a list's second item comes off with a second click (the
   * white space between the items needs no bold).
   */
  @Test
  public void boldFromAParagraphIntoAListComesOffAgain() throws Exception
  {
    // Offset 3 in l2 is the end of "Two".
    ToolbarFixture.select(_editor, "p3", 0, "l2", 3);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    assertTrue(body(), body().contains("<li id=\"l2\"><strong>Two</strong></li>"));
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    assertFalse(body(), body().contains("<strong>"));
  }

  /**
   * Bold set from the end of a paragraph into a list's second item leaves both items
   * selected, so a second click takes it off both.
   */
  @Test
  public void boldFromAParagraphsEndIntoAListComesOffBothItems() throws Exception
  {
    // Offset 16 is the end of p3, so the range takes no text of p3 and all of l1.
    ToolbarFixture.select(_editor, "p3", 16, "l2", 3);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    assertTrue(body(), body().contains("<li id=\"l1\"><strong>One</strong></li>"));
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    assertFalse(body(), body().contains("<strong>"));
  }

  /**
   * Bold set from the end of a paragraph over the list after it (white space between them)
   * leaves the list's text selected, so a second click takes it off.
   */
  @Test
  public void boldFromAParagraphsEndOverTheListAfterItComesOffAgain() throws Exception
  {
    ToolbarFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // From the end of p3's text to the position after the ul, so the selection takes in the
        // white space between them.
        return XmlDomUtils.setSelection(ToolbarFixture.view(_editor),
                                        XmlDomUtils.createDomPosition(ToolbarFixture.byId(_editor, "p3").getFirstChild(), 16),
                                        DomPositionFactory.after(ToolbarFixture.byId(_editor, "ul")));
      }
    });
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    assertTrue(body(), body().contains("<li id=\"l2\"><strong>Two</strong></li>"));
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    assertFalse(body(), body().contains("<strong>"));
  }

  /** Bold on a selected list comes off with a second click, the list still selected. */
  @Test
  public void boldOnASelectedListComesOffAndOnAgain() throws Exception
  {
    ToolbarFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        return XmlDomUtils.setSelection(ToolbarFixture.view(_editor), ToolbarFixture.byId(_editor, "ul"));
      }
    });
    // Three clicks end with the list bold, which shows the list stayed selected after each.
    for (int i = 0; i < 3; i++)
      ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    assertTrue(body(), body().endsWith("<li id=\"l1\"><strong>One</strong></li> <li id=\"l2\"><strong>Two</strong></li> </ul>"));
  }

  /**
   * Bold on a selection from inside bold text to past it adds the rest to the bold element
   * and leaves the text selected, so bold again takes it off.
   */
  @Test
  public void boldFromInsideBoldTextLeavesTheTextSelected() throws Exception
  {
    ToolbarFixture.caret(_editor, "b", 1);
    // Shift+Right extends the selection from inside "bold"; the expected markup has it end after
    // the "t" of "text".
    for (int i = 0; i < 6; i++)
      EditingFixture.key(_editor, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    // The selected rest joins the existing b element rather than getting a strong element of its
    // own.
    assertTrue(body(), body().contains("<p id=\"p2\">Some <b id=\"b\">bold t</b>ext.</p>"));
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    assertTrue(body(), body().contains("<p id=\"p2\">Some bold text.</p>"));
  }

  /** Font face from its list, foreground and background colour on the selection. */
  @Test
  public void fontFaceAndColours() throws Exception
  {
    ToolbarFixture.select(_editor, "p1", 0, 5);
    ToolbarFixture.choose(_editor, ToolbarIdeCommands.FONT_CMD_ID, 2);
    String face = ToolbarFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        // The face is read back from item 2 so the check holds whatever fonts the list offers.
        return (String)((javax.swing.JComboBox)ToolbarFixture.component(_editor, ToolbarIdeCommands.FONT_CMD_ID))
          .getItemAt(2);
      }
    });
    ToolbarFixture.select(_editor, "p3", 0, 5);
    pickColour(ToolbarIdeCommands.FOREGROUND_COLOR_CMD_ID, Color.red);
    ToolbarFixture.select(_editor, "p2", 0, 4);
    pickColour(ToolbarIdeCommands.BACKGROUND_COLOR_CMD_ID, Color.yellow);
    assertTrue(body(), body().startsWith("<p id=\"p1\"><font face=\"" + face + "\">Plain</font> words"));
    // Background colour goes into a span's style, foreground into a font element's color.
    assertTrue(body(), body().contains("<p id=\"p2\"><span style=\"background-color: #ffff00\">Some</span> <b"));
    assertTrue(body(), body().contains("<p id=\"p3\"><font color=\"#ff0000\">Third</font> paragraph.</p>"));
  }

  /** The caret's paragraph becomes a heading, then loses its format. */
  @Test
  public void paragraphFormat() throws Exception
  {
    ToolbarFixture.caret(_editor, "p1", 3);
    // Item 3 of the format list gives h2; item 0, used next, takes the paragraph element away and
    // leaves its text.
    ToolbarFixture.choose(_editor, ToolbarIdeCommands.FORMAT_CMD_ID, 3);
    assertTrue(body(), body().startsWith("<h2 id=\"p1\">Plain words to format.</h2>"));
    ToolbarFixture.caret(_editor, "p3", 3);
    ToolbarFixture.choose(_editor, ToolbarIdeCommands.FORMAT_CMD_ID, 0);
    assertTrue(body(), body().contains("</p> Third paragraph. <ul"));
  }

  /** None over two paragraphs leaves their text selected, so the next format applies to it. */
  @Test
  public void noFormatOverTwoParagraphsLeavesTheTextSelected() throws Exception
  {
    ToolbarFixture.select(_editor, "p1", 1, "p2", 1);
    ToolbarFixture.choose(_editor, ToolbarIdeCommands.FORMAT_CMD_ID, 0);
    ToolbarFixture.choose(_editor, ToolbarIdeCommands.FORMAT_CMD_ID, 2);
    // Item 2 gives h1; the text of both paragraphs and the white space between them end up in one
    // heading, with neither paragraph's id.
    assertTrue(body(), body().startsWith("<h1> Plain words to format. Some <b id=\"b\">bold</b> text. </h1><p id=\"p3\">"));
  }

  /** The caret's block is centred from the alignment drop-down. */
  @Test
  public void alignment() throws Exception
  {
    ToolbarFixture.caret(_editor, "p2", 2);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.ALIGN_CENTER_CMD_ID);
    assertTrue(body(), body().contains("<p align=\"center\" id=\"p2\">Some"));
  }

  /** The toolbar shows the alignment that the paragraphs of a selection share. */
  @Test
  public void toolbarShowsTheAlignmentOfSelectedParagraphs() throws Exception
  {
    ToolbarFixture.select(_editor, "p1", 1, "p2", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.ALIGN_CENTER_CMD_ID);
    // The same range is selected again so the toolbar state is read from that selection.
    ToolbarFixture.select(_editor, "p1", 1, "p2", 1);
    assertTrue(ToolbarFixture.isSelected(_editor, ToolbarIdeCommands.ALIGN_CENTER_CMD_ID));
  }

  /** A selection from a centred paragraph into one that is not is not shown centred. */
  @Test
  public void toolbarShowsNoAlignmentForASelectionIntoAnUnalignedParagraph() throws Exception
  {
    ToolbarFixture.caret(_editor, "p1", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.ALIGN_CENTER_CMD_ID);
    ToolbarFixture.select(_editor, "p1", 1, "p2", 1);
    assertFalse(ToolbarFixture.isSelected(_editor, ToolbarIdeCommands.ALIGN_CENTER_CMD_ID));
  }

  /** The toolbar shows the alignment given to a selection ending in a list's second item. */
  @Test
  public void toolbarShowsTheAlignmentOfASelectionIntoAList() throws Exception
  {
    ToolbarFixture.select(_editor, "p3", 1, "l2", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.ALIGN_CENTER_CMD_ID);
    ToolbarFixture.select(_editor, "p3", 1, "l2", 1);
    assertTrue(ToolbarFixture.isSelected(_editor, ToolbarIdeCommands.ALIGN_CENTER_CMD_ID));
  }

  /** Three paragraphs become a numbered list. */
  @Test
  public void numberedList() throws Exception
  {
    ToolbarFixture.select(_editor, "p1", 3, "p3", 2);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.NUMBER_LIST_CMD_ID);
    assertTrue(body(), body().startsWith("<ol><li><p id=\"p1\">Plain words to format.</p></li>" +
                                         "<li><p id=\"p2\">Some <b id=\"b\">bold</b> text.</p></li>" +
                                         "<li><p id=\"p3\">Third paragraph.</p></li></ol>"));
  }

  /** A list taken back with Ctrl+Z comes again with Ctrl+Y, its item holding the text. */
  @Test
  public void numberedListUndoneIsRedoneWithItsText() throws Exception
  {
    ToolbarFixture.caret(_editor, "p1", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.NUMBER_LIST_CMD_ID);
    // After Ctrl+Z and Ctrl+Y the item holds the paragraph's text, with no p element kept.
    EditingFixture.key(_editor, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
    EditingFixture.key(_editor, KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK);
    assertTrue(body(), body().startsWith("<ol><li>Plain words to format.</li></ol> <p id=\"p2\">"));
  }

  /** Numbering the first item of a bullet list leaves no empty bullet list before it. */
  @Test
  public void numberTheFirstItemOfABulletList() throws Exception
  {
    ToolbarFixture.caret(_editor, "l1", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.NUMBER_LIST_CMD_ID);
    // The first item moves into a new ol before the ul, which keeps its id and the second item.
    assertTrue(body(), body().endsWith("</p> <ol><li id=\"l1\">One</li></ol><ul id=\"ul\"> <li id=\"l2\">Two</li> </ul>"));
  }

  /**
   * A selection from a bullet item into the paragraph after its list is not all in a
   * bullet list, so Bulleted List makes both items of one.
   */
  @Test
  public void bulletASelectionFromAnItemIntoTheParagraphAfter() throws Exception
  {
    // p2 is made a bullet item first, so the selection below starts inside a list.
    ToolbarFixture.caret(_editor, "p2", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BULLET_LIST_CMD_ID);
    ToolbarFixture.select(_editor, "b", 1, "p3", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BULLET_LIST_CMD_ID);
    assertTrue(body(), body().contains("<ul><li>Some <b id=\"b\">bold</b> text.</li>" +
                                       "<li><p id=\"p3\">Third paragraph.</p></li></ul>"));
  }

  /** Indenting the second item of a list nests it under the first. */
  @Test
  public void indentListItem() throws Exception
  {
    ToolbarFixture.caret(_editor, "l2", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.INDENT_CMD_ID);
    assertTrue(body(), body().endsWith("<ul id=\"ul\"> <li id=\"l1\">One<ul><li id=\"l2\">Two</li></ul></li> </ul>"));
  }

  /**
   * Outdent of several list items lifts each of them in one step, nested items back to the
   * outer list, then (the moved items left selected) top-level items out of the list.
   */
  @Test
  public void outdentSeveralListItems() throws Exception
  {
    ToolbarFixture.select(_editor, "p1", 1, "p3", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.NUMBER_LIST_CMD_ID);
    // p2 and p3 are indented under p1's item; the first outdent brings them back to the outer
    // list.
    ToolbarFixture.select(_editor, "p2", 1, "p3", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.INDENT_CMD_ID);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.UNINDENT_CMD_ID);
    assertTrue(body(), body().startsWith("<ol><li><p id=\"p1\">Plain words to format.</p></li>" +
                                         "<li><p id=\"p2\">Some <b id=\"b\">bold</b> text.</p></li>" +
                                         "<li><p id=\"p3\">Third paragraph.</p></li></ol>"));
    // The moved items are still selected, so the second outdent takes them out of the list.
    ToolbarFixture.click(_editor, ToolbarIdeCommands.UNINDENT_CMD_ID);
    assertTrue(body(), body().startsWith("<ol><li><p id=\"p1\">Plain words to format.</p></li></ol>" +
                                         "<p id=\"p2\">Some <b id=\"b\">bold</b> text.</p>" +
                                         "<p id=\"p3\">Third paragraph.</p> <ul"));
  }

  /**
   * Outdent from a nested item into an item of the outer list moves each selected item out
   * a level, not the outer item holding the nested list.
   */
  @Test
  public void outdentFromANestedItemIntoTheOuterListLeavesTheItemAbove() throws Exception
  {
    ToolbarFixture.select(_editor, "p1", 1, "p3", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.NUMBER_LIST_CMD_ID);
    // Only p2 is nested, so the selection from p2 to p3 spans a nested item and an outer one.
    ToolbarFixture.caret(_editor, "p2", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.INDENT_CMD_ID);
    ToolbarFixture.select(_editor, "p2", 1, "p3", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.UNINDENT_CMD_ID);
    assertTrue(body(), body().startsWith("<ol><li><p id=\"p1\">Plain words to format.</p></li>" +
                                         "<li><p id=\"p2\">Some <b id=\"b\">bold</b> text.</p></li></ol>" +
                                         "<p id=\"p3\">Third paragraph.</p> <ul"));
  }

  /** Outdent of a list item whose line holds an inline element makes one paragraph of it. */
  @Test
  public void outdentAnItemWithAnInlineElementMakesOneParagraph() throws Exception
  {
    ToolbarFixture.caret(_editor, "b", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BULLET_LIST_CMD_ID);
    ToolbarFixture.caret(_editor, "b", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.UNINDENT_CMD_ID);
    assertTrue(body(), body().contains("</p> <p>Some <b id=\"b\">bold</b> text.</p> <p id=\"p3\">"));
  }

  /**
   * Outdent of paragraphs in a blockquote, the selection ending (then starting) in a
   * paragraph's inline element, lifts that paragraph whole, not cut at the element.
   */
  @Test
  public void outdentAcrossQuotedParagraphsKeepsTheirLinesWhole() throws Exception
  {
    String lifted = "<p id=\"p1\">Plain words to format.</p> <p id=\"p2\">Some <b id=\"b\">bold</b> text.</p>" +
                    "<blockquote> <p id=\"p3\">";
    ToolbarFixture.select(_editor, "p1", 1, "p3", 1);
    // All three paragraphs go into a blockquote first; the outdents below lift p1 and p2 back out.
    ToolbarFixture.click(_editor, ToolbarIdeCommands.INDENT_CMD_ID);
    ToolbarFixture.select(_editor, "p1", 1, "b", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.UNINDENT_CMD_ID);
    assertTrue(body(), body().startsWith(lifted));
    // The same range, now starting in b, is indented and then outdented, and must give the same
    // markup as the first round.
    ToolbarFixture.select(_editor, "b", 1, "p3", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.INDENT_CMD_ID);
    ToolbarFixture.select(_editor, "b", 1, "p3", 1);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.UNINDENT_CMD_ID);
    assertTrue(body(), body().startsWith(lifted));
  }

  /**
   * The selection becomes a link to the target typed into the link dialog; at a caret, the
   * text typed next does.
   */
  @Test
  public void hyperlink() throws Exception
  {
    ToolbarFixture.select(_editor, "p1", 6, 11);
    // The last argument is the text answered in the link dialog.
    ToolbarFixture.clickAndAnswer(_editor, ToolbarIdeCommands.LINK_CMD_ID, "next.html");
    ToolbarFixture.caret(_editor, "p3", 0);
    ToolbarFixture.clickAndAnswer(_editor, ToolbarIdeCommands.LINK_CMD_ID, "top.html");
    type("Up");
    assertTrue(body(), body().startsWith("<p id=\"p1\">Plain <a href=\"next.html\">words</a> to format.</p>"));
    assertTrue(body(), body().contains("<p id=\"p3\"><a href=\"top.html\">Up</a>Third paragraph.</p>"));
  }

  /** A new target for part of a link's text links that part alone, not a link in the link. */
  @Test
  public void aNewTargetForPartOfALinkPutsNoLinkInsideIt() throws Exception
  {
    ToolbarFixture.select(_editor, "p1", 6, 11);
    ToolbarFixture.clickAndAnswer(_editor, ToolbarIdeCommands.LINK_CMD_ID, "next.html");
    ToolbarFixture.selectIn(_editor, "p1", "a", 0, 0, 3);
    ToolbarFixture.clickAndAnswer(_editor, ToolbarIdeCommands.LINK_CMD_ID, "new.html");
    // The new link covers only "wor"; the old target keeps "ds".
    assertTrue(body(), body().startsWith("<p id=\"p1\">Plain <a href=\"new.html\">wor</a><a href=\"next.html\">ds</a> to"));
  }

  /** A new target for a range out of a link's end leaves the link's unselected text its own. */
  @Test
  public void aNewTargetForARangeOutOfALinkKeepsTheLinksRest() throws Exception
  {
    ToolbarFixture.select(_editor, "p1", 6, 11);
    ToolbarFixture.clickAndAnswer(_editor, ToolbarIdeCommands.LINK_CMD_ID, "next.html");
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        Node a = ToolbarFixture.byId(_editor, "p1").getElementsByTagName("a").item(0);
        // Offset 2 in the link's text ("wo|rds") to offset 3 in the text after it (" to"), the
        // range "rds to".
        XmlDomUtils.setSelection(ToolbarFixture.view(_editor), XmlDomUtils.createDomPosition(a.getFirstChild(), 2),
                                 XmlDomUtils.createDomPosition(a.getNextSibling(), 3));
        return null;
      }
    });
    ToolbarFixture.clickAndAnswer(_editor, ToolbarIdeCommands.LINK_CMD_ID, "over.html");
    assertTrue(body(), body().startsWith("<p id=\"p1\">Plain <a href=\"next.html\">wo</a><a href=\"over.html\">rds to</a> format."));
  }

  /** A target chosen at a caret is not used for text typed after the caret moved away. */
  @Test
  public void aLinkTargetChosenAtACaretStaysThere() throws Exception
  {
    ToolbarFixture.caret(_editor, "p3", 0);
    ToolbarFixture.clickAndAnswer(_editor, ToolbarIdeCommands.LINK_CMD_ID, "top.html");
    // The caret moves away before typing, so the typed text gets no link.
    ToolbarFixture.caret(_editor, "p1", 0);
    type("Up");
    assertTrue(body(), body().startsWith("<p id=\"p1\">UpPlain words"));
  }

  /** Preview saves the page and asks the browser to open it. */
  @Test
  public void preview() throws Exception
  {
    ToolbarFixture.select(_editor, "p1", 6, 11);
    ToolbarFixture.click(_editor, ToolbarIdeCommands.BOLD_CMD_ID);
    // The runner keeps earlier requests, so the new one is read at this index.
    int asked = BrowserRunner.getBrowserRunner().getRequestedURLs().size();
    ToolbarFixture.click(_editor, ToolbarIdeCommands.PREVIEW_CMD_ID);
    List<URL> requests = BrowserRunner.getBrowserRunner().getRequestedURLs();
    assertEquals(asked + 1, requests.size());
    // new File(URI) takes only a file URI, so the request must name a local file.
    File page = new File(requests.get(asked).toURI());
    assertEquals(_editor.getContext().getNode().getURL(), requests.get(asked));
    // The saved file already holds the bold set above, so the page was saved before the browser
    // was asked.
    assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8)
               .contains("<strong>words</strong>"));
  }

  /** The Design menu's items run the same commands through the editor's toolbar controller. */
  @Test
  public void designMenu() throws Exception
  {
    ToolbarFixture.select(_editor, "p1", 6, 11);
    ToolbarFixture.clickInDesignMenu(ToolbarIdeCommands.ITALIC_CMD_ID);
    ToolbarFixture.caret(_editor, "l2", 1);
    ToolbarFixture.clickInDesignMenu(ToolbarIdeCommands.INDENT_CMD_ID);
    assertTrue(body(), body().startsWith("<p id=\"p1\">Plain <em>words</em> to format.</p>"));
    assertTrue(body(), body().endsWith("<li id=\"l1\">One<ul><li id=\"l2\">Two</li></ul></li> </ul>"));
  }

  /** The toolbar follows the caret: the styles, list and format found there are shown. */
  @Test
  public void toolbarShowsTheFormattingAtTheCaret() throws Exception
  {
    ToolbarFixture.caret(_editor, "b", 2);
    // Offset 2 inside b shows the bold toggle; its paragraph shows as format 1.
    assertEquals("bold, paragraph", state());
    ToolbarFixture.caret(_editor, "l2", 1);
    // A list item shows the bullets toggle and no format.
    assertEquals("bullets, none", state());
    ToolbarFixture.caret(_editor, "p1", 1);
    assertEquals("paragraph", state());
  }

  /** The toolbar shows the format that the paragraphs of a selection share. */
  @Test
  public void toolbarShowsTheFormatOfSelectedParagraphs() throws Exception
  {
    ToolbarFixture.select(_editor, "p1", 1, "p3", 1);
    assertEquals("paragraph", state());
  }

  /** The format list shows the format shared by a selection ending in a list's second item. */
  @Test
  public void toolbarShowsTheFormatOfASelectionIntoAList() throws Exception
  {
    ToolbarFixture.select(_editor, "p3", 1, "l2", 1);
    ToolbarFixture.choose(_editor, ToolbarIdeCommands.FORMAT_CMD_ID, 3);
    ToolbarFixture.select(_editor, "p3", 1, "l2", 1);
    assertEquals("format 3", state());
  }

  /** On a JSF page, Tab in the last cell adds a row; after the page's re-render the toolbar is enabled. */
  @Test
  public void toolbarIsEnabledAfterTheRenderOfAKeyboardEditOnAJsfPage() throws Exception
  {
    // The page opened before the test is closed here; the @After closes the JSF page instead.
    PageFixture.close(_editor);
    _editor = DesignTimeFixture.open(WebProjects.jsfPage(
      "<f:view><table border=\"1\"><tr><td>a1</td><td>a2</td></tr></table></f:view>"));
    // Clicks into the second, last cell so that Tab adds a row.
    EditingFixture.click(_editor, EditingFixture.at(_editor, "td", 1, 0.5), 1);
    EditingFixture.key(_editor, KeyEvent.VK_TAB, 0);
    // The toolbar is checked only after the re-render the edit set off.
    DesignTimeFixture.waitForRender(_editor);
    assertTrue(ToolbarFixture.onEdt(new Callable<Boolean>()
    {
      public Boolean call()
      {
        return ToolbarFixture.component(_editor, ToolbarIdeCommands.BOLD_CMD_ID).isEnabled();
      }
    }));
  }

  /** The checked toggles of the toolbar and the format chosen in its combo box. */
  private String state() throws Exception
  {
    return ToolbarFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        StringBuilder shown = new StringBuilder();
        int[] toggles = { ToolbarIdeCommands.BOLD_CMD_ID, ToolbarIdeCommands.ITALIC_CMD_ID,
                          ToolbarIdeCommands.UNDERLINE_CMD_ID, ToolbarIdeCommands.NUMBER_LIST_CMD_ID,
                          ToolbarIdeCommands.BULLET_LIST_CMD_ID };
        String[] names = { "bold", "italic", "underline", "numbers", "bullets" };
        for (int i = 0; i < toggles.length; i++)
        {
          if (((javax.swing.AbstractButton)ToolbarFixture.component(_editor, toggles[i])).isSelected())
            shown.append(names[i]).append(", ");
        }
        int format = ((javax.swing.JComboBox)ToolbarFixture.component(_editor, ToolbarIdeCommands.FORMAT_CMD_ID))
          .getSelectedIndex();
        // Index 0 of the format list is none and 1 is paragraph; other indices are shown by
        // number, 2 and 3 writing h1 and h2 in the tests above.
        return shown.append(format == 0 ? "none" : format == 1 ? "paragraph" : "format " + format).toString();
      }
    });
  }

  private void pickColour(final int cmdId, final Color colour) throws Exception
  {
    ToolbarFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        ((CustomColorChoiceToolButton)ToolbarFixture.component(_editor, cmdId)).setSelectedColor(colour);
        return null;
      }
    });
  }

  /** Types the text into the design view, a key at a time. */
  private void type(final String text) throws Exception
  {
    ToolbarFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        Component view = PageFixture.displayManager(_editor).getRenderComponent();
        // A KEY_TYPED event must carry VK_UNDEFINED as its key code; only typed events are sent,
        // with no presses or releases.
        for (char c : text.toCharArray())
          view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                                          KeyEvent.VK_UNDEFINED, c));
        return null;
      }
    });
  }
}
