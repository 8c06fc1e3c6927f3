/*
 * Checks that restarting the design-time web application runs its startup again. A servlet context
 * listener reads WEB-INF/greeting.txt into the application attribute greeting, and a custom tag
 * prints that attribute through an EL expression. The test renders once while the file says first,
 * rewrites the file, performs restart-web-app, and then waits for the text produced by the new
 * start.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.design.DesignTimeWebAppClassLoader;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.jsp.JspVeProjectSettings;
import oracle.jdevimpl.webapp.util.DebuggingInstanceCounter;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The "restart-web-app" command tears the page's design-time web application down and
 * starts it again, and the page renders again with what the new start read.
 */
public class RestartWebAppTest
{
  /**
   * Reads WEB-INF/greeting.txt into the application scope when the web application starts.
   */
  public static class GreetingListener implements ServletContextListener
  {
    public void contextInitialized(ServletContextEvent event)
    {
      // The path is resolved against the web application's root through the servlet context. Only
      // the file's first line is stored, and on an empty file nextLine throws
      // NoSuchElementException.
      InputStream in = event.getServletContext().getResourceAsStream("/WEB-INF/greeting.txt");
      try
      {
        event.getServletContext().setAttribute("greeting", new Scanner(in, "UTF-8").nextLine());
        in.close();
      }
      catch (IOException e)
      {
        // contextInitialized can't declare checked exceptions, so a failure to close the stream is
        // rethrown unchecked.
        throw new IllegalStateException(e);
      }
    }

    public void contextDestroyed(ServletContextEvent event)
    {
    }
  }

  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void restartWebAppRunsTheStartAgain() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">" +
                         "<listener><listener-class>" + GreetingListener.class.getName() +
                         "</listener-class></listener></web-app>",
      "WEB-INF/greeting.txt", "first",
      "WEB-INF/t.tld", DesignTimeFixture.tld(),
      "page.jsp", "<%@ taglib prefix=\"t\" uri=\"http://example.com/t\"%><html><body>" +
                  "<t:hello name=\"${applicationScope.greeting}\"/></body></html>");
    // The listener class is given to the project's settings and to the design-time class loader
    // before the page opens, so both are in place when the web application first starts.
    JspVeProjectSettings.getInstance(project).addServletListener(GreetingListener.class.getName());
    DesignTimeWebAppClassLoader.registerClassToLoad(GreetingListener.class.getName());
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    assertEquals("Hello, first", DesignTimeFixture.viewText(_editor));
    // The memory monitor's leak check counts the running web app's class loader.
    assertTrue(DebuggingInstanceCounter.getInstanceCount(DesignTimeWebAppClassLoader.class) > 0);

    // Only the file changes here. The rendered text stays Hello, first until the restart runs the
    // listener again, which is why the test waits for the new text with awaitText.
    DesignTimeFixture.write(DesignTimeFixture.file(project, "WEB-INF/greeting.txt"), "second");
    DesignTimeFixture.perform(_editor, "restart-web-app");

    assertEquals("Hello, second", DesignTimeFixture.awaitText(_editor, "Hello, second"));
  }
}
