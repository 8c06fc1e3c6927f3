/*
 * Stands in for an HTTP request inside the design-time container. Setters fill the request's
 * fields, and the HttpServletRequest and ServletRequest getters read them back, with fixed answers
 * where a design-time page has no real source: no body, no user, no cookies, and localhost on port
 * 80. Headers are stored under a lower-cased key so lookups ignore case, while _headerNames keeps
 * the spelling of the first add for getHeaderNames. Parameters come from addParameter and from
 * each query string given to setQueryString, and they accumulate rather than replace. setSession
 * marks a handed-over session as accessed, and getSession forgets an invalidated one before it
 * creates a fresh one.
 */
package oracle.jdevimpl.webapp.design.support.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The top level request of the design-time servlet container. The container fills in the method,
 * URI, query string, headers and session before it dispatches the request; the dispatcher adds the
 * servlet path and path info. Query string parameters are parsed into the parameter map.
 */
public class DesignTimeHttpServletRequest
  implements HttpServletRequest
{
  public DesignTimeHttpServletRequest(ServletContext servletContext)
  {
    // Used to map paths to real files, to look up request dispatchers and to create sessions in
    // getSession.
    _servletContext = servletContext;
  }

  //
  // Setters used by the design-time container
  //

  public void setMethod(String method)
  {
    _method = method;
  }

  public void setContextPath(String contextPath)
  {
    _contextPath = contextPath;
  }

  /**
   * Sets the query string and merges its name/value pairs into the parameters. A null query
   * string keeps the one set before, so a dispatch to a URI without a query does not drop the
   * parameters a redirect or the page's design-time parameters supplied.
   */
  public void setQueryString(String queryString)
  {
    if (queryString == null)
    {
      return;
    }
    _queryString = queryString;
    // Parameters already present are kept, and a repeated name gets its values appended: setting
    // "a=1" and then "a=2" leaves getParameterValues("a") as {"1", "2"}.
    _parseParameters(queryString);
  }

  public void setRequestURI(String requestURI)
  {
    _requestURI = requestURI;
  }

  public void setServletPath(String servletPath)
  {
    _servletPath = servletPath;
  }

  public void setPathInfo(String pathInfo)
  {
    _pathInfo = pathInfo;
  }

  public void setSession(DesignTimeHttpSession session)
  {
    _session = session;
    if (session != null)
    {
      // A session carried over from an earlier request counts as accessed now, so its isNew
      // returns false from here on.
      session.access();
    }
  }

  public void addHeader(String name, String value)
  {
    // The lower-cased key lets getHeader("content-type") find a header that was added as
    // "Content-Type".
    String key = name.toLowerCase(Locale.ENGLISH);
    List<String> values = _headers.get(key);
    if (values == null)
    {
      values = new ArrayList<String>(1);
      _headers.put(key, values);
      // Only the first spelling of each name is recorded, so getHeaderNames lists every header
      // once, as it was first added.
      _headerNames.add(name);
    }
    values.add(value);
  }

  /**
   * Adds a request parameter value, as a form field of the page would.
   */
  public void addParameter(String name, String value)
  {
    String[] values = _parameters.get(name);
    if (values == null)
    {
      _parameters.put(name, new String[] { value });
    }
    else
    {
      // A new array one element longer holds the old values in order with the new value last;
      // every map entry therefore holds at least one value.
      String[] newValues = new String[values.length + 1];
      System.arraycopy(values, 0, newValues, 0, values.length);
      newValues[values.length] = value;
      _parameters.put(name, newValues);
    }
  }

  /**
   * Removes every request attribute.
   */
  public void removeAttributes()
  {
    _attributes.clear();
  }

  //
  // HttpServletRequest
  //

  public String getAuthType()
  {
    return null;
  }

  public Cookie[] getCookies()
  {
    return null;
  }

  public long getDateHeader(String name)
  {
    String value = getHeader(name);
    if (value == null)
    {
      // -1 is the servlet API's answer for an absent header.
      return -1L;
    }
    try
    {
      // Parses the RFC 1123 form, for example "Sun, 06 Nov 1994 08:49:37 GMT". A new formatter is
      // made on each call because SimpleDateFormat keeps per-parse state.
      return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value).getTime();
    }
    catch (ParseException e)
    {
      // The servlet API specifies IllegalArgumentException for a header that cannot be converted
      // to a date.
      throw new IllegalArgumentException(value);
    }
  }

  public String getHeader(String name)
  {
    List<String> values = _headers.get(name.toLowerCase(Locale.ENGLISH));
    // With several values, only the first one added is returned.
    return (values == null || values.isEmpty()) ? null : values.get(0);
  }

  public Enumeration getHeaders(String name)
  {
    List<String> values = _headers.get(name.toLowerCase(Locale.ENGLISH));
    if (values == null)
    {
      // An absent header gives an empty enumeration, not null.
      return Collections.enumeration(Collections.emptyList());
    }
    return Collections.enumeration(values);
  }

  public Enumeration getHeaderNames()
  {
    return Collections.enumeration(_headerNames);
  }

  public int getIntHeader(String name)
  {
    String value = getHeader(name);
    // Non-numeric text makes parseInt throw NumberFormatException, which the servlet API allows
    // here.
    return value == null ? -1 : Integer.parseInt(value);
  }

  public String getMethod()
  {
    return _method;
  }

  public String getPathInfo()
  {
    return _pathInfo;
  }

  public String getPathTranslated()
  {
    // The path info, not the whole URI, is mapped to a file through the servlet context.
    return _pathInfo == null ? null : _servletContext.getRealPath(_pathInfo);
  }

  public String getContextPath()
  {
    return _contextPath;
  }

  public String getQueryString()
  {
    return _queryString;
  }

  public String getRemoteUser()
  {
    return null;
  }

  public boolean isUserInRole(String role)
  {
    return false;
  }

  public Principal getUserPrincipal()
  {
    return null;
  }

  public String getRequestedSessionId()
  {
    return _session == null ? null : _session.getId();
  }

  public String getRequestURI()
  {
    return _requestURI;
  }

  public StringBuffer getRequestURL()
  {
    StringBuffer url = new StringBuffer();
    url.append(getScheme()).append("://").append(getServerName()).append(':').append(getServerPort());
    if (_contextPath != null)
    {
      url.append(_contextPath);
    }
    if (_requestURI != null)
    {
      url.append(_requestURI);
    }
    return url;
  }

  public String getServletPath()
  {
    return _servletPath;
  }

  public HttpSession getSession(boolean create)
  {
    // An invalidated session is forgotten first. getSession(false) then returns null, and
    // getSession(true) makes a new session instead of returning one whose methods would throw.
    if (_session != null && !_session.isValid())
    {
      _session = null;
    }
    if (_session == null && create)
    {
      // The new session reports isNew as true until a later request receives it through
      // setSession.
      _session = new DesignTimeHttpSession(_servletContext);
    }
    return _session;
  }

  public HttpSession getSession()
  {
    return getSession(true);
  }

  public boolean isRequestedSessionIdValid()
  {
    return _session != null && _session.isValid();
  }

  public boolean isRequestedSessionIdFromCookie()
  {
    return false;
  }

  public boolean isRequestedSessionIdFromURL()
  {
    return false;
  }

  /**
   * @deprecated
   */
  @Deprecated
  public boolean isRequestedSessionIdFromUrl()
  {
    return false;
  }

  //
  // ServletRequest
  //

  public Object getAttribute(String name)
  {
    return _attributes.get(name);
  }

  public Enumeration getAttributeNames()
  {
    // The names are copied into a list, so a caller may set or remove attributes while it walks
    // the enumeration.
    return Collections.enumeration(new ArrayList<String>(_attributes.keySet()));
  }

  public String getCharacterEncoding()
  {
    return _characterEncoding;
  }

  public void setCharacterEncoding(String env)
    throws UnsupportedEncodingException
  {
    // A null name clears the encoding. An unknown charset is rejected before it is stored, so
    // getReader and _parseParameters only see names the JVM supports.
    if (env != null && !Charset.isSupported(env))
    {
      throw new UnsupportedEncodingException(env);
    }
    _characterEncoding = env;
  }

  public int getContentLength()
  {
    return 0;
  }

  public String getContentType()
  {
    return null;
  }

  public ServletInputStream getInputStream()
    throws IOException
  {
    // A design-time request carries no body.
    final ByteArrayInputStream in = new ByteArrayInputStream(new byte[0]);
    // The backing array is empty, so every read returns -1 at once.
    return new ServletInputStream()
      {
        public int read()
        {
          return in.read();
        }
      };
  }

  public String getParameter(String name)
  {
    String[] values = _parameters.get(name);
    // Only the first value is returned when a name has several.
    return (values == null || values.length == 0) ? null : values[0];
  }

  public Enumeration getParameterNames()
  {
    return Collections.enumeration(_parameters.keySet());
  }

  public String[] getParameterValues(String name)
  {
    String[] values = _parameters.get(name);
    // A copy is returned, so a caller that changes the array does not change the stored
    // parameters.
    return values == null ? null : values.clone();
  }

  public Map getParameterMap()
  {
    // This is a read-only view, so values added later with addParameter show through it.
    return Collections.unmodifiableMap(_parameters);
  }

  public String getProtocol()
  {
    return "HTTP/1.1";
  }

  public String getScheme()
  {
    return "http";
  }

  public String getServerName()
  {
    return "localhost";
  }

  public int getServerPort()
  {
    return 80;
  }

  public BufferedReader getReader()
    throws IOException
  {
    // ISO-8859-1 is the servlet default when no character encoding is set.
    return new BufferedReader(new InputStreamReader(getInputStream(),
                                                    _characterEncoding == null ? "ISO-8859-1" : _characterEncoding));
  }

  public String getRemoteAddr()
  {
    return "127.0.0.1";
  }

  public String getRemoteHost()
  {
    return "localhost";
  }

  public void setAttribute(String name, Object o)
  {
    if (name == null)
    {
      // Null names are rejected, and null values are never stored, so getAttribute returns null
      // only for absent names.
      throw new IllegalArgumentException("Attribute name cannot be null");
    }
    // A null value removes the attribute.
    if (o == null)
    {
      _attributes.remove(name);
    }
    else
    {
      _attributes.put(name, o);
    }
  }

  public void removeAttribute(String name)
  {
    _attributes.remove(name);
  }

  public Locale getLocale()
  {
    // Follows the JVM's default locale, since a design-time request has no Accept-Language header.
    return Locale.getDefault();
  }

  public Enumeration getLocales()
  {
    return Collections.enumeration(Collections.singletonList(getLocale()));
  }

  public boolean isSecure()
  {
    return false;
  }

  /**
   * A relative path is resolved against the servlet path, or against the path info when there is
   * one; "b.jsp" from "/pages/a.jsp" gives "/pages/b.jsp".
   */
  public RequestDispatcher getRequestDispatcher(String path)
  {
    if (path == null)
    {
      return null;
    }
    if (path.startsWith("/"))
    {
      // Absolute paths go straight to the servlet context, with no base path applied.
      return _servletContext.getRequestDispatcher(path);
    }
    // The path info takes precedence over the servlet path. With neither, the request URI is used,
    // and "/" when that is null as well, so "b.jsp" then becomes "/b.jsp".
    String requestPath = (_pathInfo != null) ? _pathInfo : _servletPath;
    if (requestPath == null)
    {
      requestPath = _requestURI == null ? "/" : _requestURI;
    }
    int pos = requestPath.lastIndexOf('/');
    // Everything up to and including the last '/' is kept as the base. A base without any '/' is
    // treated as the root, so "b.jsp" against "page" gives "/b.jsp".
    String relative = (pos >= 0) ? requestPath.substring(0, pos + 1) + path : "/" + path;
    return _servletContext.getRequestDispatcher(RequestUtil.normalize(relative));
  }

  /**
   * @deprecated
   */
  @Deprecated
  public String getRealPath(String path)
  {
    return _servletContext.getRealPath(path);
  }

  public int getRemotePort()
  {
    return 0;
  }

  public String getLocalName()
  {
    return "localhost";
  }

  public String getLocalAddr()
  {
    return "127.0.0.1";
  }

  public int getLocalPort()
  {
    return 80;
  }

  /**
   * Splits at '&'; each pair is split at the first '=' and URL decoded with the request encoding
   * (UTF-8 when none is set). A repeated name collects several values.
   */
  private void _parseParameters(String queryString)
  {
    // UTF-8 is the default here, unlike getReader, so percent-escapes of non-ASCII characters
    // decode as UTF-8.
    String encoding = _characterEncoding == null ? "UTF-8" : _characterEncoding;
    for (String pair : queryString.split("&"))
    {
      // Empty pieces, as in "a=1&&b=2" or after a trailing '&', are skipped.
      if (pair.length() == 0)
      {
        continue;
      }
      int eq = pair.indexOf('=');
      // Only the first '=' splits a pair. "a=b=c" gives a="b=c", and "flag" with no '=' gives
      // flag="".
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      // URLDecoder turns '+' into a space and decodes %XX escapes as bytes of the encoding.
      addParameter(_decode(name, encoding), _decode(value, encoding));
    }
  }

  static String _decode(String s, String encoding)
  {
    try
    {
      return URLDecoder.decode(s, encoding);
    }
    catch (Exception e)
    {
      // A malformed escape such as "%zz", or an unsupported encoding, keeps the raw text, so one
      // bad pair does not stop the remaining pairs from being parsed.
      return s;
    }
  }

  private final ServletContext _servletContext;
  /**
   * The defaults describe a GET to the root context with an empty servlet path until the container
   * sets real values.
   */
  private String _method = "GET";
  private String _contextPath = "";
  private String _queryString;
  private String _requestURI;
  private String _servletPath = "";
  private String _pathInfo;
  private String _characterEncoding;
  private DesignTimeHttpSession _session;
  private final HashMap<String, Object> _attributes = new HashMap<String, Object>();
  private final HashMap<String, List<String>> _headers = new HashMap<String, List<String>>();
  private final List<String> _headerNames = new ArrayList<String>();
  /**
   * Insertion order is kept, so getParameterNames and getParameterMap list names in the order they
   * were first added.
   */
  private final LinkedHashMap<String, String[]> _parameters = new LinkedHashMap<String, String[]>();
}
