/*
 * Checks that extensions registered with the DTEManager singleton change what the design-time
 * engine renders. Each test builds a project through DesignTimeFixture, registers the nested
 * provider, tag or enabler classes (or suppresses class-path entries, resources or classes), opens
 * a page and compares the view's text with the expected output. Registrations made after a page is
 * open take effect only after a reload or restart, which runs on the event thread through _onEdt
 * or PageFixture.onEdt. Add-ins are loaded once before all tests, and the editor each test opens
 * is closed after it. The static s_folder is set by the include test and read by both include
 * providers.
 */
package oracle.jdevimpl.webapp.design;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.ide.util.MetaClass;
import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.model.XmlContext;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.model.Project;
import oracle.jdeveloper.model.JProjectLibraries;
import oracle.jdeveloper.webapp.design.ContextualObjectProvider;
import oracle.jdeveloper.webapp.design.DTEManager;
import oracle.jdeveloper.webapp.design.ELContextObjectProvider;
import oracle.jdeveloper.webapp.design.IncludeProvider;
import oracle.jdeveloper.webapp.design.LoadResourcesFromClassLoaderFeatureEnabler;
import oracle.jdeveloper.webapp.design.RenderAsIncludeProvider;
import oracle.jdeveloper.webapp.design.view.VisualEditorPathProvider;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.action.RefreshAction;
import oracle.jdevimpl.webapp.editor.jsp.RestartWebAppTest;
import oracle.jdevimpl.webapp.jsp.JspVeProjectSettings;
import oracle.jdevimpl.webapp.jsp.taglibraries.WebProjects;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Other add-ins extend the design-time engine through the DTEManager the engine's add-in
 * binds: EL objects, include providers, request paths, hidden class-path entries, resources and
 * classes, and the restart policy take effect on the pages it renders.
 */
public class ExtendDesignTimeEngineTest
{
  /** Puts "who" into the request of every page. */
  public static class WhoProvider implements ELContextObjectProvider
  {
    public void updateELContextObjects(ServletRequest servletRequest, ClassLoader webAppClassLoader)
    {
      // The page reads this attribute as ${who}, which gives the "provider" in "Hello, provider
      // here /faces/routed.jsp".
      servletRequest.setAttribute("who", "provider");
    }
  }

  /** Puts "where" into the page scope of every page (the older interface). */
  public static class WhereProvider implements ContextualObjectProvider
  {
    public void updateContextualObjects(PageContext pageContext, ClassLoader webAppClassLoader)
    {
      // The page reads this attribute as ${where}, which gives the "here" in the expected text.
      pageContext.setAttribute("where", "here");
    }
  }

  /** Requests the page routed.jsp as /faces/routed.jsp. */
  public static class FacesPathProvider extends VisualEditorPathProvider
  {
    public boolean isSupported(Context context)
    {
      // Matches on the end of the node's URL path, so only a page named routed.jsp is routed and
      // other pages keep their own path.
      return context.getNode().getURL().getPath().endsWith("/routed.jsp");
    }

    public String getVisualEditorPath(Context context)
    {
      // The path has no leading slash, yet the page's servletPath reads "/faces/routed.jsp".
      // Unsupported pages get null.
      return isSupported(context) ? "faces/routed.jsp" : null;
    }
  }

  /**
   * t:probe names="a b": for each name, "+" when the page's class loader finds a class of that
   * name, else "-"; a name with a dot and a slash is a resource, and its first URL's text shows.
   */
  public static class ProbeTag extends SimpleTagSupport
  {
    /**
     * Space-separated names, set from the tag's names attribute before doTag runs.
     */
    private String _names;

    public void setNames(String names)
    {
      _names = names;
    }

