/*
 * Drives the Page Properties dialog, opened from the Editor menu, for JSP pages of design-time
 * projects. Two contributors are registered once per class, and each hands out whatever NotesPage
 * sits in its slot of s_pages when asked. So each test fills s_pages before opening the dialog,
 * and clear resets the slots after it. Committed notes collect in s_committed, which the tests
 * poll because the dialog commits only after its modal loop ends. Swing work runs on the event
 * thread through PageFixture.onEdt, while the test thread waits.
 */
package oracle.jdevimpl.webapp.common.pageproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.AddinManager;
import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.Gui;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.jsp.dtparams.DTParamsManager;
import oracle.jdevimpl.webapp.jsp.dtparams.DTParamsPanel;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Page Properties, from the editor's menu, shows a tab for each add-in that contributes
 * one, in the order of their weights, and OK commits every tab once all of them validate.
 */
public class PagePropertiesDialogTest
{
  /** Another add-in's page: a text field it keeps on commit; a leading "?" fails validation. */
  static class NotesPage extends PagePropertiesContribution
  {
    /**
     * The whole page: its text is what validate checks and what commitChanges records.
     */
    private final JTextField _field = new JTextField();
    private final String _title;
    private final float _weight;

    NotesPage(String title, float weight)
    {
      _title = title;
      _weight = weight;
    }

    public Component getGui()
    {
      return _field;
    }

    public String getGuiTitle(boolean tab)
    {
      // Gives the bare title for the tab and a colon-suffixed form otherwise, e.g. "Notes" and
      // "Notes:".
      return tab ? _title : _title + ":";
    }

    /**
     * Tabs are ordered by this weight, so in the validation test "First" (1.2) comes before
     * "Later" (2.5) although it fills the second slot.
     */
    public float getGuiTabWeight()
    {
      return _weight;
    }

    public String getHelpID()
    {
      return null;
    }

    public void validate() throws Exception
    {
      // Only a leading "?" fails, and an empty text passes; that is why the untouched "First" page
      // later commits as "First=".
      if (_field.getText().startsWith("?"))
        throw new Exception(_title + " has a question");
    }

    public void commitChanges()
    {
      // Records "title=text" in the shared list, so the list's order shows the order in which
      // pages committed.
      s_committed.add(_title + "=" + _field.getText());
    }
  }

  /** What the two add-ins' contributors give for the page (null for no page). */
  private static final NotesPage[] s_pages = new NotesPage[2];
  /**
   * Shared by every NotesPage; it is filled by commits and read by the test thread while polling,
   * and cleared after each test.
   */
  private static final List<String> s_committed = new ArrayList<String>();

  private AbstractWebAppEditor _editor;

  @BeforeClass
  public static void registerContributors()
  {
    // Runs once for the class; the contributors stay registered with the add-in, and only the
    // contents of s_pages change between tests.
    PagePropertiesAddin addin =
      (PagePropertiesAddin)AddinManager.getAddinManager().getAddin(PagePropertiesAddin.class);
    // The loop variable is final so the anonymous contributor can capture it: contributor 0 reads
    // s_pages[0] and contributor 1 reads s_pages[1] each time it is asked.
    for (final int i : new int[] { 0, 1 })
    {
      addin.registerPagePropertiesContributor(new PagePropertiesContributor()
      {
        public PagePropertiesContribution createContextContribution(Context context)
        {
          return s_pages[i];
        }
      });
    }
  }

  @After
  public void close() throws Exception
  {
    // Closes the page the test opened; the other @After method resets the static state.
    PageFixture.close(_editor);
  }

