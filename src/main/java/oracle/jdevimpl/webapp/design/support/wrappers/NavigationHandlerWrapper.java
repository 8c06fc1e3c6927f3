/*
 * Handles navigation through a delegate handler that WrapperUtilsManager creates for this
 * wrapper's runtime class, optionally around the handler being replaced. A successful delegate
 * call ends handling. Any throwable from it is logged and the replaced handler navigates instead.
 * With neither available, no navigation happens.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import javax.faces.application.NavigationHandler;
import javax.faces.context.FacesContext;

/**
 * Base NavigationHandler Wrapper.
 *
 */
public class NavigationHandlerWrapper extends NavigationHandler {
    private NavigationHandler wrappedNavigationHandler;
    private NavigationHandler oldNavigationHandler;

    public NavigationHandlerWrapper() {
        wrappedNavigationHandler = (NavigationHandler)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass());
    }

    public NavigationHandlerWrapper(NavigationHandler oldNavigationHandler) {
        this.oldNavigationHandler = oldNavigationHandler;
        wrappedNavigationHandler = (NavigationHandler)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass(), NavigationHandler.class, oldNavigationHandler);
    }

    /**
     * The facesContext, fromAction and outcome values are passed unchanged to whichever handler
     * runs.
     */
    public void handleNavigation(FacesContext facesContext, String fromAction, String outcome) {
        if (wrappedNavigationHandler != null) {
            try {
                wrappedNavigationHandler.handleNavigation(facesContext, fromAction, outcome);
                return;
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedNavigationHandler, "handleNavigation", t);
            }
        }

        if (oldNavigationHandler != null) {
            oldNavigationHandler.handleNavigation(facesContext, fromAction, outcome);
        }
    }
}
