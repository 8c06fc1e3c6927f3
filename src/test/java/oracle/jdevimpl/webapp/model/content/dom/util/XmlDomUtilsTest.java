/*
 * setUp parses a fresh XHTML page before every test, wraps it in an XmlModel, and keeps the page's
 * BODY element and the "hello world" text of its first paragraph. The tests set the model's
 * selection through XmlDomUtils and read it back with analyzeSelection, and they look nodes up by
 * metadata key. They also map view offsets to DOM positions with createDomPosition.
 */
package oracle.jdevimpl.webapp.model.content.dom.util;

import java.io.StringReader;

import java.util.Arrays;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.model.XmlModel;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;

import org.junit.Before;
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
 * The model's selection as the editor reads and sets it, and nodes found by
 * their metadata key (opening a page finds the body this way).
 */
public class XmlDomUtilsTest
{
  private XmlModel _model;
  private Element _body;
  private Text _text;

  @Before
  public void setUp() throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // The body tag is written in upper case, so finding it through BODY_EL below shows that key
    // lookup ignores the case of the name.
    Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
      "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head/><BODY><p>hello world</p>" +
      "<table><tr><td>x</td></tr></table></BODY></html>")));
    _model = new XmlModel(doc);
    // getElementsByTagNameNS matches the local name exactly, so it must be asked for "BODY"; "*"
    // accepts any namespace.
    _body = (Element)doc.getElementsByTagNameNS("*", "BODY").item(0);
    // BODY's first child is p, and p's first child is the text node "hello world".
    _text = (Text)_body.getFirstChild().getFirstChild();
  }

  @Test
  public void aRangeSelectedBackwardsIsReadInDocumentOrder()
  {
    DomPosition start = DomPositionFactory.createTextPosition(_text, 2);
    DomPosition end = DomPositionFactory.createTextPosition(_text, 7);

    // The anchor is passed first, so end then start makes a backwards selection; analyzeSelection
    // still reports the range in document order and sets reversedRange.
    assertTrue(XmlDomUtils.setSelection(_model, end, start));
    XmlDomUtils.SelectionState state = XmlDomUtils.analyzeSelection(_model.getSelection());

    assertEquals(start, state.range.getStart());
    assertEquals(end, state.range.getEnd());
    assertTrue(state.reversedRange);
    assertNull(state.cursor);
    assertFalse(state.empty);
  }

  @Test
  public void selectedNodesWinOverTheCursor()
  {
    // A selection that is only a caret at offset 1 is not empty and is reported as the cursor.
    XmlDomUtils.setSelection(_model, DomPositionFactory.createTextPosition(_text, 1));
    XmlDomUtils.SelectionState caret = XmlDomUtils.analyzeSelection(_model.getSelection());
    assertFalse(caret.empty);
    assertEquals(1, caret.cursor.getTextOffset());

    Node table = _body.getLastChild();
    // Selecting the table node replaces the caret; the state then lists that node and has no
    // cursor.
    XmlDomUtils.setSelection(_model, table);
    XmlDomUtils.SelectionState nodes = XmlDomUtils.analyzeSelection(_model.getSelection());

    assertEquals(Arrays.asList(table), nodes.nodes);
    assertNull(nodes.cursor);
    assertFalse(nodes.empty);
  }

  @Test
  public void htmlElementsAreFoundByKeyWhateverTheCaseOfTheirName()
  {
    // BODY_EL finds the upper-case BODY element and nothing else.
    Iterator<Node> bodies = XmlDomUtils.findNodes(_model, HtmlMetadataKeys.BODY_EL);

    assertSame(_body, bodies.next());
    assertFalse(bodies.hasNext());
    Node td = _body.getElementsByTagNameNS("*", "td").item(0);
    // From the text "x" inside td, the nearest ancestor keyed TABLE_EL is the table, which is the
    // body's last child.
    assertSame(_body.getLastChild(),
               XmlDomUtils.getAncestorOrNode(td.getFirstChild(), HtmlMetadataKeys.TABLE_EL));
  }
  @Test
  public void viewPositionsAfterACharacterOrChildMapAfterIt()
  {
    // With false, view offset 2 maps to text offset 3, after the character; with true it stays at
    // 2. Offset 10 maps to 11, the end of the 11-character "hello world".
    assertEquals(3, XmlDomUtils.createDomPosition(_text, 2, false).getTextOffset());
    assertEquals(2, XmlDomUtils.createDomPosition(_text, 2, true).getTextOffset());
    assertEquals(11, XmlDomUtils.createDomPosition(_text, 10, false).getTextOffset());

    // For an element the same rule applies to children: child 0 with false gives the position
    // after the paragraph, and with true the position before it.
    DomPosition afterParagraph = XmlDomUtils.createDomPosition(_body, 0, false);
    assertTrue(afterParagraph.isAfter());
    assertSame(_body.getFirstChild(), afterParagraph.getTargetNode());
    assertTrue(XmlDomUtils.createDomPosition(_body, 0, true).isBefore());
  }
}
