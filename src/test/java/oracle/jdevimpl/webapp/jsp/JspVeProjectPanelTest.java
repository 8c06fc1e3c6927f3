package oracle.jdevimpl.webapp.jsp;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.ListModel;

import oracle.bali.ewt.shuttle.Shuttle;
import oracle.ide.model.Project;
import oracle.ide.panels.TraversableContext;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.design.DesignTimeWebAppClassLoader;
import oracle.jdevimpl.webapp.design.DesignTimeWebAppServletTest;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Job 8: on the project's visual editor page the user moves a servlet of web.xml to the ones
 * executed; the setting is saved and, once the dialog's change of the project is announced, the
 * design-time web application runs that servlet for the page that includes it.
 */
public class JspVeProjectPanelTest
{
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void aServletMovedToTheExecutedOnesRunsInThePage() throws Exception
  {
    final Project project = DesignTimeFixture.project(
      "WEB-INF/web.xml",
      "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">" +
      "<servlet><servlet-name>greeting</servlet-name><servlet-class>" +
      DesignTimeWebAppServletTest.GreetingServlet.class.getName() + "</servlet-class>" +
      "<init-param><param-name>greeting</param-name><param-value>hi</param-value></init-param>" +
      "</servlet><servlet-mapping><servlet-name>greeting</servlet-name>" +
      "<url-pattern>*.greet</url-pattern></servlet-mapping></web-app>",
      "page.jsp", "<html><body>X<jsp:include page=\"hello.greet\"/>Y</body></html>");
    DesignTimeWebAppClassLoader.registerClassToLoad(DesignTimeWebAppServletTest.GreetingServlet.class.getName());
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    assertEquals("XY", DesignTimeFixture.viewText(_editor));

    List<String> executed = PageFixture.onEdt(new Callable<List<String>>()
    {
      public List<String> call()
      {
        JspVeProjectPanel panel = new JspVeProjectPanel();
        panel.onEntry(new TraversableContext(project));
        Shuttle servlets = _find(panel, Shuttle.class).get(1);
        List<JList> lists = _find(servlets, JList.class);
        JList notExecuted = lists.get(0);
        assertEquals("greeting", notExecuted.getModel().getElementAt(0));
        notExecuted.setSelectedIndex(0);
        for (AbstractButton button : _find(servlets, AbstractButton.class))
        {
          if (">".equals(button.getText()))
            button.doClick();
        }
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
    assertEquals("XHello null from /hello.greet (hi)Y",
                 DesignTimeFixture.awaitText(_editor, "XHello null from /hello.greet (hi)Y"));
  }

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
