/*
 * Supplies JavaServer Faces render kits by delegating to a wrapped factory obtained from
 * WrapperUtilsManager, with a previously registered factory as fallback. Each method tries the
 * wrapped factory, logs any Throwable it throws, and then calls the old factory; lookups return
 * null when neither can answer. Only the one-argument constructor sets the old factory.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import java.util.Iterator;

import javax.faces.context.FacesContext;
import javax.faces.render.RenderKit;
import javax.faces.render.RenderKitFactory;

/**
 * Wrapper for RenderKitFactory class, which can load replacement implementation
 * class if implementation is not provided.
 */
public class RenderKitFactoryWrapper extends RenderKitFactory {

  /**
   * Null when no implementation was instantiated; every method then goes straight to the old
   * factory.
   */
  private RenderKitFactory wrappedRenderKitFactory;
  private RenderKitFactory oldRenderKitFactory;



  /** Wrapper constructor which instantiate implementation class.
   * In wrapper constructor if user cannot define implementation class no
   * implementation will run.
   */
  public RenderKitFactoryWrapper() {
    wrappedRenderKitFactory =
        (RenderKitFactory)WrapperUtilsManager.getWrapperUtils()
                                             .instantiateWrappedClass(getClass());
  }

  /** Wrapper constructor which instantiate implementation class or it use
   * provided instance of the class itself if it was provided.
   *
   * @param oldRenderKitFactory Previously provide RenderKitFactory instance.
   */
  public RenderKitFactoryWrapper(final RenderKitFactory oldRenderKitFactory) {
    // Keeps the given factory as the fallback before instantiating the implementation, which also
    // receives that factory along with the RenderKitFactory type.
    this.oldRenderKitFactory = oldRenderKitFactory;
    wrappedRenderKitFactory =
        (RenderKitFactory)WrapperUtilsManager.getWrapperUtils()
                                             .instantiateWrappedClass(getClass(),
                                                                      RenderKitFactory.class,
                                                                      oldRenderKitFactory);
  }

  @Override
  public void addRenderKit(String renderKitId, RenderKit renderKit) {
    if (wrappedRenderKitFactory != null) {
      try {
        // Registration goes to one factory only: the old factory sees the kit only when this call
        // throws.
        wrappedRenderKitFactory.addRenderKit(renderKitId, renderKit);
        return;
      } catch (Throwable t) {
        // Logged, not rethrown, so a failing implementation passes the registration on to the old
        // factory.
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedRenderKitFactory,
                                                               "addRenderKit",
                                                               t);
      }
    }
    
    if (oldRenderKitFactory != null) {
      oldRenderKitFactory.addRenderKit(renderKitId, renderKit);
      return;
    }
  }

  @Override
  public RenderKit getRenderKit(FacesContext facesContext, String renderKitId) {
    if (wrappedRenderKitFactory != null) {
      try {
        return wrappedRenderKitFactory.getRenderKit(facesContext, renderKitId);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils()
                           .logMethodProblem(wrappedRenderKitFactory,
                                             "getRenderKit",
                                             t);
      }
    }
    
    if (oldRenderKitFactory != null) {
      // Exceptions from the old factory are not caught and propagate to the caller.
      return oldRenderKitFactory.getRenderKit(facesContext, renderKitId);
    }
    
    return null;
  }

  @Override
  public Iterator<String> getRenderKitIds() {
    if (wrappedRenderKitFactory != null) {
      try {
        return wrappedRenderKitFactory.getRenderKitIds();
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils()
                           .logMethodProblem(wrappedRenderKitFactory,
                                             "getRenderKitIds",
                                             t);
      }
    }
    
    if (oldRenderKitFactory != null) {
      return oldRenderKitFactory.getRenderKitIds();
    }
    
    // Callers iterating the ids must handle null, which is returned when no factory is available.
    return null;
  }
}
