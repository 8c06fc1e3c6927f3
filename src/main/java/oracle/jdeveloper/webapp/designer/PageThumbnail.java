package oracle.jdeveloper.webapp.designer;

import java.awt.Dimension;
import java.awt.Image;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Context;
import oracle.jdevimpl.webapp.thumbnail.ThumbnailImageFuture;
import oracle.jdevimpl.webapp.thumbnail.ThumbnailUtil;

/**
 * Helper class to generate thumbnails of HTML pages.
 * <p>
 * Every {@code getThumbnail} method starts a background worker and
 * returns a {@link Future} that delivers the first thumbnail image
 * produced by it.
 * <p>
 * General use:
 * <p>
 * <pre>
 *   {@code
 *     Future<Image> future = PageThumbnail.getThumbnail(context);
 *     // use the result of future at some future point
 *   }
 * </pre>
 * Advanced use:
 * <p>
 * <pre>
 *   {@code
 *     Dimension thumbnailSize = ...;
 *     Dimension pageViewport = ...;
 *     Scaling scaling = ...;
 *     ThumbnailCallback myCallback = ...;
 *
 *     // blocks the caller while the thumbnail is generated (bad idea from the EDT)
 *     Image thumbnail =
 *       PageThumbnail.getThumbnail(context,
 *                                  thumbnailSize,
 *                                  pageViewport,
 *                                  scaling,
 *                                  myCallback).get();
 *
 *     // use the result
 *   }
 * </pre>
 */
@SuppressWarnings("rawtypes")
public class PageThumbnail {
  /**
   * A call-back that is told when the task producing a thumbnail
   * is done.
   * <p>
   * Usage:</p>
   * <p>
   * <pre>
   *   {@code
   *     ...
   *     ThumbnailCallback callback = new ThumbnailCallback()
   *     {
   *       public void done()
   *       {
   *         // notify interested parties or fetch the image
   *         // from the returned Future
   *       }
   *     };
   *
   *     return PageThumbnail.getThumbnail(context, callback);
   *   }
   * </pre>
   */
  public interface ThumbnailCallback {
    /**
     * Called when the task delivering an image is done.
     */
    public void done();
  }

  /**
   * Enumeration specifying whether an image keeps its
   * aspect ratio when downsized to the thumbnail {@link Dimension}
   * passed to {@link #getThumbnail} or fills it.
   */
  public enum Scaling {
    /**
     * MAINTAIN_ASPECT_RATIO is the default whenever no Scaling is passed.
     */
    MAINTAIN_ASPECT_RATIO, FILL
  }

  /**
   * A default logical dimension for HTML pages.
   */
  static final Dimension _DEFAULT_VIEWPORT_SIZE = new Dimension(800, 1200);

  /**
   * The scaling used by the methods that take no {@link Scaling}.
   */
  private static final Scaling _DEFAULT_SCALING =
    Scaling.MAINTAIN_ASPECT_RATIO;

  /**
   * A callback that does nothing, used by the convenience methods
   * when callers don't specify one.
   */
  static final ThumbnailCallback _NULL_CALLBACK =
    new ThumbnailCallback()
      {
        // Intentionally empty; callers that want completion news poll the returned Future instead.
        public void done()
        {
        }
      };

  /**
   * Access to a thumbnail for an HTML resource represented by
   * {@code ideContext}.
   * <p>
   * @param ideContext the JDeveloper Context for an HTML resource.
   * @return a Future returning a thumbnail for the HTML resource mapped by
   * {@code ideContext}.
   *
   * @see #getThumbnail(Context, ThumbnailCallback)
   */
  public static Future<Image> getThumbnail(Context ideContext)
  {
    // The do-nothing callback lets the full variant call done() without a null check.
    return getThumbnail(ideContext, _NULL_CALLBACK);
  }

  /**
   * Access to a thumbnail for an HTML resource represented by
   * {@code xmlContext}.
   * <p>
   * @param xmlContext the JDeveloper XML Context for an HTML fragment.
   * @return a Future returning a thumbnail for the HTML resource mapped by
   * {@code xmlContext}.
   *
   * @see #getThumbnail(JDevXmlContext, ThumbnailCallback)
   */
  public static Future<Image> getThumbnail(JDevXmlContext xmlContext)
  {
    // The do-nothing callback lets the full variant call done() without a null check.
    return getThumbnail(xmlContext, _NULL_CALLBACK);
  }

