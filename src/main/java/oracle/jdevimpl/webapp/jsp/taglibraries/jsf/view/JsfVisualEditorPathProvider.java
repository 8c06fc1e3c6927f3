/*
 * Decides whether the visual editor should treat a page as a Faces page, and names the servlet
 * that the inherited servlet-based path logic uses.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.view;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.AbstractModel;
import oracle.ide.Context;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.design.view.ServletVisualEditorPathProvider;

/**
 * VisualEditorPathProvider for JSP pages using JavaServer Faces tags.
 */
public class JsfVisualEditorPathProvider extends ServletVisualEditorPathProvider {

  public JsfVisualEditorPathProvider() {
  }


  //---------------------------------------------------------------------------
  //  VisualEditorPathProvider
  //---------------------------------------------------------------------------

  @Override
  public boolean isSupported(Context context) {
    JDevXmlContext xmlContext = XMLSourceNode.getXmlContext(context);
    // Without an XML context there is no model to inspect, so the page is not supported.
    if (xmlContext == null){
      return false;
    }
    AbstractModel model = xmlContext.getModel();
    // The page counts as Faces only when FacesUtils judges its XML model to be one.
    return FacesUtils.isFacesPage(model);
  }


  //---------------------------------------------------------------------------
  //  ServletVisualEditorPathProvider
  //---------------------------------------------------------------------------

  @Override
  protected String getServletClassName() {
    // The standard JavaServer Faces servlet class, given by name.
    return "javax.faces.webapp.FacesServlet";
  }


}
