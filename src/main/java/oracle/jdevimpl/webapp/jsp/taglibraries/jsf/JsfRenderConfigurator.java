package oracle.jdevimpl.webapp.jsp.taglibraries.jsf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.design.support.RenderConfigurator;
import oracle.jdevimpl.webapp.jsp.taglibraries.jsf.renderers.FacesJspTagRenderImpl;

/** 
 * Registers <tt>FacesJspTagRenderImpl</tt> as tag render interface
 * and text render interface.
 * This allows an implementation of a <tt>TagRenderInterface</tt> that is 
 * faces specific to be registered only on document content
 * that is actually faces.
 */
public final class JsfRenderConfigurator implements RenderConfigurator{

  /**
   * Holds no state; it hands out the shared FacesJspTagRenderImpl.INSTANCE.
   */
  public JsfRenderConfigurator(){}

  /**
   * @inheritDoc
   */
  public void configureRender(final DesignTimeDocumentContext docContext){
    // Non-faces pages are left alone, so the faces-specific render interface never applies to
    // other content.
    if(FacesUtils.isFacesPage(docContext)){
      // This sets only the tag interface on the document context; the text interface is set per
      // request.
      docContext.setConfigurationAttribute( "DesignTimeTagRenderer.TagRenderInterface",
                                          FacesJspTagRenderImpl.INSTANCE);
    }
  }

  /**
   * @inheritDoc
   */
  public void configureRequest(final DesignTimeDocumentContext docContext, final HttpServletRequest request, final HttpServletResponse response){
    if(FacesUtils.isFacesPage(docContext)){
        // The same singleton serves as both the text and the tag render interface for the request.
        request.setAttribute( "DesignTimeRenderer.TextRenderInterface",
                            FacesJspTagRenderImpl.INSTANCE);
        request.setAttribute( "DesignTimeTagRenderer.TagRenderInterface",
                              FacesJspTagRenderImpl.INSTANCE);
    }
  }
}
