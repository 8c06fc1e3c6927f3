package oracle.jdevimpl.webapp.design.renderer.context;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;

/**
 *  Sub-type of {@link oracle.jdevimpl.webapp.design.renderer.context.RenderContext RenderContext} responsible for
 *  rendering the current context's node as an include.
 *
 */
public final class IncludeFileRenderContext extends RenderContext
{
    /**
     * All three fields are fixed at construction; the short constructor always flushes and never
     * requests the special writer.
     */
    private final String  includeFileUrl;
    private final boolean flush;
    private final boolean nullWriter;

    /**
     * Constructor for IncludeFileRenderContext.
     * 
     * @param dtr renderer.
     * @param jspNode node to be rendered.
     * @param includeFileUrl file URL to be rendered.
     */
    public IncludeFileRenderContext(DesignTimeRenderer dtr, Node jspNode, String includeFileUrl)
    {
        super(dtr,jspNode);
        this.includeFileUrl = includeFileUrl;
        this.flush          = true;
        this.nullWriter     = false;
    }
    
    /**
     * Constructor for IncludeFileRenderContext.
     * 
     * @param dtr renderer.
     * @param jspNode node to be rendered.
     * @param includeFileUrl file URL to be rendered.
     * @param flush If true, flush page writer.
     * @param nullWriter If true, pass a special writer.
     */
    public IncludeFileRenderContext(DesignTimeRenderer dtr, Node jspNode, String includeFileUrl, boolean flush, boolean nullWriter)
    {
        super(dtr,jspNode);
        this.includeFileUrl = includeFileUrl;
        this.flush          = flush;
        this.nullWriter     = nullWriter;
    }
    
    /**
     * Method for rendering a given node.
     * 
     * @param context current context
     * @param servletRequest  servletRequest
     * @param servletResponse servletResponse
     */
    protected RenderResult renderImpl(DesignTimeDocumentContext context, HttpServletRequest servletRequest, HttpServletResponse servletResponse)
    {
        if (includeFileUrl != null)
        {
            if (this.nullWriter)
            {
                // The request attribute is set only for the duration of the include and is removed
                // in the finally block, so later includes on the same request do not inherit it.
                servletRequest.setAttribute("SET_NULL_WRITER","true"); 
            }
            try {
                // Include the appropriate resource
                PageContext pageContext = (PageContext) context.getAttribute("DESIGN_TIME_PAGE_CONTEXT");
                pageContext.include(includeFileUrl, this.flush);
            } catch (ServletException e) {
                // Include failures are logged against this node and rendering continues, so one
                // broken include does not stop the rest of the page.
                context.logMessage(jspNode,DesignTimeMessagesArb.format(17,XmlDomUtils.getQualifiedName(jspNode),DesignTimeRenderer.getExecutedURI(servletRequest)), e);
            } catch (IOException e) {
                context.logMessage(jspNode,DesignTimeMessagesArb.format(17,XmlDomUtils.getQualifiedName(jspNode),DesignTimeRenderer.getExecutedURI(servletRequest)), e);
            }
            finally
            {
                if (this.nullWriter)
                {
                    servletRequest.removeAttribute("SET_NULL_WRITER");
                }
            }
        }
        // A null URL renders nothing but still returns CONTINUE.
        return (RenderResult.CONTINUE);
    }
    
    /**
     * toString debug method.
     */
    protected String toString(DesignTimeDocumentContext context, HttpServletRequest servletRequest)
    {
        return( "IncludeFileRenderContext " + "includeFileUrl: " + includeFileUrl );
    }
}
