package oracle.jdevimpl.webapp.design.support.jsf;

import javax.faces.render.RenderKit;

import org.apache.myfaces.trinidad.util.Service;

/**
 * DesignTimeRenderKit that also implements Trinidad's Service.Provider,
 * so that services of the decorated RenderKit remain reachable.
 */
public class DesignTimeServiceProviderRenderKit
  extends DesignTimeRenderKit
  implements Service.Provider
{
  public DesignTimeServiceProviderRenderKit(RenderKit decorated)
  {
    super(decorated);
  }

  /**
   * Delegate this call to the decorated RenderKit.
   */
  @SuppressWarnings("unchecked")
  public <T> T getService(Class<T> serviceClass)
  {
    // Services are looked up on the decorated kit, not on this wrapper, so Trinidad callers see
    // the original kit's services.
    return (T) Service.getService(m_DecoratedRenderKit, serviceClass);
  }
}
