/*
 * Checks that design-time request parameters entered in a page's properties dialog are stored for
 * the page and reach its rendering. It opens a page whose tag prints ${param.who} and then invokes
 * the page-properties action. It finds the modal dialog by scanning the open windows and adds a
 * row to the parameters table on the event thread before pressing OK. Because the dialog commits
 * its pages after its modal loop ends, the test polls DTParamsManager for the stored pair. It then
 * refreshes the view and waits for the value to render.
 */
package oracle.jdevimpl.webapp.jsp.dtparams;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The design-time request parameters given on the page's properties dialog are stored
 * for the page and reach its design-time request.
 */
public class DTParamsTest
{
  /**
   * Set by the test and closed after it by close().
   */
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void parametersGivenInThePagePropertiesReachThePage() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "WEB-INF/t.tld", DesignTimeFixture.tld(),
      "page.jsp", "<%@ taglib prefix=\"t\" uri=\"http://example.com/t\"%><html><body>" +
                  "<t:hello name=\"${param.who}\"/></body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    // Before any parameter is given the name must not show, so the later match can only come from
    // the dialog's parameter.
    assertFalse(DesignTimeFixture.viewText(_editor).contains("Ada"));

    // Posting the action with invokeLater lets the dialog's modal loop run on the event thread
    // while this thread is still free to find and drive the dialog.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        IdeAction.find(Ide.findOrCreateCmdID("ve.common.page-properties")).actionPerformed(
          new ActionEvent(PageFixture.displayManager(_editor).getRenderComponent(),
                          ActionEvent.ACTION_PERFORMED, "page-properties"));
      }
    });
    // Waits up to 200 rounds of 50 ms, about 10 seconds, for the dialog to show.
    final JEWTDialog dialog = _awaitDialog();
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        DTParamsPanel panel = _find(dialog, DTParamsPanel.class).get(0);
        // The page is new and has no parameters, so the row that Add appends is row 0, the row
        // edited next.
        _button(panel, "Add").doClick();
        JTable table = _find(panel, JTable.class).get(0);
        table.setValueAt("who", 0, 0);
        // The value holds &, +, % and spaces and is compared verbatim later, so any encoding or
        // decoding on its way to storage or to the request would show.
        table.setValueAt("Ada & Bob + 5% = x", 0, 1);
        _button(dialog, "OK").doClick();
        return null;
      }
    });

    // the dialog commits its pages once its modal loop has ended
    List<String[]> stored = null;
    // Polls every 50 ms for up to 100 rounds, about 5 seconds, and stops as soon as a non-empty
    // list comes back; stored stays null only if no round ran.
    for (int i = 0; i < 100 && (stored == null || stored.isEmpty()); i++)
    {
      Thread.sleep(50);
      stored = DTParamsManager.getDTParamsManager().getDTParamValuePairs(
        project, DesignTimeFixture.file(project, "page.jsp").toURI().toURL());
    }
    assertEquals(1, stored.size());
    // Each stored pair holds the name at index 0 and the value at index 1.
    assertEquals("who=Ada & Bob + 5% = x", stored.get(0)[0] + "=" + stored.get(0)[1]);

    // The refresh re-renders the page so that its design-time request carries the newly stored
    // parameter.
    DesignTimeFixture.perform(_editor, "ToolbarIdeCommands.REFRESH_CMD_ID");
    assertEquals("Hello, Ada & Bob + 5% = x",
                 DesignTimeFixture.awaitText(_editor, "Hello, Ada & Bob + 5% = x"));
  }

  /**
   * Returns the first showing JEWTDialog found in Window.getWindows(), checking every 50 ms for up
   * to 200 rounds, and fails with an AssertionError after that.
   */
  private static JEWTDialog _awaitDialog() throws Exception
  {
    for (int i = 0; i < 200; i++)
    {
      for (Window window : Window.getWindows())
      {
        if (window instanceof JEWTDialog && window.isShowing())
          return (JEWTDialog)window;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no page properties dialog");
  }

  /**
   * Matches the exact button text against the buttons in _find's depth-first order and returns the
   * first match, failing with an AssertionError when none matches.
   */
  private static AbstractButton _button(Container container, String text)
  {
    for (AbstractButton button : _find(container, AbstractButton.class))
    {
      if (text.equals(button.getText()))
        return button;
    }
    throw new AssertionError("no button " + text);
  }

  /**
   * Recurses into every child Container, including one that matched, so nested matches are
   * collected as well; parents come before their descendants in the result.
   */
  private static <T> List<T> _find(Container container, Class<T> type)
  {
    List<T> found = new ArrayList<T>();
    for (Component c : container.getComponents())
    {
      if (type.isInstance(c))
        found.add(type.cast(c));
      if (c instanceof Container)
        found.addAll(_find((Container)c, type));
    }
    return found;
  }
}
