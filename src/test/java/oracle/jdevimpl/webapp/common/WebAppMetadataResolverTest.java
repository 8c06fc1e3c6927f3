/*
 * Tests the HTML metadata resolver of an HtmlXmlModel by parsing a small page and asking it about
 * the parsed nodes. It checks which ancestor can take a block, which insertions are valid, block
 * and inline kinds, preformatted text and empty elements. Keys for elements to insert are taken
 * from existing nodes with getNodeXmlKey rather than built.
 */
package oracle.jdevimpl.webapp.common;

import java.util.Collections;

import oracle.bali.xml.metadata.XmlKey;
import oracle.jdevimpl.webapp.html.HtmlXmlModel;

import org.junit.Test;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The HTML content model the formatting and typing code asks.
 */
public class WebAppMetadataResolverTest
{
  private static WebAppMetadataResolver resolverFor(HtmlXmlModel model, String page)
  {
    // The text is set before the resolver is fetched, and each test then reads nodes from the same
    // model's getDocument, so nodes and resolver come from one parse.
    model.setText(page);
    return model.getMetadataResolver();
  }

  private static Node first(Document doc, String name)
  {
    // Gives the first element of that tag in document order; a DOM NodeList gives null for item(0)
    // when the page has no such tag.
    return doc.getElementsByTagName(name).item(0);
  }

  @Test
  public void validParentOfABlockIsFoundAboveInlineContent()
  {
    HtmlXmlModel model = new HtmlXmlModel();
    WebAppMetadataResolver resolver = resolverFor(model,
      "<html><body><div><p>one <b>two</b></p></div><ul><li>x</li></ul></body></html>");
    Document doc = model.getDocument();
    XmlKey pKey = resolver.getNodeXmlKey(first(doc, "p"));
    Node b = first(doc, "b");
    // A paragraph cannot go into b or p; the div takes it.
    assertEquals(first(doc, "div"), resolver.getValidParent(b, Collections.singletonList(pKey)));
    assertFalse(resolver.isValidInsertion(pKey, first(doc, "div")));
    assertTrue(resolver.isValidInsertion(resolver.getNodeXmlKey(first(doc, "li")), first(doc, "p")));
    // ul takes only li.
    assertFalse(resolver.isValidInsertion(resolver.getNodeXmlKey(first(doc, "ul")), pKey));
    assertTrue(resolver.isBlock(first(doc, "div")));
    assertTrue(resolver.isInline(first(doc, "b")));
  }

  @Test
  public void preformattedTextAndEmptyElements()
  {
    HtmlXmlModel model = new HtmlXmlModel();
    WebAppMetadataResolver resolver = resolverFor(model,
      "<html><body><pre>a  <i>b</i></pre><p>c<br>d<img src=\"x.png\"></p></body></html>");
    Document doc = model.getDocument();
    // The text "b" sits in i, not directly in pre, so this expects the ancestor pre to make it
    // preformatted.
    assertTrue(resolver.isPreformated(first(doc, "i").getFirstChild()));
    // The first child of p is the text "c", which has no pre above it.
    assertFalse(resolver.isPreformated(first(doc, "p").getFirstChild()));
    assertFalse(resolver.allowsChildren(first(doc, "br")));
    // img is expected to be selected as a whole even though it has no children.
    assertTrue(resolver.isSelectionUnit(first(doc, "img")));
    // Nothing goes into an img: a text insertion there finds the paragraph.
    XmlKey bKey = resolver.getNodeXmlKey(first(doc, "br"));
    assertEquals(first(doc, "p"), resolver.getValidParent(first(doc, "img"),
                                                          Collections.singletonList(bKey)));
  }
}
