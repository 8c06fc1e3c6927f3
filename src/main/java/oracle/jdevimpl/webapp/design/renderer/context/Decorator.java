package oracle.jdevimpl.webapp.design.renderer.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;

/**
 *  The abstract class used for implementing decorators.  A decorator will be called at rendertime
 *  if one is placed within a RenderContext.
 *  
 *  Third party code must implement a subclass to provide the code for
 *  deciding what happens before and after a RenderContext is rendered
 *  (through preDecorate and postDecorate respectively). 
 *  
 *  Consider a case where you'd want to write extremely verbose debug information... 
 *  One would wrap a lot of things with a decorator that writes some debug 
 *  information before and after (using something like rendermarkup for example)
 *  
 *  Simply extend this base class with the appropriate methods for rendering what you 
 *  need to... and after the decorator is added to a RenderContext, the decorator
 *  will have its methods called when that context is rendered.
 *
 */
public abstract class Decorator
{
    /**
     *  This method will be called prior to the context being rendered.
     *
     *  <p>
     *  This method can be overridden to render text, add tags, etc.
     * 
     *  <p>
     *  If this is not overridden, rendering continues as if nothing happened.
     *
     *  @param docContext       Doc context
     *  @param rc               The RenderContext wrapped by the decorator
     *  @param servletRequest   Servlet request
     *  @param servletResponse  Servlet response
     */
    public void preDecorate(DesignTimeDocumentContext docContext,
                            RenderContext rc,
                            HttpServletRequest servletRequest,
                            HttpServletResponse servletResponse)
    {
    }
    
    /**
     *  This method will be called after the context has been rendered.
     *
     *  <p>
     *  This method can be overridden to render text, add tags, etc.
     * 
     *  <p>
     *  If this is not overridden, rendering continues as if nothing happened.
     *
     *
     *  @param docContext       Doc context
     *  @param rc               The RenderContext wrapped by the decorator
     *  @param servletRequest   Servlet request
     *  @param servletResponse  Servlet response
     *  
     *  @see Decorator#preDecorate       
     */
    public void postDecorate(DesignTimeDocumentContext docContext,
                             RenderContext rc,
                             HttpServletRequest servletRequest,
                             HttpServletResponse servletResponse
    )
    {
    }
}
