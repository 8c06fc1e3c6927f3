package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;

/**
 * <p>ParametersDecorator provides the ability to supply parameters to the
 * include renderer, which will incorporate these parameters when building
 * the name/value pairs for the child content.</p>
 */
public final class ParametersDecorator extends Decorator
{
  /**
   * The same map object is published on the request, so parameters added after preDecorate() are
   * still visible to the include renderer.
   */
  private final HashMap<String, String> parameters = new HashMap<String,String>();

  public final void addParameter(String name, String value)
  {
    parameters.put(name, value);
  }

  @Override
  public void preDecorate(DesignTimeDocumentContext docContext,
                          RenderContext renderContext,
                          HttpServletRequest servletRequest,
                          HttpServletResponse servletResponse)
  {
    //doesn't support stacking of include elements
    servletRequest.setAttribute("INCLUDE_NV_PARAMETERS", parameters);
  }

  @Override
  public void postDecorate(DesignTimeDocumentContext docContext,
                           RenderContext renderContext,
                           HttpServletRequest servletRequest,
                           HttpServletResponse servletResponse)
  {
    // Removed unconditionally, so the parameters do not leak into later includes in the same
    // request.
    servletRequest.removeAttribute("INCLUDE_NV_PARAMETERS");
  }
}
