package oracle.jdevimpl.webapp.design.support.jsf;

import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

/**
 * This ELResolver lazily creates the managed beans described by the maps
 * stored in ServletContext attributes (see DesignTimeConstants) when they
 * are not yet present in the request, session or application map.  Beans
 * marked as managed by Faces itself are left alone.  A created bean gets
 * the configured initial properties and is stored in its configured scope.
 */
public class FallbackManagedBeanELResolver
  extends ELResolver
  implements DesignTimeConstants
{   
  /**
   * The attribute maps are read once, on the first top-level lookup. checked is set even if
   * reading fails, so attributes set later are never seen.
   */
  private boolean checked = false;
  private HashMap<String, String> beanClasses;
  private HashMap<String, String> beanScopes;
  private HashMap<String, Object> beanProperties;
  private HashMap<String, Boolean> beanFacesManaged;
   
  public Object getValue(ELContext elContext, 
                         Object base, 
                         Object property)
  {
    // Only top-level names are handled, never properties of a base object.
    if (base != null || property == null)
      return null;

    Object result = null;

    // Lazily get at the beans lookup map
    if (!checked)
    {
      try
      {
        FacesContext     facesContext    = (FacesContext)
          elContext.getContext(FacesContext.class);
        ExternalContext  externalContext = facesContext.getExternalContext();
        ServletContext   servletContext  = (ServletContext) externalContext.getContext();
        
        // Try to get beans from our attributes; the other maps are only
        // read if the bean classes map is present.
        beanClasses =
          (HashMap<String, String>)servletContext.getAttribute(MANAGED_BEAN_CLASSES_ATTRIBUTE);
        if (beanClasses != null)
        {
          beanScopes =
            (HashMap<String, String>)servletContext.getAttribute(MANAGED_BEAN_SCOPES_ATTRIBUTE);
          beanProperties =
            (HashMap<String, Object>)servletContext.getAttribute(MANAGED_BEAN_PROPERTIES_ATTRIBUTE);
          beanFacesManaged =
            (HashMap<String, Boolean>)servletContext.getAttribute(MANAGED_BEAN_FACES_MANAGED_ATTRIBUTE);
        }
      }
      catch (Throwable t)
      {
        Throwable ignored = t;
      }
      checked = true;
    }

    if (beanClasses == null)
      return null;

    String beanName = (String)property;
    // The faces-managed map must be present whenever the classes map is, since it is used here
    // outside any try. A missing scopes or properties map makes every creation below fail quietly
    // to null.
    Boolean facesManaged = beanFacesManaged.get(beanName);

    if ((facesManaged != null) && facesManaged.booleanValue())
      return null;

    String beanClass = beanClasses.get(beanName);

    if (beanClass == null)
      return null;

    FacesContext facesContext =
      (FacesContext)elContext.getContext(FacesContext.class);
    ExternalContext externalContext = facesContext.getExternalContext();

    // A bean already present in any scope is left to other resolvers. Null is returned without
    // marking the property resolved.
    if (externalContext.getRequestMap().containsKey(property) ||
        externalContext.getSessionMap().containsKey(property) ||
        externalContext.getApplicationMap().containsKey(property))
    {
      return null;
    }

    try
    {
      // Load the class and, if it exists, create the object
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
      Class beanType = classLoader.loadClass(beanClass);
      // The class needs an accessible no-argument constructor. Otherwise the exception is caught
      // and null is returned.
      Object bean = beanType.newInstance();

      // Now attempt to apply properties to this bean.  Failures while
      // applying them are ignored.
      Object properties = beanProperties.get(beanName);

      if (properties != null)
      {
        try
        {
          // Assign directly if both are maps or lists
          if ((bean instanceof Map) && (properties instanceof Map))
          {
            ((Map)bean).putAll((Map)properties);
          }
          else if ((bean instanceof List) && (properties instanceof List))
          {
            ((List)bean).addAll((List)properties);
          }
          else
          {
            if (properties instanceof Map)
            {
              // Now apply the individual properties
              BeanInfo beanInfo = Introspector.getBeanInfo(beanType);
              PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
              Map<String, Object> propertiesMap = (Map<String, Object>)properties;

              // Loop through each property specified
              for (Map.Entry<String, Object> entry : propertiesMap.entrySet())
              {
                // Look for this property in the bean; properties the bean
                // does not have are skipped without an exception
                for (int i = 0; i < propertyDescriptors.length; ++i)
                {
                  // Keys are matched against introspected property names, and the first matching
                  // descriptor wins.
                  if (propertyDescriptors[i].getName().equals(entry.getKey()))
                  {
                    // Found the right property--invoke the write method.
                    try
                    {
                      // A read-only property has no write method. The resulting exception is
                      // swallowed like any other and the remaining properties are still applied.
                      propertyDescriptors[i].getWriteMethod().invoke(bean, entry.getValue());
                    }
                    catch (Throwable t)
                    {
                      // Do not throw anything out
                      Throwable ignored = t;
                    }
                    break;
                  }
                }
              }
            }
          }
        }
        catch (Throwable t)
        {
          // Don't throw it out
          Throwable ignored = t;
        }
      }

      // Mark this property as being known.
      elContext.setPropertyResolved(true);

      // Be sure to assign the object into the map
      // according to its scope.
      String beanScope = beanScopes.get(beanName);
      // For a missing or unknown scope the bean is returned but stored nowhere, so it is created
      // again on every lookup.
      if ("application".equals(beanScope))
        externalContext.getApplicationMap().put(beanName, bean);
      else if ("session".equals(beanScope))
        externalContext.getSessionMap().put(beanName, bean);
      else if ("request".equals(beanScope))
        externalContext.getRequestMap().put(beanName, bean);

      // Finally, return our new value back
      result = bean;
    }
    catch (Throwable t)
    {
      // Exceptions cause us to do nothing and just return null
    }

    return result;
  }

  /**
   * This resolver only supports reading; the remaining methods report nothing.
   */
  public Class<?> getType(ELContext elContext, Object base, Object property)
  {
    return null;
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
