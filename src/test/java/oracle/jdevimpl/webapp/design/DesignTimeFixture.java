package oracle.jdevimpl.webapp.design;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import oracle.ide.Ide;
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
  private DesignTimeFixture()
  {
  }

  /** A TLD with the uri http://example.com/t whose tag "hello" (attribute "name") is the class. */
  public static String tld(Class<?> helloTag)
  {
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
    root.deleteOnExit();
    for (int i = 0; i < pathsAndTexts.length; i += 2)
    {
      write(new File(root, pathsAndTexts[i]), pathsAndTexts[i + 1]);
    }
    Project project = new Project(new File(root, "web.jpr").toURI().toURL());
    Ide.setActiveProject(project);
    return project;
  }

  /** The file at that path under the project's folder. */
  public static File file(Project project, String path) throws Exception
  {
    return new File(new File(project.getURL().toURI()).getParentFile(), path);
  }

  public static void write(File file, String text) throws IOException
  {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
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
          return viewDocument != null && viewDocument.isActive() ? viewDocument : null;
        }
      });
      if (viewDocument != null)
      {
        DesignTimeEngine.getInstance().waitForRenderViewDocumentDone(viewDocument);
        if (PageFixture.onEdt(new Callable<Boolean>()
          {
            public Boolean call()
            {
              return editor.getEditor().getViewDocument().isUpToDate();
            }
          }))
          break;
      }
      if (System.currentTimeMillis() > end)
        throw new AssertionError("the page was not rendered");
      Thread.sleep(50);
    }
    PageFixture.waitForLayout(editor);
  }

  /** The text of the editor's view document (what the page rendered), in document order. */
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

  private static void _collectText(ONode node, StringBuilder text)
  {
    if (node instanceof OTextContent)
    {
      text.append(((OTextContent)node).getText());
      return;
    }
    if (node.mayHaveChildren())
    {
      for (int i = 0; i < node.getChildCount(); i++)
      {
        _collectText(node.getChildAt(i), text);
      }
    }
  }
}
