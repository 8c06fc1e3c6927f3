/*
 * Routes each JSF view-handler call to a handler built by the wrapper utilities, and if that
 * handler is absent or throws, to the handler given to the constructor. The utilities come from
 * the registry keyed by the current thread's context class loader, which is also used to log each
 * failure before falling through. Both fields are set once in the constructors and only read
 * afterwards. When neither handler is available, the encoding and initView calls use the base
 * ViewHandler, renderView and writeState do nothing, and the other methods return null.
 */
package oracle.jdevimpl.webapp.design.support.wrappers;

import java.io.IOException;
import java.util.Locale;

import javax.faces.FacesException;
import javax.faces.application.ViewHandler;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

/**
 * View handler wrapper that delegates to the wrapped view handler and falls
 * back to the previous view handler when the wrapped one fails.
 */
public class ViewHandlerWrapper extends ViewHandler {
  /**
   * With no previous handler, the wrapped handler is built from this class alone and every
   * fallback skips straight to the base class or null.
   */
  public ViewHandlerWrapper() {
    super();
    wrappedViewHandler = (ViewHandler)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass());
  }

  /**
   * The previous handler goes to the instantiation helper together with ViewHandler as its base
   * type, and is also kept so that calls can fall back to it if the wrapped handler fails.
   */
  public ViewHandlerWrapper(ViewHandler oldViewHandler) {
    this.oldViewHandler = oldViewHandler;
    wrappedViewHandler =
        (ViewHandler)WrapperUtilsManager.getWrapperUtils().instantiateWrappedClass(getClass(), ViewHandler.class, oldViewHandler);
  }

  @Override
  public String calculateCharacterEncoding(FacesContext context) {
    // A null wrapped handler means instantiation produced nothing, so every call goes directly to
    // the fallback chain.
    if (wrappedViewHandler != null) {
      try {
        return wrappedViewHandler.calculateCharacterEncoding(context);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedViewHandler, "calculateCharacterEncoding", t);
      }
    }
    if (oldViewHandler != null) {
      return oldViewHandler.calculateCharacterEncoding(context);
    }
    // The base class is reached only when no previous handler was supplied, that is, after the
    // no-argument constructor.
    return super.calculateCharacterEncoding(context);
  }

  @Override
  public Locale calculateLocale(FacesContext context) {
    if (wrappedViewHandler != null) {
      try {
        return wrappedViewHandler.calculateLocale(context);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedViewHandler, "calculateLocale", t);
      }
    }
    if (oldViewHandler != null) {
      return oldViewHandler.calculateLocale(context);
    }
    // Unlike calculateCharacterEncoding, there is no base-class fallback here, so callers get null
    // when both handlers are missing.
    return null;
  }

  @Override
  public String calculateRenderKitId(FacesContext context) {
    if (wrappedViewHandler != null) {
      try {
        return wrappedViewHandler.calculateRenderKitId(context);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedViewHandler, "calculateRenderKitId", t);
      }
    }
    if (oldViewHandler != null) {
      return oldViewHandler.calculateRenderKitId(context);
    }
    return null;
  }

  @Override
  public UIViewRoot createView(FacesContext context, String viewId) {
    if (wrappedViewHandler != null) {
      try {
        return wrappedViewHandler.createView(context, viewId);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedViewHandler, "createView", t);
      }
    }
    if (oldViewHandler != null) {
      return oldViewHandler.createView(context, viewId);
    }
    return null;
  }

  @Override
  public String getActionURL(FacesContext context, String viewId) {
    if (wrappedViewHandler != null) {
      try {
        return wrappedViewHandler.getActionURL(context, viewId);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedViewHandler, "getActionURL", t);
      }
    }
    if (oldViewHandler != null) {
      return oldViewHandler.getActionURL(context, viewId);
    }
    return null;
  }

  @Override
  public String getResourceURL(FacesContext context, String path) {
    if (wrappedViewHandler != null) {
      try {
        return wrappedViewHandler.getResourceURL(context, path);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedViewHandler, "getResourceURL", t);
      }
    }
    if (oldViewHandler != null) {
      return oldViewHandler.getResourceURL(context, path);
    }
    return null;
  }

  @Override
  public void initView(FacesContext context) throws FacesException {
    if (wrappedViewHandler != null) {
      try {
        wrappedViewHandler.initView(context);
        // The return is needed so that a successful wrapped call does not also run the previous
        // handler's initView.
        return;
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedViewHandler, "initView", t);
      }
    }
    if (oldViewHandler != null) {
      // Exceptions from the previous handler are not caught and propagate to the caller.
      oldViewHandler.initView(context);
      return;
    }
    super.initView(context);
  }

  @Override
  public void renderView(FacesContext context, UIViewRoot viewToRender) throws IOException, FacesException {
    if (wrappedViewHandler != null) {
      try {
        wrappedViewHandler.renderView(context, viewToRender);
        return;
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedViewHandler, "renderView", t);
      }
    }
    if (oldViewHandler != null) {
      oldViewHandler.renderView(context, viewToRender);
      return;
    }
  }

  @Override
  public UIViewRoot restoreView(FacesContext context, String viewId) {
    if (wrappedViewHandler != null) {
      try {
        return wrappedViewHandler.restoreView(context, viewId);
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedViewHandler, "restoreView", t);
      }
    }
    if (oldViewHandler != null) {
      return oldViewHandler.restoreView(context, viewId);
    }
    return null;
  }

  @Override
  public void writeState(FacesContext context) throws IOException {
    if (wrappedViewHandler != null) {
      try {
        wrappedViewHandler.writeState(context);
        return;
      } catch (Throwable t) {
        WrapperUtilsManager.getWrapperUtils().logMethodProblem(wrappedViewHandler, "writeState", t);
      }
    }
    if (oldViewHandler != null) {
      oldViewHandler.writeState(context);
      return;
    }
  }

  /**
   * Built per wrapper instance through WrapperUtils; it can be null, and it is tried first in
   * every method.
   */
  private ViewHandler wrappedViewHandler;
  /**
   * The handler passed to the second constructor; it stays null after the no-argument constructor.
   */
  private ViewHandler oldViewHandler;
}
