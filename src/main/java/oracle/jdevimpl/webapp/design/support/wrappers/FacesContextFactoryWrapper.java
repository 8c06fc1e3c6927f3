/*
 * Builds FacesContext instances through a delegate factory that WrapperUtilsManager creates for
 * this wrapper's runtime class, optionally around the factory being replaced. If the delegate is
 * missing or throws, the throwable is logged and the replaced factory is asked instead. With
 * neither available the result is null.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextFactory;
import javax.faces.lifecycle.Lifecycle;

/**
 * Base FacesContextFactory Wrapper.
 *
 */
public class FacesContextFactoryWrapper extends FacesContextFactory {
    private FacesContextFactory wrappedFacesContextFactory;
    private FacesContextFactory oldFacesContextFactory;
    
    public FacesContextFactoryWrapper() {
        wrappedFacesContextFactory = (FacesContextFactory)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass());
    }

    public FacesContextFactoryWrapper(FacesContextFactory oldFacesContextFactory) {
        this.oldFacesContextFactory = oldFacesContextFactory;
        wrappedFacesContextFactory = (FacesContextFactory)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass(), FacesContextFactory.class, oldFacesContextFactory);
    }

    /**
     * The four arguments are passed through untouched to whichever factory answers, in the same
     * order.
     */
    public FacesContext getFacesContext(Object context, Object request, Object response, Lifecycle lifecycle) {
        if (wrappedFacesContextFactory != null) {
            try {
                return wrappedFacesContextFactory.getFacesContext(context, request, response, lifecycle);
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedFacesContextFactory, "getFacesContext", t);
            }
        }
        
        if (oldFacesContextFactory != null) {
            return oldFacesContextFactory.getFacesContext(context, request, response, lifecycle);
        }
        
        return null;
    }
}
