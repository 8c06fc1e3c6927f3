/*
 * Passes each call through to the wrapped response unless the include flag is set; then the
 * status, header, cookie, content-type, length, encoding, locale, buffer-size, reset, error and
 * redirect methods return without doing anything. Methods not overridden here, including getWriter
 * and getOutputStream, always reach the wrapped response, so the included content is still
 * written.
 */
package oracle.jdevimpl.webapp.design.support.http;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps a response for a design-time dispatch. For an include, the servlet specification lets
 * the included resource write content only: status, headers, cookies and content type are
 * ignored, and so are buffer resets, so the including page keeps what it already wrote.
 */
public class WrapperResponse
  extends HttpServletResponseWrapper
{
  public WrapperResponse(HttpServletResponse response, boolean include)
  {
    // The flag is final, so a wrapper keeps the same include or forward behaviour for its whole
    // life; a wrapper built with false changes nothing about the response.
    super(response);
    _include = include;
  }

  public boolean isInclude()
  {
    return _include;
  }

  public void addCookie(Cookie cookie)
  {
    if (!_include)
      super.addCookie(cookie);
  }

  public void setContentType(String type)
  {
    if (!_include)
      super.setContentType(type);
  }

  public void setContentLength(int len)
  {
    if (!_include)
      super.setContentLength(len);
  }

  public void setCharacterEncoding(String charset)
  {
    if (!_include)
      super.setCharacterEncoding(charset);
  }

  public void setLocale(java.util.Locale loc)
  {
    if (!_include)
      super.setLocale(loc);
  }

  public void setBufferSize(int size)
  {
    if (!_include)
      super.setBufferSize(size);
  }

  public void reset()
  {
    if (!_include)
      super.reset();
  }

  public void resetBuffer()
  {
    if (!_include)
      super.resetBuffer();
  }

  public void sendError(int sc, String msg)
    throws IOException
  {
    // During an include the error is dropped and the call returns normally, so the including page
    // keeps rendering instead of seeing an IOException or a committed error page.
    if (!_include)
      super.sendError(sc, msg);
  }

  public void sendError(int sc)
    throws IOException
  {
    if (!_include)
      super.sendError(sc);
  }

  public void sendRedirect(String location)
    throws IOException
  {
    // A redirect from an included resource is ignored in the same way, and the including page's
    // output goes on.
    if (!_include)
      super.sendRedirect(location);
  }

  public void setDateHeader(String name, long date)
  {
    if (!_include)
      super.setDateHeader(name, date);
  }

  public void addDateHeader(String name, long date)
  {
    if (!_include)
      super.addDateHeader(name, date);
  }

  public void setHeader(String name, String value)
  {
    if (!_include)
      super.setHeader(name, value);
  }

  public void addHeader(String name, String value)
  {
    if (!_include)
      super.addHeader(name, value);
  }

  public void setIntHeader(String name, int value)
  {
    if (!_include)
      super.setIntHeader(name, value);
  }

  public void addIntHeader(String name, int value)
  {
    if (!_include)
      super.addIntHeader(name, value);
  }

  public void setStatus(int sc)
  {
    if (!_include)
      super.setStatus(sc);
  }

  /**
   * @deprecated
   */
  @Deprecated
  public void setStatus(int sc, String sm)
  {
    if (!_include)
      super.setStatus(sc, sm);
  }

  private final boolean _include;
}
