package oracle.jdevimpl.webapp.view;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Timer;

import oracle.ide.Ide;
import oracle.jdevimpl.webapp.util.ImageLoader;
import oracle.jdevimpl.webapp.util.ImageLoaderListener;

/**
 * The image helper class to help
 * with resource loading & caching & the layout.  This class will be used
 * in the display engine.
 * <p>
 * @see ImageLoader
 * @see ImageHelperListener
 * @see DisplayManager
 * @see ImageCache
 *
 */
public class ImageHelper
implements ActionListener
{
  /**
   * Constructor.  This class has to have a reference to the
   * display engine to communicate with it w.r.t. exceptional
   * situations like reflows required after the results
   * of the load are available.
   * @param displayManager  the display engine instance.
   */
  public ImageHelper(DisplayManager displayManager)
  {
    _mDisplayManager = displayManager;
    // The helper holds its own reference so destroy can drop it by setting it to null.
    _mImageCache = ImageCache.getImageCache();
  }
  
  /**
   * Sets up the timers and the image cache reference.
   */
  public void init()
  {
    destroyed = false;
    if (_mDisplayManager.waitForImages())
    {
      // The wait timer repeats every waitForImagesMs() until checkAllImagesDone stops it.
      _mWaitTillTimer = new Timer(_mDisplayManager.waitForImagesMs(), this);
      _mWaitTillTimer.setRepeats(true);
      // A zero delay, one-shot timer defers the final reflow to a later event dispatch instead of
      // running it inside the load callback.
      _mRefreshTimer = new Timer(0, this);
      _mRefreshTimer.setRepeats(false);
      _mRefreshTimerExpired = false;
    }
    // Re-fetched because destroy sets the reference to null, which lets a destroyed helper be
    // initialised again.
    _mImageCache = ImageCache.getImageCache();
  }

  /**
   * Used to load a given URL (for an image).
   * @param imageURL Url of the resource.
   * @param listener Interested listener (to report when the
   * loading is done).
   * @param reLayoutOnSuccess true if the listener wants a
   * reflow to take place when the image has been loaded.
   * @param reLayoutOnError true if the listener wants a
   * reflow to take place if the image has failed to
   * load.
   * @return the loaded image. null if it has not loaded yet.
   */
  public Image load(URL imageURL, 
                    ImageHelperListener listener,
                    boolean reLayoutOnSuccess,
                    boolean reLayoutOnError)
  {
    return(load(imageURL, 
                listener,
                reLayoutOnSuccess,
                reLayoutOnError,
                true));
  }
  
  /**
   * Used to load a given URL (for an image).
   * @param imageURL Url of the resource.
   * @param listener Interested listener (to report when the
   * loading is done).
   * @param reLayoutOnSuccess true if the listener wants a
   * reflow to take place when the image has been loaded.
   * @param reLayoutOnError true if the listener wants a
   * reflow to take place if the image has failed to
   * load.
   * @param reloadImage not used.
   * @return the loaded image. null if it has not loaded yet.
   */
  public Image load(URL imageURL, 
                    ImageHelperListener listener,
                    boolean reLayoutOnSuccess,
                    boolean reLayoutOnError,
                    boolean reloadImage)
  {
    // A cache hit adds a reference and records the URL, so unload or destroy later releases
    // exactly that reference.
    if (_mImageCache.isCacheEntryPresent(imageURL) &&
        !_mDisplayManager.getReloadResourceDuringLayout())
    {
      // The cached image may be null when an earlier load failed; the caller gets null in that
      // case too.
      _mImageCache.refImage(imageURL);
      _mImageURL.add(imageURL);
      return(_mImageCache.getImage(imageURL));
    }
    long               time = System.currentTimeMillis();
    ThreadEntry        tEntry;
    synchronized(_mThreadInfo)
    {
      // Loads are keyed by file like the cache, so a second request for a file in flight joins the
      // existing loader.
      tEntry = (ThreadEntry)_mThreadInfo.get(imageURL.getFile());
      if (tEntry != null)
      {
        // The reflow flags only turn on when joined: if any caller asked for a reflow, the shared
        // load does one.
        if (!tEntry.reLayoutOnSuccess)
        {
          tEntry.reLayoutOnSuccess = reLayoutOnSuccess;
        }
        if (!tEntry.reLayoutOnError)
        {
          tEntry.reLayoutOnError = reLayoutOnError;
        }
        tEntry.listeners.add(listener);
        // A joined request returns null; the listener receives the image when the single loader
        // finishes.
        return(null);
      }
    }
    tEntry = new ThreadEntry();
    tEntry.reLayoutOnSuccess = reLayoutOnSuccess;
    tEntry.reLayoutOnError = reLayoutOnError;    
    tEntry.listeners.add(listener);
    // The entry is registered before loading starts so callbacks from the loader can find it.
    synchronized(_mThreadInfo)
    {
      _mThreadInfo.put(imageURL.getFile(), tEntry);
    }
    ImageLoader loader   = new ImageLoader(imageURL, -1, -1);
    loader.registerImageLoaderListener(new ImageLoaderListenerImpl(imageURL));
    tEntry.loader = loader;
    // Always returns null here; the image comes later through the listener.
    loader.load(true);

    // The measured time is not used afterwards.
    time = System.currentTimeMillis() - time;
    return(null);
  }   
  
  /**
   * To be called when the helper is used to load images that
   * are no longer bein used.  To be called when the view is
   * closed.  Clears all caches associated with this URL.  We assume
   * that the caller is passing the same URL as when the load was
   * called.
   * @param imageURL the URL of the image to unload.
   */
  public void  unload(URL imageURL)
  {
    // Only URLs this helper recorded are released, so the shared cache count drops by one for each
    // recorded use.
    int index = _mImageURL.indexOf(imageURL);
    if (index != -1)
    {
      if (_mImageCache != null)
        _mImageCache.clearCache(imageURL);
      // Removes one occurrence; a URL loaded twice needs two unload calls.
      _mImageURL.remove(imageURL);
    }
  }
  
  /**
   * To be called to destroy the image helper.
   * @param removeDeadEntries true if the image cache should
   * be scanned for dead items to be removed.
   */
  public void destroy(boolean removeDeadEntries)
  {
    destroy(removeDeadEntries, false);
  }
  
  /**
   * To be called to destroy the image helper.
   * @param removeDeadEntries true if the image cache should
   * be scanned for dead items to be removed.
   * @param removeAllImageEntries true if all image entries used by the layout
   * manager should be removed.  Should be set to true when the layout
   * manager is discarding the document.
   */
  public void destroy(boolean removeDeadEntries, boolean removeAllImageEntries)
  {
    // Set first so loader callbacks arriving during teardown return early instead of touching
    // cleared state.
    destroyed = true;
    Iterator ele = _mThreadInfo.values().iterator();
    ThreadEntry tEntry;
    while(ele.hasNext())
    {
      tEntry = (ThreadEntry)ele.next();
      tEntry.listeners.clear();
      tEntry.listeners = null;
      tEntry.loader.destroy();
      tEntry.loader = null;
    }
    _mThreadInfo.clear();
    int   size = _mImageURL.size();
    URL   imageURL;
    for (int cnt = 0; cnt < size; cnt++)
    {    
      imageURL = (URL)_mImageURL.get(cnt);
      // Each recorded use releases one reference, or removes the entry outright when
      // removeAllImageEntries is true.
      _mImageCache.clearCache(imageURL, removeAllImageEntries);
    }
    // Skipped after forced removal since those entries are already gone.
    if (removeDeadEntries && !removeAllImageEntries)
      _mImageCache.removeDeadEntries();

    _mImageURL.clear();
    // After this the helper needs init before another load, since the cache reference is null.
    _mImageCache = null;
    if (_mWaitTillTimer != null)
    {
      _mWaitTillTimer.stop();
      _mWaitTillTimer = null;
    }
    if (_mRefreshTimer != null)
    {
      _mRefreshTimer.stop();
      _mRefreshTimer = null;
    }
  }
  
  /**
   * To check if all the images have completely loaded.
   * @return true if all images loaded.
   */
  public boolean allImagesLoaded()
  {
    int size = 0;
    synchronized(_mThreadInfo)
    {
      size = _mThreadInfo.size();
      return(size == 0);
    }
  }
  
  /**
   * To check if this helper is currently scanning for all
   * the images to be loaded.  Used with the option of
   * waiting for all images before layout.
   * @return true if the helper is scanning for images.  False
   * otherwise.
   */
  public boolean  checkingForImagesDone()
  {
    // Requires init with waitForImages() true; otherwise the timer is null.
    return(_mWaitTillTimer.isRunning());
  }
  
  /**
   * To check if the wait for images has expired.
   * @return true from the wait timer's first reflow until the final one.
   */
  public boolean  didStartRefresh()
  {
    return(_mRefreshTimerExpired);
  }
  
  /**
   * To inform the image helper that the layout manager is
   * interested in knowing when all images for this
   * layout are loaded.  Used with the option
   * of waiting for all images to be loaded before layout.
   */
  public void informOnImagesDone()
  {
    // A load that finished since the caller's check found no wait timer running, so the reflow
    // is started here; the lock keeps a load finishing now from missing the timer.
    synchronized(_mThreadInfo)
    {
      if (_mThreadInfo.isEmpty())
        _mRefreshTimer.start();
      else
        _mWaitTillTimer.start();
    }
  }
  
  /**
   * Called when either of the timers fires.  Reflows
   * the whole layout.
   */
  public void actionPerformed(ActionEvent event)
  {
    // Once the wait timer has fired, the wait has expired: the flag stays set, so didStartRefresh
    // lets every layout run while images still load, until the refresh timer's final reflow.
    _mRefreshTimerExpired = event.getSource() == _mWaitTillTimer;
    _mDisplayManager.reflowAll(true);
  }
  
  /**
   * The class that handles the listener interface implemented
   * by the image loader.
   */
  class ImageLoaderListenerImpl
  implements ImageLoaderListener
  {
    /**
     * Constructor.  Stores the image URL for
     * the image being got, which ties this listener
     * to its image loader.
     * @param imageURL the image URL for this
     *  instance
     */
    ImageLoaderListenerImpl(URL imageURL)
    {
      url = imageURL;
    }

    /**     
     * The update call from the loader.  1 means the image has
     * been completely loaded, 4 that there was an error,
     * 2 and 3 that the dimensions were received, and 6 that
     * the frames received so far should be used as the image.
     * @param result the status reported by the loader.
     */
    public void  imageLoadUpdate(int result)
    {
      // Callbacks can still arrive after destroy; they are dropped.
      if (destroyed)
        return;
      ThreadEntry tEntry; 
      if (result == 1)
      {
        tEntry = (ThreadEntry)_mThreadInfo.get(url.getFile());
        if (tEntry != null)
          _handleDone(tEntry, false);
      }
      else if (result == 4)
      {
        tEntry = (ThreadEntry)_mThreadInfo.get(url.getFile());
        if (tEntry != null)
          _handleError(tEntry);
      }
      else if (result == 2 ||
               result == 3)
      {
        tEntry = (ThreadEntry)_mThreadInfo.get(url.getFile());
        if (tEntry != null)
          _handleDimension(tEntry);
      }  
      else if (result == 6)
      {
        tEntry = (ThreadEntry)_mThreadInfo.get(url.getFile());
        if (tEntry != null)
          _handleDone(tEntry, true);
      }    
    }
    
    /**
     * Handle the case when error has occured with
     * getting the image.
     * @param tEntry entry for the thread getting this image.
     */
    private void  _handleError(ThreadEntry tEntry)
    {
      // Unregistered first so later callbacks from this loader do not reach a cleared entry.
      tEntry.loader.unregisterImageLoaderListener(this);
      synchronized(_mThreadInfo)
      {
        _mThreadInfo.remove(url.getFile());
      }
      // A failed load is cached as null and referenced, so later load calls for the file return
      // null rather than retrying.
      _mImageCache.cacheImage(url, null);
      _mImageCache.refImage(url);
      _mImageURL.add(url);
      Iterator ele = tEntry.listeners.iterator();
      ImageHelperListener lis;
      while (ele.hasNext())
      {
        lis = (ImageHelperListener)ele.next();
        lis.errorLoading();
      }
      if (!_mDisplayManager.waitForImages())
      {
        if (tEntry.reLayoutOnError == true)
        {
          _mDisplayManager.reflowAll(true);
        }
      }
      else
      {
        checkAllImagesDone();
      }
      tEntry.loader = null;
      tEntry.listeners.clear();
      tEntry.listeners = null;
      // Clearing the URL ties this listener to one load only.
      url              = null;
    }
    
    /**
     * To handle the case when the dimensions of the
     * image have been received.
     * @param tEntry the thread entry for the thread receiving
     * the update.
     */
    private void  _handleDimension(ThreadEntry tEntry)
    {
      // With wait-for-images on, the layout waits for full images, so early sizes are not passed
      // on.
      if (_mDisplayManager.waitForImages())
        return;

      int w = tEntry.loader.getReceivedWidth();
      int h = tEntry.loader.getReceivedHeight();
      // Dimensions go only to listeners not already getting a reflow, and only once both sides are
      // positive.
      if (w > 0 && h > 0 && 
          !tEntry.reLayoutOnSuccess)
      {
        Iterator ele = tEntry.listeners.iterator();
        ImageHelperListener lis;
        while (ele.hasNext())
        {     
          lis = (ImageHelperListener)ele.next();
          lis.setDimension(w, h);
        }
      }
    }
    
    /**
     * To handle the done condition signaled by the image loaded
     * listener.
     * @param tEntry     the entry of the thread receiving callback.
     * @param framebits true if the handle is to take full frames
     * bits received so far.
     */
    private void  _handleDone(ThreadEntry tEntry, boolean framebits)
    {
      Image image      = tEntry.loader.getImage();
      // For partial frames, the bits received so far are drawn into an offscreen image of the
      // received size so the cached image is fixed.
      if (framebits)
      {
        try
        {
          int w = tEntry.loader.getReceivedWidth();
          int h = tEntry.loader.getReceivedHeight();
          Image offImg = Ide.getMainWindow().createImage(w, h);
          Graphics offG = offImg.getGraphics();
          offG.drawImage(image, 0, 0, w, h, null);
          image = offImg;
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
      tEntry.loader.unregisterImageLoaderListener(this);
      // Removed before checkAllImagesDone so this load no longer counts as in flight; under the
      // lock, as loaders finish on threads of their own.
      synchronized(_mThreadInfo)
      {
        _mThreadInfo.remove(url.getFile());
      }
      _mImageCache.cacheImage(url, image);
      _mImageCache.refImage(url);
      _mImageURL.add(url);

      Iterator ele = tEntry.listeners.iterator();
      ImageHelperListener lis;
      while (ele.hasNext())
      {     
        lis = (ImageHelperListener)ele.next();
        lis.setImage(image);
      }
      // if we are not waiting for all images before layout
      // then reflow now when asked; otherwise the reflow
      // happens once all images are done.
      if (!_mDisplayManager.waitForImages())
      {
        if (tEntry.reLayoutOnSuccess == true)
        {
          _mDisplayManager.reflowAll(true);
        }
        else
        {
          // Without a reflow, listeners get doneLoading so each can update itself.
          ele = tEntry.listeners.iterator();
          while(ele.hasNext())
          {        
            lis = (ImageHelperListener)ele.next();
            lis.doneLoading();
          }
        }
      }
      else
      {
        checkAllImagesDone();
      }
      tEntry.loader = null;
      tEntry.listeners.clear();
      tEntry.listeners = null;
      url              = null;
    }
    
    /**
     * To check if all images in flight are done.
     * Used only if we are waiting for all the images
     * to be loaded before proceeding with layout.
     */
    private void  checkAllImagesDone()
    {
      synchronized(_mThreadInfo)
      {
      // The reflow starts only once nothing is in flight and the wait timer was started through
      // informOnImagesDone.
      if (_mThreadInfo.size() == 0 && checkingForImagesDone())
      {
        _mWaitTillTimer.stop();
        // The reflow runs from the refresh timer, which fires once.
        _mRefreshTimer.start();
      }
      }
    }
    
    /**
     * The URL for the image load being
     * handled.
     */
    URL url;
  }

  /**
   * This class contains information to be mapped
   * with the document image's URL for receiving
   * the right callback from the image-loader.
   */
  static class ThreadEntry
  {
    /**
     * Default Constructor.
     */
    ThreadEntry()
    {
      listeners = new ArrayList(1);
    }
    
    /**
     * true if a reflow should take place when
     * the image has been loaded.
     */
    boolean reLayoutOnSuccess;
    
    /**
     * true if a reflow should take place when
     * the image has failed to load.
     */
    boolean reLayoutOnError;
    
    /**
     * Corresponding image loader.
     */
    ImageLoader loader;
    
    /**
     * List of all ImageHelperListeners interested
     * in the done message of this loader.
     */
    ArrayList   listeners;
  }

  /**
   * the reference to the display engine.
   */
  private DisplayManager          _mDisplayManager;
  
  /**
   * The URLs of the images referenced through this helper,
   * so that their cache references can be released on
   * unload or destroy.
   */
  private ArrayList     _mImageURL = new ArrayList(5);
  
  /**
   * maps the image file to the thread entry for
   * the image load in flight.
   * There is one entry (thread entry) per 
   * image being loaded.  In case multiple
   * callers want to get the same image at the 
   * same time then multiple entries will be made
   * in the array list within the thread entry.
   */
  private HashMap<String, ThreadEntry>     _mThreadInfo = new HashMap<String, ThreadEntry>(20);
  
  /**
   * true if the helper was destroyed.
   */
  private boolean       destroyed = false;
  
  /**
   * local reference of the image cache.
   */
  private ImageCache      _mImageCache;
  
  /**
   * The timer we use to check for image flight
   * if we wait till all images in a layout
   * are downloaded before proceeding.
   */
  private Timer       _mWaitTillTimer;
  
  /**
   * The timer that starts the reflow once all
   * images are done.
   */
  private Timer       _mRefreshTimer;
  
  /**
   * True once the wait timer has fired, until the refresh timer fires.
   */
  private boolean     _mRefreshTimerExpired = false;
}
