package oracle.jdeveloper.webapp.designer;

import java.awt.Dimension;
import java.awt.Image;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Context;
import oracle.jdevimpl.webapp.thumbnail.ThumbnailImageFuture;
import oracle.jdevimpl.webapp.thumbnail.ThumbnailImagesFuture;
import oracle.jdevimpl.webapp.thumbnail.ThumbnailUtil;

import org.w3c.dom.traversal.NodeFilter;

/**
 * A public API that generates snapshot images of individual components.
 *
 * This more generic generator is similar to the PageThumbnail generator,
 * but it does not display the snapshot within a web page viewport.
 * 
 * Generating a snapshot image for a specified component requires specifying:
 * <ul>
 * <li> Either
 * <ul>
 *   <li> a JWeb knowledge-context or
 *   <li> an IDE context (for non-web ADF file), and
 * </ul>
 * <li> a {@link org.w3c.dom.traversal.NodeFilter NodeFilter} to define the
 *        component that is to be the subject of the snapshot.
 * </ul>
 * Whenever a NodeFilter is specified, it must be one
 * that is "accepted" by exactly one component.  Otherwise,
 * no Thumbnail image is generated.
 */
public class ComponentSnapshot
{
    /**
     * Generates a snapshot image for a specified component
     * in the context's page definition.
     * 
     * @param context the page context
     * @param nodeFilter which  component is subject of the snapshot
     */
    public static Future<Image> getSnapshot(
            JDevXmlContext context,
            NodeFilter     nodeFilter)
    {
        // Passes the no-op callback, so the only way to get the image is the returned future. The
        // other two-argument and three-argument overloads below do the same.
        return getSnapshot(context, nodeFilter, PageThumbnail._NULL_CALLBACK);
    }

    /**
     * Generates a snapshot image for a specified component
     * in an ADF file.
     * 
     * @param context the IDE context containing the ADF node.
     * @param nodeFilter which  component is subject of the snapshot
     */
    public static Future<Image> getSnapshot(
            Context    context,
            NodeFilter nodeFilter)
    {
        return getSnapshot(context, nodeFilter, PageThumbnail._NULL_CALLBACK);
    }

    /**
     * Generates a snapshot image for a specified component
     * in the context's page definition, using the specified
     * custom request attributes.
     * 
     * @param context the page context
     * @param requestAttributes attributes corresponding to a request customization.
     * @param nodeFilter which  component is subject of the snapshot
     */
    public static Future<Image> getSnapshot(
            JDevXmlContext         context,
            Map<String, Object>    requestAttributes,
            NodeFilter             nodeFilter)
    {
        return getSnapshot(context, requestAttributes, nodeFilter, PageThumbnail._NULL_CALLBACK);
    }
    
    /**
     * Generates a snapshot image for a specified component
     * in an ADF file, using the specified
     * custom request attributes.
     * 
     * @param context the IDE context containing the ADF node.
     * @param requestAttributes attributes corresponding to a request customization.
     * @param nodeFilter which  component is subject of the snapshot
     */
    public static Future<Image> getSnapshot(
            Context             context,
            Map<String, Object> requestAttributes,
            NodeFilter          nodeFilter)
    {
        return getSnapshot(context, requestAttributes, nodeFilter, PageThumbnail._NULL_CALLBACK);
    }

