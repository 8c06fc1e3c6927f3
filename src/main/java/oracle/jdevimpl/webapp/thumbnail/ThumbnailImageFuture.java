/*
 * Presents a thumbnail request as a Future of one image. The field future serves cancel,
 * isCancelled and isDone, and also sits behind exactly one of futureImage or futureImages,
 * depending on the factory or constructor used. The get methods use whichever typed field is set.
 * With a list they deliver its first image, or null for an empty list, as a timed-out or imageless
 * worker yields. A blocking get on the event dispatch thread trips an assertion when assertions
 * are enabled.
 */
package oracle.jdevimpl.webapp.thumbnail;

import java.awt.EventQueue;
import java.awt.Image;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future<Image> wrapper, either around a Future<Image> or around a
 * Future<List<Image>> of which only the first image is delivered.
 */
public class ThumbnailImageFuture implements Future<Image> {

    private Future<?> future;
    private Future<Image> futureImage;
    private Future<List<Image>> futureImages;
    
    public static ThumbnailImageFuture 
        getFirstThumbnailImageFuture(Future<List<Image>> future) {
        ThumbnailImageFuture thumbnailImageFuture = 
            new ThumbnailImageFuture();
        thumbnailImageFuture.future = future;
        // Both fields refer to the same future, so cancelling through future cancels the list
        // computation.
        thumbnailImageFuture.futureImages = future;
        return thumbnailImageFuture;
    }
    
    private ThumbnailImageFuture() { }
    
    public ThumbnailImageFuture(Future<Image> future) {
        this.future = future;
        this.futureImage = future;
    }
    
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
       return future.isCancelled();
    }

    public boolean isDone() {
        return future.isDone();
    }

    public Image get() throws InterruptedException, ExecutionException {
        // The check runs only when not yet done, since a completed future returns without
        // blocking.
        if (! isDone())
            checkEventThread();
        if (futureImage != null) 
            return futureImage.get();
        List<Image> images = futureImages.get();
        // Empty list, e.g. after a timeout, maps to null rather than an exception.
        if (images.isEmpty()) 
            return null;
        return images.get(0);
    }

    public Image get(long timeout, TimeUnit unit) 
        throws InterruptedException, ExecutionException, TimeoutException {
        if (! isDone())
            checkEventThread();
        if (futureImage != null) 
            return futureImage.get(timeout, unit);
        List<Image> images = futureImages.get(timeout, unit);
        if (images.isEmpty()) 
            return null;
        return images.get(0);
    }
    
    private void checkEventThread() {
        // Active only when assertions are enabled; otherwise it has no effect.
        assert !EventQueue.isDispatchThread();
    }
}
