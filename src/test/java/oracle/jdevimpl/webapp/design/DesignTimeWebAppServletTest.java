/*
 * Builds a temporary project whose web.xml declares GreetingServlet and, in the first test,
 * GreetedFilter. It enables them by name in the project's JSP settings and registers the classes
 * with the design-time class loader. It then opens a JSP page that includes "pages/hello.greet"
 * and compares the page's rendered view text. The expected strings show which request attributes,
 * include path and init parameter reached the servlet under each mapping.
 */
package oracle.jdevimpl.webapp.design;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.support.jsp.DesignTimeJspFactory;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.jsp.JspVeProjectSettings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A servlet and a filter declared in a project's web.xml and enabled in its settings run in the
 * design-time web application: a JSP page opened from the start includes the servlet's path, and
 * what the servlet writes through the design-time page context shows in the page's view.
 */
public class DesignTimeWebAppServletTest
{
  /**
   * Writes through the page context's JspWriter (a small buffer, so it flushes several times),
   * like a JSP page does.
   */
  public static class GreetingServlet extends HttpServlet
  {
    protected void service(HttpServletRequest request, HttpServletResponse response)
      throws IOException
    {
      JspFactory factory = DesignTimeJspFactory.getDefaultFactory();
      // The arguments ask for a session, an 8-byte buffer and autoflush, so the longer greeting is
      // flushed in several pieces on its way into the page.
      PageContext pageContext = factory.getPageContext(this, request, response, null, true, 8, true);
      JspWriter out = pageContext.getOut();
      // "greeted" comes from the filter, the include servlet path from the including request, and
      // "greeting" from the servlet's init-param.
      out.print("Hello " + request.getAttribute("greeted") + " from " +
                request.getAttribute("javax.servlet.include.servlet_path") + " (" + getInitParameter("greeting") + ")");
      factory.releasePageContext(pageContext);
    }
  }

  public static class GreetedFilter implements Filter
  {
    public void init(FilterConfig filterConfig)
    {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
    {
      // The attribute is set before the chain continues; the expected "world" shows it reached the
      // included servlet.
      request.setAttribute("greeted", "world");
      chain.doFilter(request, response);
    }

    public void destroy()
    {
    }
  }

  @Test
  public void servletAndFilterOfWebXmlRenderIntoTheIncludingPage() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "WEB-INF/web.xml",
      "<?xml version=\"1.0\"?>\n" +
      "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">\n" +
      "  <filter><filter-name>greeted</filter-name>\n" +
      "    <filter-class>" + GreetedFilter.class.getName() + "</filter-class></filter>\n" +
      "  <filter-mapping><filter-name>greeted</filter-name><url-pattern>/*</url-pattern></filter-mapping>\n" +
      "  <servlet><servlet-name>greeting</servlet-name>\n" +
      "    <servlet-class>" + GreetingServlet.class.getName() + "</servlet-class>\n" +
      "    <init-param><param-name>greeting</param-name><param-value>hi</param-value></init-param>\n" +
      "  </servlet>\n" +
      "  <servlet-mapping><servlet-name>greeting</servlet-name><url-pattern>*.greet</url-pattern></servlet-mapping>\n" +
      "</web-app>\n",
      "page.jsp", "<html><body>X<jsp:include page=\"pages/hello.greet\"/>Y</body></html>");
    JspVeProjectSettings settings = JspVeProjectSettings.getInstance(project);
    // These names must match the servlet-name and filter-name declared in web.xml above.
    settings.addServlet("greeting");
    settings.addFilter("greeted");
    // Both classes come from the test tree, so they are registered for the design-time web
    // application to load.
    DesignTimeWebAppClassLoader.registerClassToLoad(GreetingServlet.class.getName());
    DesignTimeWebAppClassLoader.registerClassToLoad(GreetedFilter.class.getName());

    AbstractWebAppEditor editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    try
    {
      // "X", then the servlet's "Hello world from /pages/hello.greet (hi)", then "Y", all in
      // document order.
      assertEquals("XHello world from /pages/hello.greet (hi)Y", DesignTimeFixture.viewText(editor));
    }
    finally
    {
      // The editor is closed even when the assertion fails.
      PageFixture.close(editor);
    }
  }

  /** A servlet mapped to "/" is the default one: it serves what no other mapping takes. */
  @Test
  public void servletMappedToSlashServesWhatNoOtherMappingTakes() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "WEB-INF/web.xml",
      "<?xml version=\"1.0\"?>\n" +
      "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">\n" +
      "  <servlet><servlet-name>greeting</servlet-name>\n" +
      "    <servlet-class>" + GreetingServlet.class.getName() + "</servlet-class></servlet>\n" +
      "  <servlet-mapping><servlet-name>greeting</servlet-name><url-pattern>/</url-pattern></servlet-mapping>\n" +
      "</web-app>\n",
      "page.jsp", "<html><body>X<jsp:include page=\"pages/hello.greet\"/>Y</body></html>");
    // Only the servlet is enabled here: no filter and no init-param.
    JspVeProjectSettings.getInstance(project).addServlet("greeting");
    DesignTimeWebAppClassLoader.registerClassToLoad(GreetingServlet.class.getName());

    AbstractWebAppEditor editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    try
    {
      // With no filter and no init-param both show as "null", and the include servlet path is
      // empty under the "/" mapping, which leaves two spaces after "from".
      assertEquals("XHello null from  (null)Y", DesignTimeFixture.viewText(editor));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }
}