    /**
     * Generates a snapshot image for a specified component
     * in the context's page definition, and indicates which callback
     * to invoke upon image availability, or when no
     * image is available.
     * 
     * @param context the page context
     * @param nodeFilter which  component is subject of the snapshot
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<Image> getSnapshot(
            JDevXmlContext                   context,
            NodeFilter                       nodeFilter,
            PageThumbnail.ThumbnailCallback  callback)
    {
        // With no request attributes, null is passed on and the default viewport size is used.
        // Every single-snapshot overload ends in the five-argument form, which asks for one
        // matching node only.
        return getSnapshot(context, null, nodeFilter, PageThumbnail._DEFAULT_VIEWPORT_SIZE, callback);
    }

    /**
     * Generates a snapshot image for a specified component
     * in an ADF file, and indicates which callback
     * to invoke upon image availability, or when no
     * image is available.
     * 
     * @param context the IDE context containing the ADF node.
     * @param nodeFilter which  component is subject of the snapshot
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<Image> getSnapshot(
            Context                          context,
            NodeFilter                       nodeFilter,
            PageThumbnail.ThumbnailCallback  callback)
    {
        return getSnapshot(context, null, nodeFilter, PageThumbnail._DEFAULT_VIEWPORT_SIZE, callback);
    }

    /**
     * Generates a snapshot image for a specified component
     * in the context's page definition, using the specified
     * custom request attributes,  and indicates which callback
     * to invoke upon image availability, or when no
     * image is available.
     * 
     * @param context the page context
     * @param requestAttributes attributes corresponding to a request customization.
     * @param nodeFilter which  component is subject of the snapshot
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<Image> getSnapshot(
            JDevXmlContext                   context,
            Map<String, Object>              requestAttributes,
            NodeFilter                       nodeFilter,
            PageThumbnail.ThumbnailCallback  callback)
    {
        return getSnapshot(context, requestAttributes, nodeFilter, PageThumbnail._DEFAULT_VIEWPORT_SIZE, callback);
    }
    
    /**
     * Generates a snapshot image for a specified component
     * in an ADF file, using the specified
     * custom request attributes,  and indicates which callback
     * to invoke upon image availability, or when no
     * image is available.
     * 
     * @param context the IDE context containing the ADF node.
     * @param requestAttributes attributes corresponding to a request customization.
     * @param nodeFilter which  component is subject of the snapshot
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<Image> getSnapshot(
            Context                          context,
            Map<String, Object>              requestAttributes,
            NodeFilter                       nodeFilter,
            PageThumbnail.ThumbnailCallback  callback)
    {
        return getSnapshot(context, requestAttributes, nodeFilter, PageThumbnail._DEFAULT_VIEWPORT_SIZE, callback);
    }
    

    /**
     * Generates a snapshot image for a specified component
     * in the context's page definition, using the specified
     * custom viewport size.
     * 
     * @param context the page context
     * @param nodeFilter which  component is subject of the snapshot
     * @param viewportSize the viewport size to use for generating the snapshot.
     */
    public static Future<Image> getSnapshot(
            JDevXmlContext  context,
            NodeFilter      nodeFilter,
            Dimension       viewportSize)
    {
        return getSnapshot(context, null, nodeFilter, viewportSize, PageThumbnail._NULL_CALLBACK);
    }

    /**
     * Generates a snapshot image for a specified component
     * in an ADF file, using the specified
     * custom viewport size.
     * 
     * @param context the IDE context containing the ADF node.
     * @param nodeFilter which  component is subject of the snapshot
     * @param viewportSize the viewport size to use for generating the snapshot.
     */
    public static Future<Image> getSnapshot(
            Context         context,
            NodeFilter      nodeFilter,
            Dimension       viewportSize)
    {
        return getSnapshot(context, null, nodeFilter, viewportSize, PageThumbnail._NULL_CALLBACK);
    }

    /**
     * Generates a snapshot image for a specified component
     * in the context's page definition, using the specified
     * custom request attributes and the specified custom viewport size.
     * 
     * @param context the page context
     * @param requestAttributes attributes corresponding to a request customization.
     * @param nodeFilter which  component is subject of the snapshot
     * @param viewportSize the viewport size to use for generating the snapshot.
     */
    public static Future<Image> getSnapshot(
            JDevXmlContext  context,
            Map<String, Object>    requestAttributes,
            NodeFilter      nodeFilter,
            Dimension       viewportSize)
    {
        return getSnapshot(context, requestAttributes, nodeFilter, viewportSize, PageThumbnail._NULL_CALLBACK);
    }
    
    /**
     * Generates a snapshot image for a specified component
     * in an ADF file, using the specified
     * custom request attributes and the specified custom viewport size.
     * 
     * @param context the IDE context containing the ADF node.
     * @param requestAttributes attributes corresponding to a request customization.
     * @param nodeFilter which  component is subject of the snapshot
     * @param viewportSize the viewport size to use for generating the snapshot.
     */
    public static Future<Image> getSnapshot(
            Context         context,
            Map<String, Object>    requestAttributes,
            NodeFilter      nodeFilter,
            Dimension       viewportSize)
    {
        return getSnapshot(context, requestAttributes, nodeFilter, viewportSize, PageThumbnail._NULL_CALLBACK);
    }

