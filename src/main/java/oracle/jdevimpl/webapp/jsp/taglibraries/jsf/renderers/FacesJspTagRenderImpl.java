/*
 * Renders JSP tags through Faces at design time. canRenderTag refuses when the JSF core or HTML
 * tag library is missing from the project or not set to run in the editor, and caches that answer
 * as a configuration attribute of the document context. The render methods write straight to the
 * Faces response writer when one exists and otherwise defer to the inherited JSP rendering. The
 * before and after fragments are escaped inside a verbatim tag that asks for escaping.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.renderers;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdeveloper.jsp.libraries.JspLibrary;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.renderer.JspTagRenderImpl;
import oracle.jdevimpl.webapp.design.renderer.TagRenderInterface;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.design.renderer.utils.RenderUtils;
import oracle.jdevimpl.webapp.jsp.libraries.JspLibraryProjectUtils;

import org.w3c.dom.Node;

public class FacesJspTagRenderImpl extends JspTagRenderImpl
{
    /**
     * Shared instance: the class has no instance fields, and per-document state lives in the
     * document context.
     */
    public static final TagRenderInterface INSTANCE = new FacesJspTagRenderImpl();

    @Override
    public boolean canRenderTag(DesignTimeDocumentContext docContext,
                                Node sourceNode)
    {
        Boolean isFacesDisabled =
            (Boolean)docContext.getConfigurationAttribute(IS_FACES_DISABLED);
        // The library check runs once per document context; later calls read the cached Boolean.
        if (isFacesDisabled == null)
        {
            JspLibrary lib =
                JspLibraryProjectUtils.findLibraryFromURI("http://java.sun.com/jsf/core",
                                                          docContext.getProject());
            // The core library is checked first, and the HTML library only when core is present
            // and runs in the editor, so Faces is disabled if either check fails.
            isFacesDisabled = (lib == null) || (!lib.getRunInEditor());
            if (!isFacesDisabled)
            {
                lib =
                    JspLibraryProjectUtils.findLibraryFromURI("http://java.sun.com/jsf/html",
                                                              docContext.getProject());
                isFacesDisabled = (lib == null) || (!lib.getRunInEditor());
            }
            // Both true and false are stored, so neither answer repeats the project library
            // lookups.
            docContext.setConfigurationAttribute(IS_FACES_DISABLED,
                                                 isFacesDisabled);
        }

        if (isFacesDisabled)
        {
            return (false);
        }
        return (super.canRenderTag(docContext, sourceNode));
    }

    @Override
    public void renderTemplateText(DesignTimeDocumentContext docContext,
                                   RenderContext renderContext,
                                   HttpServletRequest servletRequest,
                                   HttpServletResponse servletResponse,
                                   boolean begin)
    {
        // Errors while writing are swallowed here and in the other render and flush methods; none
        // of them throws to its caller.
        try
        {
            Writer writer = FacesUtils.getResponseWriter(docContext);
            // With a Faces response writer present, the template text fragment goes to it
            // directly, white space included.
            if (writer != null)
            {
                writer.write(getTemplateTextFragment(docContext,
                                                     renderContext,
                                                     begin));
            } else if (!_isWhitespaceInComponentBody(docContext, renderContext.getNode()))
            {
                // Without a writer, white space directly inside a UI component's tag is dropped,
                // and all other text takes the inherited JSP path.
                super.renderTemplateText(docContext, renderContext,
                                         servletRequest, servletResponse,
                                         begin);
            }
        } catch (Throwable t)
        {
        }
    }

    @Override
    public void renderMarkup(DesignTimeDocumentContext docContext,
                             RenderContext renderContext,
                             HttpServletRequest servletRequest,
                             HttpServletResponse servletResponse,
                             String dtMarkup)
    {
        try
        {
            Writer writer =
                FacesUtils.getResponseWriter(docContext);
            if (writer != null)
            {
                writer.write(dtMarkup);
            } else
            {
                super.renderMarkup(docContext, renderContext, servletRequest,
                                   servletResponse, dtMarkup);
            }
        } catch (Throwable t)
        {
        }
    }

    @Override
    public void renderMarker(DesignTimeDocumentContext docContext,
                             RenderContext renderContext,
                             HttpServletRequest servletRequest,
                             HttpServletResponse servletResponse,
                             String marker)
    {
        try
        {
            Writer writer =
                FacesUtils.getResponseWriter(docContext);
            if (writer != null)
            {
                writer.write(marker);
            } else
            {
                super.renderMarker(docContext, renderContext, servletRequest,
                                   servletResponse, marker);
            }
        } catch (Throwable t)
        {
        }
    }

    @Override
    public void flushText(DesignTimeDocumentContext docContext,
                          RenderContext renderContext,
                          HttpServletRequest servletRequest,
                          HttpServletResponse servletResponse)
    {
        try
        {
            Writer writer = FacesUtils.getResponseWriter(docContext);
            // With a Faces writer, the methods above have already written straight to it, so only
            // the inherited path is ever flushed.
            if (writer == null)
            {
                super.flushText(docContext, renderContext, servletRequest,
                                servletResponse);
            }
        } catch (Throwable t)
        {
        }
    }

    @Override
    protected String getBeforeFragment(DesignTimeDocumentContext docContext,
                                       Node sourceNode)
    {
        String fragment =
            super.getBeforeFragment(docContext, sourceNode);
        // A non-null result is taken as the enclosing verbatim tag; escaping applies only when
        // that tag asks to escape its content.
        Node verbatimNode =
            FacesUtils.isVerbatimDescendant(docContext.getGrammarProvider(),
                                            sourceNode);
        if ((verbatimNode != null) &&
            FacesUtils.isVerbatimWithEscape(verbatimNode))
        {
            fragment = RenderUtils.escape(fragment);
        }
        return (fragment);
    }

    @Override
    protected String getAfterFragment(DesignTimeDocumentContext docContext,
                                      Node sourceNode)
    {
        String fragment =
            super.getAfterFragment(docContext, sourceNode);
        // Same rule as getBeforeFragment, so an opening and its closing fragment are escaped
        // alike.
        Node verbatimNode =
            FacesUtils.isVerbatimDescendant(docContext.getGrammarProvider(),
                                            sourceNode);
        if ((verbatimNode != null) &&
            FacesUtils.isVerbatimWithEscape(verbatimNode))
        {
            fragment = RenderUtils.escape(fragment);
        }
        return (fragment);
    }

    /**
     * Whether the node is white space in the body of a UI component's tag. The run time makes no
     * component of it, so nothing is written for it (its place holder would become a verbatim
     * child of the component: a cell of its own in a panelGrid).
     */
    private static boolean _isWhitespaceInComponentBody(DesignTimeDocumentContext docContext,
                                                        Node node)
    {
        Node parent = node.getParentNode();
        // For example, a text node holding a newline and spaces, under a tag the metadata resolver
        // marks as a Faces UI component, gives true; the same text under a plain HTML element, or
        // any non-blank text, gives false.
        return node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().length() == 0 &&
               parent != null && DesignTimeUtil.getWebAppMetadataResolver(docContext).isFacesUIComponent(parent);
    }

    /**
     * Key of the cached Boolean among the document context's configuration attributes; the
     * class-name prefix keeps it apart from other keys.
     */
    private static final String IS_FACES_DISABLED =
        "FacesJspTagRenderImpl.IS_FACES_DISABLED";
}
