package oracle.jdevimpl.webapp.design;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Scanner;

import javax.ide.util.MetaClass;
import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.jdeveloper.model.JProjectLibraries;
import oracle.jdeveloper.webapp.design.ContextualObjectProvider;
import oracle.jdeveloper.webapp.design.DTEManager;
import oracle.jdeveloper.webapp.design.ELContextObjectProvider;
import oracle.jdeveloper.webapp.design.view.VisualEditorPathProvider;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.jsp.RestartWebAppTest;
import oracle.jdevimpl.webapp.jsp.JspVeProjectSettings;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 5: other add-ins extend the design-time engine through the DTEManager the engine's add-in
 * binds: EL objects, request paths, hidden class-path entries and resources, and the restart
 * policy take effect on the pages it renders.
 */
public class ExtendDesignTimeEngineTest
{
  /** Puts "who" into the request of every page. */
  public static class WhoProvider implements ELContextObjectProvider
  {
    public void updateELContextObjects(ServletRequest servletRequest, ClassLoader webAppClassLoader)
    {
      servletRequest.setAttribute("who", "provider");
    }
  }

  /** Puts "where" into the page scope of every page (the older interface). */
  public static class WhereProvider implements ContextualObjectProvider
  {
    public void updateContextualObjects(PageContext pageContext, ClassLoader webAppClassLoader)
    {
      pageContext.setAttribute("where", "here");
    }
  }

  /** Requests the page routed.jsp as /faces/routed.jsp. */
  public static class FacesPathProvider extends VisualEditorPathProvider
  {
    public boolean isSupported(Context context)
    {
      return context.getNode().getURL().getPath().endsWith("/routed.jsp");
    }

    public String getVisualEditorPath(Context context)
    {
      return isSupported(context) ? "faces/routed.jsp" : null;
    }
  }

  /**
   * t:probe names="a b": for each name, "+" when the page's class loader finds a class of that
   * name, else "-"; a name with a dot and a slash is a resource, and its first URL's text shows.
   */
  public static class ProbeTag extends SimpleTagSupport
  {
    private String _names;

    public void setNames(String names)
    {
      _names = names;
    }

