package oracle.jdevimpl.webapp.design.support.jsp;

import javax.servlet.jsp.JspEngineInfo;

/* 
 * Implementation of the JspEngineInfo class, for use by the 
 * webapp design support framework.  
 */

public class DesignTimeJspEngineInfo extends JspEngineInfo {

  /**
   * Getter method for the implementation version.
   *
   */

  public String getImplementationVersion() {
    // Fixed strings; nothing here is read from the runtime.
    return "1.0";
  }

  /**
   * Getter method for the specification version.
   *
   */

  public String getSpecificationVersion() {
    // Reported JSP specification version.
    return "2.1";
  }

}
