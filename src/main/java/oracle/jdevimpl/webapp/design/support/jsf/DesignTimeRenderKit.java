package oracle.jdevimpl.webapp.design.support.jsf;

import java.io.OutputStream;
import java.io.Writer;

import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;
import javax.faces.render.Renderer;
import javax.faces.render.ResponseStateManager;

/**
 * This class is obtained from DesignTimeRenderKitFactory to interpose the
 * decorating DesignTimeResponseWriter on the chain of ResponseWriters.
 */
public class DesignTimeRenderKit extends RenderKit
{
    /**
     * Subclass this class and override the methods if you need to interpose
     * a custom RenderKit and override less methods. Otherwise you will have to
     * override all public methods and delegate to the decorated renderkit.
     *
     * @param decorated the renderkit that this instance will decorate
     */
    public DesignTimeRenderKit(RenderKit decorated)
    {
        // A null decorated kit is not rejected here, and every method below dereferences it. Any
        // such failure therefore appears on first use, not at construction.
        m_DecoratedRenderKit = decorated;
    }

    /**
     * Adds a renderer to the decorated renderkit.
     */
    public void addRenderer(String family, String rendererType, Renderer renderer)
    {
        m_DecoratedRenderKit.addRenderer(family, rendererType, renderer);
    }

    /**
     * Get the renderer for the given family and the renderType
     */
    public Renderer getRenderer(String family, String renderType)
    {
        return m_DecoratedRenderKit.getRenderer(family, renderType);
    }

    /**
     * The state manager and byte streams pass through unchanged. Only character output from
     * createResponseWriter receives design-time markers.
     */
    public ResponseStateManager getResponseStateManager()
    {
        return m_DecoratedRenderKit.getResponseStateManager();
    }

    /**
     * Creates a response writer for the desired render kit and wraps this with
     * a DesignTimeResponseWriter
     */
    public ResponseWriter createResponseWriter(
      Writer writer,
      String contentTypeList,
      String characterEncoding)
    {
        ResponseWriter originalResponseWriter =
          m_DecoratedRenderKit.createResponseWriter(writer,
                                                    contentTypeList,
                                                    characterEncoding);

        // The decorated kit may itself hand out a DesignTimeResponseWriter, for example when a
        // wrapped kit is wrapped again. Wrapping that writer a second time would write every
        // marker twice.
        assert (originalResponseWriter != null);
        // Do not re-decorate a decorated response write
        if (originalResponseWriter instanceof DesignTimeResponseWriter)
        {
           return originalResponseWriter;
        }
        
        return new DesignTimeResponseWriter(originalResponseWriter);
    }

    public ResponseStream createResponseStream(OutputStream out)
    {
        return m_DecoratedRenderKit.createResponseStream(out);
    }

    /**
     * RenderKit that we're adding a DesignTimeResponseWriter into the chain
     * for.
     */
    protected final RenderKit m_DecoratedRenderKit;
}
