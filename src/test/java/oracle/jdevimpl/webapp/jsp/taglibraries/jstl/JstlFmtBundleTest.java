package oracle.jdevimpl.webapp.jsp.taglibraries.jstl;

import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.jsp.taglibraries.WebProjects;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The strings of the bundles that fmt:setBundle and fmt:bundle name show in the
 * design view, read from the project's sources (the bundle is not on the run class path).
 */
public class JstlFmtBundleTest
{
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    if (_editor != null)
      PageFixture.close(_editor);
  }

  @Test
  public void fmtSetBundleAndBundleStringsShow() throws Exception
  {
    // The properties file lies under src, the project's sources, so the view must read the bundle
    // from there.
    Project project = DesignTimeFixture.project(
      "src/demo/msgs.properties", "title=Fmt Title\nother=Other Text\n",
      "page.jsp", "<%@ taglib uri=\"http://java.sun.com/jsp/jstl/fmt\" prefix=\"fmt\"%><html><body>" +
                  "<fmt:setBundle basename=\"demo.msgs\"/><p>A: <fmt:message key=\"title\"/></p>" +
                  "<fmt:bundle basename=\"demo.msgs\"><p>B: <fmt:message key=\"other\"/></p></fmt:bundle>" +
                  "</body></html>");
    // Without the JSTL library the fmt taglib uri does not resolve.
    WebProjects.addLibrary(project, "JSTL", WebProjects.JSTL);
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));

    // Both tags read the same bundle. viewText runs the two paragraphs' text together with no
    // separator.
    assertEquals("A: Fmt TitleB: Other Text", DesignTimeFixture.viewText(_editor).trim());
  }
}
