package oracle.jdevimpl.webapp.util;

/**
 * Told how an image load goes: ImageLoader.DONE, DIMENSIONS_WIDTH, DIMENSIONS_HEIGHT, ERROR or
 * FRAMES_DONE.
 */
public interface ImageLoaderListener
{
  /**
   * Called on the thread that loads, which is not the event dispatch thread when loading
   * asynchronously.
   */
  void imageLoadUpdate(int result);
}
