/*
 * Renders a node by asking a RenderAsIncludeProvider for a URL and including that resource through
 * the page context stored under "DESIGN_TIME_PAGE_CONTEXT" in the document context. renderImpl
 * gets the URL from getProviderUrl, turns it into a context-relative path and includes it only
 * when the request yields a dispatcher for that path. Servlet and I/O failures are logged against
 * the node, and rendering continues in every case.
 */
package oracle.jdevimpl.webapp.design.renderer.context;

import java.io.IOException;
import java.net.URL;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import oracle.jdeveloper.webapp.design.RenderAsIncludeProvider;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.support.jsp.DesignTimePageContext;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;

/**
 *
 * Sub-type of <code>RendererRenderContext</code> responsible for rendering a node using 
 * a RenderAsIncludeProvider.
 *
 */
public final class RenderAsIncludeProviderRenderContext extends RendererRenderContext
{
  /**
   * Supplies the include URL for this context's node; set once in the constructor.
   */
  protected final RenderAsIncludeProvider includeProvider;
  
  public RenderAsIncludeProviderRenderContext(DesignTimeRenderer dtr, Node jspNode, RenderAsIncludeProvider includeProvider)
  {
     super(dtr, jspNode);
     this.includeProvider = includeProvider;
  }

  protected RenderResult renderImpl(DesignTimeDocumentContext context, HttpServletRequest servletRequest, HttpServletResponse servletResponse)
  {
    try {
        // Any ServletException or IOException from here through the include is caught below, so
        // the rest of the page is still rendered.
        String includeUrl = getProviderUrl(context,servletRequest);

        // getRequestDispatcher requires app-relative paths
        String resourcePath = DesignTimePageContext.getContextRelativePath(servletRequest,includeUrl);
        RequestDispatcher rd = servletRequest.getRequestDispatcher(resourcePath);
        // if the resource doesn't exist, ignore it
        if(rd != null) {
            ((PageContext)context.getAttribute("DESIGN_TIME_PAGE_CONTEXT")).include(resourcePath);
        }
    } catch (ServletException e) {
        context.logMessage(jspNode,DesignTimeMessagesArb.format(17,XmlDomUtils.getQualifiedName(jspNode),DesignTimeRenderer.getExecutedURI(servletRequest)),e);
    } catch (IOException e) {
        context.logMessage(jspNode,DesignTimeMessagesArb.format(17,XmlDomUtils.getQualifiedName(jspNode),DesignTimeRenderer.getExecutedURI(servletRequest)),e);
    }
    // CONTINUE is returned even after a logged failure, so a failed include only leaves this
    // node's output empty.
    return RenderResult.CONTINUE;
  }
  
  private String getProviderUrl(DesignTimeDocumentContext context, HttpServletRequest request)
  {
    URL url = includeProvider.getIncludeUrl(request,context.getXmlContext(),jspNode,context.getDesignTimeWebApp().getClassLoader());
    // Prefixes "/" to the URL's external form, so an external form of "x.jsp" becomes "/x.jsp".
    return "/"+url.toExternalForm();
  }
  
  protected String toString(DesignTimeDocumentContext context, HttpServletRequest servletRequest)
  {
    // Names the provider's runtime class, for debug output.
    return( "RenderAsIncludeProviderRenderContext " + "includeProvider: " + includeProvider.getClass().getName() );
  }
    
}
