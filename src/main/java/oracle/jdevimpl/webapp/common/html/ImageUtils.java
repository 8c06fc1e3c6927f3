package oracle.jdevimpl.webapp.common.html;

/**
 * Image helpers: icons and cursors from image URLs.
 */
public final class ImageUtils
{
  private ImageUtils()
  {
  }
}