    /**
     * Generates a snapshot image for a specified component
     * in the context's page definition, and indicates which callback
     * to invoke upon image availability, or when no
     * image is available.
     * 
     * @param context the page context
     * @param nodeFilter which  component is subject of the snapshot
     * @param viewportSize the viewport size to use for generating the snapshot.
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<Image> getSnapshot(
            JDevXmlContext  context,
            NodeFilter       nodeFilter,
            Dimension          viewportSize,
            PageThumbnail.ThumbnailCallback callback)
    {
        return getSnapshot(context, null, nodeFilter, viewportSize, callback);
    }

    /**
     * Generates a snapshot image for a specified component
     * in an ADF file, and indicates which callback
     * to invoke upon image availability, or when no
     * image is available.
     * 
     * @param context the IDE context containing the ADF node.
     * @param nodeFilter which  component is subject of the snapshot
     * @param viewportSize the viewport size to use for generating the snapshot.
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<Image> getSnapshot(
            Context         context,
            NodeFilter       nodeFilter,
            Dimension          viewportSize,
            PageThumbnail.ThumbnailCallback callback)
    {
        return getSnapshot(context, null, nodeFilter, viewportSize, callback);
    }

    /**
     * Generates a snapshot image for a specified component
     * in the context's page definition, using the specified
     * custom request attributes and the specified custom viewport size.
     * 
     * @param context the page context
     * @param requestAttributes attributes corresponding to a request customization.
     * @param nodeFilter which  component is subject of the snapshot
     * @param viewportSize the viewport size to use for generating the snapshot.
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<Image> getSnapshot(
            JDevXmlContext                   context,
            Map<String, Object>              requestAttributes,
            NodeFilter                       nodeFilter,
            Dimension                        viewportSize,
            PageThumbnail.ThumbnailCallback  callback)
    {
        // Passing false for allNodes tells the worker to snapshot a single match, as the class
        // contract requires. A filter that accepts several components therefore yields no image,
        // not the first of many.
        Future<List<Image>> futureImages = getSnapshots(
                            context,
                            requestAttributes,
                            nodeFilter,
                            false,
                            viewportSize,
                            callback);
        
        // retrieve the first Image future
        return ThumbnailImageFuture.getFirstThumbnailImageFuture(futureImages);
    }

    /**
     * Generates a snapshot image for a specified component
     * in an ADF file, using the specified
     * custom request attributes and the specified custom viewport size.
     * 
     * @param context the IDE context containing the ADF node.
     * @param requestAttributes attributes corresponding to a request customization.
     * @param nodeFilter which  component is subject of the snapshot
     * @param viewportSize the viewport size to use for generating the snapshot.
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<Image> getSnapshot(
            Context                          context,
            Map<String, Object>              requestAttributes,
            NodeFilter                       nodeFilter,
            Dimension                        viewportSize,
            PageThumbnail.ThumbnailCallback  callback)
    {
        // Same flow as the page-context variant, but the IDE context picks the ThumbnailUtil
        // overload for ADF files. Again allNodes is false, so only a single accepted component is
        // snapshotted.
        Future<List<Image>> futureImages = getSnapshots(
                            context,
                            requestAttributes,
                            nodeFilter,
                            false,
                            viewportSize,
                            callback);
        
        // retrieve the first Image future
        return ThumbnailImageFuture.getFirstThumbnailImageFuture(futureImages);
    }
    

    /**
     * Generates a snapshot image for all specified components
     * in the context's page definition.
     * 
     * @param context the page context
     * @param nodeFilter which components are subject of the snapshot
     * @return a future list of Image objects corresponding to the
     *          generated snapshots or null. If non-null, the list is
     *          guaranteed to contain 1 or more image objects.
     */
    public static Future<List<Image>> getSnapshots(
            JDevXmlContext  context,
            NodeFilter      nodeFilter)
    {
        // Plural form: the four-argument overloads below pass allNodes as true, so every component
        // the filter accepts gets its own image in the list.
        return getSnapshots(context, nodeFilter, PageThumbnail._NULL_CALLBACK);
    }

