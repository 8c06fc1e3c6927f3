/*
 * Resolves EL expressions through a delegate resolver that WrapperUtilsManager creates for this
 * wrapper's runtime class. Unlike the factory wrappers there is no replaced resolver to fall back
 * on. When the delegate is missing or throws, the throwable is logged and a fixed default is
 * returned: null for objects and types, false for isReadOnly, and nothing for setValue.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;

/**
 * Base ELResolver Wrapper.
 *
 */
public class ELResolverWrapper extends ELResolver {
    private ELResolver wrappedELResolver;

    /**
     * Only a no-argument constructor exists, so the delegate is the sole source of behavior.
     */
    public ELResolverWrapper() {
        wrappedELResolver = (ELResolver)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass());
    }

    public Object getValue(ELContext context, Object base, Object property) {
        if (wrappedELResolver != null) {
            try {
                // Returning null without setting the context's propertyResolved flag lets other
                // resolvers in a composite chain try the same base and property.
                return wrappedELResolver.getValue(context, base, property);
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedELResolver, "getValue", t);
            }
        }
        return null;
    }

    public Class<?> getType(ELContext context, Object base, Object property) {
        if (wrappedELResolver != null) {
            try {
                return wrappedELResolver.getType(context, base, property);
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedELResolver, "getType", t);
            }
        }
        return null;
    }

    public void setValue(ELContext context, Object base, Object property, Object value) {
        if (wrappedELResolver != null) {
            try {
                // A failed write is only logged, so callers see no error and the value is simply
                // not stored.
                wrappedELResolver.setValue(context, base, property, value);
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedELResolver, "setValue", t);
            }
        }
    }

    public boolean isReadOnly(ELContext context, Object base, Object property) {
        if (wrappedELResolver != null) {
            try {
                return wrappedELResolver.isReadOnly(context, base, property);
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedELResolver, "isReadOnly", t);
            }
        }
        // The false default reports the property as writable even when no delegate could answer.
        return false;
    }

    /**
     * A null iterator, not an empty one, is returned when the delegate is absent or fails.
     */
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
        if (wrappedELResolver != null) {
            try {
                return wrappedELResolver.getFeatureDescriptors(context, base);
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedELResolver, "getFeatureDescriptors", t);
            }
        }
        return null;
    }

    public Class<?> getCommonPropertyType(ELContext context, Object base) {
        if (wrappedELResolver != null) {
            try {
                return wrappedELResolver.getCommonPropertyType(context, base);
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedELResolver, "getCommonPropertyType", t);
            }
        }
        return null;
    }
}
