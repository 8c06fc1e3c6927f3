package oracle.jdevimpl.webapp.design.support.jsf;

/**
 * Constants used to store design-time information in the environment.
 */
public interface DesignTimeConstants
{
  /**
   * ServletContext attribute for a HashMap of managed bean names to classes.
   * This is used to attempt to lazy load the managed beans at runtime if they
   * cannot be found.
   */
  public static final String MANAGED_BEAN_CLASSES_ATTRIBUTE =
                                    "oracle.jdevimpl.webapp.design.support.jsf.DesignTimeConstants.beanClasses";
  /**
   * ServletContext attribute for a HashMap of managed bean names to strings
   * defining which variable scope they need to be placed in.  Possible values
   * are "request", "session", and "application".
   */
  public static final String MANAGED_BEAN_SCOPES_ATTRIBUTE =
                                    "oracle.jdevimpl.webapp.design.support.jsf.DesignTimeConstants.beanScopes";
  /**
   * ServletContext attribute for a HashMap of managed bean names to their
   * initial properties.  These properties are applied to the newly created
   * bean if this bean is being resolved with our ELResolver.
   */
  public static final String MANAGED_BEAN_PROPERTIES_ATTRIBUTE =
                                    "oracle.jdevimpl.webapp.design.support.jsf.DesignTimeConstants.beanProperties";
  /**
   * ServletContext attribute for a HashMap of managed bean names to Booleans.
   * When the Booleans are true, those managed beans are managed by the Faces
   * controller and we should not lazy load them in our ELResolver.
   */
  public static final String MANAGED_BEAN_FACES_MANAGED_ATTRIBUTE =
                                    "oracle.jdevimpl.webapp.design.support.jsf.DesignTimeConstants.beanFacesManaged";
}