    /**
     * Generates a snapshot image for all specified components
     * in an ADF file.
     * 
     * @param context the IDE context containing the ADF node.
     * @param nodeFilter which components are subject of the snapshot
     * @return a future list of Image objects corresponding to the
     *          generated snapshots or null. If non-null, the list is
     *          guaranteed to contain 1 or more image objects.
     */
    public static Future<List<Image>> getSnapshots(
            Context         context,
            NodeFilter      nodeFilter)
    {
        return getSnapshots(context, nodeFilter, PageThumbnail._NULL_CALLBACK);
    }

    /**
     * Generates a snapshot image for all specified components
     * in the context's page definition, using the specified
     * custom request attributes.
     * 
     * @param context the page context
     * @param requestAttributes attributes corresponding to a request customization.
     * @param nodeFilter which components are subject of the snapshot
     * @return a future list of Image objects corresponding to the
     *          generated snapshots or null. If non-null, the list is
     *          guaranteed to contain 1 or more image objects.
     */
    public static Future<List<Image>> getSnapshots(
            JDevXmlContext          context,
            Map<String, Object>     requestAttributes,
            NodeFilter              nodeFilter)
    {
        return getSnapshots(context, requestAttributes, nodeFilter, PageThumbnail._NULL_CALLBACK);
    }
    
    /**
     * Generates a snapshot image for all specified components
     * in an ADF file, using the specified
     * custom request attributes.
     * 
     * @param context the IDE context containing the ADF node.
     * @param requestAttributes attributes corresponding to a request customization.
     * @param nodeFilter which components are subject of the snapshot
     * @return a future list of Image objects corresponding to the
     *          generated snapshots or null. If non-null, the list is
     *          guaranteed to contain 1 or more image objects.
     */
    public static Future<List<Image>> getSnapshots(
            Context                 context,
            Map<String, Object>     requestAttributes,
            NodeFilter              nodeFilter)
    {
        return getSnapshots(context, requestAttributes, nodeFilter, PageThumbnail._NULL_CALLBACK);
    }
    
