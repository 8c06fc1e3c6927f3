/*
 * Stores bean properties by name in a private HashMap that subclasses read and write through the
 * two protected accessors; an unknown name gives null.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import java.util.HashMap;

public class PropertiesManagedBeanWrapper {

  private HashMap<String, Object> properties = new HashMap<String, Object>();


  protected Object getProperty(String propertyName) {
    return properties.get(propertyName);
  }

  protected void setProperty(String propertyName, Object propertyValue) {
    properties.put(propertyName, propertyValue);
  }

}
