/*
 * Manages lifecycles through a delegate factory that WrapperUtilsManager creates for this
 * wrapper's runtime class, falling back to the factory being replaced. Each of the three methods
 * tries the delegate first, logs any throwable and then uses the replaced factory. With neither
 * available, additions are dropped and lookups return null. No lifecycles are stored here.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import java.util.Iterator;

import javax.faces.lifecycle.Lifecycle;
import javax.faces.lifecycle.LifecycleFactory;

/**
 * Base LifecycleFactory Wrapper.
 *
 */
public class LifecycleFactoryWrapper extends LifecycleFactory {
    private LifecycleFactory wrappedLifecycleFactory;
    private LifecycleFactory oldLifecycleFactory;
    
    public LifecycleFactoryWrapper() {
        wrappedLifecycleFactory = (LifecycleFactory)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass());
    }

    public LifecycleFactoryWrapper(LifecycleFactory oldLifecycleFactory) {
        this.oldLifecycleFactory = oldLifecycleFactory;
        wrappedLifecycleFactory = (LifecycleFactory)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass(), LifecycleFactory.class, oldLifecycleFactory);
    }

    /**
     * A lifecycle added through the delegate is not also added to the replaced factory, so later
     * lookups only find it if the delegate answers them.
     */
    public void addLifecycle(String lifecycleId, Lifecycle lifecycle) {
        if (wrappedLifecycleFactory != null) {
            try {
                wrappedLifecycleFactory.addLifecycle(lifecycleId, lifecycle);
                return;
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedLifecycleFactory, "addLifecycle", t);
            }
        }
        
        // Without a delegate or replaced factory this method silently does nothing, since the
        // wrapper keeps no lifecycle map of its own.
        if (oldLifecycleFactory != null) {
            oldLifecycleFactory.addLifecycle(lifecycleId, lifecycle);
            return;
        }
    }

    /**
     * An id the delegate does not know still returns the delegate's answer; the fallback applies
     * only when the delegate throws or is absent.
     */
    public Lifecycle getLifecycle(String lifecycleId) {
        if (wrappedLifecycleFactory != null) {
            try {
                return wrappedLifecycleFactory.getLifecycle(lifecycleId);
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedLifecycleFactory, "getLifecycle", t);
            }
        }
        
        if (oldLifecycleFactory != null) {
            return oldLifecycleFactory.getLifecycle(lifecycleId);
        }
        
        return null;
    }

    public Iterator<String> getLifecycleIds() {
        if (wrappedLifecycleFactory != null) {
            try {
                return wrappedLifecycleFactory.getLifecycleIds();
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedLifecycleFactory, "getLifecycleIds", t);
            }
        }

        if (oldLifecycleFactory != null) {
            return oldLifecycleFactory.getLifecycleIds();
        }
        
        // Null rather than an empty iterator, so callers looping over ids must check for it.
        return null;
    }
}
