/*
 * Turns the design view's Show options on and off through the IDE's menu items and checks that the
 * option objects and the open view follow. Each click goes through _click, which finds the item by
 * menu and command name with Gui.menuItem and clicks it on the event thread. The view updates
 * asynchronously, so most checks wait with Gui.await or DesignTimeFixture.awaitText instead of
 * reading once. The _editor field holds whichever editor is open, and the @After method closes it,
 * so a test that opens a second editor closes the first one itself. What the view shows is read in
 * two ways: as image boxes found in the layout tree and as the text of the content the view
 * manager lays out. Each test clicks every item it uses twice, once to change its option and once
 * to change it back.
 */
package oracle.jdevimpl.webapp.editor.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.Gui;
import oracle.jdevimpl.webapp.common.InvisibleElementsOptions;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.ImageBox;
import oracle.jdevimpl.webapp.view.head.HeadingNode;
import oracle.jdevimpl.webapp.view.head.HeadingPanel;

import org.junit.After;
import org.junit.Test;

/**
 * The Show items of the editor's menu change their option and the open design view
 * follows: the head pane shows above an HTML page, a JSP page's directives, scriptlets and beans
 * show as icons, and so do a page's invisible HTML elements; the preludes and codas of a page in
 * standard syntax show around it; the design toolbar hides and shows.
 */
public class ShowInDesignerTest
{
  /**
   * Closed by close() after every test; a test that opens another editor must close the one held
   * here first.
   */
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
    // The first click turns head content on; the checks below expect the option to be true and the
    // heading panel to be showing.
    _click("ViewShowSupport.VIEW_HEAD_CMD_ID");
    assertTrue(VisualOptions.getOptions().getShowHeadContent());
    Component head = PageFixture.onEdt(new Callable<Component>()
    {
      public Component call()
      {
        // The heading panel is the editor's scrollable top margin, read on the event thread.
        return _editor.getScrollableTopMargin();
      }
    });
    assertTrue(head instanceof HeadingPanel && head.isShowing());
    _click("ViewShowSupport.VIEW_HEAD_CMD_ID");
    assertFalse(VisualOptions.getOptions().getShowHeadContent());
    // The panel read earlier is checked again and must no longer be showing once the option is
    // off.
    assertFalse(head.isShowing());
    // Closed here because _editor is about to hold the JSP editor, and close() would only reach
    // that one.
    PageFixture.close(_editor);

    Project project = DesignTimeFixture.project(
      "page.jsp", "<%@ page contentType=\"text/html\"%><html><body><p>Text <% int i = 1; %> more</p>" +
                  "<jsp:useBean id=\"d\" class=\"java.util.Date\"/></body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    // With invisible JSP elements hidden, the directive, the scriptlet and the bean add no text,
    // which leaves the two spaces around the scriptlet.
    assertEquals("Text  more", DesignTimeFixture.viewText(_editor));
    _click("ToolbarIdeCommands.VIEW_INVISIBLE_JSP_CMD_ID");
    assertTrue(InvisibleElementsOptions.getOptions().getShowInvisibleJspElements());
    // The expected text with the directive, the scriptlet and the bean shown by their labels among
    // non-breaking spaces.
    String shown = "directive.page\u00a0Text  int i ...\u00a0\u00a0 moreuseBean\u00a0";
    assertEquals(shown, DesignTimeFixture.awaitText(_editor, shown));
    _click("ToolbarIdeCommands.VIEW_INVISIBLE_JSP_CMD_ID");
    assertEquals("Text  more", DesignTimeFixture.awaitText(_editor, "Text  more"));
  }

