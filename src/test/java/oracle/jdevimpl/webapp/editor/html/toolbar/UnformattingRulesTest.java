package oracle.jdevimpl.webapp.editor.html.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.html.HtmlSourceNode;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.junit.Test;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Taking formatting off and moving blocks (unbold, unlink, uncolour, unlist, outdent, indent
 * beside a blockquote, list type change): the rules split the styled or listed tree at the
 * selection and leave no empty copies behind; then the same through the toolbar.
 */
public class UnformattingRulesTest
{
  private XmlView _view;

  private void open(String body) throws Exception
  {
    File file = File.createTempFile("rules", ".html");
    file.deleteOnExit();
    FileWriter w = new FileWriter(file);
    w.write("<html><head><title>t</title></head><body>" + body + "</body></html>");
    w.close();
    HtmlSourceNode node = new HtmlSourceNode(file.toURI().toURL());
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

  private DomRange range(String id, int from, int to)
  {
    return DomRange.create(XmlDomUtils.createDomPosition(byId(id).getFirstChild(), from),
                           XmlDomUtils.createDomPosition(byId(id).getFirstChild(), to),
                           DocumentTreeTraversal.INSTANCE);
  }

  private String apply(Transformation transformation, DomRange range) throws Exception
  {
    _view.startTransaction("test");
    if (transformation.canTransform(_view, range))
      transformation.doTransform(_view, _view.getDocument(), range);
    _view.commitTransaction();
    String text = _view.getBaseModel().getText();
    return text.substring(text.indexOf("<body>") + 6, text.indexOf("</body>")).replaceAll("\\s+", " ").trim();
  }

  private String ns()
  {
    return XmlDomUtils.getHtmlNamespace(_view.getDocument(), _view.getContext());
  }

  private Transformation unstyle(StyleTransformationHelper helper)
  {
    helper.setNamespace(ns());
    InlineUnStyleTransformation transformation = new InlineUnStyleTransformation();
    transformation.setStyleTransformationHelper(helper);
    return transformation;
  }

  private static TransformationManager manager()
  {
    return TransformationManager.getTransformationManager();
  }

  @Test
  public void inlineStylesComeOffThePartSelected() throws Exception
  {
    open("<p id='a'>one <b id='x'>two three</b> four</p>");
    assertEquals("<p id=\"a\">one two<b id=\"x\"> three</b> four</p>",
                 apply(unstyle(manager().getBoldHelper()), range("x", 0, 3)));
    open("<p id='a'><a href='y.html' id='l'>one two</a></p>");
    assertEquals("<p id=\"a\"><a id=\"l\">one two</a></p>",
                 apply(unstyle(manager().getLinkHelper(null)), range("l", 0, 7)));
    open("<p id='a'><font color='#ff0000' size='3' id='f'>one two</font></p>");
    assertEquals("<p id=\"a\"><font id=\"f\" size=\"3\">one two</font></p>",
                 apply(unstyle(manager().getFgColorHelper(null)), range("f", 0, 7)));
  }

  @Test
  public void listsSplitAndNestingsUndo() throws Exception
  {
    open("<ol id='o'>\n<li id='a'>one</li>\n<li id='b'>two</li>\n<li id='c'>three</li>\n</ol>");
    UnListTransformation unlist = manager().getUnListTransformation();
    unlist.setNamespace(ns());
    unlist.setListMetaKey(TransformationUtil.getXmlKey(ns(), "ol"));
    assertEquals("<ol id=\"o\"> <li id=\"a\">one</li> </ol><blockquote><p>two</p></blockquote>" +
                 "<ol id=\"o\"> <li id=\"c\">three</li> </ol>", apply(unlist, range("b", 1, 1)));

    open("<ul><li id='a'>one<ul><li id='b'>two</li></ul></li></ul>");
    UnIndentTransformation outdent = manager().getUnIndentTransformation();
    outdent.setNamespace(ns());
    assertEquals("<ul><li id=\"a\">one</li><li id=\"b\">two</li></ul>", apply(outdent, range("b", 1, 1)));

    open("<ul id='u'>\n<li id='a'>one</li>\n<li id='b'>two</li>\n</ul>");
    ListTransformation list = manager().getListTransformation();
    list.setNamespace(ns());
    list.setListMetaKey(TransformationUtil.getXmlKey(ns(), "ol"));
    assertEquals("<ol><li>one</li><li>two</li></ol>",
                 apply(list, DomRange.create(XmlDomUtils.createDomPosition(byId("a").getFirstChild(), 1),
                                             XmlDomUtils.createDomPosition(byId("b").getFirstChild(), 1),
                                             DocumentTreeTraversal.INSTANCE)));
  }

  @Test
  public void blockquotesJoinAndOpen() throws Exception
  {
    open("<blockquote><p id='a'>one</p></blockquote>\n<p id='b'>two</p>");
    IndentTransformation indent = manager().getIndentTransformation();
    indent.setNamespace(ns());
    assertEquals("<blockquote><p id=\"a\">one</p><p id=\"b\">two</p></blockquote>",
                 apply(indent, range("b", 1, 1)));

    open("<blockquote><p id='a'>one</p>\n<p id='b'>two</p></blockquote>");
    UnIndentTransformation outdent = manager().getUnIndentTransformation();
    outdent.setNamespace(ns());
    assertEquals("<blockquote><p id=\"a\">one</p> </blockquote><p id=\"b\">two</p>",
                 apply(outdent, range("b", 1, 1)));
  }

  /** Jobs 12, 16 and 17 the other way round, through the toolbar. */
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
      String body = ToolbarFixture.body(editor);
      assertTrue(body, body.startsWith("<blockquote><p id=\"p1\">Plain words to format.</p></blockquote> " +
                                       "<p id=\"p2\">Some bold text.</p>"));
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
}