    public void doTag() throws JspException, IOException
    {
      // Uses the thread's context class loader, so each "+" or "-" shows what the engine lets the
      // running page see.
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      StringBuilder out = new StringBuilder();
      for (String name : _names.split(" "))
      {
        // Any name containing a slash is treated as a resource. "res/note.txt" is a resource, but
        // "b.jsp" has no slash, so it is tried as a class name and prints "b.jsp-".
        if (name.indexOf('/') >= 0)
        {
          // When no URL is found, the name prints with "-", as in "res/gone.txt-" once that
          // resource is suppressed.
          Enumeration<URL> urls = loader.getResources(name);
          if (!urls.hasMoreElements())
          {
            out.append(name).append("- ");
            continue;
          }
          // Only the first URL is read, and only its first line prints. A replaced "res/note.txt"
          // therefore shows as "replaced".
          InputStream in = urls.nextElement().openStream();
          out.append(new Scanner(in, "UTF-8").nextLine()).append(' ');
          in.close();
          continue;
        }
        try
        {
          // loadClass only has to find the class; it is not used afterwards.
          loader.loadClass(name);
          out.append(name).append("+ ");
        }
        catch (ClassNotFoundException e)
        {
          out.append(name).append("- ");
        }
      }
      // trim drops the space that follows the last entry, so the output ends as the assertions
      // expect, e.g. "...- new".
      getJspContext().getOut().write(out.toString().trim());
    }
  }

  /** The folder of the project whose pages the include providers name. */
  private static File s_folder;

  /** Renders a tag as the page its first attribute names (the current form). */
  public static class NamedPageProvider implements RenderAsIncludeProvider
  {
    /**
     * The current provider form gets the request; the older one below gets the PageContext. Both
     * resolve the page the same way.
     */
    public URL getIncludeUrl(ServletRequest servletRequest, XmlContext xmlContext, Node node,
                             ClassLoader webAppClassLoader)
    {
      return _named(node);
    }
  }

  /** Renders a tag as the page its first attribute names (the older form). */
  public static class OlderNamedPageProvider implements IncludeProvider
  {
    public URL resolveUrl(PageContext pageContext, XmlContext xmlContext, Node node,
                          ClassLoader webAppClassLoader)
    {
      return _named(node);
    }
  }

  /**
   * Resolves the tag's first attribute value against s_folder. For example, <t:hello
   * name="a.jsp"/> becomes the URL of a.jsp in the project folder. The tags used here have one
   * attribute each, so item(0) is that attribute.
   */
  private static URL _named(Node node)
  {
    try
    {
      return new File(s_folder, node.getAttributes().item(0).getNodeValue()).toURI().toURL();
    }
    catch (IOException e)
    {
      // toURL throws MalformedURLException, a subclass of IOException. It is rethrown as
      // AssertionError so the rendering code need not handle it.
      throw new AssertionError(e);
    }
  }

  /**
   * Set by each test that opens a page and closed by close after that test.
   */
  private AbstractWebAppEditor _editor;

