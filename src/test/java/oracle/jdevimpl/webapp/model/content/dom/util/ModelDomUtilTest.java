/*
 * Each test builds a body from an XHTML string, runs one ModelDomUtil or XmlDomUtils editing call
 * directly on the DOM, and checks the serialized body and the returned cursor position. _page must
 * run first in every test. It sets the document, its body and the metadata resolver that
 * insertString, deleteAtCursorLocation and the insert calls take. _body serializes the body's
 * children without the XHTML namespace declaration, so expected strings stay short. _text reaches
 * a text node by paragraph and child index.
 */
package oracle.jdevimpl.webapp.model.content.dom.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.model.XmlModel;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;

import org.junit.Test;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import org.xml.sax.InputSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The DOM edits behind typing, Enter and Delete.
 */
public class ModelDomUtilTest
{
  /**
   * Set anew by _page at the start of each test, so no test sees another test's document.
   */
  private Document _doc;
  private Element _body;
  private WebAppMetadataResolver _resolver;

  /**
   * Wraps the markup in XHTML html and body elements and parses it namespace-aware; there must be
   * no white space between html and body, because the body is taken as the document element's
   * first child.
   */
  private void _page(String body) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    _doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
      "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>" + body + "</body></html>")));
    _body = (Element)_doc.getDocumentElement().getFirstChild();
    // The resolver works over a model of this same document, so it is rebuilt each time the
    // document is.
    _resolver = new WebAppMetadataResolver(new MetadataEvaluator(), new XmlModel(_doc));
  }

  /**
   * Serializes each child of the body in turn, so the result has no body tags and no XML
   * declaration; the XHTML namespace declaration that the transformer may write on top-level
   * elements is stripped, so "<p>ab</p>" reads as written.
   */
  private String _body() throws Exception
  {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter out = new StringWriter();
    for (Node n = _body.getFirstChild(); n != null; n = n.getNextSibling())
      t.transform(new DOMSource(n), new StreamResult(out));
    return out.toString().replace(" xmlns=\"http://www.w3.org/1999/xhtml\"", "");
  }

  /**
   * Returns the child at index child of the paragraph-th p in document order; the cast fails when
   * that child is not a text node.
   */
  private Text _text(int paragraph, int child)
  {
    return (Text)_body.getElementsByTagName("p").item(paragraph).getChildNodes().item(child);
  }

  @Test
  public void enterSplitsTheParagraphAndItsInlineElements() throws Exception
  {
    _page("<p>ab<b>cdef</b>gh</p>");
    Text cdef = (Text)_body.getElementsByTagName("b").item(0).getFirstChild();

    // Splitting cdef at offset 2 breaks it into "cd" and "ef" and carries the split up through b
    // and p to the body, so the text after the cursor lands in a new paragraph, which the call
    // returns.
    Node newParagraph = ModelDomUtil.splitDeep(cdef, 2, _body, true, false);

    assertEquals("<p>ab<b>cd</b></p><p><b>ef</b>gh</p>", _body());
    assertSame(_body.getLastChild(), newParagraph);
  }

  @Test
  public void enterAtTheEdgesOfAParagraphSplitsNothing() throws Exception
  {
    _page("<p>abc</p>");
    Node paragraph = _body.getFirstChild();

    // At offset 3, the end of "abc", there is nothing to move, so no paragraph is made and null is
    // returned; at offset 0 the existing paragraph itself is returned. The page is unchanged in
    // both cases.
    assertNull(ModelDomUtil.splitDeep(_text(0, 0), 3, _body, true, false));
    assertSame(paragraph, ModelDomUtil.splitDeep(_text(0, 0), 0, _body, true, false));
    assertEquals("<p>abc</p>", _body());
  }

  @Test
  public void splitBelowABlockGivesThePositionBetweenTheParts() throws Exception
  {
    _page("<div>ab<i>cd</i></div>");
    Element div = (Element)_body.getFirstChild();
    Text cd = (Text)div.getElementsByTagName("i").item(0).getFirstChild();

    // With div as the limit, the split stops below the block: i is cut into two i elements and the
    // returned position lies between them. Flattened, that is index 2 among div's children: "ab",
    // the first i, then the point before the second i.
    DomPosition between = ModelDomUtil.splitDeep(cd, 1, div);

    assertEquals("<div>ab<i>c</i><i>d</i></div>", _body());
    assertEquals(2, XmlDomUtils.flatten(between).index);
  }

  @Test
  public void typingKeepsSpacesVisible() throws Exception
  {
    _page("<p>ab</p>");
    DomPosition cursor = DomPositionFactory.createTextPosition(_text(0, 0), 2);

    // A lone trailing space is stored as a non-breaking space so it stays visible; once "c"
    // follows, it becomes an ordinary space, giving "ab c" with the cursor at 4, after c.
    cursor = ModelDomUtil.insertString(_resolver, cursor, " ");
    assertEquals("ab\u00a0", _text(0, 0).getData());
    cursor = ModelDomUtil.insertString(_resolver, cursor, "c");
    assertEquals("ab c", _text(0, 0).getData());
    assertEquals(4, cursor.getTextOffset());
  }

  @Test
  public void typingReplacesThePlaceholderOfAnEmptyParagraph() throws Exception
  {
    // The non-breaking space is a placeholder, so typing replaces it rather than adding to it,
    // leaving "x" with the cursor at 1.
    _page("<p>\u00a0</p>");

    DomPosition cursor =
      ModelDomUtil.insertString(_resolver, DomPositionFactory.createTextPosition(_text(0, 0), 0), "x");

    assertEquals("<p>x</p>", _body());
    assertEquals(1, cursor.getTextOffset());
  }

  @Test
  public void deleteAtTheEndOfAParagraphJoinsTheNextOne() throws Exception
  {
    // The newline between the paragraphs is a text node of its own; the expected output shows that
    // the join removes it.
    _page("<p>ab</p>\n<p>c<b>d</b></p>");

    // Forward delete (true) at offset 2, the end of "ab", moves the second paragraph's children
    // into the first. The cursor stays at 2 in the "ab" node, so the merged text is not folded
    // into that node.
    DomPosition cursor = ModelDomUtil.deleteAtCursorLocation(_resolver,
                           DomPositionFactory.createTextPosition(_text(0, 0), 2), true);

    assertEquals("<p>abc<b>d</b></p>", _body());
    assertEquals(2, cursor.getTextOffset());
    assertEquals("ab", cursor.getTargetNode().getNodeValue());
  }

  @Test
  public void backspaceAtTheStartOfAParagraphJoinsItToThePreviousOne() throws Exception
  {
    _page("<p>ab</p><p>cd</p>");

    // Backspace (false) at offset 0 of the second paragraph joins it onto the first.
    ModelDomUtil.deleteAtCursorLocation(_resolver,
                                        DomPositionFactory.createTextPosition(_text(1, 0), 0), false);

    assertEquals("<p>abcd</p>", _body());
  }

  @Test
  public void backspaceDeletesThePreviousCharacterThroughInlineEdges() throws Exception
  {
    _page("<p><b>ab</b>cd</p>");

    // The cursor is at offset 0 of "cd", outside b. Backspace reaches into b and removes its last
    // character, and the returned offset of 1 fits a point just after the remaining "a".
    DomPosition cursor = ModelDomUtil.deleteAtCursorLocation(_resolver,
                           DomPositionFactory.createTextPosition(_text(0, 1), 0), false);

    assertEquals("<p><b>a</b>cd</p>", _body());
    assertEquals(1, cursor.getTextOffset());
  }

  @Test
  public void deleteInAnEmptyParagraphRemovesIt() throws Exception
  {
    _page("<p>ab</p><p></p>");

    // Forward delete inside an empty p removes the paragraph, and the cursor moves to the body,
    // its parent.
    DomPosition cursor = ModelDomUtil.deleteAtCursorLocation(_resolver,
                           DomPositionFactory.inside(_body.getLastChild()), true);

    assertEquals("<p>ab</p>", _body());
    assertSame(_body, cursor.getContainerNode());
  }
  @Test
  public void aNodeInsertedIntoTextLeavesTheTextAfterItInTheOriginalNode() throws Exception
  {
    _page("<p>abcd</p>");
    Text text = _text(0, 0);
    // The element is created in the XHTML namespace so that it matches the parsed page's elements.
    Node br = _doc.createElementNS("http://www.w3.org/1999/xhtml", "br");

    // Inserting at offset 1 splits "abcd": the new "a" text goes before br and the original node,
    // now "bcd", stays after it, so references to that node keep the trailing text.
    ModelDomUtil.doSimpleInsertNode(_resolver, br, DomPositionFactory.createTextPosition(text, 1));

    assertEquals("<p>a<br/>bcd</p>", _body());
    assertSame(br.getNextSibling(), text);
  }

  @Test
  public void insertedNodesAllLandInOrderWhereAsked() throws Exception
  {
    _page("<p>ab</p><p>cd</p>");
    org.w3c.dom.DocumentFragment nodes = _doc.createDocumentFragment();
    for (String name : new String[] { "i", "b", "u" })
      nodes.appendChild(_doc.createElementNS("http://www.w3.org/1999/xhtml", name));

    // The three new elements go into the body in order, after the existing paragraphs. The first
    // paragraph, "ab", is then moved, not copied, to just after i, as the expected output shows.
    ModelDomUtil.doInsertNodes(_resolver, nodes.getChildNodes(), DomPositionFactory.inside(_body));
    ModelDomUtil.doSimpleInsertNode(_resolver, _body.getFirstChild(),
                                    DomPositionFactory.after(_body.getElementsByTagName("i").item(0)));

    assertEquals("<p>cd</p><i/><p>ab</p><b/><u/>", _body());
  }

  @Test
  public void deletionAtABlockEdgeIsPossibleOnlyWhereABlockCanBeJoined() throws Exception
  {
    _page("<p>ab</p>\n<p>cd</p>");
    // Backspace at the start of the second paragraph and forward delete at the end of the first
    // can each join the two paragraphs. Backspace at the start of the first and forward delete at
    // the end of the last have no neighbouring block to join, so both report false.
    oracle.bali.xml.dom.traversal.TreeTraversal t = oracle.bali.xml.dom.traversal.DocumentTreeTraversal.INSTANCE;

    assertTrue(XmlDomUtils.canDeleteAtCursorLocation(_resolver, t, DomPositionFactory.createTextPosition(_text(1, 0), 0), false));
    assertTrue(XmlDomUtils.canDeleteAtCursorLocation(_resolver, t, DomPositionFactory.createTextPosition(_text(0, 0), 2), true));
    assertFalse(XmlDomUtils.canDeleteAtCursorLocation(_resolver, t, DomPositionFactory.createTextPosition(_text(0, 0), 0), false));
    assertFalse(XmlDomUtils.canDeleteAtCursorLocation(_resolver, t, DomPositionFactory.createTextPosition(_text(1, 0), 2), true));
  }
}
