package oracle.jdevimpl.webapp.editor.subnodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.concurrent.Callable;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.ide.model.Project;
import oracle.ide.navigation.NavigationManager;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.Gui;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

import org.junit.After;
import org.junit.Test;

/**
 * A container the tag library's metadata makes editable on its own is drilled into from
 * its action button: the view shows it alone; Main Page shows the whole page again, and the
 * navigation history goes back to the container and forward to the page. The Show menu lists the
 * page's sub-nodes and alternative roots, shown over the page or on their own.
 */
public class SubNodeEditingTest
{
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void drillingIntoAContainerReRootsTheViewWithBackAndForward() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "WEB-INF/t.tld", DesignTimeFixture.tld(),
      "page.jsp", "<%@ taglib prefix=\"t\" uri=\"http://example.com/t\"%><html><body>" +
                  "<p>Before</p><t:hello name=\"box\"><p>Inside</p></t:hello><p>After</p></body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    // Set after open, since it goes to the open editor's metadata evaluator and enables the
    // container actions.
    _setMetadata("container-editable");

    Gui.select(_editor, "t:hello", 0);
    Gui.chooseContextAction(_editor, "ve.container.editing.subnode");
    _awaitShown("t:hello", 0);

    Gui.chooseContextAction(_editor, "ve.container.editing.mainpage");
    // 3 paragraphs: Before, Inside and After.
    _awaitShown("body", 3);

    // The history is now page, container, page. Back, then forward, must move between the last
    // two.
    _navigate(true);
    _awaitShown("t:hello", 0);
    _navigate(false);
    _awaitShown("body", 3);

    // back past the first drill-in: the page as it opened
    _navigate(true);
    _awaitShown("t:hello", 0);
    _navigate(true);
    _awaitShown("body", 3);
  }

  @Test
  public void theShowMenuListsSubNodesAndAlternativeRootsToShowAlone() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "WEB-INF/t.tld", DesignTimeFixture.tld(),
      "page.jsp", "<%@ taglib prefix=\"t\" uri=\"http://example.com/t\"%><html><body>" +
                  "<p>Before</p><t:hello name=\"sub\"/><p>After</p></body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    _setMetadata("sub-node-editable");
    _showFromMenu("ve.edit.subnode");
    _awaitShown("t:hello", 0);
    assertFalse("a sub-node shows over the page", _subNode().isZoomedIn());
    // Pixel (2, 2) is not pure white because the page is greyed behind the sub-node.
    assertNotEquals("the page's white, greyed", Color.WHITE.getRGB(), PageFixture.paint(_editor).getRGB(2, 2));

    Gui.chooseContextAction(_editor, "ve.container.editing.mainpage");
    // 2 paragraphs: Before and After; this tag has no body.
    _awaitShown("body", 2);
    _setMetadata("potential-display-root");
    _showFromMenu("ve.edit.alternativeroot");
    _awaitShown("t:hello", 0);
    assertTrue("an alternative root shows on its own", _subNode().isZoomedIn());
  }

  /** Goes back (or forward) in the navigation history, as the host's buttons do. */
  private void _navigate(final boolean back) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call() throws Exception
      {
        NavigationManager navigation = NavigationManager.getNavigationManager();
        // Fails if the manager reports that it could not move.
        assertTrue(back ? navigation.back() : navigation.forward());
        return null;
      }
    });
  }

  /** Gives t:hello the flag the tag library's add-in ships in its metadata. */
  private void _setMetadata(final String flag) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        _editor.getLayoutView().getWebAppMetadataResolver().getMetadataEvaluator().setMetadataItem(
          ImmutableXmlKey.createElementKey("http://example.com/t", "hello"),
          QualifiedName.getQualifiedName(WebAppMetadataResolver.WEBAPP_METADATA_NS, flag), Boolean.TRUE);
        return null;
      }
    });
  }

  /** Clicks the first node the Editor menu's Show item of the command lists. */
  private void _showFromMenu(final String cmdName) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        JMenu nodes = (JMenu)Gui.menuItem("Editor", cmdName);
        nodes.setSelected(true);
        ((JMenuItem)nodes.getMenuComponent(0)).doClick();
        return null;
      }
    });
  }

  private SubNodeInfo _subNode() throws Exception
  {
    return PageFixture.onEdt(new Callable<SubNodeInfo>()
    {
      public SubNodeInfo call()
      {
        return _editor.getLayoutView().getSubNodeInfo();
      }
    });
  }

  /**
   * Waits until the view shows the source node of that name and lays out that many paragraphs
   * (the page's own; the tag writes none) besides the tag's greeting.
   */
  private void _awaitShown(final String sourceName, int paragraphs) throws Exception
  {
    String shown = null;
    // Polls at most 100 × 50 ms = 5 s. The loop never fails by itself; the assertion after it
    // reports the last name seen.
    for (int i = 0; i < 100; i++)
    {
      shown = PageFixture.onEdt(new Callable<String>()
      {
        public String call()
        {
          ONode content = _editor.getEditor().getViewManager().getShownContent();
          // Null while nothing is shown or the shown content has no source node.
          return content == null || content.getSourceNode() == null ? null :
                 content.getSourceNode().getNodeName();
        }
      });
      if (sourceName.equals(shown))
        break;
      Thread.sleep(50);
    }
    assertEquals(sourceName, shown);
    PageFixture.waitForLayout(_editor);
    assertEquals(paragraphs, PageFixture.boxes(_editor, "p").size());
    // Exactly one b box: the tag's greeting.
    assertEquals(1, PageFixture.boxes(_editor, "b").size());
  }
}
