/*
 * Resolves JavaServer Faces EL property and indexed lookups by delegating to a wrapped resolver
 * obtained from WrapperUtilsManager. It falls back to a previously registered resolver and finally
 * to a fixed default. Every method follows the same chain: try the wrapped resolver if it exists,
 * log any Throwable it raises through logMethodProblem, then ask the old resolver, then return
 * null or false. Both fields are set only in the constructors, so the chain an instance uses is
 * fixed once it is built. The no-argument constructor leaves the old resolver null, so such an
 * instance answers only from the wrapped resolver or the defaults.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import javax.faces.el.PropertyResolver;

/**
 * Wrapper for PropertyResolver class, which can load replacement implementation
 * class if implementation is not provided.
 */
@Deprecated
public class PropertyResolverWrapper extends PropertyResolver {

  /**
   * Implementation asked first; when it is null, every call goes straight to the fallbacks.
   */
  private PropertyResolver wrappedPropertyResolver;
  /**
   * Resolver that was in place before this wrapper; stays null when the no-argument constructor is
   * used. Failures it raises are not caught here and reach the caller.
   */
  private PropertyResolver oldPropertyResolver;


  /** Wrapper constructor which instantiate implementation class.
   * In wrapper constructor if user cannot define implementation class no
   * implementation will run.
   */
  public PropertyResolverWrapper() {
    // Only the class of this wrapper is passed, so the result depends solely on which wrapper
    // class is being built.
    wrappedPropertyResolver =
        (PropertyResolver)WrapperUtilsManager.getWrapperUtils()
                                             .instantiateWrappedClass(getClass());
  }

  /** Wrapper constructor which instantiate implementation class or it use
   * provided instance of the class itself if it was provided.
   *
   * @param oldPropertyResolver Previously provide PropertyResolver instance.
   */
  public PropertyResolverWrapper(final PropertyResolver oldPropertyResolver) {
    this.oldPropertyResolver = oldPropertyResolver;
    // The old resolver is stored before the lookup and is also handed to instantiateWrappedClass
    // together with the PropertyResolver type.
    wrappedPropertyResolver =
        (PropertyResolver)WrapperUtilsManager.getWrapperUtils()
                                             .instantiateWrappedClass(getClass(),
                                                                      PropertyResolver.class,
                                                                      oldPropertyResolver);
  }

  @Override
  public Object getValue(Object base, Object property) {
    if (wrappedPropertyResolver != null) {
      try {
        return wrappedPropertyResolver.getValue(base, property);
      } catch (Throwable t) {
        // Any Throwable, Errors included, is logged rather than rethrown, so a broken
        // implementation hands the lookup to the old resolver instead of failing it.
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedPropertyResolver, "getValue", t);
      }
    }
    
    if (oldPropertyResolver != null) {
      return oldPropertyResolver.getValue(base, property);
    }
    
    // Reached only when the wrapped resolver is missing or failed and there is no old resolver.
    return null;
  }

  @Override
  public Object getValue(Object base, int index) {
    if (wrappedPropertyResolver != null) {
      try {
        return wrappedPropertyResolver.getValue(base, index);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedPropertyResolver, "getValue", t);
      }
    }
    
    if (oldPropertyResolver != null) {
      return oldPropertyResolver.getValue(base, index);
    }
    
    return null;
  }

  @Override
  public void setValue(Object base, Object property, Object value) {
    if (wrappedPropertyResolver != null) {
      try {
        // On success the call returns here; the old resolver only receives the value when the
        // wrapped call fails.
        wrappedPropertyResolver.setValue(base, property, value);
        return;
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedPropertyResolver, "setValue", t);
      }
    }
    
    if (oldPropertyResolver != null) {
      oldPropertyResolver.setValue(base, property, value);
    }
  }

  @Override
  public void setValue(Object base, int index, Object value) {
    if (wrappedPropertyResolver != null) {
      try {
        // As with the property form, the old resolver is written only if this call fails.
        wrappedPropertyResolver.setValue(base, index, value);
        return;
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedPropertyResolver, "setValue", t);
      }
    }
    
    if (oldPropertyResolver != null) {
      oldPropertyResolver.setValue(base, index, value);
    }
  }

  @Override
  public boolean isReadOnly(Object base, Object property) {
    if (wrappedPropertyResolver != null) {
      try {
        return wrappedPropertyResolver.isReadOnly(base, property);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedPropertyResolver, "isReadOnly", t);
      }
    }
    
    if (oldPropertyResolver != null) {
      return oldPropertyResolver.isReadOnly(base, property);
    }
    
    // With no resolver to ask, a property is reported as writable rather than read-only.
    return false;
  }

  @Override
  public boolean isReadOnly(Object base, int index) {
    if (wrappedPropertyResolver != null) {
      try {
        return wrappedPropertyResolver.isReadOnly(base, index);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedPropertyResolver, "isReadOnly", t);
      }
    }
    
    if (oldPropertyResolver != null) {
      return oldPropertyResolver.isReadOnly(base, index);
    }
    
    return false;
  }

  @Override
  public Class getType(Object base, Object property) {
    if (wrappedPropertyResolver != null) {
      try {
        return wrappedPropertyResolver.getType(base, property);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedPropertyResolver, "getType", t);
      }
    }
    
    if (oldPropertyResolver != null) {
      return oldPropertyResolver.getType(base, property);
    }
    
    return null;
  }

  @Override
  public Class getType(Object base, int index) {
    if (wrappedPropertyResolver != null) {
      try {
        return wrappedPropertyResolver.getType(base, index);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedPropertyResolver, "getType", t);
      }
    }
    
    if (oldPropertyResolver != null) {
      return oldPropertyResolver.getType(base, index);
    }
    
    return null;
  }
}
