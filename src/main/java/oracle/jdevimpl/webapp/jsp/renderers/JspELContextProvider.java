package oracle.jdevimpl.webapp.jsp.renderers;

import javax.el.ELContext;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.PageContext;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.el.ELContextProvider;

/**
 * ELContext provider for JSP based pages. Obtains the ELContext from the wrapped
 * DesignTimePageContext.
 *
 */
public final class JspELContextProvider implements ELContextProvider {
    public JspELContextProvider() {}

    //------------------------------------------------------------------------
    // ELContextProvider implementation.
    //------------------------------------------------------------------------

    /** 
     * Obtains ELContext from the wrapped DesignTimePageContext in DesignTimeDocumentContext
     * @param docContext the DesignTimeDocumentContext to pull the ELContext from
     * @return ELContext from DesignTimePageContext in DesignTimeDocumentContext, or null if 
     * no DesignTimePageContext is available
     */
    public ELContext getELContext(DesignTimeDocumentContext docContext) {
        // The page context is looked up under a fixed attribute name; a document without one
        // yields no EL context.
        PageContext pageContext = 
            (PageContext) docContext.getAttribute("DESIGN_TIME_PAGE_CONTEXT");
        if (pageContext == null) {
            return null; // **** EXIT POINT ****
        }
        ELContext elContext =
            pageContext.getELContext();
        return elContext;
    }
  
    /**
     * Returns the DesignTimeDocumentContext associated with a given ELContext
     * obtained by invcoking getELContext(DesignTimeContext).
     * 
     * @param elContext the previously retrieved ELContext
     * @return the DesignTimeDocumentContext, or null if one was not found
     */
    public DesignTimeDocumentContext getDocContext(ELContext elContext) {
        // Reverses getELContext: only an ELContext that carries a JspContext can lead back to its
        // document context.
        JspContext jspContext= (JspContext) elContext.getContext(JspContext.class);
        if(jspContext == null) {
            return null; // **** EXIT POINT ****
        }
        // The document context is read from request scope; if it was never stored there this
        // returns null.
        Object docContext = jspContext.getAttribute("DESIGN_TIME_DOCUMENT_CONTEXT", PageContext.REQUEST_SCOPE);
        return (DesignTimeDocumentContext)docContext;
    }
}