  /** The add-ins are loaded before a test registers with the engine, as at the start. */
  @BeforeClass
  public static void loadAddins() throws Exception
  {
    // The add-ins load on the event thread, the same way the tests' later editor work runs.
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        PageFixture.loadAddins();
        return null;
      }
    });
  }

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void objectsAndRequestPathsOfAddInsReachThePage() throws Exception
  {
    DTEManager manager = DTEManager.getInstance();
    // The singleton must be this package's implementation, so the registrations below reach the
    // engine under test.
    assertTrue(manager instanceof DTEManagerImpl);
    ClassLoader loader = getClass().getClassLoader();
    // The EL provider and the path provider are given as class names with a loader, for the
    // manager to instantiate. The older contextual provider is given as an instance.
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
    // The three EL terms in the name attribute trace to the three parts after "Hello, ":
    // "provider" from WhoProvider, "here" from WhereProvider and "/faces/routed.jsp" from
    // FacesPathProvider.
    assertEquals("Hello, provider here /faces/routed.jsp", DesignTimeFixture.viewText(_editor));
  }

  @Test
  public void suppressedClassPathEntriesAndResourcesAreHiddenFromThePage() throws Exception
  {
    // The probe TLD names ProbeTag as its tag-class, so the class is registered with the
    // design-time class loader before the page opens.
    DesignTimeWebAppClassLoader.registerClassToLoad(ProbeTag.class.getName());
    Project project = DesignTimeFixture.project(
      "WEB-INF/p.tld", _probeTld(),
      "classes/res/note.txt", "original",
      "classes/res/gone.txt", "gone",
      "classes/res/old.txt", "old",
      "replacement.txt", "replaced",
      "new.txt", "new",
      "page.jsp", "<%@ taglib prefix=\"p\" uri=\"http://example.com/p\"%><html><body>" +
                  "<p:probe names=\"kept.Kept hidden.Hidden res/note.txt res/gone.txt res/old.txt\"/>" +
                  "</body></html>");
    // Compiles each class into its own folder, so each folder can become a separate library entry.
    DesignTimeFixture.compile(project, "keptlib", "kept.Kept", "package kept; public class Kept {}");
    DesignTimeFixture.compile(project, "hiddenlib", "hidden.Hidden",
                              "package hidden; public class Hidden {}");
    URL hiddenLib = DesignTimeFixture.file(project, "hiddenlib").toURI().toURL();
    JProjectLibraries.getInstance(project).addLibrary("kept", new URL[] {
      DesignTimeFixture.file(project, "keptlib").toURI().toURL() });
    JProjectLibraries.getInstance(project).addLibrary("hidden", new URL[] { hiddenLib });

    // Only hiddenlib is suppressed, so kept.Kept still loads ("+") and hidden.Hidden does not
    // ("-").
    DTEManager.getInstance().suppressClassPathEntry(hiddenLib);
    // The current form names the resource alone; a replacement URL serves replacement.txt in its
    // place.
    DTEManager.getInstance().suppressResource("res/note.txt", null,
      DesignTimeFixture.file(project, "replacement.txt").toURI().toURL());
    // the older forms, by the class-path entry that holds the resource
    URL classes = DesignTimeFixture.file(project, "classes").toURI().toURL();
    // The older forms name the class-path entry that holds the resource, here the project's
    // classes folder.
    DTEManager.getInstance().suppressResource(classes, "res/gone.txt");
    DTEManager.getInstance().replaceResource(classes, "res/old.txt",
      DesignTimeFixture.file(project, "new.txt").toURI().toURL());

    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    // The five probe names produce the five parts in order: found, not found, replaced text,
    // suppressed, then new.txt's text.
    assertEquals("kept.Kept+ hidden.Hidden- replaced res/gone.txt- new",
                 DesignTimeFixture.viewText(_editor));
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
    // Holds automatic restarts for this project before the file changes, so the restart below must
    // wait.
    manager.stopWebAppAutoRestart(project);
    DesignTimeFixture.write(DesignTimeFixture.file(project, "WEB-INF/greeting.txt"), "second");
    _onEdt(new Runnable() { public void run() { DTEManager.getInstance().restartWebApp(project); } });
    // The fixed pause gives a restart time to happen if it were not held. The assertion then
    // confirms the view still shows "first".
    Thread.sleep(500);
    assertEquals("Hello, first", DesignTimeFixture.awaitText(_editor, "Hello, first"));

    // Releasing the hold lets the waiting restart run; the listener then sees "second".
    _onEdt(new Runnable() { public void run() { DTEManager.getInstance().startWebAppAutoRestart(project); } });
    assertEquals("Hello, second", DesignTimeFixture.awaitText(_editor, "Hello, second"));
  }

  @Test
  public void tagsOfIncludeProvidersRenderTheirPages() throws Exception
  {
    DesignTimeWebAppClassLoader.registerClassToLoad(ProbeTag.class.getName());
    Project project = DesignTimeFixture.project(
      "WEB-INF/t.tld", DesignTimeFixture.tld(),
      "WEB-INF/p.tld", _probeTld(),
      "a.jsp", "<i>A</i>",
      "b.jsp", "<i>B</i>",
      "page.jsp", "<%@ taglib prefix=\"t\" uri=\"http://example.com/t\"%>" +
                  "<%@ taglib prefix=\"p\" uri=\"http://example.com/p\"%><html><body>" +
                  "<t:hello name=\"a.jsp\"/>|<p:probe names=\"b.jsp\"/></body></html>");
    // Must be set before the providers are registered and the view is reloaded, because _named
    // resolves against it.
    s_folder = DesignTimeFixture.file(project, ".");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    // Before registration, hello prints its name, and the probe treats "b.jsp" as a class it
    // cannot find.
    assertEquals("Hello, a.jsp|b.jsp-", DesignTimeFixture.viewText(_editor));

    DTEManager manager = DTEManager.getInstance();
    // Providers are keyed by the tag's namespace URI and local name, the same pair the metadata
    // keys below use.
    manager.registerRenderAsIncludeProvider(
      QualifiedName.getQualifiedName("http://example.com/t", "hello"),
      new MetaClass<RenderAsIncludeProvider>(getClass().getClassLoader(), NamedPageProvider.class.getName()));
    manager.addIncludeProvider(QualifiedName.getQualifiedName("http://example.com/p", "probe"),
                               new OlderNamedPageProvider());
    // the tag libraries' add-ins mark their tags as rendered as includes in their metadata
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        MetadataEvaluator metadata =
          _editor.getLayoutView().getWebAppMetadataResolver().getMetadataEvaluator();
        QualifiedName renderAsInclude =
          QualifiedName.getQualifiedName(WebAppMetadataResolver.WEBAPP_METADATA_NS, "render-as-include");
        // Registering a provider is not enough: each tag must also carry the render-as-include
        // metadata item before it renders as an include.
        metadata.setMetadataItem(ImmutableXmlKey.createElementKey("http://example.com/t", "hello"),
                                 renderAsInclude, Boolean.TRUE);
        metadata.setMetadataItem(ImmutableXmlKey.createElementKey("http://example.com/p", "probe"),
                                 renderAsInclude, Boolean.TRUE);
        // Reloads so both tags render again as a.jsp and b.jsp, giving "A|B".
        RefreshAction.reloadView(_editor.getLayoutXmlViewContext());
        return null;
      }
    });
    assertEquals("A|B", DesignTimeFixture.awaitText(_editor, "A|B"));
  }

  @Test
  public void aSuppressedClassIsNotLoadedForThePage() throws Exception
  {
    // Before suppression, the page's EL resolves through the bean and shows "[Hi there]".
    File page = WebProjects.jsfPage("<f:view><h:outputText value=\"[#{hello.greeting}]\"/></f:view>");
    _editor = DesignTimeFixture.open(page);
    assertEquals("[Hi there]", DesignTimeFixture.viewText(_editor).trim());

    final Project project = Ide.getActiveProject();
    DTEManager.getInstance().suppressClass("demo.Hello");
    // A suppressed class takes effect only after a restart. The expression then stays unresolved
    // and shows as "[#{...greeting}]".
    _onEdt(new Runnable() { public void run() { DTEManager.getInstance().restartWebApp(project); } });
    assertEquals("[#{...greeting}]", DesignTimeFixture.awaitText(_editor, "[#{...greeting}]").trim());
  }

  @Test
  public void pagesOnTheClassPathAreIncludedWhereAnAddInEnablesIt() throws Exception
  {
    // lib.jsp lies under classes rather than the web root, so at first the include renders nothing
    // and the view shows "XY".
    final Project project = DesignTimeFixture.project(
      "classes/lib.jsp", "<i>L</i>",
      "page.jsp", "<html><body>X<jsp:include page=\"/lib.jsp\"/>Y</body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    assertEquals("XY", DesignTimeFixture.viewText(_editor));

    DTEManager.getInstance().registerLoadResourcesFromClassLoaderFeatureEnabler(
      new LoadResourcesFromClassLoaderFeatureEnabler()
      {
        public boolean isFeatureEnabled(Project p)
        {
          // Compared by identity, so the feature is enabled for this project only.
          return p == project;
        }
      });
    // The enabler is consulted when the view renders again, so a reload is needed before "L"
    // appears.
    _onEdt(new Runnable() { public void run() { RefreshAction.reloadView(_editor.getLayoutXmlViewContext()); } });
    assertEquals("XLY", DesignTimeFixture.awaitText(_editor, "XLY"));
  }

  private static String _probeTld()
  {
    // Declares probe with an empty body and one names attribute, bound to ProbeTag.
    return "<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.1\">" +
      "<tlib-version>1.0</tlib-version><short-name>p</short-name><uri>http://example.com/p</uri>" +
      "<tag><name>probe</name><tag-class>" + ProbeTag.class.getName() + "</tag-class>" +
      "<body-content>empty</body-content><attribute><name>names</name></attribute></tag></taglib>";
  }

  /**
   * Wraps a Runnable in the Callable that PageFixture.onEdt takes, returning null.
   */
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