  /**
   * Invokes {@link #getThumbnail} with the supplied
   * parameters, without a callback.
   * <p>
   * @param ideContext the JDeveloper Context for an HTML resource.
   * @param thumbnailDimension the thumbnail Dimension to deliver.
   * @return a Future returning a thumbnail for the HTML resource mapped by
   * {@code ideContext}.
   *
   * @see #getThumbnail(Context, Dimension, ThumbnailCallback)
   */
  public static Future<Image> getThumbnail(Context ideContext,
                                           Dimension thumbnailDimension)
  {
    return getThumbnail(ideContext, thumbnailDimension, _NULL_CALLBACK);
  }

  /**
   * Invokes {@link #getThumbnail} with the supplied
   * parameters, without a callback.
   * <p>
   * @param xmlContext the JDeveloper XML Context for an HTML fragment.
   * @param thumbnailDimension the thumbnail Dimension to deliver.
   * @return a Future returning a thumbnail for the HTML resource mapped by
   * {@code xmlContext}.
   *
   * @see #getThumbnail(JDevXmlContext, Dimension, ThumbnailCallback)
   */
  public static Future<Image> getThumbnail(JDevXmlContext xmlContext,
                                           Dimension thumbnailDimension)
  {
    return getThumbnail(xmlContext, thumbnailDimension, _NULL_CALLBACK);
  }

  /**
   * Thumbnails the whole {@code ideContext} instance with no
   * thumbnail dimension, the default viewport and the default scaling.
   * <p>
   * @param ideContext               - the JDeveloper Context for an
   * HTML resource.
   * @param callback                 - a call-back invoked when the
   *                                   task has completed.
   * @return                         - a Future returning a thumbnail for
   * the HTML resource mapped by {@code ideContext}.
   */
  public static Future<Image> getThumbnail(Context ideContext,
                                           ThumbnailCallback callback)
  {
    // The thumbnail dimension is passed as null here, so the worker receives no target size and
    // only the default 800 x 1200 viewport and default scaling.
    return getThumbnail(ideContext, null, _DEFAULT_VIEWPORT_SIZE, callback);
  }

  /**
   * Thumbnails the whole {@code xmlContext} instance with no
   * thumbnail dimension, the default viewport and the default scaling.
   * <p>
   * @param xmlContext               - the JDeveloper XML Context for an
   * HTML fragment.
   * @param callback                 - a call-back invoked when the
   *                                   task has completed.
   * @return - a Future returning a thumbnail for
   * the HTML resource mapped by {@code xmlContext}.
   */
  public static Future<Image> getThumbnail(JDevXmlContext xmlContext,
                                           ThumbnailCallback callback)
  {
    // A null thumbnail dimension is passed, so only the default 800 x 1200 viewport and the
    // default scaling shape the result.
    return getThumbnail(xmlContext, null, _DEFAULT_VIEWPORT_SIZE, callback);
  }
  /**
   * Like the other {@link #getThumbnail} methods, no callback
   * is supplied and the default scaling is used.
   * <p>
   * @param ideContext               - the JDeveloper Context for an
   * HTML resource.
   * @param thumbnailDimension       - the Dimension of the thumbnail to deliver.
   * @param viewportDimension        - the size of the viewport to
   * render into.
   * @return a Future returning a thumbnail for the HTML resource mapped by
   * {@code ideContext}.
   */
  public static Future<Image> getThumbnail(Context ideContext,
                                             Dimension thumbnailDimension,
                                             Dimension viewportDimension)
  {
    return getThumbnail(ideContext, thumbnailDimension, viewportDimension, _NULL_CALLBACK);
  }

  /**
   * Like the other {@link #getThumbnail} methods, no callback
   * is supplied and the default scaling is used.
   * <p>
   * @param xmlContext               - the JDeveloper XML Context for an
   * HTML fragment.
   * @param thumbnailDimension       - the Dimension of the thumbnail to deliver.
   * @param viewportDimension        - the size of the viewport to
   * render into.
   * @return a Future returning a thumbnail for the HTML resource mapped by
   * {@code xmlContext}.
   */
  public static Future<Image> getThumbnail(JDevXmlContext xmlContext,
                                             Dimension thumbnailDimension,
                                             Dimension viewportDimension)
  {
    return getThumbnail(xmlContext, thumbnailDimension, viewportDimension, _NULL_CALLBACK);
  }

