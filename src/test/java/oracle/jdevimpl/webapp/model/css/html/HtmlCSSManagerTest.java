/*
 * Writes a fixed HTML page to a temporary file, opens it through the IDE's XML context, and builds
 * its layout view document. Once for the whole class, it walks that document with a
 * CSSValuesAssigner and stores each node's computed values, and the node itself, under its id or
 * else its tag name. Tests then read properties from those maps, mostly through BlockBoxAttributes
 * and BoxAttrHelper. Because nodes without an id are keyed by name, a later node of the same name
 * replaces an earlier one; only html, head, body, ul, ol and dl are looked up that way. The last
 * test builds its own DOM element and uses none of this state.
 */
package oracle.jdevimpl.webapp.model.css.html;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import javax.ide.util.MetaClass;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlContext;
import oracle.ide.Context;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.html.HtmlEditorAddin;
import oracle.jdevimpl.webapp.html.HtmlSourceNode;
import oracle.jdevimpl.webapp.model.content.ContentFactoryRegistry;
import oracle.jdevimpl.webapp.model.content.dom.OContent;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIteratorImpl;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.DomProxyViewDocument;
import oracle.jdevimpl.webapp.model.css.CSSOptions;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CSSValuesAssigner;
import oracle.jdevimpl.webapp.model.css.dom.DataboundCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.view.box.BlockBoxAttributes;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;
import oracle.jdevimpl.webapp.view.box.BoxAttributes;

import org.junit.BeforeClass;
import org.junit.Test;

import org.w3c.dom.Element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The cascade of a small page: its view document's nodes get their CSS values from the
 * user agent style sheet, the page's style element and the style attributes through the
 * HtmlCSSManager, and the box attributes read display, colour, margins and font size from them.
 */
public class HtmlCSSManagerTest
{
  /**
   * Each id marks an element that a test reads; the style element holds every page rule the tests
   * depend on, and s2's style attribute adds inline margins.
   */
  private static final String PAGE =
    "<html><head><title>t</title><style type=\"text/css\">" +
    "body { color: #008000; font-size: 20px } p { margin: 4px 10px } .big { display: block; font-size: 150% }" +
    ".big + ul { color: #0000ff } .big ~ div { color: #ff0000 } p[class~=\"a\"] { color: #0000ff }" +
    "li:first-child { color: #ff0000 } dd:nth-of-type(2) { color: #0000ff } dd:nth-child(-n+2) { font-size: 10px }" +
    "</style></head><body>" +
    "<p id=\"p1\">Hello <span id=\"s1\">world</span></p>" +
    "<span id=\"s2\" class=\"big\" style=\"margin: 1px 2px 3px 4px\">x</span>" +
    "<ul><li id=\"l1\">a</li></ul>" +
    "<p id=\"p2\" class=\"ab a\">y</p><div id=\"d1\">z</div>" +
    "<basefont size=\"5\"><font id=\"f1\" size=\"+1\">b</font><font id=\"f2\" size=\"6\">c</font>" +
    "<ol><li id=\"i1\">a</li><li id=\"i2\">b</li></ol>" +
    "<dl><dt id=\"t1\">x</dt><dd id=\"e1\">y</dd><dd id=\"e2\">z</dd></dl>" +
    "</body></html>";

  /**
   * Filled once by cascade and then only read by all tests; keys are ids, or names for nodes
   * without one.
   */
  private static final Map<String, CSSValues> VALUES = new HashMap<String, CSSValues>();
  private static final Map<String, ONode> NODES = new HashMap<String, ONode>();
  /**
   * Kept so that a test can compute values for a single node again after batch processing has
   * ended.
   */
  private static CSSValuesAssigner<ONode> _assigner;

