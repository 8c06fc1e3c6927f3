package oracle.jdevimpl.webapp.design.renderer.el;

import javax.el.ELContext;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;

/**
 * A provider of design time el context.
 *
 */
public interface ELContextProvider {
    
    /**
     * Returns the el context for a design time document context
     * 
     * @param docContext Document context
     * @return the el context for a design time document context
     */
    public ELContext getELContext(DesignTimeDocumentContext docContext);
    
    /**
     * Returns the document context associated with the design time ELContext 
     * or null if not resolvable.
     * 
     * @param elContext ELContext
     * @return document context for design time ELContext
     */
    public DesignTimeDocumentContext getDocContext(ELContext elContext);
}
