/*
 * Static helpers for detecting Struts pages, plus the Struts servlet class name shared by the
 * add-in and the path provider.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.struts;

import java.util.Set;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.AbstractModel;

public class StrutsUtils {

  private StrutsUtils() {
    // no instances allowed
  }


  public static boolean isStrutsPage(AbstractModel model) {

    if (null==model) return false;

    // The read lock covers the whole namespace scan and is released in finally, including on the
    // early true return.
    model.acquireReadLock();
    try {
      // get all namespaces in a page
      Set<String> namespacesUsedSet = DomUtils.getNamespacesInSubtree(model.getDocument());

      // cross check with supported namespaces
      for (String namespace : namespacesUsedSet) {
        for (String strutsNamespace : StrutsDTEAddin.m_StrutsNamespaces) {
          if (strutsNamespace.equals(namespace))
            return true;
        }
      }

      return false;
    } finally {
      model.releaseReadLock();
    }
  }


  public static final String STRUTS_SERVLET_CLASS_NAME = "org.apache.struts.action.ActionServlet";
}
