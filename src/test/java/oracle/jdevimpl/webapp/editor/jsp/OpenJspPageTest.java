package oracle.jdevimpl.webapp.editor.jsp;

import java.awt.Color;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.javatools.status.Issue;
import oracle.ide.Ide;
import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.design.util.DesignTimeIssue;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A JSP page opened from the start runs in the design-time engine; its custom tag (from a
 * TLD of the project, with an EL attribute) and its jsp:include execute and their output is laid
 * out between the page's own text, styled by the page's style sheet; a tag that fails becomes an
 * issue on its element. Once shown, the page has a caret that keys typed with no click go in at.
 */
public class OpenJspPageTest
{
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void customTagAndIncludeRunAndFailuresBecomeIssues() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "WEB-INF/t.tld", DesignTimeFixture.tld(),
      "part.txt", "INCLUDED",
      "page.jsp", "<%@ taglib prefix=\"t\" uri=\"http://example.com/t\"%><html>" +
                  "<head><style>b { color: #336699 }</style></head><body>" +
                  "<p>A <t:hello name=\"${1+1}\"/> B</p><jsp:include page=\"part.txt\"/>" +
                  "<p><t:hello name=\"fail\"/></p></body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));

    assertTrue(_editor instanceof JspEditor);
    // ${1+1} renders as "2". The failing tag adds no text, and part.txt's text follows the first
    // paragraph directly.
    assertEquals("A Hello, 2 BINCLUDED", DesignTimeFixture.viewText(_editor));
    // Exactly one b box: only the first tag's output has one, since the failing tag writes none.
    assertEquals(1, PageFixture.boxes(_editor, "b").size());
    Box b = PageFixture.boxes(_editor, "b").get(0);
    assertTrue(b.getWidth() > 0);
    // 0x33, 0x66, 0x99 is the #336699 that the page's rule gives b.
    assertEquals("the page's style sheet applies to the tag's output",
                 new Color(0x33, 0x66, 0x99), BoxAttrHelper.getColor(b.getBoxAttributes()));

    // The issues are read on the event thread, like the other view state.
    List<Issue> issues = PageFixture.onEdt(new Callable<List<Issue>>()
    {
      public List<Issue> call()
      {
        return ((LayoutXmlView)_editor.getEditor().getViewDocument().getContext().getXmlView())
          .getDesignTimeIssues();
      }
    });
    assertEquals(1, issues.size());
    DesignTimeIssue issue = (DesignTimeIssue)issues.get(0);
    assertEquals("t:hello", issue.getRelatedNode().getNodeName());
    assertEquals("fail", ((org.w3c.dom.Element)issue.getRelatedNode()).getAttribute("name"));
    assertEquals(DesignTimeIssue.ERROR, issue.getLevel());
  }

  @Test
  public void keysTypedWithNoClickGoInAtTheCaretThePageOpensWith() throws Exception
  {
    // the page is shown once its design-time render is done, after the design view is enabled
    Project project = DesignTimeFixture.project("page.jsp", "<html><body><h1>Heading</h1></body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    // Waits at most 100 × 50 ms = 5 s for the main window to take focus, because Robot keys go to
    // whichever window has it. The loop never fails on its own; an unfocused window shows up as a
    // failed text assertion.
    for (int i = 0; i < 100 && !Ide.getMainWindow().isFocused(); i++)
      Thread.sleep(50);
    Robot robot = new Robot();
    robot.keyPress(KeyEvent.VK_X);
    robot.keyRelease(KeyEvent.VK_X);
    robot.waitForIdle();
    // "x" before "Heading" means the caret the page opened with was at the start of the heading.
    assertEquals("xHeading", DesignTimeFixture.awaitText(_editor, "xHeading"));
  }

  @Test
  public void theComponentPaddingOptionSpacesATagsOutput() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "WEB-INF/t.tld", DesignTimeFixture.tld(),
      "page.jsp", "<%@ taglib prefix=\"t\" uri=\"http://example.com/t\"%><html><body>" +
                  "<p>A <t:hello name=\"x\"/> B</p></body></html>");
    // The option is set before the page opens, so its layout uses 7. The finally block sets it
    // back to 0 whatever happens, so later tests do not inherit the padding.
    VisualOptions.getOptions().setJspComponentPadding(7);
    try
    {
      _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
      Box b = PageFixture.boxes(_editor, "b").get(0);
      assertEquals(7, BoxAttrHelper.getMarginLeft(b.getBoxAttributes()));
      assertEquals(7, BoxAttrHelper.getMarginRight(b.getBoxAttributes()));
    }
    finally
    {
      VisualOptions.getOptions().setJspComponentPadding(0);
    }
  }
}
