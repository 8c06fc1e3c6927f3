/*
 * Checks how the design-time engine renders JSP pages and what the view holds afterwards. Most
 * tests pass a body to _render, which writes page.jsp into a project, opens it and returns the
 * view text. A test that needs particular files sets _project first; otherwise _render creates the
 * default project with t.tld and part.txt. JUnit creates a new instance for each test, so _project
 * and _editor start null each time. Some tests then read the view's model or design-time issues on
 * the event thread; two tests check DesignTimeConnection and the wrapper classes directly, without
 * opening a page.
 */
package oracle.jdevimpl.webapp.design;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.faces.convert.NumberConverter;
import javax.faces.validator.LengthValidator;
import javax.ide.util.MetaClass;
import javax.servlet.ServletRequest;

import oracle.bali.xml.model.XmlView;
import oracle.ide.model.Project;
import oracle.jdeveloper.webapp.design.DTEManager;
import oracle.jdeveloper.webapp.design.ELContextObjectProvider;
import oracle.jdevimpl.webapp.design.support.wrappers.ConverterWrapper;
import oracle.jdevimpl.webapp.design.support.wrappers.ValidatorWrapper;
import oracle.jdevimpl.webapp.design.support.wrappers.WrapperUtils;
import oracle.jdevimpl.webapp.design.support.wrappers.WrapperUtilsManager;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.jsp.dtparams.DTParamsManager;
import oracle.jdevimpl.webapp.jsp.taglibraries.WebProjects;

import org.junit.After;
import org.junit.Test;

import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;

/**
 * A JSP page opened from the start runs in the design-time engine: its custom tag (from a TLD of
 * the project, with an EL attribute) and its jsp:include execute, and their output is laid out in
 * the view document between the page's own text. Add-ins extend the engine through DTEManager;
 * the design-time request parameters a page is given reach its request; Struts tags of a project
 * without a struts-config show as icons.
 */
