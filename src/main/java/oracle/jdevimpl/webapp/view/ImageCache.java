package oracle.jdevimpl.webapp.view;

import java.awt.Image;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared cache of loaded images, keyed by the file part of the image URL
 * and reference counted by the users of each image.
 */
public class ImageCache
{
  private static ImageCache _sMyInstance = new ImageCache();  
  
  /**
   * @return the shared image cache.
   */
  public static ImageCache getImageCache()
  {
    return _sMyInstance;
  }
  
  protected ImageCache()
  {
  }
  
  /**
   * @param imageURL the URL of the image.
   * @return the cached image, or null if there is none.
   */
  public Image getImage(URL imageURL)
  {
    // Locks the map itself so a lookup never interleaves with the compound updates the other
    // methods make under the same lock.
    synchronized(_mCacheEntry)
    {
      // Entries are keyed by URL.getFile(), so two URLs that differ only in host, protocol or
      // query share one entry.
      CacheEntry cEntry = (CacheEntry)_mCacheEntry.get(imageURL.getFile());
      if (cEntry != null)
        return(cEntry._mImage);
      return(null);
    }
  }
  
  /**
   * @param imageURL the URL of the image.
   * @return true if the cache has an entry for the URL.
   */
  public boolean isCacheEntryPresent(URL imageURL)
  {
    synchronized(_mCacheEntry)
    {
      CacheEntry cEntry = (CacheEntry)_mCacheEntry.get(imageURL.getFile());
      return(cEntry != null);
    }
  }
  
  /**
   * Stores the image for the URL, replacing any image already cached.
   * @param imageURL the URL of the image.
   * @param image the image to store; may be null.
   */
  public void cacheImage(URL imageURL, Image image)
  {
    synchronized(_mCacheEntry)
    {
      // The check and the put happen under one lock, so two callers caching the same file never
      // create two entries.
      CacheEntry cEntry = (CacheEntry)_mCacheEntry.get(imageURL.getFile());
      if (cEntry == null)
      {
        cEntry = new CacheEntry();
        cEntry._mImage = image;
        // A new entry starts unreferenced; callers pair cacheImage with refImage to keep it alive
        // past removeDeadEntries.
        cEntry._mRefCount = 0;
        _mCacheEntry.put(imageURL.getFile(), cEntry);
      }
      else
      {
        cEntry._mImage = image;
      }
    }
  }
  
  /**
   * Increments the reference count of the cached entry, if any.
   * @param imageURL the URL of the image.
   */
  public void refImage(URL imageURL)
  {    
    synchronized(_mCacheEntry)
    {      
      CacheEntry cEntry = (CacheEntry)_mCacheEntry.get(imageURL.getFile());
      if (cEntry != null)
      {
        // The count is a short, so more than 32767 references to one image would wrap it negative.
        cEntry._mRefCount += 1;
      }
    }
  }
  
  /**
   * Releases one reference to the cached entry.
   * @param imageURL the URL of the image.
   * @return always false.
   */
  public boolean clearCache(URL imageURL)
  {
    return(clearCache(imageURL, false));
  }
  
  /**
   * Releases one reference to the cached entry, or removes the entry
   * when <code>forceRemove</code> is set.
   * @param imageURL the URL of the image.
   * @param forceRemove true to remove the entry regardless of its references.
   * @return always false.
   */
  public boolean clearCache(URL imageURL,  boolean forceRemove)
  {
    synchronized(_mCacheEntry)
    {
      // A URL with no entry is ignored, whatever forceRemove says.
      CacheEntry cEntry = (CacheEntry)_mCacheEntry.get(imageURL.getFile());      
      if (cEntry != null)
      {
        if (forceRemove)
        {
          _mCacheEntry.remove(imageURL.getFile());
        }
        else if (cEntry._mRefCount > 0)
        {
          cEntry._mRefCount -= 1;                
        }
      }
    }
    return(false);
  }
  
  /**
   * Removes all entries that are no longer referenced.
   */
  public void removeDeadEntries()
  {
    synchronized(_mCacheEntry)
    {
      // Removing while iterating the key set is allowed here because the map is a
      // ConcurrentHashMap.
      Collection imgUrls = _mCacheEntry.keySet();
      Iterator ele = imgUrls.iterator();
      String imgUrl;
      CacheEntry entry;
      for (; ele.hasNext(); )
      {        
        imgUrl = (String)ele.next();
        entry = (CacheEntry)_mCacheEntry.get(imgUrl);
        // Only entries at zero references go; an entry that was cached but never referenced is
        // removed too.
        if (entry._mRefCount == 0)
        {
          _mCacheEntry.remove(imgUrl);
        }
      }
    }
  }
  
  /**
   * A cached image and the number of its users.
   */
  private static class CacheEntry
  {
    Image _mImage;
    short  _mRefCount;
  }

  private ConcurrentHashMap<String, CacheEntry> _mCacheEntry = new ConcurrentHashMap<String, CacheEntry>(10);
}