    /**
     * Generates a snapshot image for all specified components
     * in the context's page definition, and indicates which callback
     * to invoke upon image availability, or when no
     * image is available.
     * 
     * @param context the page context
     * @param nodeFilter which components are subject of the snapshot
     * @return a future list of Image objects corresponding to the
     *          generated snapshots or null. If non-null, the list is
     *          guaranteed to contain 1 or more image objects.
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<List<Image>> getSnapshots(
            JDevXmlContext                   context,
            NodeFilter                       nodeFilter,
            PageThumbnail.ThumbnailCallback  callback)
    {
        // Goes through the five-argument public getSnapshots, which sets allNodes to true before
        // reaching the private worker method.
        return getSnapshots(context, null, nodeFilter, PageThumbnail._DEFAULT_VIEWPORT_SIZE, callback);
    }

    /**
     * Generates a snapshot image for all specified components
     * in an ADF file, and indicates which callback
     * to invoke upon image availability, or when no
     * image is available.
     * 
     * @param context the IDE context containing the ADF node.
     * @param nodeFilter which components are subject of the snapshot
     * @return a future list of Image objects corresponding to the
     *          generated snapshots or null. If non-null, the list is
     *          guaranteed to contain 1 or more image objects.
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<List<Image>> getSnapshots(
            Context                          context,
            NodeFilter                       nodeFilter,
            PageThumbnail.ThumbnailCallback  callback)
    {
        return getSnapshots(context, null, nodeFilter, PageThumbnail._DEFAULT_VIEWPORT_SIZE, callback);
    }

    /**
     * Generates a snapshot image for all specified components
     * in the context's page definition, using the specified
     * custom request attributes, and indicates which callback
     * to invoke upon image availability, or when no
     * image is available.
     * 
     * @param context the page context
     * @param requestAttributes attributes corresponding to a request customization.
     * @param nodeFilter which components are subject of the snapshot
     * @return a future list of Image objects corresponding to the
     *          generated snapshots or null. If non-null, the list is
     *          guaranteed to contain 1 or more image objects.
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<List<Image>> getSnapshots(
            JDevXmlContext                   context,
            Map<String, Object>              requestAttributes,
            NodeFilter                       nodeFilter,
            PageThumbnail.ThumbnailCallback  callback)
    {
        return getSnapshots(context, requestAttributes, nodeFilter, PageThumbnail._DEFAULT_VIEWPORT_SIZE, callback);
    }
    
    /**
     * Generates a snapshot image for all specified components
     * in an ADF file, using the specified
     * custom request attributes, and indicates which callback
     * to invoke upon image availability, or when no
     * image is available.
     * 
     * @param context the IDE context containing the ADF node.
     * @param requestAttributes attributes corresponding to a request customization.
     * @param nodeFilter which components are subject of the snapshot
     * @return a future list of Image objects corresponding to the
     *          generated snapshots or null. If non-null, the list is
     *          guaranteed to contain 1 or more image objects.
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<List<Image>> getSnapshots(
            Context                          context,
            Map<String, Object>              requestAttributes,
            NodeFilter                       nodeFilter,
            PageThumbnail.ThumbnailCallback  callback)
    {
        return getSnapshots(context, requestAttributes, nodeFilter, PageThumbnail._DEFAULT_VIEWPORT_SIZE, callback);
    }

    /**
     * Generates a snapshot image for all specified components
     * in the context's page definition, using the specified
     * custom viewport size.
     * 
     * @param context the page context
     * @param nodeFilter which components are subject of the snapshot
     * @param viewportSize the viewport size to use for generating the snapshot.
     * @return a future list of Image objects corresponding to the
     *          generated snapshots or null. If non-null, the list is
     *          guaranteed to contain 1 or more image objects.
     */
    public static Future<List<Image>> getSnapshots(
            JDevXmlContext  context,
            NodeFilter      nodeFilter,
            Dimension       viewportSize)
    {
        return getSnapshots(context, null, nodeFilter, viewportSize, PageThumbnail._NULL_CALLBACK);
    }

    /**
     * Generates a snapshot image for all specified components 
     * in an ADF file, using the specified
     * custom viewport size.
     * 
     * @param context the IDE context containing the ADF node.
     * @param nodeFilter which components are subject of the snapshot
     * @param viewportSize the viewport size to use for generating the snapshot.
     * @return a future list of Image objects corresponding to the
     *          generated snapshots or null. If non-null, the list is
     *          guaranteed to contain 1 or more image objects.
     */
    public static Future<List<Image>> getSnapshots(
            Context         context,
            NodeFilter      nodeFilter,
            Dimension       viewportSize)
    {
        return getSnapshots(context, null, nodeFilter, viewportSize, PageThumbnail._NULL_CALLBACK);
    }
    
