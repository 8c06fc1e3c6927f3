package oracle.jdevimpl.webapp.common.html;

import java.net.URL;

import oracle.ide.Context;
import oracle.ide.net.URLFileSystem;

/**
 * HTML helpers: colour values, URLs relative to the web root.
 */
public final class HtmlUtils
{
  private HtmlUtils()
  {
  }

  /**
   * @return a colour component or RGB value as HTML writes it, two hex digits per component:
   *   "0f" for 15, "ff8000" for 0xff8000
   */
  public static String toHexString(int c)
  {
    // Only the low 24 bits are kept, so a value with alpha such as 0xffff8000 gives "ff8000".
    String hex = Integer.toHexString(c & 0xffffff);
    // 0 to 255 is one component with two digits, so 15 gives "0f". A larger or negative value is a
    // whole RGB value with six digits, so 0x100 gives "000100".
    int digits = (c > 0xff || c < 0) ? 6 : 2;
    StringBuilder sb = new StringBuilder();
    for (int i = hex.length(); i < digits; i++)
      sb.append('0');
    return sb.append(hex).toString();
  }

  /**
   * @return the URL written relative to the base directory (e.g. "pages/index.html"), or the
   *   URL's external form when it does not lie under the base
   */
  public static String getRelativeString(Context context, URL base, URL url)
  {
    if (url == null)
      return null;
    if (base == null)
      return url.toExternalForm();
    String b = base.toExternalForm();
    if (!b.endsWith("/"))
      b = b + "/";
    String u = url.toExternalForm();
    if (u.startsWith(b))
      return u.substring(b.length());
    // This is reached only when the URL is not textually under the base.
    String relative = URLFileSystem.toRelativeSpec(url, base);
    return (relative != null) ? relative : u;
  }
}
