package oracle.jdevimpl.webapp.editor.html.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.EditingFixture;
import oracle.jdevimpl.webapp.html.HtmlSourceNode;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.junit.Test;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The transformation rules the formatting commands rest on, run on a page's model opened through
 * its HTML node: inline styles split at block boundaries, block styles and formats per block,
 * loose inline content gathered into one block, lists made at a caret, styles reused; taking
 * formatting off splits the styled or listed tree at the selection and leaves no empty copies.
 */
public class TransformationRulesTest
{
  /**
   * This is the view of the page last passed to open; each open replaces it.
   */
  private XmlView _view;

  private static File page(String body) throws Exception
  {
    File file = File.createTempFile("rules", ".html");
    file.deleteOnExit();
    FileWriter w = new FileWriter(file);
    // The fixed, attribute-free "<body>" is what apply cuts at.
    w.write("<html><head><title>t</title></head><body>" + body + "</body></html>");
    w.close();
    return file;
  }

  private void open(String body) throws Exception
  {
    HtmlSourceNode node = new HtmlSourceNode(page(body).toURI().toURL());
    _view = XMLSourceNode.getXmlContext(new Context(node)).getView(new XmlUsage("TEST"));
  }

  private Element byId(String id)
  {
    NodeList all = _view.getDocument().getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++)
    {
      if (id.equals(((Element)all.item(i)).getAttribute("id")))
        return (Element)all.item(i);
    }
    throw new AssertionError("no element " + id);
  }

  /** From an offset in the first text of one element to one in the first text of another. */
  private DomRange range(String fromId, int from, String toId, int to)
  {
    return DomRange.create(XmlDomUtils.createDomPosition(byId(fromId).getFirstChild(), from),
                           XmlDomUtils.createDomPosition(byId(toId).getFirstChild(), to),
                           DocumentTreeTraversal.INSTANCE);
  }

  /** Runs the transformation on the range in one transaction, if it can; the body's markup after. */
  private String apply(Transformation transformation, DomRange range) throws Exception
  {
    // The transaction is committed even when the transformation declines, so the markup returned
    // is then the page unchanged.
    _view.startTransaction("test");
    if (transformation.canTransform(_view, range))
      transformation.doTransform(_view, _view.getDocument(), range);
    _view.commitTransaction();
    String text = _view.getBaseModel().getText();
    // Six is the length of "<body>". For "<body>\n<p>a</p>\n</body>" this returns "<p>a</p>".
    return text.substring(text.indexOf("<body>") + 6, text.indexOf("</body>")).replaceAll("\\s+", " ").trim();
  }

  /**
   * The namespace comes from the current document, so call this after open.
   */
  private String ns()
  {
    return XmlDomUtils.getHtmlNamespace(_view.getDocument(), _view.getContext());
  }

  private Transformation inlineStyle(StyleTransformationHelper helper)
  {
    helper.setNamespace(ns());
    InlineStyleTransformation transformation = new InlineStyleTransformation();
    transformation.setStyleTransformationHelper(helper);
    return transformation;
  }

  private Transformation unstyle(StyleTransformationHelper helper)
  {
    helper.setNamespace(ns());
    InlineUnStyleTransformation transformation = new InlineUnStyleTransformation();
    transformation.setStyleTransformationHelper(helper);
    return transformation;
  }

  private Transformation blockStyle(StyleTransformationHelper helper, boolean style)
  {
    helper.setNamespace(ns());
    if (style)
    {
      BlockStyleTransformation transformation = new BlockStyleTransformation();
      transformation.setStyleTransformationHelper(helper);
      return transformation;
    }
    BlockUnStyleTransformation transformation = new BlockUnStyleTransformation();
    transformation.setStyleTransformationHelper(helper);
    return transformation;
  }

  private Transformation format(String element)
  {
    FormatTransformation transformation = new FormatTransformation();
    transformation.setFormatXmlKeys(TransformationUtil.getFormatKeys(ns()));
    transformation.setFormat(TransformationUtil.getXmlKey(ns(), element));
    return transformation;
  }

  private static TransformationManager manager()
  {
    return TransformationManager.getTransformationManager();
  }

  @Test
  public void inlineStyleStopsAtBlocksAndIsNotNested() throws Exception
  {
    open("<p id='a'>one two</p>\n<p id='b'>three four</p>");
    // Offset 4 of "one two" starts at "two", and offset 5 of "three four" ends after "three". Each
    // paragraph gets its own strong.
    assertEquals("<p id=\"a\">one <strong>two</strong></p> <p id=\"b\"><strong>three</strong> four</p>",
                 apply(inlineStyle(manager().getBoldHelper()), range("a", 4, "b", 5)));

    open("<p id='a'>one <b id='x'>two three</b> four</p>");
    // A range inside bold text already bold cannot be bolded again.
    assertFalse(inlineStyle(manager().getBoldHelper()).canTransform(_view, range("x", 1, "x", 3)));

    open("<p id='a'><font color='#ff0000' id='f'>one two</font></p>");
    // A font over exactly the range changes its color in place; no second font is wrapped around
    // it.
    assertEquals("<p id=\"a\"><font color=\"#0000ff\" id=\"f\">one two</font></p>",
                 apply(inlineStyle(manager().getFgColorHelper(Color.blue)), range("f", 0, "f", 7)));

    // A font of another value that the range starts or ends in keeps that value outside the range.
    open("<p id='a'>one <font size='2' id='f'>two three</font> four</p>");
    // Offset 2 of "one " leaves "on" outside the range, and offset 3 of "two three" ends after
    // "two".
    assertEquals("<p id=\"a\">on<font size=\"5\">e </font><font id=\"f\" size=\"2\"><font size=\"5\">two</font>" +
                 " three</font> four</p>", apply(inlineStyle(manager().getFontSizeHelper("5")), range("a", 2, "f", 3)));
    open("<p id='a'><font color='#ff0000' id='f'>one two</font> three <i id='i'>four</i></p>");
    // Offset 4 in "one two" starts at "two". That part nests blue inside the red font, and the
    // rest up to the end of "four" gets one blue font around it.
    assertEquals("<p id=\"a\"><font color=\"#ff0000\" id=\"f\">one <font color=\"#0000ff\">two</font></font>" +
                 "<font color=\"#0000ff\"> three <i id=\"i\">four</i></font></p>",
                 apply(inlineStyle(manager().getFgColorHelper(Color.blue)), range("f", 4, "i", 4)));
  }

  @Test
  public void blockStyleAndFormatApplyToEachBlockOfTheRange() throws Exception
  {
    open("<p id='a'>one two</p>\n<p id='b'>three four</p>");
    assertEquals("<p align=\"center\" id=\"a\">one two</p> <p align=\"center\" id=\"b\">three four</p>",
                 apply(blockStyle(manager().getAlignHelper("center"), true), range("a", 4, "b", 5)));

    open("<p id='a'>one two</p>\n<p id='b'>three four</p>");
    assertEquals("<h1 id=\"a\">one two</h1> <h1 id=\"b\">three four</h1>",
                 apply(format("h1"), range("a", 4, "b", 5)));

    open("<p id='a' align='right'>one two</p>");
    // A collapsed range still acts on its whole block.
    assertEquals("<p id=\"a\">one two</p>",
                 apply(blockStyle(manager().getAlignHelper("right"), false), range("a", 1, "a", 1)));
  }

  @Test
  public void looseInlineContentIsGatheredIntoOneBlock() throws Exception
  {
    open("<div id='d'>loose text <b>bold</b></div>");
    // At a caret in loose content, the text and the bold after it become one p.
    assertEquals("<div id=\"d\"><p>loose text <b>bold</b></p></div>",
                 apply(format("p"), range("d", 2, "d", 2)));

    open("<p id='a'>one<br>two</p>");
    ListTransformation list = manager().getListTransformation();
    list.setNamespace(ns());
    list.setListMetaKey(TransformationUtil.getXmlKey(ns(), "ul"));
    // The br stays inside a single item; the p itself does not remain.
    assertEquals("<ul><li>one<br>two</li></ul>", apply(list, range("a", 1, "a", 1)));
  }

  @Test
  public void inlineStylesComeOffThePartSelected() throws Exception
  {
    open("<p id='a'>one <b id='x'>two three</b> four</p>");
    // Offsets 0 to 3 cover "two". The rest keeps the b and its id.
    assertEquals("<p id=\"a\">one two<b id=\"x\"> three</b> four</p>",
                 apply(unstyle(manager().getBoldHelper()), range("x", 0, "x", 3)));
    // From one element into another inside the same bold: only the part between comes off.
    open("<p><b><i id='a'>one two</i> <i id='b'>three</i></b></p>");
    // Offsets cover "ne two" through "th". Bold stays on "o" and "ree", and both halves of each
    // split i keep its id.
    assertEquals("<p><b><i id=\"a\">o</i></b><i id=\"a\">ne two</i> <i id=\"b\">th</i><b><i id=\"b\">ree</i></b></p>",
                 apply(unstyle(manager().getBoldHelper()), range("a", 1, "b", 2)));
    open("<p id='a'><a href='y.html' id='l'>one two</a></p>");
    // With a null link, the href comes off and the a element stays with its id.
    assertEquals("<p id=\"a\"><a id=\"l\">one two</a></p>",
                 apply(unstyle(manager().getLinkHelper(null)), range("l", 0, "l", 7)));
    open("<p id='a'><font color='#ff0000' size='3' id='f'>one two</font></p>");
    // Only the color comes off; size stays.
    assertEquals("<p id=\"a\"><font id=\"f\" size=\"3\">one two</font></p>",
                 apply(unstyle(manager().getFgColorHelper(null)), range("f", 0, "f", 7)));
  }

  @Test
  public void listsSplitAndNestingsUndo() throws Exception
  {
    open("<ol id='o'>\n<li id='a'>one</li>\n<li id='b'>two</li>\n<li id='c'>three</li>\n</ol>");
    UnListTransformation unlist = manager().getUnListTransformation();
    unlist.setNamespace(ns());
    unlist.setListMetaKey(TransformationUtil.getXmlKey(ns(), "ol"));
    // The middle item leaves the list as a p in a blockquote, and both halves of the split ol keep
    // the id "o".
    assertEquals("<ol id=\"o\"> <li id=\"a\">one</li> </ol><blockquote><p>two</p></blockquote>" +
                 "<ol id=\"o\"> <li id=\"c\">three</li> </ol>", apply(unlist, range("b", 1, "b", 1)));

    open("<ul><li id='a'>one<ul><li id='b'>two</li></ul></li></ul>");
    UnIndentTransformation outdent = manager().getUnIndentTransformation();
    outdent.setNamespace(ns());
    // The nested list emptied by the outdent is removed, not left behind.
    assertEquals("<ul><li id=\"a\">one</li><li id=\"b\">two</li></ul>", apply(outdent, range("b", 1, "b", 1)));

    open("<ul id='u'>\n<li id='a'>one</li>\n<li id='b'>two</li>\n</ul>");
    ListTransformation list = manager().getListTransformation();
    list.setNamespace(ns());
    list.setListMetaKey(TransformationUtil.getXmlKey(ns(), "ol"));
    // Changing the list type rebuilds it; the old ids are gone.
    assertEquals("<ol><li>one</li><li>two</li></ol>",
                 apply(list, range("a", 1, "b", 1)));

    // A range into or out of a table written on lines leaves the table whole where it is.
    String table = "<ul>\n<li id='a'>one</li>\n</ul>\n<table>\n<tr><td id='c'>two</td><td>three</td></tr>\n</table>\n<p id='b'>four</p>";
    open(table);
    // The range ends in cell c. Only that cell's text is listed, inside the td, and the table
    // stays where it was.
    assertEquals("<ol><li>one</li></ol> <table> <tr><td id=\"c\"><ol><li>two</li></ol></td><td>three</td></tr> </table>" +
                 " <p id=\"b\">four</p>", apply(list, range("a", 1, "c", 2)));
    open(table);
    // From cell c, the cells after it in the table are listed too, and p b goes into an item of a
    // new list after the table.
    assertEquals("<ul> <li id=\"a\">one</li> </ul> <table> <tr><td id=\"c\"><ol><li>two</li></ol></td>" +
                 "<td><ol><li>three</li></ol></td></tr> </table><ol><li><p id=\"b\">four</p></li></ol>",
                 apply(list, range("c", 1, "b", 2)));
    // A range over the whole table puts it whole into one item.
    open(table);
    // The range starts before the table and ends after it.
    assertEquals("<ol><li>one</li><li><table> <tr><td id=\"c\">two</td><td>three</td></tr> </table></li>" +
                 "<li><p id=\"b\">four</p></li></ol>", apply(list, range("a", 1, "b", 2)));
  }

  @Test
  public void blockquotesJoinAndOpen() throws Exception
  {
    open("<blockquote><p id='a'>one</p></blockquote>\n<p id='b'>two</p>");
    IndentTransformation indent = manager().getIndentTransformation();
    indent.setNamespace(ns());
    assertEquals("<blockquote><p id=\"a\">one</p><p id=\"b\">two</p></blockquote>",
                 apply(indent, range("b", 1, "b", 1)));

    open("<p id='a'>one</p>two <b>three</b> four<blockquote><p>five</p><p>six</p></blockquote>");
    // The caret sits at offset 1 of the loose text "two " after p a. The whole loose run becomes
    // one p at the front of the blockquote after it.
    DomPosition loose = XmlDomUtils.createDomPosition(byId("a").getNextSibling(), 1);
    assertEquals("<p id=\"a\">one</p><blockquote><p>two <b>three</b> four</p><p>five</p><p>six</p></blockquote>",
                 apply(indent, DomRange.create(loose, loose, DocumentTreeTraversal.INSTANCE)));

    open("<blockquote><p id='a'>one</p>\n<p id='b'>two</p></blockquote>");
    UnIndentTransformation outdent = manager().getUnIndentTransformation();
    outdent.setNamespace(ns());
    // Outdenting the last p splits it off after the blockquote; the line break stays inside as
    // white space.
    assertEquals("<blockquote><p id=\"a\">one</p> </blockquote><p id=\"b\">two</p>",
                 apply(outdent, range("b", 1, "b", 1)));

    // A range into or out of a table written on lines leaves the table where it is.
    open("<p id='a'>one</p>\n<table>\n<tr><td id='c'>cell</td></tr>\n</table>\n<p id='b'>two</p>\n<h2>three</h2>");
    // The range ends in the cell. Only the cell's content is indented, inside the td.
    assertEquals("<blockquote><p id=\"a\">one</p> </blockquote><table> <tr><td id=\"c\"><blockquote>cell</blockquote></td></tr>" +
                 " </table> <p id=\"b\">two</p> <h2>three</h2>", apply(indent, range("a", 1, "c", 2)));
    open("<p id='a'>one</p>\n<table>\n<tr><td id='c'>cell</td></tr>\n</table>\n<p id='b'>two</p>\n<h2>three</h2>");
    // Starting in the cell, p b after the table is indented as well, but h2 is not.
    assertEquals("<p id=\"a\">one</p> <table> <tr><td id=\"c\"><blockquote>cell</blockquote></td></tr> </table>" +
                 "<blockquote> <p id=\"b\">two</p></blockquote> <h2>three</h2>", apply(indent, range("c", 1, "b", 2)));
  }

  /** An item indented joins the list the item before it ends in, white space after it. */
  @Test
  public void indentJoinsThePreviousItemsListAcrossWhiteSpace() throws Exception
  {
    AbstractWebAppEditor editor =
      PageFixture.open(page("<ul><li>one<ul><li>two</li></ul>\n</li><li id='c'>three</li></ul>"));
    try
    {
      ToolbarFixture.caret(editor, "c", 1);
      ToolbarFixture.click(editor, ToolbarIdeCommands.INDENT_CMD_ID);
      assertEquals("<ul><li>one<ul><li>two</li><li id=\"c\">three</li></ul> </li></ul>",
                   ToolbarFixture.body(editor));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  /** The format list shows the format of paragraphs around a blockquote written on lines. */
  @Test
  public void formatListShowsTheFormatAcrossABlockquote() throws Exception
  {
    final AbstractWebAppEditor editor =
      PageFixture.open(page("<p id='a'>one</p><blockquote>\n<p>two</p>\n<p>two</p>\n</blockquote><p id='c'>three</p>"));
    try
    {
      // The selection spans the blockquote; the white space of its lines must not change what the
      // list shows.
      ToolbarFixture.select(editor, "a", 1, "c", 1);
      assertEquals(1, (int)ToolbarFixture.onEdt(new Callable<Integer>()
      {
        public Integer call()
        {
          return ((JComboBox)ToolbarFixture.component(editor, ToolbarIdeCommands.FORMAT_CMD_ID)).getSelectedIndex();
        }
      }));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  /** The font size list shows the size of paragraphs around a blockquote written on lines. */
  @Test
  public void fontSizeListShowsTheSizeAcrossABlockquote() throws Exception
  {
    final AbstractWebAppEditor editor =
      PageFixture.open(page("<p id='a'><font size='4'>one</font></p><blockquote>\n<p><font size='4'>two</font></p>\n" +
                            "</blockquote><p id='c'><font size='4'>three</font></p>"));
    try
    {
      ToolbarFixture.select(editor, "a", 0, "c", 1);
      assertEquals("4", ToolbarFixture.onEdt(new Callable<Object>()
      {
        public Object call()
        {
          return ((JComboBox)ToolbarFixture.component(editor, ToolbarIdeCommands.FONT_SIZE_CMD_ID)).getSelectedItem();
        }
      }));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  /** The toolbar shows the alignment of paragraphs around a blockquote written on lines. */
  @Test
  public void alignmentShownAcrossABlockquote() throws Exception
  {
    final AbstractWebAppEditor editor =
      PageFixture.open(page("<p id='a' align='center'>one</p><blockquote>\n<p align='center'>two</p>\n" +
                            "</blockquote><p id='c' align='center'>three</p>"));
    try
    {
      ToolbarFixture.select(editor, "a", 1, "c", 1);
      assertTrue(ToolbarFixture.isSelected(editor, ToolbarIdeCommands.ALIGN_CENTER_CMD_ID));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  /** Bold, indent and bullet list the other way round, through the toolbar. */
  @Test
  public void toolbarTakesFormattingOff() throws Exception
  {
    AbstractWebAppEditor editor = ToolbarFixture.open("toolbar.html");
    try
    {
      ToolbarFixture.select(editor, "b", 0, 4);
      ToolbarFixture.click(editor, ToolbarIdeCommands.BOLD_CMD_ID);
      ToolbarFixture.caret(editor, "p1", 3);
      ToolbarFixture.click(editor, ToolbarIdeCommands.INDENT_CMD_ID);
      ToolbarFixture.caret(editor, "l2", 1);
      ToolbarFixture.click(editor, ToolbarIdeCommands.BULLET_LIST_CMD_ID);
      // Bold, indent and bullet list were each clicked on content that already had them, so each
      // came off.
      String body = ToolbarFixture.body(editor);
      assertTrue(body, body.startsWith("<blockquote><p id=\"p1\">Plain words to format.</p></blockquote> " +
                                       "<p id=\"p2\">Some bold text.</p>"));
      // Item l2 leaves the list as a p in a blockquote and loses its id.
      assertTrue(body, body.endsWith("<ul id=\"ul\"> <li id=\"l1\">One</li> </ul><blockquote><p>Two</p> </blockquote>"));
      ToolbarFixture.caret(editor, "p1", 3);
      ToolbarFixture.click(editor, ToolbarIdeCommands.UNINDENT_CMD_ID);
      body = ToolbarFixture.body(editor);
      assertTrue(body, body.startsWith("<p id=\"p1\">Plain words to format.</p> <p id=\"p2\">"));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  /**
   * On an XHTML page, a new target for part of a link's text puts no link inside it, and
   * text typed inside a link joins that link.
   */
  @Test
  public void aNewTargetForPartOfALinkOnAnXhtmlPage() throws Exception
  {
    final AbstractWebAppEditor editor = ToolbarFixture.open("preview.xhtml");
    try
    {
      // Offsets 3 to 8 of "An XHTML page." cover "XHTML".
      ToolbarFixture.select(editor, "p1", 3, 8);
      ToolbarFixture.clickAndAnswer(editor, ToolbarIdeCommands.LINK_CMD_ID, "a.html");
      // This covers "XH", the first two letters of the new link.
      ToolbarFixture.selectIn(editor, "p1", "a", 0, 0, 2);
      ToolbarFixture.clickAndAnswer(editor, ToolbarIdeCommands.LINK_CMD_ID, "b.html");
      // The second a is what remains of the first link. Offset 1 puts the caret after "T".
      ToolbarFixture.caretIn(editor, "p1", "a", 1, 1);
      EditingFixture.type(editor, "Z");
      assertEquals("<p id=\"p1\">An <a href=\"b.html\">XH</a><a href=\"a.html\">TZML</a> page.</p>",
                   ToolbarFixture.body(editor));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  /** On an XHTML page, bold on a selection, then bold again, takes it off; so does bold at a caret. */
  @Test
  public void boldOnAndOffOnAnXhtmlPage() throws Exception
  {
    final AbstractWebAppEditor editor = ToolbarFixture.open("preview.xhtml");
    try
    {
      ToolbarFixture.select(editor, "p1", 3, 8);
      ToolbarFixture.click(editor, ToolbarIdeCommands.BOLD_CMD_ID);
      // A second bold on the same selection takes the bold off again.
      ToolbarFixture.click(editor, ToolbarIdeCommands.BOLD_CMD_ID);
      assertEquals("<p id=\"p1\">An XHTML page.</p>", ToolbarFixture.body(editor));

      // bold off at a caret in bold text: the text typed there is not bold
      ToolbarFixture.click(editor, ToolbarIdeCommands.BOLD_CMD_ID);
      // The bold was put back by the click above; offset 2 puts the caret after "XH".
      ToolbarFixture.caretIn(editor, "p1", "strong", 0, 2);
      ToolbarFixture.click(editor, ToolbarIdeCommands.BOLD_CMD_ID);
      EditingFixture.type(editor, "Q");
      assertEquals("<p id=\"p1\">An <strong>XH</strong>Q<strong>TML</strong> page.</p>",
                   ToolbarFixture.body(editor));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }
}
