/*
 * Parses a small namespace-aware XHTML document with the JDK parser. It compares the ids that the
 * DOM-side MetadataUtils gives those nodes with the ids the content-side MetadataUtils gives by
 * name. assertSame requires the very same key objects on both sides, not merely equal ones.
 */
package oracle.jdevimpl.webapp.metadata;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import org.xml.sax.InputSource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/**
 * The view document's content (model.content.MetadataUtils) and the DOM (metadata.MetadataUtils)
 * get the same unique ids as HtmlMetadataKeys, so tables, lists and forms are recognised on both
 * sides.
 */
public class HtmlMetadataKeysTest
{
  @Test
  public void htmlElementIdsAgreeWhateverTheNamespaceAndCase() throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
      "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><TD/><x:td xmlns:x=\"urn:other\"/>" +
      "<!--c--></body></html>")));
    // The document element's first child is body, because the string has no white space between
    // tags.
    Node body = doc.getDocumentElement().getFirstChild();

    // The element is written TD in upper case and still maps to TD_EL.
    assertSame(HtmlMetadataKeys.TD_EL, MetadataUtils.getNodeId(body.getFirstChild()));
    // On the content side, a null namespace with the name td gives the same key object.
    assertSame(HtmlMetadataKeys.TD_EL,
               oracle.jdevimpl.webapp.model.content.MetadataUtils.getElementMetadataKey(null, "td"));
    // The second child is x:td in urn:other; a lower-case local name alone does not make it an
    // HTML td.
    assertFalse(HtmlMetadataKeys.TD_EL.equals(MetadataUtils.getNodeId(body.getChildNodes().item(1))));
    // "#comment" and "#document" are the DOM's node names for comments and documents, so both
    // sides must agree on those ids as well.
    assertSame(oracle.jdevimpl.webapp.model.content.MetadataUtils.getNodeId(null, "#comment"),
               MetadataUtils.getNodeId(body.getLastChild()));
    assertSame(oracle.jdevimpl.webapp.model.content.MetadataUtils.getNodeId(null, "#document"),
               MetadataUtils.getNodeId(doc));
  }
}
