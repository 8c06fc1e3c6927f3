package oracle.jdevimpl.webapp.design.renderer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.bali.xml.metadata.XmlKey;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.RendererRenderContext;
import oracle.jdevimpl.webapp.design.renderer.el.ValueAdapter;

import org.w3c.dom.Node;

/** 
 * Interface for handling rendering of custom tags in a JSP document.
 * 
 */
public interface TagRenderInterface extends TextRenderInterface
{
    /**
    * Determines if the specified node should be rendered with the
    * DesignTimeTagRenderer.
    */
    public boolean canRenderTag(DesignTimeDocumentContext docContext,
                                Node actionNode);

    /**
     *  Creates a RendererRenderContext for a custom action (i.e. a non-core
     *  JSP tag).
     * 
     *  @param docContext the doc context
     *  @param renderer the renderer to use when rendering to a non-visual representation
     *  @param customActionNode The action node to be rendered
     *  @return the new RendererRenderContext
     */
    public RendererRenderContext createTagRendererRenderContext(DesignTimeDocumentContext docContext, 
                                                                DesignTimeTagRenderer renderer, 
                                                                Node customActionNode);

    /**
     *   Creates a RenderContext for a child node within a root RendererRenderContext.
     *
     *   @param docContext the doc context
     *   @param renderer the renderer to use when rendering to a non-visual representation
     *   @param node the node to be rendered
     *   @param type the ContextType
     *   @param actionRenderer the DesignTimeTagRendererRenderer that is the parent of this context
     *   @param actionNode the DesignTimeTagRendererRenderer node that is the parent of this context
     *   @param actionLevel the DesignTimeTagRendererRenderer level that is the parent of this context
     *   @return the new RendererRenderContext
     */
    public RenderContext createAlternateTagRendererRenderContext(DesignTimeDocumentContext docContext, 
                                                                 DesignTimeRenderer renderer, 
                                                                 Node node, 
                                                                 RenderContext.ContextType type, 
                                                                 DesignTimeTagRenderer actionRenderer, 
                                                                 Node actionNode, 
                                                                 int actionLevel);

    /**
     *   Checks if customActionNode tag should be rendered as include.  If
     *   'true', {@link #createRenderTagAsIncludeRenderContext createRenderTagAsIncludeRenderContext} will
     *   be called with this node.
     *
     *   @param docContext the doc context
     *   @param customActionNode The action node to be rendered
     *   @return true if should be rendered as include else false
     */
    public boolean isRenderTagAsInclude(DesignTimeDocumentContext docContext, Node customActionNode);

    /**
      *   Creates a RenderContext for rendering customActionNode tag as an include.
      *
      *   @param docContext the doc context
      *   @param renderer the renderer to use when rendering the node
      *   @param customActionNode The action node to be rendered
      *   @return the new RenderContext
      */
     public RenderContext createRenderTagAsIncludeRenderContext(DesignTimeDocumentContext docContext, 
                                                                DesignTimeTagRenderer renderer, 
                                                                Node customActionNode);

    /**
     *   Given a RendererRenderContext containing a node and a node's
     *   children, create contexts as appropriate for the children and add
     *   them to the parent context.
     *
     *   @param docContext   Doc context
     *   @param context  The RendererRenderContext to be passed to a child
     *   @return true if contexts were created else false
     */
    public boolean createChildrenTagRenderContexts(DesignTimeDocumentContext docContext, RenderContext context);

    /**
     *  Initializes any context for the current context's node.
     *
     *  <p>
     *  This method should do any initialization required for the current context.
     *
     *  <p>
     *  A webapp implementation could do, for example, the following: 
     *  i)  instantiate a JSP Custom Action Tag for this node
     *  ii) create any runtime Beans required to initialize the tag   
     *                                                               
     *  Note: Attributes for these will be set by ({@link #setAttributeOnTag setAttributeOnTag}).
     *                                                               
     *  Note: The newly created object (i.e. in-this-case JSP Custom Action Tag)
     *        will be passed back to setAttributeOnTag and renderTag for use.    
     *                                                               
     *  @param docContext       Doc context
     *  @param context          The RendererRenderContext to be rendered
     *  @param servletRequest   Servlet request
     *  @param servletResponse  Servlet response
     *  @return                 The new tag object corresponding to the node (Should be 
     *                          local to the webapp classloader)
     */
    public Object initializeTag(DesignTimeDocumentContext docContext, 
                                RendererRenderContext context, 
                                HttpServletRequest servletRequest, 
                                HttpServletResponse servletResponse);

    /**
     *   Sets a tag instance with a node, attribute, and value.
     *                                                               
     *   Provides means of taking action on each attribute value  
     *   nested within the associated tag's attributes.            
     *                                                               
     *   For example, a typical scenario would be if tag takes     
     *   in a EL expression as for one of it's attributes, then    
     *   the developer has the choice to evaluate it here and then 
     *   set the resolved attribute value on the tag.             
     *                                                        
     *   Return true to allow the container to set the                 
     *   valueAdapter value (unevaluated) to the tag, if this method   
     *   sets the attribute value to the tag return false. 
     *                                                               
     *  @param docContext Doc context    
     *  @param context The RendererRenderContext to be rendered
     *  @param xmlKey The XML Key
     *  @param attributeName The name of the attribute   
     *  @param valueAdapter The attribute value           
     *  @param servletRequest Servlet request
     *  @param tag The new tag object to set the attribute on
     *  @return true to allow the context to then set the value to the
     *          tag, false if this method has already set the value.    
     */
    public boolean setAttributeOnTag(DesignTimeDocumentContext docContext, 
                                     RendererRenderContext context, 
                                     XmlKey xmlKey, 
                                     String attributeName, 
                                     ValueAdapter valueAdapter, 
                                     HttpServletRequest servletRequest, 
                                     Object tag); 

    /**
     *  Renders current tag rendercontext's node.
     *
     *  @param docContext       Doc context
     *  @param context          The RendererRenderContext to be rendered
     *  @param servletRequest   Servlet request
     *  @param servletResponse  Servlet response
     *  @param tag              The tag to use for rendering
     *  @return                 The result of the render, {@link RenderContext.RenderResult RenderResult}.
     */
    public RenderContext.RenderResult renderTag(DesignTimeDocumentContext docContext, 
                                                RendererRenderContext context, 
                                                HttpServletRequest servletRequest, 
                                                HttpServletResponse servletResponse, 
                                                Object tag);

    /**
     *  Releases associated rendercontext's node.    
     *  <p> 
     *  This is called after the render.  Tags should be released after a render.
     * 
     *  @param docContext       Doc context
     *  @param context          The RendererRenderContext to be rendered
     *  @param servletRequest   Servlet request
     *  @param servletResponse  Servlet response
     *  @param tag              The tag that should be released
     */
    public void releaseTag(DesignTimeDocumentContext docContext, 
                           RendererRenderContext context, 
                           HttpServletRequest servletRequest, 
                           HttpServletResponse servletResponse, 
                           Object tag);
}
