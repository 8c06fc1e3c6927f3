package oracle.jdevimpl.webapp.design.renderer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

/** 
 * Interface for rendering text (Text and XMLText/CDATA nodes) in a JSP document.
 *
 */
public interface TextRenderInterface
{
    /**
     *  Renders template text.  
     * 
     *  @param context          Doc context
     *  @param renderContext    The RenderContext to be rendered
     *  @param servletRequest   Servlet request
     *  @param servletResponse  Servlet response
     *  @param removeProlog     Indicates if whitespace to be stripped
     */
    void renderTemplateText(DesignTimeDocumentContext context,
                            RenderContext renderContext,
                            HttpServletRequest servletRequest,
                            HttpServletResponse servletResponse,
                            boolean removeProlog);

    /**
     *  Renders general text.  This could be text from an arbitrary DOM tree or 
     *  comment text from a DisplayableGapNode.
     * 
     *  @param docContext       Doc context
     *  @param renderContext    The RenderContext to be rendered
     *  @param servletRequest   Servlet request
     *  @param servletResponse  Servlet response
     *  @param text             The text to be rendered         
     */
    void renderMarkup(DesignTimeDocumentContext docContext,
                      RenderContext renderContext,
                      HttpServletRequest servletRequest,
                      HttpServletResponse servletResponse,
                      String text);

    /**
     *  Renders view markup for the specified node.
     * 
     *  @param docContext Doc context
     *  @param renderContext The RenderContext to be rendered
     *  @param servletRequest Servlet request
     *  @param servletResponse Servlet response
     *  @param markup the markup
     */
    void renderMarker(DesignTimeDocumentContext docContext,
                      RenderContext renderContext,
                      HttpServletRequest servletRequest,
                      HttpServletResponse servletResponse,
                      String markup);

    /**
     *  Renders a complete EL expression.
     * 
     *  @param docContext       Doc context
     *  @param renderContext    The RenderContext to be rendered
     *  @param servletRequest   Servlet request
     *  @param servletResponse  Servlet response
     *  @param elExpression     The EL expression to render         
     */
    void renderELExpression(DesignTimeDocumentContext docContext,
                            RenderContext renderContext,
                            HttpServletRequest servletRequest,
                            HttpServletResponse servletResponse,
                            String elExpression);    


    /** 
     *  Flush the text
     * 
     *  @param context          Doc context
     *  @param renderContext    The RenderContext to be rendered
     *  @param servletRequest   Servlet request
     *  @param servletResponse  Servlet response
     */
    public void flushText(DesignTimeDocumentContext context, 
                          RenderContext renderContext, 
                          HttpServletRequest servletRequest, 
                          HttpServletResponse servletResponse);

}
