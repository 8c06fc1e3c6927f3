/*
 * Validates JavaServer Faces input through a wrapped validator obtained from WrapperUtilsManager
 * and gives subclasses access to its properties by name. validate passes ValidatorException
 * through so that real validation failures still reach the caller; any other failure is logged and
 * the value is accepted. getProperty and setProperty find the named bean property of the wrapped
 * validator by JavaBeans introspection. Values that cannot be set on it are kept in a lazily
 * created local map. getProperty reads that map when no property matches or the lookup fails.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

/**
 * Wrapper for Validator class, which can load replacement implementation class
 * if implementation is not provided.
 */
public class ValidatorWrapper implements Validator {

  private Validator wrappedValidator;
  /**
   * Created on first use by setProperty; stays null until a value could not be set on the wrapped
   * validator.
   */
  private HashMap<String, Object> properties;


  public ValidatorWrapper() {
    wrappedValidator =
        (Validator)WrapperUtilsManager.getWrapperUtils()
                                      .instantiateWrappedClass(getClass());
  } // ValidatorWrapper()


  @Override
  public void validate(FacesContext facesContext, UIComponent component,
                       Object value) throws ValidatorException {
    if (wrappedValidator != null) {
      try {
        wrappedValidator.validate(facesContext, component, value);
      } catch (ValidatorException ve) {
        // Rethrown so that a rejected value is still reported as a validation error rather than
        // logged and ignored.
        throw ve;
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedValidator,
                                                               "validate",
                                                               t);
      }
    }
  }


  protected Object getProperty(String propertyName) {
    if (wrappedValidator != null) {
      Method method = null;
      try {
        BeanInfo beanInfo = Introspector.getBeanInfo((wrappedValidator.getClass()));
        PropertyDescriptor[] propertyDescriptors =
          beanInfo.getPropertyDescriptors();
        for (int i=0; i < propertyDescriptors.length; i++) {
          if (propertyDescriptors[i].getName().equals(propertyName)) {
            method = propertyDescriptors[i].getReadMethod();
            // The first descriptor whose name matches wins; a null result from the getter is
            // returned as it is, without looking in the local map.
            return method.invoke(wrappedValidator);
          }
        }
      } catch (Throwable t) {
        // method can still be null here when the failure came before a descriptor matched, so
        // logMethodProblem may receive a null method name.
        WrapperUtilsManager.getWrapperUtils()
                           .logMethodProblem(wrappedValidator,
                                             method == null ?
                                             null : method.getName(),
                                             t);
      }
    }
    if (properties != null) {
      return properties.get(propertyName);
    }
    return null;
  }


  protected void setProperty(String propertyName, Object propertyValue) {
    if (wrappedValidator != null) {
      Method method = null;
      try {
        BeanInfo beanInfo =
          Introspector.getBeanInfo((wrappedValidator.getClass()));
        PropertyDescriptor[] propertyDescriptors =
          beanInfo.getPropertyDescriptors();
        for (int i=0; i < propertyDescriptors.length; i++) {
          if (propertyDescriptors[i].getName().equals(propertyName)) {
            method = propertyDescriptors[i].getWriteMethod();
            // The value goes only to the wrapped validator's setter; if this fails, the failure is
            // logged and the value is then stored locally instead.
            method.invoke(wrappedValidator, propertyValue);
            return; // Avoid double set. (Don't forget to remove this if another statements are added after)
          }
        }
        // No property matched the name, so the value is kept in the local map.
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils()
                           .logMethodProblem(wrappedValidator,
                                             method == null ? null : method.getName(),
                                             t);
      }
    }
    if (properties == null) {
      properties = new HashMap<String, Object>();
    }
    properties.put(propertyName, propertyValue);
  } // setProperty(String,Object)
}
