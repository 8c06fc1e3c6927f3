package oracle.jdevimpl.webapp.faces.backingfile;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.model.Project;
import oracle.jdeveloper.faces.model.managedBean.ManagedBean;
import oracle.jdeveloper.model.JspSourceNode;

/**
 * Auto-binding of a JSF page to its backing bean: the page names its backing bean in a marker
 * comment, and the managed bean is marked as bound to the page.
 */
public final class BackingFileUtils
{
  private BackingFileUtils()
  {
  }

  public static String getAutoBindingBackingBeanNamePreferEditableRegion(JDevXmlContext xmlContext)
  {
    return null;
  }

  public static String findAutoBindingBackingSourceClassPreferEditableRegion(JDevXmlContext xmlContext,
                                                                             String[] backingBeanNameHolder)
  {
    return null;
  }

  public static void setAutoBindingBackingBeanName(JDevXmlContext xmlContext, String managedBeanName)
  {
  }

  public static String removeAutoBindingBackingBeanName(JDevXmlContext xmlContext)
  {
    return null;
  }

  public static boolean isManagedBeanBound(ManagedBean managedBean)
  {
    return false;
  }

  public static void bindManagedBeanToJspSourceNode(ManagedBean managedBean, Project project,
                                                    JspSourceNode jspSourceNode)
  {
  }

  public static void clearManagedBeanBound(ManagedBean managedBean)
  {
  }
}
