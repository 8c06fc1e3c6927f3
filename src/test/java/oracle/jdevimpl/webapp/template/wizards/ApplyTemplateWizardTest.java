/*
 * Calls ApplyTemplateWizard.applyTemplate directly on parsed pages and checks the serialized
 * result. A page already made from a template keeps the content of each region the new template
 * also names. It takes the template's sample content for regions it lacks, and its InstanceBegin
 * then points at the new template path. A plain page's body content goes into the template's body
 * region, while the head region keeps the template's sample.
 */
package oracle.jdevimpl.webapp.template.wizards;

import oracle.bali.xml.dom.buffer.parser.DocumentParsing;

import org.junit.Test;
import org.w3c.dom.Document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Applying a template to a page made from a template keeps each region's content by name, and a
 * plain page's body goes into the template's body, not a region of its head (the dialog's path is
 * TemplateIdeControllerTest's).
 */
public class ApplyTemplateWizardTest
{
  /**
   * A fixed nav div comes before two regions, main and side, each with sample content.
   */
  private static final String TEMPLATE =
    "<html><head><title>T</title></head><body><div id=\"nav\">Menu</div>" +
    "<!-- TemplateBeginEditable name=\"main\" --><p>Sample</p><!-- TemplateEndEditable -->" +
    "<!-- TemplateBeginEditable name=\"side\" --><p>Side</p><!-- TemplateEndEditable -->" +
    "</body></html>";

  @Test
  public void regionsOfATemplateBasedPageKeepTheirContentByName()
  {
    Document page = DocumentParsing.parse(
      "<html><body><!-- InstanceBegin template=\"/old.dwt\" -->" +
      "<!-- InstanceBeginEditable name=\"side\" --><em>Kept</em><!-- InstanceEndEditable -->" +
      "</body></html>", true);
    // The call must report true before the result is checked.
    assertTrue(ApplyTemplateWizard.applyTemplate(null, page, TEMPLATE, "/t.dwt"));

    String text = DocumentParsing.serialize(page);
    // The side region keeps the page's em and is written with Instance comments, not Template
    // ones.
    assertTrue(text, text.indexOf("<!-- InstanceBeginEditable name=\"side\" --><em>Kept</em><!-- InstanceEndEditable -->") > 0);
    // The page had no main region, so the template's sample paragraph is copied in.
    assertTrue(text, text.indexOf("<!-- InstanceBeginEditable name=\"main\" --><p>Sample</p><!-- InstanceEndEditable -->") > 0);
    assertTrue(text, text.indexOf("InstanceBegin template=\"/t.dwt\"") > 0);
    // No trace of the old template path is left anywhere in the text.
    assertEquals(-1, text.indexOf("/old.dwt"));
  }

  @Test
  public void aPlainPagesBodyGoesIntoTheFirstRegionOfTheTemplatesBody()
  {
    // The plain page has no region comments at all, only a head title and a body heading.
    Document page = DocumentParsing.parse("<html><head><title>Mine</title></head><body><h2>Mine</h2></body></html>", true);
    assertTrue(ApplyTemplateWizard.applyTemplate(null, page,
      "<html><head><!-- TemplateBeginEditable name=\"doctitle\" --><title>T</title><!-- TemplateEndEditable -->" +
      "</head><body><!-- TemplateBeginEditable name=\"main\" --><p>Sample</p><!-- TemplateEndEditable --></body></html>",
      "/t.dwt"));

    String text = DocumentParsing.serialize(page);
    // The head region doctitle keeps the template's title rather than taking the page's own.
    assertTrue(text, text.indexOf("<!-- InstanceBeginEditable name=\"doctitle\" --><title>T</title>") > 0);
    // The page's body heading replaces main's sample paragraph.
    assertTrue(text, text.indexOf("<!-- InstanceBeginEditable name=\"main\" --><h2>Mine</h2><!-- InstanceEndEditable -->") > 0);
  }
}
