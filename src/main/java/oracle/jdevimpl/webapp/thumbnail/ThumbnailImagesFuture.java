/*
 * Passes a Future of an image list through unchanged, adding only a guard on blocking reads.
 * Cancellation and status queries go straight to the wrapped future. Both get variants assert,
 * when assertions are enabled, that a not-yet-finished result is not awaited on the event dispatch
 * thread, where blocking would stop the event processing the thumbnail work depends on.
 */
package oracle.jdevimpl.webapp.thumbnail;

import java.awt.EventQueue;
import java.awt.Image;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ThumbnailImagesFuture implements Future<List<Image>> {

    private Future<List<Image>> futureImages;
    
    public ThumbnailImagesFuture(Future<List<Image>> future) {
        this.futureImages = future;
    }
    
    public boolean cancel(boolean mayInterruptIfRunning) {
        return futureImages.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
       return futureImages.isCancelled();
    }

    public boolean isDone() {
        return futureImages.isDone();
    }

    public List<Image> get() throws InterruptedException, ExecutionException {
        // A finished future is read without the check because get then returns at once.
        if (! isDone())
            checkEventThread();
        return futureImages.get();
    }

    public List<Image> get(long timeout, TimeUnit unit) 
        throws InterruptedException, ExecutionException, TimeoutException {
        if (! isDone())
            checkEventThread();
        return futureImages.get(timeout, unit);
    }
    
    private void checkEventThread() {
        assert !EventQueue.isDispatchThread();
    }
}
