/*
 * Lets the visual editor run Struts JSP pages through the Struts servlet. A page is supported only
 * when its context yields an XML model whose namespaces include one of the Struts URIs listed in
 * StrutsDTEAddin.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.struts;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.AbstractModel;
import oracle.ide.Context;
import oracle.jdevimpl.webapp.design.view.ServletVisualEditorPathProvider;

/**
 * VisualEditorPathProvider for JSP pages using Struts tags.
 */
public final class StrutsVisualEditorPathProvider
  extends ServletVisualEditorPathProvider {

  //---------------------------------------------------------------------------
  //  VisualEditorPathProvider
  //---------------------------------------------------------------------------

  @Override
  public boolean isSupported(Context context) {
    JDevXmlContext xmlContext = XMLSourceNode.getXmlContext(context);
    if (xmlContext == null) {
      return false;
    }
    AbstractModel model = xmlContext.getModel();
    // isStrutsPage returns false for a null model and holds the model's read lock while scanning.
    return StrutsUtils.isStrutsPage(model);
  }


  //---------------------------------------------------------------------------
  //  ServletVisualEditorPathProvider
  //---------------------------------------------------------------------------

  @Override
  protected String getServletClassName() {
    // This is the same constant StrutsDTEAddin passes to the engine at startup.
    return StrutsUtils.STRUTS_SERVLET_CLASS_NAME;
  }
}