  @Test
  public void okCommitsTheTabOfEachContributor() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "page.jsp", "<%@ taglib uri=\"http://java.sun.com/jsf/html\" prefix=\"h\"%>" +
                  "<html><body><p>Text</p><h:outputText value=\"x\"/></body></html>");
    File page = DesignTimeFixture.file(project, "page.jsp");
    _editor = DesignTimeFixture.open(page);
    // The slot must be filled before _openPageProperties, since the contributor reads it only when
    // asked for a contribution; slot 1 stays null, so this test has a single notes tab.
    s_pages[0] = new NotesPage("Notes", 5f);
    final JEWTDialog dialog = _openPageProperties();
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // the JSF auto-binding page (weight 0), the design-time parameters and the notes
        JTabbedPane tabs = Gui.find(dialog, JTabbedPane.class).get(0);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Notes", tabs.getTitleAt(2));
        DTParamsPanel params = Gui.find(dialog, DTParamsPanel.class).get(0);
        // Add creates row 0 of the parameter table, which the next two calls fill with the name
        // "who" and the value "me".
        Gui.button(params, "Add").doClick();
        JTable table = Gui.find(params, JTable.class).get(0);
        table.setValueAt("who", 0, 0);
        table.setValueAt("me", 0, 1);
        ((JTextField)tabs.getComponentAt(2)).setText("remember this");
        Gui.button(dialog, "OK").doClick();
        return null;
      }
    });
    // Waits for the one notes commit; the OK click returns before the dialog commits.
    _awaitCommits(1);
    assertEquals("[Notes=remember this]", s_committed.toString());
    // The design-time parameters are stored per project and page URL; the pair typed into row 0
    // must come back first.
    List<String[]> stored = DTParamsManager.getDTParamsManager().getDTParamValuePairs(
      project, page.toURI().toURL());
    assertEquals("who=me", stored.get(0)[0] + "=" + stored.get(0)[1]);
  }

  @Test
  public void aPageThatFailsValidationKeepsTheDialogOpenAndNothingIsCommitted() throws Exception
  {
    _editor = _openJspPage();
    s_pages[0] = new NotesPage("Later", 2.5f);
    // The weights are registered in reverse slot order, so the titles below prove tabs follow
    // weight, not registration.
    s_pages[1] = new NotesPage("First", 1.2f);
    final JEWTDialog dialog = _openPageProperties();
    final JTabbedPane tabs = PageFixture.onEdt(new Callable<JTabbedPane>()
    {
      public JTabbedPane call()
      {
        // after the design-time parameters (weight 0)
        JTabbedPane tabs = Gui.find(dialog, JTabbedPane.class).get(0);
        assertEquals("First", tabs.getTitleAt(1));
        assertEquals("Later", tabs.getTitleAt(2));
        ((JTextField)tabs.getComponentAt(2)).setText("?");
        return tabs;
      }
    });
    // The click is posted rather than run through onEdt because the failing validation puts up a
    // message box; the test thread must stay free to wait for it.
    _clickLater(dialog, "OK");
    final JOptionPane message = Gui.awaitMessage();
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        assertEquals("Later has a question", message.getMessage());
        // The dialog switches to the tab whose validation failed, index 2 here.
        assertEquals("the failing page is shown", 2, tabs.getSelectedIndex());
        Gui.button(message, "OK").doClick();
        return null;
      }
    });
    // There is no commit to wait for, so a fixed pause lets the dialog act on the dismissed
    // message before checking that it is still showing.
    Thread.sleep(200);
    assertTrue(dialog.isShowing());
    assertEquals("[]", s_committed.toString());

    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        ((JTextField)tabs.getComponentAt(2)).setText("fine");
        Gui.button(dialog, "OK").doClick();
        return null;
      }
    });
    _awaitCommits(2);
    // Both pages commit once all validate, in tab order: "First" with its empty text, then
    // "Later".
    assertEquals("[First=, Later=fine]", s_committed.toString());
  }

  @Test
  public void cancelCommitsNothingAndHtmlPagesHaveNoPageProperties() throws Exception
  {
    _editor = _openJspPage();
    s_pages[0] = new NotesPage("Notes", 1f);
    final JEWTDialog dialog = _openPageProperties();
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // The notes field is taken as the first text field found in the dialog.
        Gui.find(dialog, JTextField.class).get(0).setText("forget this");
        Gui.button(dialog, "Cancel").doClick();
        return null;
      }
    });
    // Cancel produces no event to poll for, so a short pause precedes checking that nothing was
    // committed.
    Thread.sleep(200);
    assertEquals("[]", s_committed.toString());
    PageFixture.close(_editor);

    // A plain HTML page (with an image it uses) has no page properties, so the menu item must be
    // disabled.
    _editor = PageFixture.open(PageFixture.copyPages("sample.html", "blue.png"));
    assertFalse(PageFixture.onEdt(new Callable<Boolean>()
    {
      public Boolean call()
      {
        return Gui.menuItem("Editor", "ve.common.page-properties").isEnabled();
      }
    }));
  }

  @After
  public void clear()
  {
    // Empties both slots, so contributors add no tab in the next test unless it fills one.
    s_pages[0] = s_pages[1] = null;
    s_committed.clear();
  }

  private static AbstractWebAppEditor _openJspPage() throws Exception
  {
    Project project = DesignTimeFixture.project("page.jsp", "<html><body><p>Text</p></body></html>");
    return DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
  }

  /** Runs Page Properties from the Editor menu and waits for its dialog. */
  private static JEWTDialog _openPageProperties() throws Exception
  {
    // The menu click is posted because the dialog is modal and doClick would not return while it
    // is open; awaitWindow then picks up the dialog from the test thread.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        Gui.menuItem("Editor", "ve.common.page-properties").doClick();
      }
    });
    return Gui.awaitWindow(JEWTDialog.class);
  }

  private static void _clickLater(final JEWTDialog dialog, final String button)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        Gui.button(dialog, button).doClick();
      }
    });
  }

  /** The dialog commits its pages once its modal loop has ended. */
  private static void _awaitCommits(int count) throws InterruptedException
  {
    // Polls at most 100 times at 50 ms, about 5 s, and returns quietly if fewer commits arrive,
    // leaving the next assertion to report the shortfall.
    for (int i = 0; i < 100 && s_committed.size() < count; i++)
      Thread.sleep(50);
  }
}
