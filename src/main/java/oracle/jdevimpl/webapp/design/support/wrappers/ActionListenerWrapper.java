/*
 * Forwards action events to a delegate listener that WrapperUtilsManager creates for this
 * wrapper's runtime class, optionally built around the listener being replaced. A successful
 * delegate call ends handling. AbortProcessingException is rethrown unchanged, while any other
 * throwable is logged and the replaced listener handles the event instead.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;
import javax.faces.event.ActionListener;

/**
 * Base ActionListener Wrapper.
 *
 */
public class ActionListenerWrapper implements ActionListener {
    private ActionListener wrappedActionListener;
    private ActionListener oldActionListener;
    
    public ActionListenerWrapper() {
        wrappedActionListener = (ActionListener)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass());
    }

    /**
     * The replaced listener is kept as the fallback and also passed to the delegate's
     * construction, typed as ActionListener.
     */
    public ActionListenerWrapper(ActionListener oldActionListener) {
        this.oldActionListener = oldActionListener;
        wrappedActionListener = (ActionListener)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass(), ActionListener.class, oldActionListener);
    }

    public void processAction(ActionEvent actionEvent) throws AbortProcessingException {
        if (wrappedActionListener != null) {
            try {
                wrappedActionListener.processAction(actionEvent);
                return;
            }
            catch (AbortProcessingException ape) {
                // Exception need to be rethrow
                throw ape;
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedActionListener, "processAction", t);
            }
        }
        
        // Reached when there is no delegate or when it failed with something other than
        // AbortProcessingException.
        if (oldActionListener != null) {
            oldActionListener.processAction(actionEvent);
        }
    }
}
