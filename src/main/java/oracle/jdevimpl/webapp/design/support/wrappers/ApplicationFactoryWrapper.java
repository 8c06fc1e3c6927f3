/*
 * Wraps an ApplicationFactory with a delegate that WrapperUtilsManager creates for this wrapper's
 * runtime class. Each call goes first to the delegate, then to the factory being replaced, and
 * finally to this object's own application field. A delegate failure is logged and falls through
 * to the next choice. The local field is read and written only when both of the others are absent.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import javax.faces.application.Application;
import javax.faces.application.ApplicationFactory;

/**
 * Base ApplicationFactory Wrapper.
 *
 */
public class ApplicationFactoryWrapper extends ApplicationFactory {
    private ApplicationFactory wrappedApplicationFactory;
    private ApplicationFactory oldApplicationFactory;
    /**
     * Used only by the no-argument constructor path when no delegate could be created, so get
     * returns what set stored.
     */
    private Application application;

    public ApplicationFactoryWrapper() {
        wrappedApplicationFactory = (ApplicationFactory)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass());
    }
    
    public ApplicationFactoryWrapper(ApplicationFactory oldApplicationFactory) {
        this.oldApplicationFactory = oldApplicationFactory;
        wrappedApplicationFactory = (ApplicationFactory)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass(), ApplicationFactory.class, oldApplicationFactory);
    }
    
    public Application getApplication() {
        if (wrappedApplicationFactory != null) {
            try {
                return wrappedApplicationFactory.getApplication();
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedApplicationFactory, "getApplication", t);
            }
        }

        // When the delegate threw, its result is replaced by the old factory's, which keeps the
        // application available during design time.
        if (oldApplicationFactory != null) {
            return oldApplicationFactory.getApplication();
        }
        
        return application;
    }

    public void setApplication(Application application) {
        if (wrappedApplicationFactory != null) {
            try {
                wrappedApplicationFactory.setApplication(application);
                return;
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedApplicationFactory, "setApplication", t);
            }
        }

        // Reached if there is no delegate or the delegate's setApplication threw. The value then
        // goes to the replaced factory, and only without one is it kept locally.
        if (oldApplicationFactory != null) {
            oldApplicationFactory.setApplication(application);
            return;
        }

        this.application = application;
    }
}
