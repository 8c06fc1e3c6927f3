/*
 * Records what a servlet sets on an HTTP response, so the container can read it back after service
 * returns through getStatus, getMessage, getHeader, getHeaders and getCookies. Header names are
 * matched without regard to case through lower-cased keys, and setHeader is addHeader after
 * earlier values are removed. sendError and sendRedirect both discard buffered content through
 * resetBuffer and throw once the response is committed. reset goes further and also clears the
 * status, message, headers and cookies.
 */
package oracle.jdevimpl.webapp.design.support.http;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP response of the design-time servlet container: the captured content of
 * DesignTimeServletResponse plus the status, message, headers and cookies the servlet set. A
 * redirect is recorded as status SC_MOVED_TEMPORARILY with a Location header, which the container
 * follows.
 */
public class DesignTimeHttpServletResponse
  extends DesignTimeServletResponse
  implements HttpServletResponse
{
  public DesignTimeHttpServletResponse()
  {
  }

  public int getStatus()
  {
    return _status;
  }

  /**
   * The message given with setStatus or sendError, or null.
   */
  public String getMessage()
  {
    return _message;
  }

  public String getHeader(String name)
  {
    List<String> values = _headers.get(name.toLowerCase(Locale.ENGLISH));
    return (values == null || values.isEmpty()) ? null : values.get(0);
  }

  public List<String> getHeaders(String name)
  {
    List<String> values = _headers.get(name.toLowerCase(Locale.ENGLISH));
    // Never returns null; the list is a read-only view that reflects later addHeader calls.
    return values == null ? Collections.<String>emptyList() : Collections.unmodifiableList(values);
  }

  public List<Cookie> getCookies()
  {
    return Collections.unmodifiableList(_cookies);
  }

  //
  // HttpServletResponse
  //

  public void addCookie(Cookie cookie)
  {
    _cookies.add(cookie);
  }

  public boolean containsHeader(String name)
  {
    return _headers.containsKey(name.toLowerCase(Locale.ENGLISH));
  }

  public String encodeURL(String url)
  {
    return url;
  }

  public String encodeRedirectURL(String url)
  {
    return url;
  }

  /**
   * @deprecated
   */
  @Deprecated
  public String encodeUrl(String url)
  {
    return url;
  }

  /**
   * @deprecated
   */
  @Deprecated
  public String encodeRedirectUrl(String url)
  {
    return url;
  }

  public void sendError(int sc, String msg)
    throws IOException
  {
    if (isCommitted())
    {
      throw new IllegalStateException("The response has already been committed");
    }
    // Content written before the error is discarded, so it is not shown with the error status.
    resetBuffer();
    _status = sc;
    _message = msg;
  }

  public void sendError(int sc)
    throws IOException
  {
    sendError(sc, null);
  }

  public void sendRedirect(String location)
    throws IOException
  {
    if (isCommitted())
    {
      throw new IllegalStateException("The response has already been committed");
    }
    resetBuffer();
    // SC_MOVED_TEMPORARILY is 302, and setHeader replaces any Location that was set earlier.
    _status = SC_MOVED_TEMPORARILY;
    setHeader("Location", location);
  }

  public void setDateHeader(String name, long date)
  {
    setHeader(name, _formatDate(date));
  }

  public void addDateHeader(String name, long date)
  {
    addHeader(name, _formatDate(date));
  }

  public void setHeader(String name, String value)
  {
    _headers.remove(name.toLowerCase(Locale.ENGLISH));
    addHeader(name, value);
  }

  public void addHeader(String name, String value)
  {
    String key = name.toLowerCase(Locale.ENGLISH);
    List<String> values = _headers.get(key);
    if (values == null)
    {
      values = new ArrayList<String>(1);
      _headers.put(key, values);
    }
    values.add(value);
    // A Content-Type header is also passed to setContentType, so the content type the superclass
    // reports matches the header.
    if ("content-type".equals(key))
    {
      setContentType(value);
    }
  }

  public void setIntHeader(String name, int value)
  {
    setHeader(name, String.valueOf(value));
  }

  public void addIntHeader(String name, int value)
  {
    addHeader(name, String.valueOf(value));
  }

  public void setStatus(int sc)
  {
    _status = sc;
    // Clears any message left by sendError or by the two-argument setStatus.
    _message = null;
  }

  /**
   * @deprecated
   */
  @Deprecated
  public void setStatus(int sc, String sm)
  {
    _status = sc;
    _message = sm;
  }

  @Override
  public void reset()
  {
    super.reset();
    _status = SC_OK;
    _message = null;
    _headers.clear();
    _cookies.clear();
  }

  private static String _formatDate(long date)
  {
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    // Dates are always written in GMT: a date of 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format.format(new Date(date));
  }

  private int _status = SC_OK;
  private String _message;
  /**
   * Insertion order is kept, so headers stay in the order the servlet first set them.
   */
  private final LinkedHashMap<String, List<String>> _headers = new LinkedHashMap<String, List<String>>();
  private final List<Cookie> _cookies = new ArrayList<Cookie>();
}
