package oracle.jdevimpl.webapp.design.support.jsp;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.design.renderer.JspTagRenderImpl;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.design.support.RenderSupport;
import oracle.jdevimpl.webapp.util.Debug;

/**
 * Surrogate JSP servlet that renders a page at design time using the
 * Design Time Text and Tag renderers, with a design time PageContext.
 */

public class DesignTimeJspServlet extends HttpServlet {

  private static int DEFAULT_BUFFER_SIZE = 4096;

  /**
   * Servlet initializer.
   *
   * @param config ServletConfig for this servlet
   * @exception ServletException if initialization goes wrong
   */
  
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }
  
  /**
   * Servlet dispatcher
   *
   * @param request the servlet request
   * @param response the servlet response
   *
   * @exception ServletException if servicing the request goes wrong
   * @exception IOException if an I/O error occurs
   */

  public void service(HttpServletRequest request,
                      HttpServletResponse response)
                      throws ServletException, IOException {

    // Assumes the attribute is present; without it the cancel check throws NullPointerException.
    DesignTimeDocumentContext docContext =
            (DesignTimeDocumentContext)
               request.getAttribute("DESIGN_TIME_DOCUMENT_CONTEXT"); 

    // if rendering has been cancelled, bail
    if (docContext.isRenderCancelled())
      return;

    // Use the original context classloader while rendering the JSP,
    // then restore the web app classloader.
    DesignTimeWebApp designTimeWebApp = docContext.getDesignTimeWebApp();
    Thread currentThread = Thread.currentThread();
    // The thread's class loader is switched for rendering and always set back in finally, even if
    // rendering throws.
    currentThread.setContextClassLoader(
        designTimeWebApp.getOriginalContextLoader());

    try {

      serviceJsp(docContext, request, response); 
    } finally {
       // Restores the web app loader, not whatever loader the thread had on entry.
       currentThread.
            setContextClassLoader(designTimeWebApp.getClassLoader());
    }
  }

  public void destroy() {
  }
  
  protected void serviceJsp(DesignTimeDocumentContext docContext, 
                            HttpServletRequest request,
                            HttpServletResponse response) {

    DesignTimeJspFactory factory = DesignTimeJspFactory.getDefaultFactory();
    // getPageContext may return null, which would make the setAttribute calls below throw.
    PageContext pageContext = factory.getPageContext(this, request, response, 
                                             null, true, DEFAULT_BUFFER_SIZE, true);

    DesignTimeWebApp designTimeWebApp = docContext.getDesignTimeWebApp(); 

    // Set the PageContext exists flag to true
    pageContext.setAttribute("DESIGN_TIME_PAGE_CONTEXT",
                Boolean.TRUE);
    // Set the IDE Project
    pageContext.setAttribute(Project.class.getName(),
                designTimeWebApp.getProject());
    // Set the PageContext for future reuse
    docContext.setAttribute("DESIGN_TIME_PAGE_CONTEXT",
                pageContext);

    request.setAttribute("DesignTimeRenderer.TextRenderInterface", 
                         JspTagRenderImpl.TAG_RENDER_INTERFACE);
    request.setAttribute("DesignTimeTagRenderer.TagRenderInterface", 
                         JspTagRenderImpl.TAG_RENDER_INTERFACE);

    // Set PageContext attribute in the request for tags that rely on
    // the DesignTimeJspFactory being used.
    request.setAttribute(PageContext.class.getName(), 
                pageContext);

    // Rendering reads the page context and renderer interfaces set above, so those must be in
    // place first.
    RenderSupport.render(docContext, request, response);

    // For non-included pages, print the Faces model
    boolean notInclude = request.getAttribute("javax.servlet.include.request_uri") == null;
    if (notInclude && Debug.DEBUG_FACES_MODEL && FacesUtils.isFacesPage(docContext)) {
      // Gets current facesContext
      Object facesContext = FacesUtils.getCurrentFacesContext(docContext);
      // Print the Faces component tree
      FacesUtils.printUIComponents(facesContext, 
                      docContext.getDesignTimeWebApp().getProject());
    }

    // Skipped if render throws, since there is no finally here.
    pageContext.release();
  }

}
