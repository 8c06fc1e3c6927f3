/*
 * Checks how TemplateUtils reads editable-region comments. It reads region names from begin
 * comments in both Template and Instance spellings, with double, single or no quotes, and gets
 * null for end comments and for InstanceBegin. A second test parses a page with two Instance
 * regions and asks, node by node, whether each lies between a begin and an end comment. It then
 * walks back from an end comment to its begin, and tells a page holding InstanceBegin apart from a
 * template's own markup.
 */
package oracle.jdevimpl.webapp.template;

import oracle.bali.xml.dom.buffer.parser.DocumentParsing;

import org.junit.Test;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Editable regions as the template commands and the locked-region feedback find them.
 */
public class TemplateUtilsTest
{
  @Test
  public void regionNamesAreReadFromBeginComments()
  {
    // The comment text comes with spaces around it, as the parser hands it over, and the name is
    // still found.
    assertEquals("main", TemplateUtils.getEditableRegionName(" TemplateBeginEditable name=\"main\" "));
    assertEquals("side", TemplateUtils.getEditableRegionName("InstanceBeginEditable name='side'"));
    // An unquoted name ends at the next space, so "other" is not part of it.
    assertEquals("top", TemplateUtils.getEditableRegionName(" TemplateBeginEditable name=top other"));
    assertNull(TemplateUtils.getEditableRegionName(" TemplateEndEditable "));
    // InstanceBegin names a template, not a region, so it gives no name.
    assertNull(TemplateUtils.getEditableRegionName(" InstanceBegin template=\"/t.dwt\" "));
    assertTrue(TemplateUtils.isTemplateEditableRegionEnd(" InstanceEndEditable "));
    // a generated region reads back under its own name
    assertEquals("EditRegion2", TemplateUtils.getEditableRegionName(
      TemplateUtils.generateEditableRegionBeginData("EditRegion2")));
  }

  @Test
  public void nodesAreInsideARegionOnlyBetweenItsComments()
  {
    Document doc = DocumentParsing.parse(
      "<html><body><!-- InstanceBegin template=\"/t.dwt\" --><p id=\"a\">A</p>" +
      "<!-- InstanceBeginEditable name=\"one\" --><p id=\"b\"><em>B</em></p><!-- InstanceEndEditable -->" +
      "<p id=\"c\">C</p>" +
      "<!-- InstanceBeginEditable name=\"two\" --><p id=\"d\">D</p><!-- InstanceEndEditable -->" +
      "</body></html>", true);
    Node body = doc.getElementsByTagName("body").item(0);
    // Paragraph a comes after InstanceBegin but before any region begins, so it is locked.
    assertFalse(TemplateUtils.isInsideEditableRegion(null, p(doc, 0)));
    assertTrue(TemplateUtils.isInsideEditableRegion(null, p(doc, 1)));
    // A text node two levels inside region one's paragraph also counts, so the answer holds for
    // descendants and not only for siblings of the comments.
    assertTrue(TemplateUtils.isInsideEditableRegion(null, doc.getElementsByTagName("em").item(0).getFirstChild()));
    // Paragraph c comes after the first region's end comment and before the second begin, so it is
    // outside.
    assertFalse(TemplateUtils.isInsideEditableRegion(null, p(doc, 2)));
    assertTrue(TemplateUtils.isInsideEditableRegion(null, p(doc, 3)));

    // Nothing follows the second region's end comment in the markup, so it is the body's last
    // child.
    Node secondEnd = body.getLastChild();
    assertTrue(TemplateUtils.isTemplateEditableRegionEnd(secondEnd));
    // The start found is the begin comment just before paragraph d, not the first region's begin.
    assertSame(p(doc, 3).getPreviousSibling(), TemplateUtils.getEditableRegionStartNode(secondEnd));

    assertTrue(TemplateUtils.isTemplateBasedDocument(doc));
    // TemplateBeginEditable comments without an InstanceBegin do not make the page template-based.
    assertFalse(TemplateUtils.isTemplateBasedDocument(DocumentParsing.parse(
      "<html><body><!-- TemplateBeginEditable name=\"x\" --><p>X</p><!-- TemplateEndEditable --></body></html>", true)));
  }

  /**
   * Returns the index-th p in document order, or null past the end as NodeList.item does.
   */
  private static Node p(Document doc, int index)
  {
    return doc.getElementsByTagName("p").item(index);
  }
}
