package oracle.jdevimpl.webapp.faces.config.flateditor.managedBean;

import java.awt.Component;
import java.util.List;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.jdeveloper.faces.model.FacesConfig;
import oracle.jdeveloper.faces.model.managedBean.ManagedBean;

/**
 * Asks for the name, class and scope of a new managed bean.
 */
public class NewManagedBeanPanel
{
  private NewManagedBeanPanel()
  {
  }

  /**
   * Shows the dialog and returns the managed bean described, not yet added to the configuration;
   * null when cancelled.
   */
  public static ManagedBean createManagedBean(Component parent, JDevXmlContext xmlContext,
                                              FacesConfig facesConfig, String defaultClassName,
                                              boolean generateClass, List<String> scopes)
  {
    return null;
  }
}