public class JspPageRenderTest
{
  /**
   * Puts "who" into the request of every page the design-time engine runs.
   */
  public static class WhoProvider implements ELContextObjectProvider
  {
    public void updateELContextObjects(ServletRequest servletRequest, ClassLoader webAppClassLoader)
    {
      // ${who} reads this attribute, so the page shows "Hello, provider".
      servletRequest.setAttribute("who", "provider");
    }
  }

  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    // Null when a test never opens a page, as in the content-length and wrapper tests.
    if (_editor != null)
      PageFixture.close(_editor);
  }

  @Test
  public void objectsOfARegisteredELContextObjectProviderReachThePage() throws Exception
  {
    // The project is created before registration, and _render reuses it because _project is
    // already set.
    _project = _project();
    DTEManager.getInstance().registerELContextObjectProvider(
      new MetaClass<ELContextObjectProvider>(getClass().getClassLoader(), WhoProvider.class.getName()));
    assertEquals("Hello, provider", _render("<t:hello name=\"${who}\"/>"));
  }

  @Test
  public void strutsTagsShowAsIconsWithoutAStrutsConfig() throws Exception
  {
    String text = _render("X<%@ taglib prefix=\"html\" uri=\"http://struts.apache.org/tags-html\"%>" +
                          "<html:text property=\"name\"/>Y");
    // The html:text tag renders as its icon label "text" followed by a no-break space.
    assertEquals("Xtext\u00a0Y", text);
  }

  @Test
  public void designTimeRequestParametersOfThePageReachItsRequest() throws Exception
  {
    _project = _project();
    // Parameters are keyed by project and page URL. They are set before _render writes page.jsp,
    // so the page's request carries param.who from its first render.
    DTParamsManager.getDTParamsManager().setDTParamValuePairs(
      Collections.singletonList(new String[] { "who", "dt param" }), _project,
      DesignTimeFixture.file(_project, "page.jsp").toURI().toURL());
    assertEquals("Hello, dt param", _render("<t:hello name=\"${param.who}\"/>"));
  }

  @Test
  public void textWithAnAtSignShows() throws Exception
  {
    // An "@" inside text must not disturb the tag that follows it; the paragraph and the tag's
    // output run together.
    assertEquals("Write to me@example.com todayHello, x", _render("<p>Write to me@example.com today</p><t:hello name=\"x\"/>"));
  }

  @Test
  public void aTagInACForEachTakesEachItem() throws Exception
  {
    // The comma-separated items give two iterations, with i set to "a" and then "b".
    assertEquals("Hello, aHello, b", _renderWithJstl("<c:forEach items=\"a,b\" var=\"i\"><t:hello name=\"${i}\"/></c:forEach>"));
  }

  @Test
  public void aCForEachAroundTableRowsRendersARowForEachItemAndStaysInTheTable() throws Exception
  {
    String rows = "<table><c:forEach items=\"a,b\" var=\"i\"><tr><td><c:out value=\"${i}\"></c:out></td></tr>" +
                  "</c:forEach></table>";
    assertEquals("ab", _renderWithJstl(rows));
    // The view shows a row for each item, while the source text still holds the forEach inside the
    // table, unchanged.
    assertEquals(true, PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        return _editor.getEditor().getXmlViewContext().getXmlView().getBaseModel().getText();
      }
    }).contains(rows));
  }

  @Test
  public void theBodyOfACIfOnAParameterTheRequestLacksShows() throws Exception
  {
    // param.q is absent, so the test is false, yet the design view still shows the body.
    assertEquals("Shown", _renderWithJstl("<c:if test=\"${not empty param.q}\"><p>Shown</p></c:if>"));
  }

  @Test
  public void aCForEachEndingBeforeItsBeginShowsItsBodyWithNoError() throws Exception
  {
    // A missing param.n makes end fall before begin, yet the body shows once. The empty issue list
    // ("[]") confirms the engine reported no error.
    assertEquals("Item", _renderWithJstl("<c:forEach begin=\"1\" end=\"${param.n}\"><p>Item</p></c:forEach>"));
    assertEquals("[]", PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        return ((LayoutXmlView)_editor.getEditor().getViewDocument().getContext().getXmlView())
          .getDesignTimeIssues().toString();
      }
    }));
  }

  @Test
  public void theTagclassOfAJsp11TagLibraryNamesTheTagsHandler() throws Exception
  {
    DesignTimeFixture.tld();
    // A JSP 1.1 TLD uses tagclass, tlibversion and jspversion rather than the later element names.
    _project = DesignTimeFixture.project("WEB-INF/t.tld",
      "<taglib><tlibversion>1.0</tlibversion><jspversion>1.1</jspversion><shortname>t</shortname>" +
      "<uri>http://example.com/t</uri><tag><name>hello</name><tagclass>" +
      DesignTimeFixture.HelloTag.class.getName() + "</tagclass><attribute><name>name</name>" +
      "<rtexprvalue>true</rtexprvalue></attribute></tag></taglib>");
    assertEquals("Hello, 1.1", _render("<t:hello name=\"1.1\"/>"));
  }

  @Test
  public void includesInAnIncludedPageResolveAgainstThatPage() throws Exception
  {
    _project = DesignTimeFixture.project("WEB-INF/t.tld", DesignTimeFixture.tld(),
      "in/a.jsp", "A<jsp:include page=\"b.txt\"/><%@ include file=\"c.jspf\"%>",
      "in/b.txt", "B", "in/c.jspf", "C");
    // b.txt and c.jspf are named relative to in/a.jsp and resolve in in/, giving "A", "B" and "C"
    // in order.
    assertEquals("ABC", _render("<jsp:include page=\"in/a.jsp\"/>"));
  }

  @Test
  public void aBeanDeclaredByTypeIsFoundInItsScopeAndTakesProperties() throws Exception
  {
    _project = DesignTimeFixture.project("WEB-INF/t.tld", DesignTimeFixture.tld(), "in.jsp",
      "<%@ taglib prefix=\"t\" uri=\"http://example.com/t\"%>" +
      "<jsp:useBean id=\"th\" type=\"java.lang.Thread\" scope=\"request\"/>" +
      "<jsp:setProperty name=\"th\" property=\"name\" value=\"Eve\"/><t:hello name=\"${th.name}\"/>");
    // The outer page creates the Thread bean in request scope. The included page finds it by type
    // alone, and setProperty calls setName, so ${th.name} gives "Eve".
    assertEquals("Hello, Eve", _render("<jsp:useBean id=\"th\" class=\"java.lang.Thread\" scope=\"request\"/>" +
                                       "<jsp:include page=\"in.jsp\"/>"));
  }

  @Test
  public void aParagraphKeepsItsTextWhenAnElementIsRemovedFromIt() throws Exception
  {
    assertEquals("Greeting: X", _render("<p>Greeting: <b>X</b></p>"));
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call() throws Exception
      {
        XmlView view = _editor.getEditor().getXmlViewContext().getXmlView();
        Node b = view.getDocument().getElementsByTagName("b").item(0);
        // The removal is wrapped in a transaction so the view renders again; only the text outside
        // the b element remains.
        view.startTransaction("remove b");
        b.getParentNode().removeChild(b);
        view.commitTransaction();
        return null;
      }
    });
    assertEquals("Greeting: ", DesignTimeFixture.awaitText(_editor, "Greeting: "));
  }

  /** The content length of a served text file counts the bytes its stream gives, not its chars. */
  @Test
  public void theContentLengthOfAServedTextFileIsItsByteCount() throws Exception
  {
    _project = _project();
    File file = DesignTimeFixture.file(_project, "notes.xml");
    // The non-ASCII characters make the byte count differ from the char count under a multi-byte
    // encoding such as UTF-8.
    DesignTimeFixture.write(file, "<a>Gr\u00fc\u00dfe</a>");
    DesignTimeConnection connection = new DesignTimeConnection(file.toURI().toURL());
    assertEquals(connection.getInputStream().readAllBytes().length, connection.getContentLength());
  }

  /** A property the wrapped validator or converter has no bean property for is kept by the wrapper. */
  @Test
  public void aWrapperKeepsAPropertyItsWrappedObjectLacks() throws Exception
  {
    final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    // Installs the utils for the context class loader; the finally block resets it to null so
    // later tests do not inherit it.
    WrapperUtilsManager.setWrapperUtils(loader, new WrapperUtils()
    {
      public Object instantiateWrappedClass(Class wrapperClass)
      {
        // Validator wrappers get a LengthValidator and other wrappers a NumberConverter. Neither
        // has a label bean property, so the wrapper must keep "label" itself.
        return ValidatorWrapper.class.isAssignableFrom(wrapperClass) ? new LengthValidator() : new NumberConverter();
      }

      public Object instantiateWrappedClass(Class wrapperClass, Class oldBaseClass, Object oldobject)
      {
        return instantiateWrappedClass(wrapperClass);
      }

      public void logMethodProblem(Object object, String methodName, Throwable t)
      {
      }
    });
    try
    {
      // The instance initializer sets label during construction; toString reads it back.
      ValidatorWrapper validator = new ValidatorWrapper()
      {
        { setProperty("label", "Name"); }
        public String toString() { return (String)getProperty("label"); }
      };
      ConverterWrapper converter = new ConverterWrapper()
      {
        { setProperty("label", "Age"); }
        public String toString() { return (String)getProperty("label"); }
      };
      assertEquals("Name", validator.toString());
      assertEquals("Age", converter.toString());
    }
    finally
    {
      WrapperUtilsManager.setWrapperUtils(loader, null);
    }
  }

  /**
   * Set either by a test before it calls _render or by _render itself.
   */
  private Project _project;

  /**
   * The default project: the hello TLD and a text file holding "INCLUDED".
   */
  private static Project _project() throws IOException
  {
    return DesignTimeFixture.project("WEB-INF/t.tld", DesignTimeFixture.tld(),
                                     "part.txt", "INCLUDED");
  }

  /** Renders the body in a project with the JSTL library, the core tags bound to prefix c. */
  private String _renderWithJstl(String body) throws Exception
  {
    _project = _project();
    // The JSTL library must be on the project before the page is written and opened.
    WebProjects.addLibrary(_project, "JSTL", WebProjects.JSTL);
    return _render("<%@ taglib uri=\"http://java.sun.com/jsp/jstl/core\" prefix=\"c\"%>" + body);
  }

  /**
   * Writes a page with the body into the project (a new one unless made already), opens it as
   * the start does and returns the text of its view.
   */
  private String _render(String body) throws Exception
  {
    // Keeps a project the test has already built, so its files and settings apply to this page.
    if (_project == null)
      _project = _project();
    File page = DesignTimeFixture.file(_project, "page.jsp");
    // The t taglib directive always comes first, so a body can use t:hello without declaring it.
    DesignTimeFixture.write(page, "<%@ taglib prefix=\"t\" uri=\"http://example.com/t\"%><html><body>" +
                                  body + "</body></html>");
    _editor = DesignTimeFixture.open(page);
    return DesignTimeFixture.viewText(_editor);
  }
}
