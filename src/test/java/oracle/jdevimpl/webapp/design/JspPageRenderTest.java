package oracle.jdevimpl.webapp.design;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import javax.ide.util.MetaClass;
import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlContext;
import oracle.ide.Context;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.jdeveloper.webapp.design.DTEManager;
import oracle.jdeveloper.webapp.design.ELContextObjectProvider;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.editor.jsp.JspEditorAddin;
import oracle.jdevimpl.webapp.jsp.JspAddin;
import oracle.jdevimpl.webapp.jsp.dtparams.DTParamsManager;
import oracle.jdevimpl.webapp.jsp.taglibraries.struts.StrutsDTEAddin;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * A JSP page opened in the JSP visual editor runs in the design-time engine: its custom tag (from
 * a TLD of the project, with an EL attribute) and its jsp:include execute, and their output is
 * laid out in the view document between the page's own text. Add-ins extend the engine through
 * DTEManager; the design-time request parameters a page is given reach its request; Struts tags
 * of a project without a struts-config show as icons.
 */
public class JspPageRenderTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static class HelloTag extends SimpleTagSupport
  {
    private String _name;

    public void setName(String name)
    {
      _name = name;
    }

    public void doTag() throws JspException, IOException
    {
      getJspContext().getOut().write("<b>Hello, " + _name + "</b>");
    }
  }

  /**
   * Puts "who" into the request of every page the design-time engine runs.
   */
  public static class WhoProvider implements ELContextObjectProvider
  {
    public void updateELContextObjects(ServletRequest servletRequest, ClassLoader webAppClassLoader)
    {
      servletRequest.setAttribute("who", "provider");
    }
  }

  @Test
  public void customTagAndIncludeRenderIntoTheView() throws Exception
  {
    assertEquals("A Hello, 2 BINCLUDED",
                 _render("<p>A <t:hello name=\"${1+1}\"/> B</p><jsp:include page=\"part.txt\"/>"));
  }

  @Test
  public void objectsOfARegisteredELContextObjectProviderReachThePage() throws Exception
  {
    new DTEManagerImpl().initialize();
    DTEManager.getInstance().registerELContextObjectProvider(
      new MetaClass<ELContextObjectProvider>(getClass().getClassLoader(), WhoProvider.class.getName()));
    assertEquals("Hello, provider", _render("<t:hello name=\"${who}\"/>"));
  }

  @Test
  public void strutsTagsShowAsIconsWithoutAStrutsConfig() throws Exception
  {
    new StrutsDTEAddin().initialize();
    String text = _render("X<%@ taglib prefix=\"html\" uri=\"http://struts.apache.org/tags-html\"%>" +
                          "<html:text property=\"name\"/>Y");
    assertEquals("Xtext\u00a0Y", text);
  }

  @Test
  public void designTimeRequestParametersOfThePageReachItsRequest() throws Exception
  {
    _params = Collections.singletonList(new String[] { "who", "dt param" });
    assertEquals("Hello, dt param", _render("<t:hello name=\"${param.who}\"/>"));
  }

  /**
   * Opens a page with the body (and the design-time request parameters in _params) in the JSP
   * visual editor and returns the text of its view.
   */
  private String _render(String body) throws Exception
  {
    File root = tmp.newFolder("web");
    new File(root, "WEB-INF").mkdirs();
    _write(new File(root, "WEB-INF/t.tld"),
           "<?xml version=\"1.0\"?>\n" +
           "<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.1\">\n" +
           "  <tlib-version>1.0</tlib-version><short-name>t</short-name><uri>http://example.com/t</uri>\n" +
           "  <tag><name>hello</name><tag-class>" + HelloTag.class.getName() + "</tag-class>\n" +
           "    <body-content>empty</body-content>\n" +
           "    <attribute><name>name</name><rtexprvalue>true</rtexprvalue></attribute></tag>\n" +
           "</taglib>\n");
    _write(new File(root, "part.txt"), "INCLUDED");
    File page = new File(root, "page.jsp");
    _write(page, "<%@ taglib prefix=\"t\" uri=\"http://example.com/t\"%><html><body>" + body +
                 "</body></html>");

    Project project = new Project(new File(root, "web.jpr").toURI().toURL());
    NodeFactory.register(project);
    DesignTimeWebAppClassLoader.registerClassToLoad(HelloTag.class.getName());
    new JspAddin().initialize();
    XmlContext.registerSetupHook(new JspEditorAddin());
    new DTEManagerImpl().initialize();

    if (_params != null)
    {
      DTParamsManager.getDTParamsManager().setDTParamValuePairs(_params, project, page.toURI().toURL());
    }
    Node node = NodeFactory.findOrCreate(page.toURI().toURL());
    Context context = new Context(node);
    context.setProject(project);
    JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);
    xmlContext.registerGuiFactory(JspEditorAddin.getJspGuiFactory());
    XmlGuiEditor gui = (XmlGuiEditor)xmlContext.getGui(WebAppEditor.WEBAPP_LAYOUT_EDITOR, true);
    OViewDocument viewDocument = gui.getViewDocument();
    viewDocument.activate();
    viewDocument.rebuild();

    StringBuilder text = new StringBuilder();
    _collectText(viewDocument, text);
    return text.toString();
  }

  private List<String[]> _params;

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

  private static void _write(File file, String text) throws IOException
  {
    OutputStream out = new FileOutputStream(file);
    try
    {
      out.write(text.getBytes("UTF-8"));
    }
    finally
    {
      out.close();
    }
  }
}
