package oracle.jdevimpl.webapp.design.renderer.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.ide.model.Project;

/**
 * Utility class for ADF Faces
 */
public final class ADFFacesUtils
{
  private ADFFacesUtils()
  {
  }

  /**
   * return the default page fragment for the given region type.
   *
   * @param regionType
   *            the region type
   * @param project
   *            the project
   * @return the JSP path for the region, or null if it can't be looked up.
   */
  public static String getJspPathForRegion(
    String     regionType,
    Project    project)
  {
    String ret = null;
    try
    {
      // The class is loaded reflectively, so this module does not need it at compile time. When
      // the class is absent, the result is null and nothing is thrown.
      Class regionUtils = Class.forName("oracle.adfdtinternal.view.faces.region.RegionUtils");
      if(regionUtils != null)
      {
        Class[] paramTypes = new Class[] {String.class, Project.class};
        Method m = regionUtils.getMethod("getJspPathForRegion", paramTypes);
        if(m != null)
        {
          Object[] argumentList = new Object[] {regionType, project};
          // The target is a static method, so there is no receiver. Any failure inside it surfaces
          // as an InvocationTargetException, which is swallowed, and null is returned.
          ret = (String)m.invoke(null, argumentList);
        }
      }
    }
    catch (ClassNotFoundException e)
    {
    }
    catch (NoSuchMethodException e)
    {
    }
    catch (InvocationTargetException e)
    {
    }
    catch (IllegalAccessException e)
    {
    }
    // Every lookup or invocation failure shows up here as null. Runtime exceptions thrown by the
    // reflection calls themselves are not caught.
    return ret;
  }
}
