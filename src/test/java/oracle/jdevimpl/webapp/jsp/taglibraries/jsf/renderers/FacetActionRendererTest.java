package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.renderers;

import java.util.List;

import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.jsp.taglibraries.WebProjects;
import oracle.jdevimpl.webapp.view.box.Box;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A data table over a managed bean's list renders a row per item, and its column's header facet
 * renders in the header cell, mapped back to the f:facet tag; white space and comments in a facet,
 * as pages are written, are no part of it (a footer facet of white space only renders nothing).
 */
public class FacetActionRendererTest
{
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    if (_editor != null)
      PageFixture.close(_editor);
  }

  @Test
  public void headerFacetRendersInTheHeaderCellAndRowsFollowTheList() throws Exception
  {
    _editor = DesignTimeFixture.open(WebProjects.jsfPage(
      "<f:view><h:dataTable value=\"#{hello.items}\" var=\"it\"><h:column><f:facet name=\"header\">\n" +
      "  <!-- the column's title -->\n  <h:outputText value=\"Head\"/>\n</f:facet><h:outputText value=\"#{it}\"/><f:facet name=\"footer\">\n</f:facet>" +
      "</h:column></h:dataTable></f:view>"));

    // "Head" comes from the header facet and the rest from the rows. The facet's comment and white
    // space add no text, and neither does the footer, which holds only white space.
    assertEquals("Headx1y2", DesignTimeFixture.viewText(_editor).trim());
    List<Box> header = PageFixture.boxes(_editor, "th");
    assertEquals(1, header.size());
    // The header cell's first content child maps back to the f:facet tag itself, not to the
    // outputText inside it.
    assertEquals("f:facet", header.get(0).getContent().getChildAt(0).getSourceNode().getNodeName());
    // The table has one column, so there is one data cell per item of hello.items.
    assertEquals(2, PageFixture.boxes(_editor, "td").size());
  }
}