  @Test
  public void aJspPagesHeadContentShowsItsHeadsElements() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "page.jsp", "<html><head><title>T</title><link rel=\"stylesheet\" href=\"s.css\"></head>" +
                  "<body><p>Body</p></body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    _click("ViewShowSupport.VIEW_HEAD_CMD_ID");
    String shown = PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        List<String> names = new ArrayList<String>();
        // Each component of the heading panel is cast to HeadingNode, and the names of their DOM
        // nodes show which head elements got a node.
        for (Component c : ((HeadingPanel)_editor.getScrollableTopMargin()).getComponents())
          names.add(((HeadingNode)c).getDomNode().getNodeName());
        return names.toString();
      }
    });
    // The option is turned off before the assertion, so a failing assertion does not leave head
    // content on.
    _click("ViewShowSupport.VIEW_HEAD_CMD_ID");
    assertEquals("[title, link]", shown);
  }

  @Test
  public void invisibleHtmlElementsShowAsIcons() throws Exception
  {
    _editor = PageFixture.open(PageFixture.copyPages("invisible.html"));
    // With the option off, no box holds an image box of its own, so the list is empty.
    assertEquals("[]", _icons());
    assertTrue("a hidden input makes no box", PageFixture.boxes(_editor, "input").isEmpty());
    _click("ToolbarIdeCommands.VIEW_INVISIBLE_HTML_CMD_ID");
    assertTrue(InvisibleElementsOptions.getOptions().getShowInvisibleHtmlElements());
    // Each name is listed once, in the order its boxes are met in the layout tree.
    _awaitIcons("[br, a, input, script, #comment]");
    _click("ToolbarIdeCommands.VIEW_INVISIBLE_HTML_CMD_ID");
    _awaitIcons("[]");
  }

  @Test
  public void toolbarHidesAndShows() throws Exception
  {
    _editor = PageFixture.open(PageFixture.copyPages("sample.html", "blue.png"));
    final Component toolbar = PageFixture.onEdt(new Callable<Component>()
    {
      public Component call()
      {
        return _editor.getFixedTopMargin();
      }
    });
    assertTrue(toolbar.isShowing());
    // Read from the ViewToolbars menu, the menu that holds the toggle-toolbar item.
    assertTrue("the item is checked as its menu opens", _toolbarItemChecked());
    // The two-argument _click is needed because this command is in the ViewToolbars menu, not in
    // the Editor menu.
    _click("ViewToolbars", "VisualEditor.ToggleToolbar");
    assertFalse(VisualOptions.getOptions().getShowToolbar());
    assertFalse(toolbar.isShowing());
    assertFalse(_toolbarItemChecked());
    _click("ViewToolbars", "VisualEditor.ToggleToolbar");
    assertTrue(toolbar.isShowing());
  }

  @Test
  public void preludeAndCodaShowAroundAPageInStandardSyntax() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">" +
                         "<jsp-config><jsp-property-group><url-pattern>*.jsp</url-pattern>" +
                         "<include-prelude>/top.jspf</include-prelude>" +
                         "<include-coda>/end.jspf</include-coda></jsp-property-group></jsp-config></web-app>",
      "top.jspf", "<div>Header</div>", "end.jspf", "<div>Footer</div>",
      "page.jsp", "<html><body><p>Body</p></body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    assertEquals("Body", _shownText());
    _click("ViewShowSupport.VIEW_PRELUDE_CODA_CMD_ID");
    assertTrue(InvisibleElementsOptions.getOptions().getShowContentOutsideBody());
    Gui.await("the prelude and the coda show around the page", new Callable<Boolean>()
    {
      public Boolean call()
      {
        // The replaceAll removes the marker tokens the pattern matches, along with the white space
        // around them, so only the prelude, body and coda text is compared.
        return _shownText().replaceAll("\\s*oracle\\.DTE\\.[A-Z.]+\\s*", "").equals("HeaderBodyFooter");
      }
    });
    _click("ViewShowSupport.VIEW_PRELUDE_CODA_CMD_ID");
    Gui.await("only the body shows", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return _shownText().equals("Body");
      }
    });
  }

  /** Waits until the elements drawn with an icon before them are these, in order. */
  private void _awaitIcons(final String names) throws Exception
  {
    Gui.await("icons before " + names, new Callable<Boolean>()
    {
      public Boolean call()
      {
        // A valid layout is also required, so icons read from a layout still in progress do not
        // end the wait.
        return _editor.getEditor().getViewManager().isLayoutValid() && _icons().equals(names);
      }
    });
  }

  /** The names of the elements whose boxes hold an image box of their own, in order. */
  private String _icons()
  {
    // Duplicate names are left out, so an element with several image boxes appears once.
    List<String> names = new ArrayList<String>();
    _icons(PageFixture.topBox(_editor), names);
    return names.toString();
  }

  private static void _icons(Box box, List<String> names)
  {
    // Walks the siblings through nextBox and recurses into each one's first child, which visits
    // the whole tree below the given box depth first.
    for (; box != null; box = box.nextBox())
    {
      // Only image boxes with content count, and a name already listed is not added again.
      if (box instanceof ImageBox && box.getContent() != null &&
          !names.contains(box.getContent().getName()))
        names.add(box.getContent().getName());
      _icons(box.firstChild(), names);
    }
  }

  /** The text of the content the design view lays out. */
  private String _shownText()
  {
    StringBuilder text = new StringBuilder();
    _text(_editor.getEditor().getViewManager().getShownContent(), text);
    return text.toString();
  }

  private static void _text(ONode node, StringBuilder text)
  {
    // Text nodes add their text; other nodes that may have children are walked in child order;
    // null adds nothing.
    if (node instanceof OTextContent)
      text.append(((OTextContent)node).getText());
    else if (node != null && node.mayHaveChildren())
      for (int i = 0; i < node.getChildCount(); i++)
        _text(node.getChildAt(i), text);
  }

  /** Clicks the item of the command in the Editor menu's Show submenu. */
  private static boolean _toolbarItemChecked() throws Exception
  {
    // Reads on the event thread whether the toggle-toolbar item in the ViewToolbars menu is
    // selected.
    return PageFixture.onEdt(new Callable<Boolean>()
    {
      public Boolean call()
      {
        return Gui.menuItem("ViewToolbars", "VisualEditor.ToggleToolbar").isSelected();
      }
    });
  }

  private static void _click(String cmdName) throws Exception
  {
    // The Show items are in the Editor menu.
    _click("Editor", cmdName);
  }

  /** Clicks the item of the command in that menu of the main window. */
  private static void _click(final String menuName, final String cmdName) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // The menu item itself is clicked on the event thread, so its action runs as it would from
        // the menu.
        Gui.menuItem(menuName, cmdName).doClick();
        return null;
      }
    });
  }
}
