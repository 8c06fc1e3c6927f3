package oracle.jdevimpl.webapp.common.html;

/**
 * HTML helpers: colour values, relative URLs.
 */
public final class HtmlUtils
{
  private HtmlUtils()
  {
  }
}
