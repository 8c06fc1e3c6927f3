package oracle.jdevimpl.webapp.design.support.jsf;

import java.beans.FeatureDescriptor;
import java.util.HashMap;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.faces.application.Application;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.el.VariableResolver;
import javax.servlet.ServletContext;

/**
 * ELResolver that resolves top-level variables through the application's
 * VariableResolver.
 */
public class VariableResolverAdapter
  extends ELResolver
  implements DesignTimeConstants
{
  private boolean checked = false;
  private HashMap<String, String> beanClasses;

  public Object getValue(ELContext elContext, Object base, Object property)
  {
    if (base != null || property == null)
      return null;

    Object result = null;

    // Lazily get at the beans lookup map
    if (!checked)
    {
      try
      {
        FacesContext facesContext = (FacesContext)elContext.getContext(FacesContext.class);
        ExternalContext externalContext = facesContext.getExternalContext();
        ServletContext servletContext = (ServletContext)externalContext.getContext();
        
        // This is the same map object that FallbackManagedBeanELResolver reads. The removals and
        // null entries below are therefore visible to it too.
        beanClasses = (HashMap<String, String>)servletContext.getAttribute(MANAGED_BEAN_CLASSES_ATTRIBUTE);
      }
      catch (Throwable t)
      {
        Throwable ignored = t;
      }
      checked = true;
    }

    if (beanClasses == null)
      return null;

    String name = (String)property;

    // See if this name is a known managed bean
    if (beanClasses.containsKey(name))
    {
        String beanClass = beanClasses.get(name);

        // A null entry marks a bean whose class could not be loaded earlier
        if (beanClass == null)
          return null;

        try
        {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            classLoader.loadClass(beanClass);

            // The class exists; no need to check this bean again.
            beanClasses.remove(name);
        }
        catch (Throwable t)
        {
            // The class does not exist; remember that for the next call.
            beanClasses.put(name, null);
            return null;
        }
    }
    
    // Attempt to get our variable resolver.  If we fail, exit with a null result
    try
    {        
        FacesContext facesContext = FacesContext.getCurrentInstance();
        Application application = facesContext.getApplication();
        VariableResolver variableResolver = application.getVariableResolver();

        // Names that are not in the map come straight here.
        result = variableResolver.resolveVariable(facesContext, name);
    }
    catch (Throwable t)
    {
        // Ignore exceptions here as the result will be null
        Throwable ignored = t;
    }
            
    // A null result leaves the property unresolved, so later resolvers still get a chance.
    elContext.setPropertyResolved(result != null);    
    return result;
  }

  public Class<?> getType(ELContext elContext, Object base, Object property)
  {
    // The type is found by resolving the value itself, so this has the same side effects as
    // getValue.
    Object bean = getValue(elContext, base, property);
    return (bean != null) ? bean.getClass() : null;
  }

  public void setValue(ELContext elContext, Object base, Object property, Object value)
  {
  }

  public boolean isReadOnly(ELContext elContext, Object base, Object property)
  {
        return false;
  }

  public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext elContext, Object base)
  {
    return null;
  }

  public Class<?> getCommonPropertyType(ELContext elContext, Object base)
  {
    return null;
  }  
}
