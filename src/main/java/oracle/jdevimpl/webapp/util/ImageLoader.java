package oracle.jdevimpl.webapp.util;

import java.awt.Image;
import java.awt.image.BufferedImage;

import java.io.InputStream;

import java.net.URL;

import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Loads one image from a URL, on a thread of its own or in the caller's, and reports the progress
 * to its listeners: the dimensions first, then DONE, or ERROR.
 */
public class ImageLoader
{
  public static final int DONE = 1;
  public static final int DIMENSIONS_WIDTH = 2;
  public static final int DIMENSIONS_HEIGHT = 3;
  public static final int ERROR = 4;
  public static final int FRAMES_DONE = 6;

  private final URL _mURL;
  private final int _mWidth;
  private final int _mHeight;
  private final List<ImageLoaderListener> _mListeners = new ArrayList<ImageLoaderListener>();
  /**
   * volatile because the loading thread writes these fields and callers on other threads read
   * them.
   */
  private volatile Image _mImage;
  private volatile int _mReceivedWidth = -1;
  private volatile int _mReceivedHeight = -1;
  private volatile boolean _mDestroyed;

  /**
   * @param url the image's URL
   * @param width the width to scale the image to, or -1 for its own
   * @param height the height to scale the image to, or -1 for its own
   */
  public ImageLoader(URL url, int width, int height)
  {
    _mURL = url;
    _mWidth = width;
    _mHeight = height;
  }

  public void registerImageLoaderListener(ImageLoaderListener listener)
  {
    synchronized (_mListeners)
    {
      _mListeners.add(listener);
    }
  }

  public void unregisterImageLoaderListener(ImageLoaderListener listener)
  {
    synchronized (_mListeners)
    {
      _mListeners.remove(listener);
    }
  }

  /**
   * Starts loading.
   * @param asynchronous true to load on a thread of its own
   */
  public void load(boolean asynchronous)
  {
    // Synchronous load: listeners are called on the caller's thread before load returns.
    if (!asynchronous)
    {
      _load();
      return;
    }
    Thread thread = new Thread(new Runnable()
    {
      public void run()
      {
        _load();
      }
    }, "ImageLoader " + _mURL);
    // Daemon, so a slow or hung load never keeps the VM from exiting.
    thread.setDaemon(true);
    thread.start();
  }

  public void destroy()
  {
    // The flag is set before the listeners are cleared, so a load finishing now sends nothing.
    _mDestroyed = true;
    synchronized (_mListeners)
    {
      _mListeners.clear();
    }
    _mImage = null;
  }

  public Image getImage()
  {
    return _mImage;
  }

  public int getReceivedWidth()
  {
    return _mReceivedWidth;
  }

  public int getReceivedHeight()
  {
    return _mReceivedHeight;
  }

  private void _load()
  {
    BufferedImage image = null;
    try
    {
      // A failure to open or decode the image ends as ERROR. ImageIO.read returns null for a
      // format it cannot read, which ends the same way.
      InputStream in = _mURL.openStream();
      try
      {
        image = ImageIO.read(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (Exception e)
    {
      image = null;
    }
    // A destroyed loader stays silent, even when the load failed.
    if (_mDestroyed)
      return;
    if (image == null)
    {
      _fire(ERROR);
      return;
    }
    Image result = image;
    // Scales only when both requested sizes are positive and differ from the image. For example,
    // 100x50 asked of a 200x100 image scales it, while -1 keeps its own size.
    if (_mWidth > 0 && _mHeight > 0 &&
        (_mWidth != image.getWidth() || _mHeight != image.getHeight()))
    {
      result = image.getScaledInstance(_mWidth, _mHeight, Image.SCALE_SMOOTH);
      _mReceivedWidth = _mWidth;
      _mReceivedHeight = _mHeight;
    }
    else
    {
      _mReceivedWidth = image.getWidth();
      _mReceivedHeight = image.getHeight();
    }
    // Width and height are known together, so one dimensions update is sent.
    _fire(DIMENSIONS_HEIGHT);
    // Stored before DONE, so a listener can fetch the image with getImage when told.
    _mImage = result;
    _fire(DONE);
  }

  private void _fire(int result)
  {
    ImageLoaderListener[] listeners;
    synchronized (_mListeners)
    {
      // Copied under the lock and called outside it, so a listener may unregister itself during
      // its call.
      listeners = _mListeners.toArray(new ImageLoaderListener[_mListeners.size()]);
    }
    for (ImageLoaderListener listener : listeners)
    {
      // Checked before each call, so destroy stops delivery partway through the list.
      if (_mDestroyed)
        return;
      listener.imageLoadUpdate(result);
    }
  }
}
