package oracle.jdevimpl.webapp.design.support;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;

/**
 * Implementations are called to configure the DesignTimeDocumentContext
 * or HttpServletRequest during rendering.
 */
public interface RenderConfigurator
{
  //-------------------------------------------------------------------------
  public void configureRender(DesignTimeDocumentContext docContext);

  //-------------------------------------------------------------------------
  public void configureRequest(DesignTimeDocumentContext docContext,
                               HttpServletRequest request,
                               HttpServletResponse response);

}