    /**
     * Generates a snapshot image for all specified components
     * in the context's page definition, using the specified
     * custom viewport size.
     * 
     * @param context the page context
     * @param nodeFilter which components are subject of the snapshot
     * @param viewportSize the viewport size to use for generating the snapshot.
     * @return a future list of Image objects corresponding to the
     *          generated snapshots or null. If non-null, the list is
     *          guaranteed to contain 1 or more image objects.
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<List<Image>> getSnapshots(
            JDevXmlContext          context,
            NodeFilter              nodeFilter,
            Dimension               viewportSize,
            PageThumbnail.ThumbnailCallback callback)
    {
        // True requests an image for every node the filter accepts. The singular getSnapshot
        // overloads pass false instead, and that flag is the only difference between the two
        // families.
        return getSnapshots(context, null, nodeFilter, true, viewportSize, callback);
    }

    /**
     * Generates a snapshot image for all specified components
     * in an ADF file, using the specified
     * custom viewport size. 
     * 
     * @param context the IDE context containing the ADF node.
     * @param nodeFilter which components are subject of the snapshot
     * @param viewportSize the viewport size to use for generating the snapshot.
     * @return a future list of Image objects corresponding to the
     *          generated snapshots or null. If non-null, the list is
     *          guaranteed to contain 1 or more image objects.
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<List<Image>> getSnapshots(
            Context                 context,
            NodeFilter              nodeFilter,
            Dimension               viewportSize,
            PageThumbnail.ThumbnailCallback callback)
    {
        return getSnapshots(context, null, nodeFilter, true, viewportSize, callback);
    }

    /**
     * Generates a snapshot image for all specified components
     * in the context's page definition, using the specified
     * custom request attributes and viewport size.
     * 
     * @param context the page context
     * @param requestAttributes attributes corresponding to a request customization.
     * @param nodeFilter which components are subject of the snapshot
     * @return a future list of Image objects corresponding to the
     *          generated snapshots or null. If non-null, the list is
     *          guaranteed to contain 1 or more image objects.
     * @param viewportSize the viewport size to use for generating the snapshot.
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<List<Image>> getSnapshots(
            JDevXmlContext                   context,
            Map<String, Object>              requestAttributes,
            NodeFilter                       nodeFilter,
            Dimension                        viewportSize,
            PageThumbnail.ThumbnailCallback  callback)
    {
        // Request attributes may be null here, as the shorter overloads pass null when no
        // customization is wanted.
        return getSnapshots(context, requestAttributes, nodeFilter, true, viewportSize, callback);
    }
    
    /**
     * Generates a snapshot image for all specified components
     * in an ADF file, using the specified
     * custom request attributes and viewport size.
     * 
     * @param context the IDE context containing the ADF node.
     * @param requestAttributes attributes corresponding to a request customization.
     * @param nodeFilter which components are subject of the snapshot
     * @return a future list of Image objects corresponding to the
     *          generated snapshots or null. If non-null, the list is
     *          guaranteed to contain 1 or more image objects.
     * @param viewportSize the viewport size to use for generating the snapshot.
     * @param callback callback to invoke upon image retrieval
     */
    public static Future<List<Image>> getSnapshots(
            Context                          context,
            Map<String, Object>              requestAttributes,
            NodeFilter                       nodeFilter,
            Dimension                        viewportSize,
            PageThumbnail.ThumbnailCallback  callback)
    {
        return getSnapshots(context, requestAttributes, nodeFilter, true, viewportSize, callback);
    }
    
    
    // ------------------------------------------------------------------------
    // --------------- Private methods -------------------
    // ------------------------------------------------------------------------
    
    private static Future<List<Image>> getSnapshots(
            final JDevXmlContext            context,
            final Map<String, Object>       requestAttributes,
            final NodeFilter                nodeFilter,
            final boolean                   allNodes, 
            final Dimension                 pageViewport,
            final PageThumbnail.ThumbnailCallback callback)
    {
        // Builds the worker but does not start it. Starting is left until the future wrapper
        // exists, so the returned future observes the whole run.
        SwingWorker<List<Image>, ?> worker =
            ThumbnailUtil.getThumbnailWorker(
                    context,
                    nodeFilter,
                    allNodes,
                    pageViewport,
                    requestAttributes,
                    callback);
        
        // The wrapper is created before execute(). If it were created after, a fast worker could
        // finish, and fire its completion, before anything was tracking it.
        Future<List<Image>> result = new ThumbnailImagesFuture(worker);
        // SwingWorker.execute() runs doInBackground on a worker thread, so this method returns at
        // once. A SwingWorker can run only once, which is why each call creates a new worker.
        worker.execute();
        return result;
    }
    
    /**
     * IDE-context twin of the method above. Keep the two in step: create the worker, wrap it, then
     * execute.
     */
    private static Future<List<Image>> getSnapshots(
            final Context           context,
            final Map<String, Object>  requestAttributes,
            final NodeFilter        nodeFilter,
            final boolean           allNodes, 
            final Dimension         pageViewport,
            final PageThumbnail.ThumbnailCallback callback)
    {
        SwingWorker<List<Image>, ?> worker =
            ThumbnailUtil.getThumbnailWorker(
                    context,
                    nodeFilter,
                    allNodes,
                    pageViewport,
                    requestAttributes,
                    callback);
        
        // Wrap before execute, for the same reason as in the page-context variant.
        Future<List<Image>> result = new ThumbnailImagesFuture(worker);
        worker.execute();
        return result;
    }
}
