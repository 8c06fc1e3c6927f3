/*
 * Finds a managed bean in a faces configuration by exact, case-sensitive name, scanning the
 * configuration's bean list in order; a null configuration, name or list gives null.
 */
package oracle.jdevimpl.webapp.faces.config;

import java.util.Iterator;
import java.util.List;

import oracle.jdeveloper.faces.model.FacesConfig;
import oracle.jdeveloper.faces.model.managedBean.ManagedBean;

/**
 * Lookups in a faces configuration.
 */
public final class FacesConfigUtils
{
  private FacesConfigUtils()
  {
  }

  /**
   * Returns the managed bean with the name, or null.
   */
  public static ManagedBean getManagedBeanByName(FacesConfig facesConfig, String managedBeanName)
  {
    if (facesConfig == null || managedBeanName == null)
    {
      return null;
    }
    List managedBeans = facesConfig.getManagedBeans();
    if (managedBeans == null)
    {
      return null;
    }
    for (Iterator iter = managedBeans.iterator(); iter.hasNext(); )
    {
      // The cast assumes every list entry is a ManagedBean, and any other type throws
      // ClassCastException; with duplicate names the earliest entry wins.
      ManagedBean managedBean = (ManagedBean)iter.next();
      if (managedBeanName.equals(managedBean.getManagedBeanName()))
      {
        return managedBean;
      }
    }
    return null;
  }
}
