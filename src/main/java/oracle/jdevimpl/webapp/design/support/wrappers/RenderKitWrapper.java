/*
 * Exposes a JavaServer Faces render kit whose work is done entirely by a wrapped instance that
 * WrapperUtilsManager creates for this class. Unlike the resolver and factory wrappers, there is
 * no previous instance to fall back on. When the wrapped kit is missing or throws, the failure is
 * logged and the method returns null, or for addRenderer does nothing.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import java.io.OutputStream;
import java.io.Writer;

import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;
import javax.faces.render.Renderer;
import javax.faces.render.ResponseStateManager;

/**
 * Wrapper for RenderKit class, which can load replacement implementation class
 * if implementation is not provided.
 */
public class RenderKitWrapper extends RenderKit {

  /**
   * Set once in the constructor; when it is null, every lookup returns null and registrations are
   * dropped.
   */
  private RenderKit wrappedRenderKit;


  /** Wrapper constructor which instantiate implementation class (if it was
   * provided).
   */
  public RenderKitWrapper() {
    wrappedRenderKit =
        (RenderKit)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass());
  }


  @Override
  public void addRenderer(String family, String rendererType, Renderer renderer) {
    if (wrappedRenderKit != null) {
      try {
        // A renderer added while the wrapped kit is missing, or when this call throws, is stored
        // nowhere, so a later getRenderer for the same family and type returns null.
        wrappedRenderKit.addRenderer(family, rendererType, renderer);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedRenderKit,
                                                               "addRenderer",
                                                               t);
      }
    }
  }

  @Override
  public Renderer getRenderer(String family, String rendererType) {
    if (wrappedRenderKit != null) {
      try {
        return wrappedRenderKit.getRenderer(family, rendererType);
      } catch (Throwable t) {
        // Logged rather than rethrown, so callers see a null renderer instead of the exception.
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedRenderKit,
                                                               "getRenderer",
                                                               t);
      }
    }
    return null;
  }

  @Override
  public ResponseStateManager getResponseStateManager() {
    if (wrappedRenderKit != null) {
      try {
        return wrappedRenderKit.getResponseStateManager();
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils()
                           .logMethodProblem(wrappedRenderKit,
                                             "getResponseStateManager",
                                             t);
      }
    }
    // Callers get null here both when no kit exists and when it failed; the two cases look the
    // same.
    return null;
  }

  @Override
  public ResponseWriter createResponseWriter(Writer writer,
                                             String contentTypeList,
                                             String characterEncoding) {
    if (wrappedRenderKit != null) {
      try {
        return wrappedRenderKit.createResponseWriter(writer,
                                                     contentTypeList,
                                                     characterEncoding);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils()
                           .logMethodProblem(wrappedRenderKit,
                                             "createResponseWriter",
                                             t);
      }
    }
    // No writer is created without a wrapped kit, so whoever renders the response must cope with a
    // null writer.
    return null;
  }

  @Override
  public ResponseStream createResponseStream(OutputStream outputStream) {
    if (wrappedRenderKit != null) {
      try {
        return wrappedRenderKit.createResponseStream(outputStream);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils()
                           .logMethodProblem(wrappedRenderKit,
                                             "createResponseStream",
                                             t);
      }
    }
    return null;
  }
}
