/*
 * Forwards phase callbacks to a delegate listener that WrapperUtilsManager creates for this
 * wrapper's runtime class. Any throwable from the delegate is logged and swallowed, so a failing
 * listener does not break the phase. Without a delegate, both callbacks do nothing and the
 * listener claims every phase.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

/**
 * Base PhaseListener Wrapper.
 *
 */
public class PhaseListenerWrapper implements PhaseListener {
    private PhaseListener wrappedPhaseListener;

    public PhaseListenerWrapper() {
        wrappedPhaseListener = (PhaseListener)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass());
    }

    /**
     * Exceptions are caught per callback, so a failure in afterPhase does not stop beforePhase
     * from being tried in the next phase.
     */
    public void afterPhase(PhaseEvent pe) {
        if (wrappedPhaseListener != null) {
            try {
                wrappedPhaseListener.afterPhase(pe);
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedPhaseListener, "afterPhase", t);
            }
        }
    }

    public void beforePhase(PhaseEvent pe) {
        if (wrappedPhaseListener != null) {
            try {
                wrappedPhaseListener.beforePhase(pe);
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedPhaseListener, "beforePhase", t);
            }
        }
    }

    /**
     * ANY_PHASE is returned when there is no delegate or it fails, so the wrapper is still called
     * for every phase.
     */
    public PhaseId getPhaseId() {
        if (wrappedPhaseListener != null) {
            try {
                return wrappedPhaseListener.getPhaseId();
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedPhaseListener, "getPhaseId", t);
            }
        }
        return PhaseId.ANY_PHASE;
    }
}
