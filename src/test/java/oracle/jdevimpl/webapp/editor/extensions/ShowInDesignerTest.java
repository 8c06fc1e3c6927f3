package oracle.jdevimpl.webapp.editor.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.concurrent.Callable;

import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.Gui;
import oracle.jdevimpl.webapp.common.InvisibleElementsOptions;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.view.head.HeadingPanel;

import org.junit.After;
import org.junit.Test;

/**
 * Job 35: the Show items of the editor's menu change their option and the open design view
 * follows: the head pane shows above an HTML page, a JSP page's directives, scriptlets and beans
 * show as icons.
 */
public class ShowInDesignerTest
{
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void headContentAndInvisibleJspElementsShowAndHide() throws Exception
  {
    _editor = PageFixture.open(PageFixture.copyPages("sample.html", "blue.png"));
    _click("ViewShowSupport.VIEW_HEAD_CMD_ID");
    assertTrue(VisualOptions.getOptions().getShowHeadContent());
    Component head = PageFixture.onEdt(new Callable<Component>()
    {
      public Component call()
      {
        return _editor.getScrollableTopMargin();
      }
    });
    assertTrue(head instanceof HeadingPanel && head.isShowing());
    _click("ViewShowSupport.VIEW_HEAD_CMD_ID");
    assertFalse(VisualOptions.getOptions().getShowHeadContent());
    assertFalse(head.isShowing());
    PageFixture.close(_editor);

    Project project = DesignTimeFixture.project(
      "page.jsp", "<%@ page contentType=\"text/html\"%><html><body><p>Text <% int i = 1; %> more</p>" +
                  "<jsp:useBean id=\"d\" class=\"java.util.Date\"/></body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    assertEquals("Text  more", DesignTimeFixture.viewText(_editor));
    _click("ToolbarIdeCommands.VIEW_INVISIBLE_JSP_CMD_ID");
    assertTrue(InvisibleElementsOptions.getOptions().getShowInvisibleJspElements());
    String shown = "directive.page\u00a0Text  int i ...\u00a0\u00a0 moreuseBean\u00a0";
    assertEquals(shown, DesignTimeFixture.awaitText(_editor, shown));
    _click("ToolbarIdeCommands.VIEW_INVISIBLE_JSP_CMD_ID");
    assertEquals("Text  more", DesignTimeFixture.awaitText(_editor, "Text  more"));
  }

  /** Clicks the item of the command in the Editor menu's Show submenu. */
  private static void _click(final String cmdName) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        Gui.menuItem("Editor", cmdName).doClick();
        return null;
      }
    });
  }
}
