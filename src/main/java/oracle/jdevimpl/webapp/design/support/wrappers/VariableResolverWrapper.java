package oracle.jdevimpl.webapp.design.support.wrappers;

import javax.faces.context.FacesContext;
import javax.faces.el.VariableResolver;

/**
 * Wrapper for VariableResolver class, which can load replacement
 * implementation class if implementation is not provided.
 */
@Deprecated
public class VariableResolverWrapper extends VariableResolver {

  private VariableResolver wrappedVariableResolver;
  private VariableResolver oldVariableResolver;


  /** Wrapper constructor which instantiate implementation class.
   * In wrapper constructor if user cannot define implementation class no
   * implementation will run.
   */
  public VariableResolverWrapper() {
    // Without an implementation class and without an old resolver, every variable resolves to
    // null.
    wrappedVariableResolver =
        (VariableResolver)WrapperUtilsManager.getWrapperUtils()
                                             .instantiateWrappedClass(getClass());

  }
  /** Wrapper constructor which instantiate implementation class or it use
   * provided instance of the class itself if it was provided.
   *
   * @param oldVariableResolver Previously provide VariableResolver instance.
   */
  public VariableResolverWrapper(final VariableResolver oldVariableResolver) {
    this.oldVariableResolver = oldVariableResolver;
    wrappedVariableResolver =
        (VariableResolver)WrapperUtilsManager.getWrapperUtils()
                                             .instantiateWrappedClass(getClass(),
                                                                      VariableResolver.class,
                                                                      oldVariableResolver);
  }

  @Override
  public Object resolveVariable(FacesContext facesContext, String name) {
    if (wrappedVariableResolver != null) {
      try {
        return wrappedVariableResolver.resolveVariable(facesContext, name);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils()
                           .logMethodProblem(wrappedVariableResolver,
                                             "resolveVariable",
                                             t);
      }
    }
    
    if (oldVariableResolver != null) {
      return oldVariableResolver.resolveVariable(facesContext, name);
    }
    
    return null;
  }
}