  @BeforeClass
  public static void cascade() throws IOException
  {
    // deleteOnExit removes the file when the JVM exits, not when this class finishes.
    File file = File.createTempFile("css", ".html");
    file.deleteOnExit();
    FileWriter w = new FileWriter(file);
    w.write(PAGE);
    w.close();
    // what HtmlEditorAddin.initialize registers for the view document of an HTML page
    MetaClass htmlContent = new MetaClass(HtmlCSSManagerTest.class.getClassLoader(),
                                          "oracle.jdevimpl.webapp.model.content.dom.html.HTMLContentFactory");
    // The content factory and the setup hook are registered before the context is fetched, so both
    // are in place when the page's view document is built.
    ContentFactoryRegistry.registerContentFactory(null, htmlContent);
    XmlContext.registerSetupHook(new HtmlEditorAddin());

    JDevXmlContext context = XMLSourceNode.getXmlContext(new Context(new HtmlSourceNode(file.toURI().toURL())));
    LayoutXmlView view = (LayoutXmlView)context.getView(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
    OViewDocument doc = view.createLayoutDocument(null);
    ((DomProxyViewDocument)doc).rebuild();

    // The view document's first child is the html node, the root of the cascade.
    ONode html = doc.getChildAt(0);
    CSSValuesAssigner<ONode> assigner = _assigner = new HtmlCSSManager().getCSSValuesAssigner(html, null);
    // Every value is computed between startBatchProcessing and stopBatchProcessing, and each node
    // receives its parent's values for inheritance.
    assigner.startBatchProcessing();
    collect(assigner, html, null);
    assigner.stopBatchProcessing();
  }

  /**
   * Walks depth-first with the parent before its children, so each node's values exist before its
   * children inherit from them; the root passes null as its parent values.
   */
  private static void collect(CSSValuesAssigner<ONode> assigner, ONode node, CSSValues parent)
  {
    CSSValues values = assigner.createCSSValues(node, parent);
    String id = node.getAttributeValue("id");
    VALUES.put(id != null ? id : node.getContentInfo().getName(), values);
    NODES.put(id != null ? id : node.getContentInfo().getName(), node);
    for (int i = 0; i < node.getChildCount(); i++)
      collect(assigner, node.getChildAt(i), values);
  }

  private static BoxAttributes box(String id)
  {
    // Wraps the stored values as block box attributes; an unknown id passes null.
    return new BlockBoxAttributes(VALUES.get(id));
  }

  @Test
  public void displayComesFromTheUserAgentAndThePageSheets()
  {
    // head's none and the block, inline and list-item defaults come from the user agent sheet, not
    // from the page.
    assertSame(KeywordConstants.V_NONE, VALUES.get("head").getCSSProperty("display"));
    assertSame(KeywordConstants.V_BLOCK, VALUES.get("body").getCSSProperty("display"));
    assertSame(KeywordConstants.V_BLOCK, VALUES.get("p1").getCSSProperty("display"));
    assertSame(KeywordConstants.V_INLINE, VALUES.get("s1").getCSSProperty("display"));
    assertSame(KeywordConstants.V_LIST_ITEM, VALUES.get("l1").getCSSProperty("display"));
    // the class rule of the page turns the span into a block
    assertSame(KeywordConstants.V_BLOCK, VALUES.get("s2").getCSSProperty("display"));
  }

  @Test
  public void colourIsInherited()
  {
    // #008000 is rgb(0, 128, 0): body sets it and s1 inherits it through p1, while html, above
    // body, keeps the default black.
    assertEquals(new Color(0, 128, 0), BoxAttrHelper.getColor(box("body")));
    assertEquals(new Color(0, 128, 0), BoxAttrHelper.getColor(box("s1")));
    assertEquals(Color.black, BoxAttrHelper.getColor(box("html")));
  }

  @Test
  public void anAdjacentSiblingRuleWithAClassAppliesToTheElementAfterIt()
  {
    // The ul directly follows the span of class big, so ".big + ul" colours it blue.
    assertEquals(Color.blue, BoxAttrHelper.getColor(box("ul")));
  }

  @Test
  public void aGeneralSiblingRuleWithAClassAppliesToALaterElement()
  {
    // ".big ~ div" reaches d1 even though ul and p2 stand between them.
    assertEquals(Color.red, BoxAttrHelper.getColor(box("d1")));
  }

  @Test
  public void aWordListAttributeRuleFindsTheWordAfterALongerOne()
  {
    // p2's class is "ab a"; ~= matches the whole word a after "ab", which merely starts with a.
    assertEquals(Color.blue, BoxAttrHelper.getColor(box("p2")));
  }

  @Test
  public void aSignedFontSizeCountsFromTheBasefontSize()
  {
    // basefont sets 5, so +1 on f1 gives 6, the same as f2's absolute size of 6.
    assertEquals(BoxAttrHelper.getFontSize(box("f2")), BoxAttrHelper.getFontSize(box("f1")));
  }

  @Test
  public void marginShorthandsSetTheirSides()
  {
    // "margin: 4px 10px" sets top and bottom to 4 and right and left to 10.
    BoxAttributes p = box("p1");
    assertEquals(4, BoxAttrHelper.getMarginTop(p));
    assertEquals(10, BoxAttrHelper.getMarginRight(p));
    assertEquals(4, BoxAttrHelper.getMarginBottom(p));
    assertEquals(10, BoxAttrHelper.getMarginLeft(p));
    // the style attribute's shorthand
    BoxAttributes s2 = box("s2");
    // Four values go top, right, bottom, left, giving 1, 2, 3, 4.
    assertEquals(1, BoxAttrHelper.getMarginTop(s2));
    assertEquals(2, BoxAttrHelper.getMarginRight(s2));
    assertEquals(3, BoxAttrHelper.getMarginBottom(s2));
    assertEquals(4, BoxAttrHelper.getMarginLeft(s2));
    // the user agent's body margin
    assertEquals(8, BoxAttrHelper.getMarginLeft(box("body")));
  }

  @Test
  public void fontSizeIsInheritedAsComputed()
  {
    // body's 20px passes through p1 to s1 unchanged.
    assertEquals(20, BoxAttrHelper.getFontSize(box("p1")));
    assertEquals(20, BoxAttrHelper.getFontSize(box("s1")));
    // 150% of the inherited 20px
    assertEquals(30, BoxAttrHelper.getFontSize(box("s2")));
    // html, above body, keeps the default of 16.
    assertEquals(16, BoxAttrHelper.getFontSize(box("html")));
  }

  @Test
  public void positionalRulesCountFromTheFirstAndOfTypeRulesCountTheirOwnTagOnly()
  {
    // li:first-child makes i1 red, and i2 inherits body's green. dd:nth-of-type(2) counts only dd
    // siblings, so e2, the second dd though the third child, is blue while e1 stays green.
    assertEquals(Color.red, BoxAttrHelper.getColor(box("i1")));
    assertEquals(new Color(0, 128, 0), BoxAttrHelper.getColor(box("i2")));
    assertEquals(new Color(0, 128, 0), BoxAttrHelper.getColor(box("e1")));
    assertEquals(Color.blue, BoxAttrHelper.getColor(box("e2")));
  }

  @Test(timeout = 1000)
  public void aRuleCountingBackFromAPlaceAnswersAtOnceForTheElementsAfterIt()
  {
    // dd:nth-child(-n+2) matches children 1 and 2, so e1, child 2, gets 10px, while e2, child 3,
    // keeps body's 20px. Here e2 is computed afresh, outside batch processing, within the
    // one-second timeout.
    assertEquals(10, BoxAttrHelper.getFontSize(box("e1")));
    CSSValues e2 = _assigner.createCSSValues(NODES.get("e2"), VALUES.get("dl"));
    assertEquals(20, BoxAttrHelper.getFontSize(new BlockBoxAttributes(e2)));
  }

  @Test
  public void anAttributeOfTheViewIsAnAttributeContent()
  {
    // An attribute of a view node is itself a content node, typed ATTRIBUTE_CONTENT.
    assertEquals(OContent.ATTRIBUTE_CONTENT, NODES.get("p1").getAttribute("id").getOContentType());
  }

  @Test
  public void removingANodeAheadOfAnIteratorLeavesItWhereItWas()
  {
    // Iteration starts at ol and goes depth-first: ol, then i1, then i1's text child.
    NodeIteratorImpl it = (NodeIteratorImpl)NODES.get("p1").getDocument().createNodeIterator(NODES.get("ol"), null);
    assertSame(NODES.get("ol"), it.nextNode());
    assertSame(NODES.get("i1"), it.nextNode());
    // removeNode on i2, which lies ahead of the iterator, leaves the iterator's place unchanged:
    // the next node is still i1's text, and then i2.
    it.removeNode(NODES.get("i2"));
    assertSame(NODES.get("i1").getChildAt(0), it.nextNode());
    assertSame(NODES.get("i2"), it.nextNode());
  }

  @Test
  public void settingAPropertyKeepsTheExpressionDeclarationsOfAStyle() throws Exception
  {
    // A plain DOM element with no page behind it.
    Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("p");
    // The declaration is bound to e's style attribute, so each change is written back to that
    // attribute as text.
    DataboundCSSStyleDeclaration style = new DataboundCSSStyleDeclaration(
      e, "style", "#", CSSOptions.getOptions().getEditingMetadata().getNamespace());
    // The width value is an EL expression; setting and then removing color must leave it in place
    // word for word.
    style.setCssText("color: red; width: #{bean.width}");
    style.setProperty("color", "#0000ff", "");
    assertEquals("color: #0000ff; width: #{bean.width}", e.getAttribute("style"));
    style.removeProperty("color");
    assertEquals("width: #{bean.width}", e.getAttribute("style"));
  }
}
