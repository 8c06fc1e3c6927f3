/*
 * Saves, restores and writes JavaServer Faces view state through a three-level chain. The wrapped
 * state manager obtained from WrapperUtilsManager comes first, then a previously registered state
 * manager, then the base StateManager methods. Each method tries the wrapped manager and logs any
 * Throwable it raises. It calls the old manager only when the wrapped one is missing or failed,
 * and reaches the superclass only when there is no old manager either. restoreView has no
 * superclass step and returns null as the last resort. Only the one-argument constructor sets the
 * old manager.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import java.io.IOException;

import javax.faces.application.StateManager;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * Wrapper for StateManager class, which can load replacement implementation
 * class if implementation is not provided.
 */
public class StateManagerWrapper extends StateManager {

  /**
   * Null when no implementation could be instantiated; each method then starts at the old manager.
   */
  private StateManager wrappedStateManager;
  /**
   * Fallback that was in place before this wrapper; errors it throws are not caught.
   */
  private StateManager oldStateManager;



  /** Wrapper constructor which instantiate implementation class.
   * In wrapper constructor if user cannot define implementation class no
   * implementation will run.
   */
  public StateManagerWrapper() {
    wrappedStateManager =
        (StateManager)WrapperUtilsManager.getWrapperUtils()
                                         .instantiateWrappedClass(getClass());
  }

  /** Wrapper constructor which instantiate implementation class or it use
   * provided instance of the class itself if it was provided.
   *
   * @param oldStateManager Previously provide StateManager instance.
   */
  public StateManagerWrapper(final StateManager oldStateManager) {
    this.oldStateManager = oldStateManager;
    // The old manager is stored first and is also passed, with the StateManager type, to
    // instantiateWrappedClass.
    wrappedStateManager =
        (StateManager)WrapperUtilsManager.getWrapperUtils()
                                         .instantiateWrappedClass(getClass(),
                                                                  StateManager.class,
                                                                  oldStateManager);
  }

  @Override
  public boolean isSavingStateInClient(FacesContext facesContext) {
    if (wrappedStateManager != null) {
      try {
        // A failure here is logged, and the question passes to the old manager or, without one, to
        // the base class.
        return wrappedStateManager.isSavingStateInClient(facesContext);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedStateManager,
                                                               "isSavingStateInClient",
                                                               t);
      }
    }
    
    if (oldStateManager != null) {
      return oldStateManager.isSavingStateInClient(facesContext);
    }
    
    return super.isSavingStateInClient(facesContext);
  }

  @Override
  public UIViewRoot restoreView(FacesContext facesContext,
                                String viewId,
                                String renderKitId) {
    if (wrappedStateManager != null) {
      try {
        return wrappedStateManager.restoreView(facesContext,
                                               viewId,
                                               renderKitId);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedStateManager,
                                                               "restoreView",
                                                               t);
      }
    }
    
    if (oldStateManager != null) {
      return oldStateManager.restoreView(facesContext, viewId, renderKitId);
    }
    
    // A null view tells the caller that nothing could be restored; this is the result when there
    // is neither a wrapped nor an old manager.
    return null;
  }

  @Override
  @Deprecated
  public SerializedView saveSerializedView(FacesContext facesContext) {
    // Serves callers of the deprecated serialized-view API, in the same wrapped, old, base order
    // as saveView.
    if (wrappedStateManager != null) {
      try {
        return wrappedStateManager.saveSerializedView(facesContext);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedStateManager,
                                                               "saveSerializedView",
                                                               t);
      }
    }
    
    if (oldStateManager != null) {
      return oldStateManager.saveSerializedView(facesContext);
    }
    
    return super.saveSerializedView(facesContext);
  }

  @Override
  public Object saveView(FacesContext facesContext) {
    if (wrappedStateManager != null) {
      try {
        return wrappedStateManager.saveView(facesContext);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedStateManager,
                                                               "saveView",
                                                               t);
      }
    }
    
    if (oldStateManager != null) {
      return oldStateManager.saveView(facesContext);
    }
    
    return super.saveView(facesContext);
  }

  @Override
  public void writeState(FacesContext facesContext,
                         Object state) throws IOException {
    if (wrappedStateManager != null) {
      try {
        // On success the return stops the state from being written a second time by the old
        // manager or the base class.
        wrappedStateManager.writeState(facesContext, state);
        return;
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedStateManager,
                                                               "writeState",
                                                               t);
      }
    }
    
    if (oldStateManager != null) {
      oldStateManager.writeState(facesContext, state);
      // This return likewise stops the base writeState from writing again after the old manager
      // has.
      return;
    }
    
    super.writeState(facesContext, state);
  }

  @Override
  @Deprecated
  public void writeState(FacesContext facesContext,
                         SerializedView state) throws IOException {
    if (wrappedStateManager != null) {
      try {
        // Same chain as the Object form, for state packaged as the deprecated SerializedView.
        wrappedStateManager.writeState(facesContext, state);
        return;
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedStateManager,
                                                               "writeState",
                                                               t);
      }
    }
    
    if (oldStateManager != null) {
      oldStateManager.writeState(facesContext, state);
      return;
    }
    
    super.writeState(facesContext, state);
  }
}
