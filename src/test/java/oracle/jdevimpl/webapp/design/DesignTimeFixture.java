package oracle.jdevimpl.webapp.design;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

/**
 * Small web projects for design-time tests, and opening their JSP pages as the start does, waiting
 * for the design-time render as the editor does (the engine's render future, then the view
 * document up to date, then the layout).
 */
public final class DesignTimeFixture
{
  /**
   * Every folder project makes is kept here. The hook below deletes them only at JVM exit, so they
   * outlive the tests that made them.
   */
  private static final List<File> s_folders = new ArrayList<File>();

  static
  {
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      public void run()
      {
        // The list is read at exit, so folders added after the hook was installed are deleted too.
        for (File folder : s_folders)
          _delete(folder);
      }
    });
  }

  private DesignTimeFixture()
  {
  }

  /**
   * The tag t:hello: writes "<b>Hello, name</b>"; fails for the name "fail".
   */
  public static class HelloTag extends SimpleTagSupport
  {
    private String _name;

    public void setName(String name)
    {
      _name = name;
    }

    public void doTag() throws JspException, IOException
    {
      if ("fail".equals(_name))
        throw new JspException("cannot greet");
      getJspContext().getOut().write("<b>Hello, " + _name + "</b>");
    }
  }

  /**
   * A TLD with the uri http://example.com/t whose tag "hello" (attribute "name") is HelloTag; the
   * design-time web application loads that class of the test tree.
   */
  public static String tld()
  {
    // Registered so the design-time class loader loads HelloTag from the test tree when the TLD
    // names it.
    DesignTimeWebAppClassLoader.registerClassToLoad(HelloTag.class.getName());
    Class<?> helloTag = HelloTag.class;
    return "<?xml version=\"1.0\"?>\n" +
      "<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.1\">\n" +
      "  <tlib-version>1.0</tlib-version><short-name>t</short-name><uri>http://example.com/t</uri>\n" +
      "  <tag><name>hello</name><tag-class>" + helloTag.getName() + "</tag-class>\n" +
      "    <body-content>scriptless</body-content>\n" +
      "    <attribute><name>name</name><rtexprvalue>true</rtexprvalue></attribute></tag>\n" +
      "</taglib>\n";
  }

  /**
   * Writes the files (path, text, path, text, ...) into a fresh folder holding a project file
   * web.jpr, makes that project the active one (pages opened later belong to it) and gives it.
   */
  public static Project project(String... pathsAndTexts) throws IOException
  {
    File root = Files.createTempDirectory("web").toFile();
    s_folders.add(root);
    // Arguments come in pairs; an odd count throws ArrayIndexOutOfBoundsException at the last
    // path.
    for (int i = 0; i < pathsAndTexts.length; i += 2)
    {
      write(new File(root, pathsAndTexts[i]), pathsAndTexts[i + 1]);
    }
    // web.jpr itself is never written; its URL only places the project in the folder.
    Project project = new Project(new File(root, "web.jpr").toURI().toURL());
    Ide.setActiveProject(project);
    return project;
  }

  /** The file at that path under the project's folder. */
  public static File file(Project project, String path) throws Exception
  {
    // Paths resolve against the project file's folder, the temporary root.
    return new File(new File(project.getURL().toURI()).getParentFile(), path);
  }

  public static void write(File file, String text) throws IOException
  {
    // mkdirs creates nested folders such as src/...; its result is not checked.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
  }

  /** Compiles the Java source of the class into the project's output folder (classes). */
  public static void compile(Project project, String className, String source) throws Exception
  {
    compile(project, "classes", className, source);
  }

  /**
   * Compiles the Java source of the class into that folder of the project ("classes" is the
   * project's output folder, on its class path).
   */
  public static void compile(Project project, String folder, String className, String source)
    throws Exception
  {
    File src = file(project, "src/" + className.replace('.', '/') + ".java");
    write(src, source);
    File classes = file(project, folder);
    classes.mkdirs();
    // This needs a JDK, because getSystemJavaCompiler gives null on a plain JRE.
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    // Compiles against the test's own class path; the null streams send the diagnostics to
    // System.out and System.err.
    int rc = javac.run(null, null, null, "-nowarn", "-cp", System.getProperty("java.class.path"),
                       "-d", classes.getPath(), src.getPath());
    // A non-zero return code means the source did not compile.
    if (rc != 0)
      throw new AssertionError("cannot compile " + className);
  }

  /**
   * Performs the IDE command of that name in the current editor, as its menu item, toolbar button
   * or key does.
   */
  public static void perform(final AbstractWebAppEditor editor, final String commandName)
    throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        IdeAction action = IdeAction.find(Ide.findOrCreateCmdID(commandName));
        // The render component is the event's source, as if the command came from the focused
        // view.
        action.actionPerformed(new ActionEvent(PageFixture.displayManager(editor).getRenderComponent(),
                                               ActionEvent.ACTION_PERFORMED, commandName));
        return null;
      }
    });
  }

  /**
   * Waits (up to 30 s) for the view's text to become the expected one, as the page re-renders
   * after a change; gives the text it has at the end.
   */
  public static String awaitText(AbstractWebAppEditor editor, String expected) throws Exception
  {
    long end = System.currentTimeMillis() + 30000;
    String text;
    do
    {
      // Sleeps before each check, so even a first match costs 100 ms.
      Thread.sleep(100);
      waitForRender(editor);
      text = viewText(editor);
    }
    while (!text.equals(expected) && System.currentTimeMillis() < end);
    return text;
  }

  /** Opens the page of the active project as the start does and waits for its render. */
  public static AbstractWebAppEditor open(File page) throws Exception
  {
    AbstractWebAppEditor editor = PageFixture.open(page);
    waitForRender(editor);
    return editor;
  }

  /**
   * Waits until the editor's view document is active, its design-time render is done and its tree
   * is up to date, and the view is laid out.
   */
  public static void waitForRender(final AbstractWebAppEditor editor) throws Exception
  {
    long end = System.currentTimeMillis() + 30000;
    while (true)
    {
      OViewDocument viewDocument = PageFixture.onEdt(new Callable<OViewDocument>()
      {
        public OViewDocument call()
        {
          OViewDocument viewDocument = editor.getEditor().getViewDocument();
          // A view document that is not active counts as none yet.
          return viewDocument != null && viewDocument.isActive() ? viewDocument : null;
        }
      });
      if (viewDocument != null)
      {
        // This blocks the test thread, not the event thread, until the engine's render of that
        // document is done.
        DesignTimeEngine.getInstance().waitForRenderViewDocumentDone(viewDocument);
        if (PageFixture.onEdt(new Callable<Boolean>()
          {
            public Boolean call()
            {
              // A document that is not yet up to date after its render sends the loop round again.
              return editor.getEditor().getViewDocument().isUpToDate();
            }
          }))
          break;
      }
      // The 30 s count from the first check, not from each render.
      if (System.currentTimeMillis() > end)
        throw new AssertionError("the page was not rendered: " + _state(editor));
      Thread.sleep(50);
    }
    try
    {
      PageFixture.waitForLayout(editor);
    }
    catch (AssertionError e)
    {
      // Rethrown with the editor's state added to the layout timeout's message.
      throw new AssertionError(e.getMessage() + ": " + _state(editor));
    }
  }

  /** What the editor's view document and layout are doing, for a failure's message. */
  private static String _state(final AbstractWebAppEditor editor) throws Exception
  {
    return PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        OViewDocument document = editor.getEditor().getViewDocument();
        return "enabled " + editor.getEditor().isEnabled() +
          (document == null ? ", no view document" :
           ", active " + document.isActive() + ", up to date " + document.isUpToDate() +
           ", rebuilding " + document.isRebuilding()) +
          ", layout valid " + editor.getEditor().getViewManager().isLayoutValid() +
          ", layout pending " + editor.getEditor().getViewManager().hasPendingLayout() +
          ", top box " + PageFixture.topBox(editor);
      }
    });
  }

  /** The text of the editor's view document (what the page rendered) outside head, in order. */
  public static String viewText(final AbstractWebAppEditor editor) throws Exception
  {
    return PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        StringBuilder text = new StringBuilder();
        _collectText(editor.getEditor().getViewDocument(), text);
        return text.toString();
      }
    });
  }

  private static void _delete(File file)
  {
    // listFiles gives null for a plain file, which ends the recursion there.
    File[] children = file.listFiles();
    if (children != null)
      for (File child : children)
        _delete(child);
    // A failed delete is ignored.
    file.delete();
  }

  private static void _collectText(ONode node, StringBuilder text)
  {
    if (node instanceof OTextContent)
    {
      // Text nodes end the walk here; text inside head is skipped along with head.
      text.append(((OTextContent)node).getText());
      return;
    }
    // head is matched regardless of case, so HEAD in a page is skipped too.
    if (node.mayHaveChildren() && !"head".equalsIgnoreCase(node.getName()))
    {
      for (int i = 0; i < node.getChildCount(); i++)
      {
        _collectText(node.getChildAt(i), text);
      }
    }
  }
}
