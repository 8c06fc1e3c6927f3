package oracle.jdevimpl.webapp.jsp;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.ListModel;

import oracle.bali.ewt.shuttle.Shuttle;
import oracle.ide.editor.EditorManager;
import oracle.ide.model.Project;
import oracle.ide.panels.TraversableContext;
import oracle.ideimpl.Launcher;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.design.DesignTimeWebAppClassLoader;
import oracle.jdevimpl.webapp.design.DesignTimeWebAppServletTest;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.jsp.RestartWebAppTest;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The visual editor page of the project the start opened the page in lists the filters,
 * servlets and listeners of its web.xml; the user moves a servlet to the ones executed; the setting
 * is saved and, once the dialog's change of the project is announced, the design-time web
 * application runs that servlet for the page that includes it.
 */
public class JspVeProjectPanelTest
{
  /**
   * Runs after each test, so the editor the start opened is closed even when an assertion fails.
   */
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void aServletMovedToTheExecutedOnesRunsInThePage() throws Exception
  {
    // A temporary folder serves as the web application's root, with web.xml under WEB-INF.
    File folder = Files.createTempDirectory("web").toFile();
    DesignTimeFixture.write(new File(folder, "WEB-INF/web.xml"),
      "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">" +
      "<filter><filter-name>greeted</filter-name><filter-class>" +
      DesignTimeWebAppServletTest.GreetedFilter.class.getName() + "</filter-class></filter>" +
      "<listener><listener-class>" + RestartWebAppTest.GreetingListener.class.getName() +
      "</listener-class></listener>" +
      "<servlet><servlet-name>greeting</servlet-name><servlet-class>" +
      DesignTimeWebAppServletTest.GreetingServlet.class.getName() + "</servlet-class>" +
      "<init-param><param-name>greeting</param-name><param-value>hi</param-value></init-param>" +
      "</servlet><servlet-mapping><servlet-name>greeting</servlet-name>" +
      "<url-pattern>*.greet</url-pattern></servlet-mapping></web-app>");
    File page = new File(folder, "page.jsp");
    // The include matches the *.greet mapping of the servlet.
    DesignTimeFixture.write(page, "<html><body>X<jsp:include page=\"hello.greet\"/>Y</body></html>");
    DesignTimeWebAppClassLoader.registerClassToLoad(DesignTimeWebAppServletTest.GreetingServlet.class.getName());
    // the start, in the page's folder, opens the page in the project of its working directory
    System.setProperty("user.dir", folder.getPath());
    Launcher.main(new String[] { page.getPath() });
    _editor = (AbstractWebAppEditor)EditorManager.getEditorManager().getCurrentEditor();
    DesignTimeFixture.waitForRender(_editor);
    // Before the servlet is executed, the include adds nothing between X and Y.
    assertEquals("XY", DesignTimeFixture.viewText(_editor));

    // the host's project dialog edits the project of the page: onEntry, the user's move, onExit
    final Project project = _editor.getContext().getProject();
    List<String> executed = PageFixture.onEdt(new Callable<List<String>>()
    {
      public List<String> call() throws Exception
      {
        JspVeProjectPanel panel = new JspVeProjectPanel();
        TraversableContext tc = new TraversableContext(project);
        panel.onEntry(tc);
        // Shuttles in component order: filters, servlets, listeners, as the assertions check.
        List<Shuttle> shuttles = _find(panel, Shuttle.class);
        assertEquals("[greeted]", _items(_find(shuttles.get(0), JList.class).get(0).getModel()).toString());
        assertEquals("[" + RestartWebAppTest.GreetingListener.class.getName() + "]",
                     _items(_find(shuttles.get(2), JList.class).get(0).getModel()).toString());
        Shuttle servlets = shuttles.get(1);
        List<JList> lists = _find(servlets, JList.class);
        // The first list holds the servlets not executed; the second holds the executed ones.
        JList notExecuted = lists.get(0);
        assertEquals("greeting", notExecuted.getModel().getElementAt(0));
        notExecuted.setSelectedIndex(0);
        for (AbstractButton button : _find(servlets, AbstractButton.class))
        {
          // Clicks every ">" button, which moves the selected servlet to the executed side.
          if (">".equals(button.getText()))
            button.doClick();
        }
        // onExit stores the setting that the next assertions read back.
        panel.onExit(tc);
        return _items(lists.get(1).getModel());
      }
    });
    assertEquals("[greeting]", executed.toString());
    assertEquals("[greeting]", JspVeProjectSettings.getInstance(project).getServlets().toString());

    // the host's project dialog announces the change of the page's settings on OK
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        project.fireProjectPropertiesChanged(JspVeProjectSettings.DATA_KEY);
        return null;
      }
    });
    // Waits until the servlet's output appears where the include is, ending with its init
    // parameter value hi.
    assertEquals("XHello null from /hello.greet (hi)Y",
                 DesignTimeFixture.awaitText(_editor, "XHello null from /hello.greet (hi)Y"));
  }

  /**
   * Depth first, each parent before its children; the indexes used above depend on this order.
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

  private static List<String> _items(ListModel model)
  {
    List<String> items = new ArrayList<String>();
    for (int i = 0; i < model.getSize(); i++)
      items.add(String.valueOf(model.getElementAt(i)));
    return items;
  }
}
