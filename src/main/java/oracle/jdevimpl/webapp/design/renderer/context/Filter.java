package oracle.jdevimpl.webapp.design.renderer.context;

import javax.servlet.http.HttpServletRequest;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;

/**
 *  The interface used for implementing renderContext filters.  The filter 
 *  will be called at rendertime when child render contexts are created.
 *  
 *  Third party code must implement this interface to provide the code for deciding
 *  whether or not to modify the context passed in to the method. 
 *
 */
public interface Filter 
{

    /**
     * Called when child render contexts are created.  In filterContext the custom developer 
     * can choose to treat tags differently (to produce a different non-visual view
     * than would otherwise have been produced by default) by creating a new rendercontext.
     * 
     *
     * @param context           Doc context
     * @param ctx               RenderContext corresponding to the node
     * @param servletRequest    Servlet request
     * @return RenderContext    the filtered RenderContext
     * 
     */    
    public RenderContext filterContext(DesignTimeDocumentContext context, RenderContext ctx, HttpServletRequest servletRequest);
}