  /**
   * No {@link Scaling} is supplied, so the {@code ideContext}
   * instance is thumbnailed under {@link #_DEFAULT_SCALING}.
   * <p>
   * @param ideContext               - the JDeveloper Context for an
   * HTML resource.
   * @param thumbnailDimension       - the Dimension of the thumbnail to deliver.
   * @param viewportDimension        - the size of the viewport to
   * render into.
   * @param callback                 - a call-back invoked when the
   *                                   task has completed.
   * @return - a Future returning a thumbnail for
   * the HTML resource mapped by {@code ideContext}.
   */
  public static Future<Image> getThumbnail(Context ideContext,
                                           Dimension thumbnailDimension,
                                           Dimension viewportDimension,
                                           ThumbnailCallback callback)
  {
    // Every overload without a Scaling funnels through here to pick up MAINTAIN_ASPECT_RATIO
    // before reaching the full variant.
    return getThumbnail(ideContext, thumbnailDimension, viewportDimension,
                        _DEFAULT_SCALING, callback);
  }

  /**
   * No {@link Scaling} is supplied, so the {@code xmlContext}
   * instance is thumbnailed under {@link #_DEFAULT_SCALING}.
   * <p>
   * @param xmlContext               - the JDeveloper XML Context for an
   * HTML fragment.
   * @param thumbnailDimension       - the Dimension of the thumbnail to deliver.
   * @param viewportDimension        - the size of the viewport to
   * render into.
   * @param callback                 - a call-back invoked when the
   *                                   task has completed.
   * @return a Future returning a thumbnail for the HTML resource mapped by
   * {@code xmlContext}.
   */
  public static Future<Image> getThumbnail(JDevXmlContext xmlContext,
                                           Dimension thumbnailDimension,
                                           Dimension viewportDimension,
                                           ThumbnailCallback callback)
  {
    // Overloads without a Scaling end here and get MAINTAIN_ASPECT_RATIO.
    return getThumbnail(xmlContext, thumbnailDimension, viewportDimension,
                        _DEFAULT_SCALING, callback);
  }

  /**
   * The {@code ideContext} instance is rendered into
   * {@link #_DEFAULT_VIEWPORT_SIZE}.
   * <p>
   * @param ideContext               - the JDeveloper Context for an
   * HTML resource.
   * @param thumbnailDimension       - the Dimension of the thumbnail to deliver.
   * @param scalingQualifier         - a qualifier specifying whether to
   * FILL images to the parameter {@code thumbnailDimension} or maintain
   * aspect ratio.
   * @param callback                 - a call-back invoked when the
   *                                   task has completed.
   * @return a Future returning a thumbnail for
   * the HTML resource mapped by {@code ideContext}.
   */
  public static Future<Image> getThumbnail(Context ideContext,
                                           Dimension thumbnailDimension,
                                           Scaling scalingQualifier,
                                           ThumbnailCallback callback)
  {
    // The viewport is fixed at 800 x 1200 when the caller gives a scaling but no viewport.
    return getThumbnail(ideContext, thumbnailDimension, _DEFAULT_VIEWPORT_SIZE, scalingQualifier,
                        callback);
  }

  /**
   * The {@code xmlContext} instance is rendered into
   * {@link #_DEFAULT_VIEWPORT_SIZE}.
   * <p>
   * @param xmlContext               - the JDeveloper XML Context for an
   * HTML fragment.
   * @param thumbnailDimension       - the Dimension of the thumbnail to deliver.
   * @param scalingQualifier         - a qualifier specifying whether to
   * FILL images to the parameter {@code thumbnailDimension} or maintain
   * aspect ratio.
   * @param callback                 - a call-back invoked when the
   *                                   task has completed.
   * @return a Future returning a thumbnail for
   * the HTML resource mapped by {@code xmlContext}.
   */
  public static Future<Image> getThumbnail(JDevXmlContext xmlContext,
                                           Dimension thumbnailDimension,
                                           Scaling scalingQualifier,
                                           ThumbnailCallback callback)
  {
    // The viewport is fixed at 800 x 1200 when the caller gives a scaling but no viewport.
    return getThumbnail(xmlContext, thumbnailDimension, _DEFAULT_VIEWPORT_SIZE, scalingQualifier,
                        callback);
  }

  /**
   * The {@code ideContext} instance is rendered into
   * {@link #_DEFAULT_VIEWPORT_SIZE} under the default scaling.
   * <p>
   * @param ideContext               - the JDeveloper Context for an
   * HTML resource.
   * @param thumbnailDimension       - the Dimension of the thumbnail to deliver.
   * @param callback                 - a call-back invoked when the
   *                                   task has completed.
   * @return a Future returning a thumbnail for the HTML resource mapped by
   * {@code ideContext}.
   */
  public static Future<Image> getThumbnail(Context ideContext,
                                           Dimension thumbnailDimension,
                                           ThumbnailCallback callback)
  {
    // Routes through the four-argument overload so the default scaling is also applied.
    return getThumbnail(ideContext, thumbnailDimension, _DEFAULT_VIEWPORT_SIZE,
                        callback);
  }