    public void doTag() throws JspException, IOException
    {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      StringBuilder out = new StringBuilder();
      for (String name : _names.split(" "))
      {
        if (name.indexOf('/') >= 0)
        {
          Enumeration<URL> urls = loader.getResources(name);
          InputStream in = urls.nextElement().openStream();
          out.append(new Scanner(in, "UTF-8").nextLine()).append(' ');
          in.close();
          continue;
        }
        try
        {
          loader.loadClass(name);
          out.append(name).append("+ ");
        }
        catch (ClassNotFoundException e)
        {
          out.append(name).append("- ");
        }
      }
      getJspContext().getOut().write(out.toString().trim());
    }
  }

  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void objectsAndRequestPathsOfAddInsReachThePage() throws Exception
  {
    DTEManager manager = DTEManager.getInstance();
    assertTrue(manager instanceof DTEManagerImpl);
    ClassLoader loader = getClass().getClassLoader();
    manager.registerELContextObjectProvider(
      new MetaClass<ELContextObjectProvider>(loader, WhoProvider.class.getName()));
    manager.addContextualObjectProvider(new WhereProvider());
    manager.registerVisualEditorPathProvider(
      new MetaClass<VisualEditorPathProvider>(loader, FacesPathProvider.class.getName()));

    Project project = DesignTimeFixture.project(
      "WEB-INF/t.tld", DesignTimeFixture.tld(),
      "routed.jsp", "<%@ taglib prefix=\"t\" uri=\"http://example.com/t\"%><html><body>" +
                    "<t:hello name=\"${who} ${where} ${pageContext.request.servletPath}\"/>" +
                    "</body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "routed.jsp"));
    assertEquals("Hello, provider here /faces/routed.jsp", DesignTimeFixture.viewText(_editor));
  }

  @Test
  public void suppressedClassPathEntriesAndResourcesAreHiddenFromThePage() throws Exception
  {
    DesignTimeWebAppClassLoader.registerClassToLoad(ProbeTag.class.getName());
    Project project = DesignTimeFixture.project(
      "WEB-INF/p.tld",
      "<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.1\">" +
      "<tlib-version>1.0</tlib-version><short-name>p</short-name><uri>http://example.com/p</uri>" +
      "<tag><name>probe</name><tag-class>" + ProbeTag.class.getName() + "</tag-class>" +
      "<body-content>empty</body-content><attribute><name>names</name></attribute></tag></taglib>",
      "classes/res/note.txt", "original",
      "replacement.txt", "replaced",
      "page.jsp", "<%@ taglib prefix=\"p\" uri=\"http://example.com/p\"%><html><body>" +
                  "<p:probe names=\"kept.Kept hidden.Hidden res/note.txt\"/></body></html>");
    DesignTimeFixture.compile(project, "keptlib", "kept.Kept", "package kept; public class Kept {}");
    DesignTimeFixture.compile(project, "hiddenlib", "hidden.Hidden",
                              "package hidden; public class Hidden {}");
    URL hiddenLib = DesignTimeFixture.file(project, "hiddenlib").toURI().toURL();
    JProjectLibraries.getInstance(project).addLibrary("kept", new URL[] {
      DesignTimeFixture.file(project, "keptlib").toURI().toURL() });
    JProjectLibraries.getInstance(project).addLibrary("hidden", new URL[] { hiddenLib });

    DTEManager.getInstance().suppressClassPathEntry(hiddenLib);
    DTEManager.getInstance().suppressResource("res/note.txt", null,
      DesignTimeFixture.file(project, "replacement.txt").toURI().toURL());

    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    assertEquals("kept.Kept+ hidden.Hidden- replaced", DesignTimeFixture.viewText(_editor));
  }

  @Test
  public void aRestartWaitsWhileAnAddInHoldsAutomaticRestarts() throws Exception
  {
    final Project project = DesignTimeFixture.project(
      "WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">" +
                         "<listener><listener-class>" +
                         RestartWebAppTest.GreetingListener.class.getName() +
                         "</listener-class></listener></web-app>",
      "WEB-INF/greeting.txt", "first",
      "WEB-INF/t.tld", DesignTimeFixture.tld(),
      "page.jsp", "<%@ taglib prefix=\"t\" uri=\"http://example.com/t\"%><html><body>" +
                  "<t:hello name=\"${applicationScope.greeting}\"/></body></html>");
    JspVeProjectSettings.getInstance(project)
      .addServletListener(RestartWebAppTest.GreetingListener.class.getName());
    DesignTimeWebAppClassLoader.registerClassToLoad(RestartWebAppTest.GreetingListener.class.getName());
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    assertEquals("Hello, first", DesignTimeFixture.viewText(_editor));

    DTEManager manager = DTEManager.getInstance();
    manager.stopWebAppAutoRestart(project);
    DesignTimeFixture.write(DesignTimeFixture.file(project, "WEB-INF/greeting.txt"), "second");
    _onEdt(new Runnable() { public void run() { DTEManager.getInstance().restartWebApp(project); } });
    Thread.sleep(500);
    assertEquals("Hello, first", DesignTimeFixture.awaitText(_editor, "Hello, first"));

    _onEdt(new Runnable() { public void run() { DTEManager.getInstance().startWebAppAutoRestart(project); } });
    assertEquals("Hello, second", DesignTimeFixture.awaitText(_editor, "Hello, second"));
  }

  private static void _onEdt(final Runnable runnable) throws Exception
  {
    PageFixture.onEdt(new java.util.concurrent.Callable<Object>()
    {
      public Object call()
      {
        runnable.run();
        return null;
      }
    });
  }
}
