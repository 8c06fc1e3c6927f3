/*
 * Maps between design-time document contexts and Faces EL contexts in both directions.
 * getELContext fetches the Faces ELContext for a document. getDocContext goes the other way, from
 * an ELContext to its FacesContext, then to the external context's request map, where the document
 * context is stored under "DESIGN_TIME_DOCUMENT_CONTEXT". Both methods return null instead of
 * throwing.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.renderers;

import java.util.Map;

import javax.el.ELContext;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.el.ELContextProvider;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.design.util.MethodUtils;

public final class FacesELContextProvider implements ELContextProvider
{
    @Override
    public ELContext getELContext(DesignTimeDocumentContext docContext)
    {
        try
        {
            ELContext elContext =
                (ELContext)FacesUtils.getFacesELContextObject(docContext);
            return (elContext);
        } catch (Exception e)
        {
            return (null);
        }
    }

    @Override
    public DesignTimeDocumentContext getDocContext(ELContext elContext)
    {
        try
        {
            // The FacesContext class is loaded through the thread's context class loader, and its
            // methods are called by reflection rather than through typed calls.
            Class<?> facesContextClass =
                Thread.currentThread()
                      .getContextClassLoader()
                      .loadClass("javax.faces.context.FacesContext");
            Object facesContext = elContext.getContext(facesContextClass);
            Object externalContext =
                MethodUtils.invokeOnObject(facesContext,
                                           "getExternalContext");
            @SuppressWarnings("unchecked")
            Map<String, Object> requestMap =
                (Map<String,Object>)MethodUtils.invokeOnObject(externalContext,
                                                               "getRequestMap");
            // A missing key yields null; a value of another type makes the cast throw
            // ClassCastException, which the catch also turns into null.
            Object docContext =
                (Object)requestMap.get("DESIGN_TIME_DOCUMENT_CONTEXT");

            return ((DesignTimeDocumentContext)docContext);
        } catch (Exception e)
        {
            return (null);
        }
    }
}