  /**
   * The {@code xmlContext} instance is rendered into
   * {@link #_DEFAULT_VIEWPORT_SIZE} under the default scaling.
   * <p>
   * @param xmlContext               - the JDeveloper XML Context for an
   * HTML fragment.
   * @param thumbnailDimension       - the Dimension of the thumbnail to deliver.
   * @param callback                 - a call-back invoked when the
   *                                   task has completed.
   * @return a Future returning a thumbnail for the HTML resource mapped by
   * {@code xmlContext}.
   */
  public static Future<Image> getThumbnail(JDevXmlContext xmlContext,
                                           Dimension thumbnailDimension,
                                           ThumbnailCallback callback)
  {
    // Routes through the four-argument overload so the default scaling is also applied.
    return getThumbnail(xmlContext, thumbnailDimension, _DEFAULT_VIEWPORT_SIZE,
                        callback);
  }

  /**
   * Like the other {@link #getThumbnail} methods, no callback
   * is supplied.
   * <p>
   * @param ideContext               - the JDeveloper Context for an
   * HTML resource.
   * @param thumbnailDimension       - the Dimension of the thumbnail to deliver
   * @param scalingQualifier         - a qualifier specifying whether to
   * FILL images to the parameter {@code thumbnailDimension} or maintain
   * aspect ratio.
   * @return a Future returning a thumbnail for the HTML resource mapped by
   * {@code ideContext}.
   */
  public static Future<Image> getThumbnail(Context ideContext,
                                           Dimension thumbnailDimension,
                                           Scaling scalingQualifier)
  {
    return getThumbnail(ideContext, thumbnailDimension, scalingQualifier,
                        _NULL_CALLBACK);
  }

  /**
   * Like the other {@link #getThumbnail} methods, no callback
   * is supplied.
   * <p>
   * @param xmlContext               - the JDeveloper XML Context for an
   * HTML fragment.
   * @param thumbnailDimension       - the Dimension of the thumbnail to deliver
   * @param scalingQualifier         - a qualifier specifying whether to
   * FILL images to the parameter {@code thumbnailDimension} or maintain
   * aspect ratio.
   * @return a Future returning a thumbnail for the HTML resource mapped by
   * {@code xmlContext}.
   */
  public static Future<Image> getThumbnail(JDevXmlContext xmlContext,
                                           Dimension thumbnailDimension,
                                           Scaling scalingQualifier)
  {
    return getThumbnail(xmlContext, thumbnailDimension, scalingQualifier,
                        _NULL_CALLBACK);
  }

  /**
   * Like the other {@link #getThumbnail} methods, no callback
   * is supplied.
   * <p>
   * @param ideContext               - the JDeveloper Context for an
   * HTML resource.
   * @param thumbnailDimension       - the Dimension of the thumbnail to deliver
   * @param pageViewport             - the size of the viewport to
   * render into.
   * @param scalingQualifier         - a qualifier specifying whether to
   * FILL images to the parameter {@code thumbnailDimension} or maintain
   * aspect ratio.
   * @return a Future returning a thumbnail for the HTML resource mapped by
   * {@code ideContext}.
   */
  public static Future<Image> getThumbnail(Context ideContext,
                                           Dimension thumbnailDimension,
                                           Dimension pageViewport,
                                           Scaling scalingQualifier)
  {
    return getThumbnail(ideContext, thumbnailDimension, pageViewport,
                        scalingQualifier, _NULL_CALLBACK);
  }

  /**
   * Like the other {@link #getThumbnail} methods, no callback
   * is supplied.
   * <p>
   * @param xmlContext               - the JDeveloper XML Context for an
   * HTML fragment.
   * @param thumbnailDimension       - the Dimension of the thumbnail to deliver
   * @param viewportDimension        - the size of the viewport to
   * render into.
   * @param scalingQualifier         - a qualifier specifying whether to
   * FILL images to the parameter {@code thumbnailDimension} or maintain
   * aspect ratio.
   * @return a Future returning a thumbnail for the HTML resource mapped by
   * {@code xmlContext}.
   */
  public static Future<Image> getThumbnail(JDevXmlContext xmlContext,
                                           Dimension thumbnailDimension,
                                           Dimension viewportDimension,
                                           Scaling scalingQualifier)
  {
    return getThumbnail(xmlContext, thumbnailDimension, viewportDimension,
                        scalingQualifier, _NULL_CALLBACK);
  }

