package oracle.jdevimpl.webapp.design.support.jsf;

import java.lang.reflect.Constructor;
import java.util.Iterator;

import javax.faces.context.FacesContext;
import javax.faces.render.RenderKit;
import javax.faces.render.RenderKitFactory;

/**
 * Decorates a RenderKitFactory so that every RenderKit it hands out is
 * wrapped by a DesignTimeRenderKit, which in turn wraps the ResponseWriter
 * with a DesignTimeResponseWriter.
 */
public final class DesignTimeRenderKitFactory
    extends RenderKitFactory
{
    public DesignTimeRenderKitFactory(RenderKitFactory originalRenderKitFactory)
    {
        this.decorated = originalRenderKitFactory;
        // The Trinidad check runs once per factory. Its result decides which wrapper every kit
        // from this factory gets.
        this.trinidadRenderKitCtor = _checkHasTrinidad();
    }

    /**
     * If we are running with Trinidad, the RenderKit must be wrapped by
     * DesignTimeServiceProviderRenderKit so that Trinidad's Service API
     * still reaches the decorated RenderKit. Returns the constructor of that
     * class, or null if Trinidad is not available.
     */
    private Constructor _checkHasTrinidad()
    {
      // Service is loaded first because DesignTimeServiceProviderRenderKit implements
      // Service.Provider and cannot link without it. Any failure along the way returns null, so
      // plain DesignTimeRenderKit wrapping is used.
      try
      {
        // Check to see if the Trinidad Service API is available
        Thread.currentThread().getContextClassLoader()
          .loadClass("org.apache.myfaces.trinidad.util.Service");
        
        // Look for our Trinidad-specific accessor
        Class<?> factoryClass = Thread.currentThread().getContextClassLoader()
          .loadClass("javax.faces.render.RenderKit");
        Class<?> clazz = Thread.currentThread().getContextClassLoader()
          .loadClass("oracle.jdevimpl.webapp.design.support.jsf.DesignTimeServiceProviderRenderKit");
        // This matches the DesignTimeServiceProviderRenderKit(RenderKit) constructor.
        return clazz.getConstructor(factoryClass);
      }
      catch (Throwable t) 
      {
        return null;
      }
    }

    /**
     * Return the Trinidad-aware design time RenderKit or the plain design time
     * RenderKit as needed.
     */
    private RenderKit _wrapRenderKit(RenderKit renderKit)
    {
       RenderKit newRenderKit;
       if (trinidadRenderKitCtor != null)
       {
          try
          {
            // If this fails, the fallback is not a DesignTimeRenderKit. getRenderKit will then try
            // to wrap it again on every lookup.
            newRenderKit = (RenderKit)trinidadRenderKitCtor.newInstance(
              new Object[] { renderKit });
          }
          catch (Throwable t)
          {
            // If this fails, fall back to the unwrapped RenderKit.
            newRenderKit = renderKit;
          }
       }
       else
       {
          newRenderKit = new DesignTimeRenderKit(renderKit);
       }

       return newRenderKit;
    }

    public void addRenderKit(String renderKitId, RenderKit renderKit)
    {
        // DesignTimeServiceProviderRenderKit extends DesignTimeRenderKit, so this one test covers
        // both wrappers. Kits that are already wrapped are stored as they are, to avoid nesting.
        if (renderKit instanceof DesignTimeRenderKit) 
        {
            decorated.addRenderKit(renderKitId, renderKit);
        }
        else
        {
            decorated.addRenderKit(renderKitId, _wrapRenderKit(renderKit));
        }
    }

    public RenderKit getRenderKit(FacesContext facesContext, String renderKitId)
    {
        RenderKit renderKit = decorated.getRenderKit(facesContext, renderKitId);

        // A null kit is returned unchanged.
        if ((renderKit != null) && (!(renderKit instanceof DesignTimeRenderKit)))
        {
            // wrap the render kit and replace it in the decorated factory
            renderKit = _wrapRenderKit(renderKit);
            // The wrapper is stored back so later lookups get it directly and skip the wrapping
            // step.
            decorated.addRenderKit(renderKitId, renderKit);
        }

        return renderKit;
    }

    public Iterator<String> getRenderKitIds()
    {
        return decorated.getRenderKitIds();
    }

    private final RenderKitFactory decorated;
    private final Constructor trinidadRenderKitCtor;
}
