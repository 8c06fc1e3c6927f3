/*
 * Renders JavaServer Faces components by delegating each lifecycle call to a wrapped renderer
 * obtained from WrapperUtilsManager: decode, the three encode phases, value conversion and client
 * id conversion. When the wrapped renderer is absent or throws, the failure is logged and the call
 * falls through to the base Renderer implementation this class inherits. Rendering therefore
 * carries on with default behavior instead of stopping. This chain has no previous instance; the
 * superclass is the only fallback.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;
import javax.faces.render.Renderer;

/**
 * Wrapper for Renderer class, which can load replacement implementation class
 * if implementation is not provided.
 */
public class RendererWrapper extends Renderer {

  /**
   * When this is null, every method behaves as a plain base Renderer.
   */
  private Renderer wrappedRenderer;


  /** Wrapper constructor which instantiate implementation class (if it was
   * provided).
   */
  public RendererWrapper() {
    wrappedRenderer =
        (Renderer)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass());
  }


  @Override
  public String convertClientId(FacesContext facesContext, String clientId) {
    if (wrappedRenderer != null) {
      try {
        return wrappedRenderer.convertClientId(facesContext, clientId);
      } catch (Throwable t) {
        // Any Throwable is logged, and the client id is then converted by the base Renderer.
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedRenderer,
                                                               "convertClientId",
                                                               t);
      }
    }
    return super.convertClientId(facesContext, clientId);
  }

  @Override
  public void decode(FacesContext facesContext, UIComponent uiComponent) {
    if (wrappedRenderer != null) {
      try {
        wrappedRenderer.decode(facesContext, uiComponent);
        // The return stops the base decode from running after a successful wrapped decode; without
        // it the component would be decoded twice.
        return;
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedRenderer,
                                                               "decode",
                                                               t);
      }
    }
    super.decode(facesContext, uiComponent);
  }

  @Override
  public void encodeBegin(FacesContext facesContext,
                          UIComponent uiComponent) throws IOException {
    if (wrappedRenderer != null) {
      try {
        wrappedRenderer.encodeBegin(facesContext, uiComponent);
        return;
      } catch (Throwable t) {
        // If the wrapped encodeBegin fails partway, whatever it already wrote stays in the
        // response, and the base encodeBegin still runs after it.
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedRenderer,
                                                               "encodeBegin",
                                                               t);
      }
    }
    super.encodeBegin(facesContext, uiComponent);
  }

  @Override
  public void encodeChildren(FacesContext facesContext,
                             UIComponent uiComponent) throws IOException {
    if (wrappedRenderer != null) {
      try {
        // Successful encoding returns at once; only a failure lets the base method encode the
        // children as well.
        wrappedRenderer.encodeChildren(facesContext, uiComponent);
        return;
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedRenderer,
                                                               "encodeChildren",
                                                               t);
      }
    }
    super.encodeChildren(facesContext, uiComponent);
  }

  @Override
  public void encodeEnd(FacesContext facesContext,
                        UIComponent uiComponent) throws IOException {
    if (wrappedRenderer != null) {
      try {
        wrappedRenderer.encodeEnd(facesContext, uiComponent);
        return;
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedRenderer,
                                                               "encodeEnd",
                                                               t);
      }
    }
    super.encodeEnd(facesContext, uiComponent);
  }

  @Override
  public Object getConvertedValue(FacesContext facesContext,
                                  UIComponent uiComponent,
                                  Object submittedValue) throws ConverterException {
    if (wrappedRenderer != null) {
      try {
        // A ConverterException thrown here is also caught by the Throwable handler. The wrapped
        // renderer's conversion error is therefore logged, and the base implementation converts
        // the value instead of the error being reported.
        return wrappedRenderer.getConvertedValue(facesContext,
                                                 uiComponent,
                                                 submittedValue);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedRenderer,
                                                               "getConvertedValue",
                                                               t);
      }
    }
    return super.getConvertedValue(facesContext, uiComponent, submittedValue);
  }

  @Override
  public boolean getRendersChildren() {
    if (wrappedRenderer != null) {
      try {
        // This answer decides whether the caller asks this renderer to encode the children itself;
        // on failure the base class answer is used.
        return wrappedRenderer.getRendersChildren();
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedRenderer,
                                                               "getRendersChildren",
                                                               t);
      }
    }
    return super.getRendersChildren();
  }
}