  /**
   * Access to a thumbnail for an HTML resource represented by
   * {@code ideContext}.
   * <p>
   * Starts the thumbnail worker and returns a Future for the first
   * image it produces.
   * <p>
   * @param ideContext               - the JDeveloper Context for an
   * HTML resource.
   * @param thumbnailDimension       - the size the thumbnail to deliver.
   * @param pageViewport             - the size of the viewport to
   * render into; must not be {@code null} and must have a positive
   * width and height.
   * @param scalingQualifier         - a qualifier specifying whether to
   * FILL images to the parameter {@code thumbnailDimension} or maintain
   * aspect ratio; must not be {@code null}.
   * @param callback                 - a call-back invoked when the
   *                                   task has completed.
   * @return - a Future returning a thumbnail for
   * the HTML resource mapped by {@code ideContext}.
   * <p>
   * @throws AssertionError - if an invalid viewport or scaling is
   * specified and assertions are enabled.
   */
  @SuppressWarnings("unchecked")
  public static Future<Image> getThumbnail(Context ideContext,
                                           Dimension thumbnailDimension,
                                           Dimension pageViewport,
                                           Scaling scalingQualifier,
                                           ThumbnailCallback callback)
  {
    // These checks run only when assertions are enabled; otherwise a null or non-positive
    // viewport, or a null scaling, is passed on to the worker unchecked.
    assert pageViewport != null;
    assert pageViewport.width  > 0;
    assert pageViewport.height > 0;
    assert scalingQualifier != null;

    // The worker is created but not yet started, so the Future below is attached to it before any
    // image can be produced.
    SwingWorker<List<Image>,?> worker =
      ThumbnailUtil.
        getThumbnailWorker(ideContext,
                           thumbnailDimension,
                           pageViewport,
                           scalingQualifier, null, callback);
    // Obtaining the Future before execute() ensures no image published by the worker is missed;
    // the Future delivers only the first image in the worker's list.
    Future<Image> result =
      ThumbnailImageFuture.getFirstThumbnailImageFuture(worker);
    // Starting the worker last keeps this method non-blocking; callers that call get() on the
    // result from the event dispatch thread block it until the first image arrives.
    worker.execute();

    return result;
  }

  /**
   * Access to a thumbnail for an HTML fragment represented by
   * {@code xmlContext}.
   * <p>
   * Starts the thumbnail worker and returns a Future for the first
   * image it produces.
   * <p>
   * @param xmlContext               - the JDeveloper XML Context mapping
   * an HTML fragment.
   * @param thumbnailDimension       - the size the thumbnail to deliver.
   * @param pageViewport             - the size of the viewport to
   * render into; must not be {@code null} and must have a positive
   * width and height.
   * @param scalingQualifier         - a qualifier specifying whether to
   * FILL images to the parameter {@code thumbnailDimension} or maintain
   * aspect ratio; must not be {@code null}.
   * @param callback                 - a call-back invoked when the
   *                                   task has completed.
   * @return - a Future returning a thumbnail for
   * the HTML fragment mapped by {@code xmlContext}.
   * <p>
   * @throws AssertionError - if an invalid viewport or scaling is
   * specified and assertions are enabled.
   */
  @SuppressWarnings("unchecked")
  public static Future<Image> getThumbnail(JDevXmlContext xmlContext,
                                           Dimension thumbnailDimension,
                                           Dimension pageViewport,
                                           Scaling scalingQualifier,
                                           ThumbnailCallback callback)
  {
    // Checked only with assertions enabled; a null viewport would otherwise fail on the width read
    // before reaching the worker.
    assert pageViewport != null;
    assert pageViewport.width  > 0;
    assert pageViewport.height > 0;
    assert scalingQualifier != null;

    // Same order as the Context variant: build the worker, attach the first-image Future, then
    // start the worker.
    SwingWorker<List<Image>,?> worker =
      ThumbnailUtil.
        getThumbnailWorker(xmlContext,
                           thumbnailDimension,
                           pageViewport,
                           scalingQualifier, null, callback);
    Future<Image> result =
      ThumbnailImageFuture.getFirstThumbnailImageFuture(worker);
    // Starting after the Future is attached ensures the first published image reaches the returned
    // Future.
    worker.execute();

    return result;
  }
}
