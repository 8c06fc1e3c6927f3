/*
 * Gives a JSF Converter whose real work is done by a second converter built reflectively from this
 * class, so subclasses inherit the wrapping. Both conversion methods delegate to that converter. A
 * ConverterException is passed through unchanged; any other failure is logged and replaced by a
 * fallback result. getProperty and setProperty reach the wrapped converter's JavaBeans properties
 * by name. They fall back to a local map when there is no wrapped converter, no property of that
 * name, or the reflective call fails.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

/**
 * Base Converter Wrapper.
 *
 */
public class ConverterWrapper implements Converter {
    /**
     * May be null, so every method checks it before delegating.
     */
    private Converter wrappedConverter;
    /**
     * Stays null until a setProperty call falls through to local storage.
     */
    private HashMap<String, Object> properties;

    public ConverterWrapper() {
        // Uses the runtime class, so each subclass gets its own wrapped counterpart.
        wrappedConverter = (Converter)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass());
    }
    
    public ConverterWrapper(Class forClass) {
        wrappedConverter = (Converter)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass(), Class.class, forClass);
    }

    public Object getAsObject(FacesContext facesContext, UIComponent component, String value) throws ConverterException {
        if (wrappedConverter != null) {
            try {
                return wrappedConverter.getAsObject(facesContext, component, value);
            }
            catch (ConverterException ce) {
                // rethrow ConverterException
                throw ce;
            }
            catch (Throwable t) {
                // The failure is swallowed here, so control falls through to return null.
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedConverter, "getAsObject", t);
            }
        }
        return null;
    }
    
    public String getAsString(FacesContext facesContext, UIComponent component, Object value) throws ConverterException {
        if (wrappedConverter != null) {
            try {
                return wrappedConverter.getAsString(facesContext, component, value);
            }
            catch (ConverterException ce) {
                // rethrow ConverterException
                throw ce;
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedConverter, "getAsString", t);
            }
        }
        // Reached when there is no wrapped converter or its call failed without a
        // ConverterException; for example, an Integer 5 becomes "5".
        return value.toString();
    }

    protected Object getProperty(String propertyName) {
        if (wrappedConverter != null) {
            Method method = null;
            try {
                // Introspection runs on every call; nothing is cached.
                BeanInfo beanInfo = Introspector.getBeanInfo(wrappedConverter.getClass());
                PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
                for (int i =0; i < propertyDescriptors.length; i++) {
                    if (propertyDescriptors[i].getName().equals(propertyName)) {
                        method = propertyDescriptors[i].getReadMethod();
                        // Returns on the first matching descriptor; with no match the loop ends
                        // and the local map is consulted.
                        return method.invoke(wrappedConverter);
                    }
                }
            }
            catch (Throwable t) {
                // The method is still null when the failure came before a match, so a null name is
                // logged.
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedConverter, (method == null) ? null : method.getName(), t);
            }
        }
        
        if (properties != null)
            return properties.get(propertyName);
        
        return null;
    }
    
    protected void setProperty(String propertyName, Object propertyValue) {
        if (wrappedConverter != null) {
            Method method = null;
            try {
                BeanInfo beanInfo = Introspector.getBeanInfo(wrappedConverter.getClass());
                PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
                for (int i =0; i < propertyDescriptors.length; i++) {
                    if (propertyDescriptors[i].getName().equals(propertyName)) {
                        method = propertyDescriptors[i].getWriteMethod();
                        // A matching property ends the call here, so the value never reaches the
                        // local map.
                        method.invoke(wrappedConverter, propertyValue);
                        return;
                    }
                }
            }
            catch (Throwable t) {
                WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedConverter, (method == null) ? null : method.getName(), t);
            }
        }
        
        if (properties == null) {
            properties = new HashMap<String, Object>();
        }
        
        // Stored locally in place of a wrapped property; getProperty finds it later only if the
        // wrapped converter has no readable property of that name.
        properties.put(propertyName, propertyValue);
    }
}
