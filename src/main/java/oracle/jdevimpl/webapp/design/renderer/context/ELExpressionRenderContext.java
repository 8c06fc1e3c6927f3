package oracle.jdevimpl.webapp.design.renderer.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Sub-type of {@link RenderContext} responsible for rendering an EL Expression.
 *
 */
public class ELExpressionRenderContext extends RenderContext
{
    /**
     * Creates a new ELExpressionRenderContext with a renderer and node.
     *
     * @param dtr the renderer to use when rendering to a non-visual representation.
     * @param jspNode the node to be rendered.
     */
    public ELExpressionRenderContext(DesignTimeRenderer dtr, Node jspNode)
    {
        super(dtr, jspNode);
    }

    /**
     * Method for rendering a EL Expression.
     *
     * @param docContext the current doc context.
     * @param servletRequest the current servletRequest
     * @param servletResponse the current servletResponse
     * @return whether or not rendering should continue
     */
    protected RenderResult renderImpl(DesignTimeDocumentContext docContext, HttpServletRequest servletRequest, HttpServletResponse servletResponse)
    {

        // Only the first child of the expression node is read, and it is cast to Text, so any
        // other node type in that position fails the cast. A node with no children yields null and
        // falls through to the empty-expression case below.
        Text elem =
            (Text)DomUtils.getChildAtIndex(docContext.getXmlView().getTreeTraversal(), 
                                           this.jspNode, 0);

        String el = (elem != null ? elem.getData() : "");

        // The node holds the bare expression body, so the delimiters are added back before
        // rendering; a body of a.b becomes ${a.b}, and an empty node becomes ${}.
        el = "${" + el + "}";
        dtr.renderELExpression(docContext, this, servletRequest, 
                               servletResponse, el);
        return RenderContext.RenderResult.CONTINUE;
    }

    /**
     * Utility to generate a tag to hold the EL expression.
     */
    static public String generateELExpressionTag(DesignTimeDocumentContext docContext, 
                                                 RenderContext renderContext, 
                                                 String elExpression)
    {
        // The expression is wrapped in italics as the visible text of the generated tag; tooltip
        // and label are passed as empty strings.
        String textChunk = "<i>" + elExpression + "</i>"; 

        Node node = renderContext.getNode();
        DesignTimeRenderer dtr = renderContext.getRenderer();

        String sourceNodeIconImgSrc = dtr.getNodeIcon(docContext, node);
        String toolTipText = "";
        String labelText = "";
        return DesignTimeUtil.generateTag(node, sourceNodeIconImgSrc, 
                                          textChunk, toolTipText, labelText);
    }
}
