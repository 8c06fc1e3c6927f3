/*
 * Maps each web application class loader to the RenderInterface that renders its pages, kept in a
 * static WeakHashMap so that a registration is dropped once its loader is garbage collected.
 * Callers look an interface up by an explicit loader or by the current thread's context class
 * loader. The no-argument lookup therefore only finds an interface when the context loader is set
 * to a registered web app loader.
 */
package oracle.jdevimpl.webapp.design.support;

import java.net.URL;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps the render interface registered for each web application class loader.
 */
public final class RenderInterfaceManager
{
  public static interface RenderInterface
  {

    public void render(HttpServletRequest httpServletRequest,
                 HttpServletResponse httpServletResponse, URL source);

    public void renderInclude(HttpServletRequest httpServletRequest,
                              HttpServletResponse httpServletResponse,
                              URL includeURL, String includeURI);
  }

  private RenderInterfaceManager()
  {
  }

  public static RenderInterface getRenderInterface()
  {
    // The thread's context class loader is the key, and the result is null when nothing is
    // registered for it.
    return getRenderInterface(Thread.currentThread().getContextClassLoader());
  }

  public static RenderInterface getRenderInterface(ClassLoader webappClassLoader)
  {
    return renderInterfaces.get(webappClassLoader);
  }
  
  public static void setRenderInterface(ClassLoader webappClassLoader,
                                        RenderInterface renderInterface)
  {
    // A null interface unregisters the loader instead of storing null.
    if (renderInterface == null)
    {
      renderInterfaces.remove(webappClassLoader);
      return;
    }
    
    // With assertions enabled, registering a second interface for a loader that already has one
    // fails, so clear it first by passing null.
    assert (getRenderInterface(webappClassLoader) == null);
    renderInterfaces.put(webappClassLoader, renderInterface);
  }


  private static WeakHashMap<ClassLoader, RenderInterface> renderInterfaces =
    new WeakHashMap<ClassLoader, RenderInterface>();

}
