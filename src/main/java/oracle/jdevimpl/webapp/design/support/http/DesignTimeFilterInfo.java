package oracle.jdevimpl.webapp.design.support.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;

/**
 *  This class holds on to information about a Filter definition from the
 *  web.xml, and methods for checking its mappings and invoking the filter.<p>
 *
 * Filters must be invoked in the following order:<p>
 *
 * <ol>
 * <li>In the following order, apply any filters that
 *    a) have url-patterns that match the request URI
 *    b) have dispatchers which match the target resources and the dispatch action
 *    c) in order, the order of the filter-mapping tags
 * <li>In the following order, apply any filters that
 *    a) have servlet-names that match the target servlet
 *    b) have dispatchers which match the target resources and the dispatch action
 *    c) in order, the order of the filter-mapping tags
 * </ol>
 */
public class DesignTimeFilterInfo
{

  private String _filterName;
  private String _filterClassName;
  private Map<String, String> _filterInitParams;

  // Servlets which are filtered
  // The '*' String matching is done in the 'appliesToServlet' method
  private ArrayList<String> _servlets;

  // URL patterns mapped to this filter
  private ArrayList<String> _urlPatterns;

  // Bit mask of the dispatcher types this filter applies to
  private int _appliesTo;

  /**
   * Single-bit values, so dispatcher types can be combined in one mask.
   */
  public static final int REQUEST_FILTER = 0x1;
  public static final int FORWARD_FILTER = 0x2;
  public static final int INCLUDE_FILTER = 0x4;
  public static final int ERROR_FILTER   = 0x8;

  public static int type(String type)
  {
    if ("request".equalsIgnoreCase(type)) {
      return REQUEST_FILTER;
    }
    else if ("forward".equalsIgnoreCase(type)) {
      return FORWARD_FILTER;
    }
    else if ("include".equalsIgnoreCase(type)) {
      return INCLUDE_FILTER;
    }
    else if ("error".equalsIgnoreCase(type)) {
      return ERROR_FILTER;
    }
    else {
      // An unknown dispatcher name maps to 0, so adding it does not change the mask.
      return 0;
    }
  }

  private DesignTimeWebApp    _designTimeWebApp;
  private Filter              _filter;
  private Map<String,UrlMap>  _filterMaps;

  //---------------------------------------------------
  public DesignTimeFilterInfo(String filterName, String filterClassName)
  {
    _filterClassName     = filterClassName;
    _filterName          = filterName;
  }

  public void addServlet(String servletName)
  {
    if (_servlets == null) {
      _servlets = new ArrayList<String>();
    }
    // Duplicate servlet names are ignored; URL patterns are not de-duplicated.
    if (!_servlets.contains(servletName)) _servlets.add(servletName);
  }

  public boolean removeServlet(String servletName)
  {
    if (_servlets != null) {
      return _servlets.remove(servletName);
    }
    return false;
  }

  public void addUrlPattern(String urlPattern)
  {
    if (_urlPatterns == null) _urlPatterns = new ArrayList<String>(3);
    _urlPatterns.add(urlPattern);
  }

  public void addAppliesTo(int type) {
    _appliesTo |= type;
  }

  public void addAppliesTo(String type) {
    addAppliesTo(type(type));
  }

  public boolean isMappedToPath() {
    return _urlPatterns != null;
  }

  public boolean isMappedToServlet() {
    return _servlets != null;
  }

  // A filter without any dispatcher mapping applies to REQUEST only.
  public boolean appliesTo(int type) {
    // For example, a mask of 0 matches REQUEST (1) but not INCLUDE (4); a mask of 0x5 matches
    // both.
    return ((_appliesTo & type) != 0) ||
           (_appliesTo == 0 && type == REQUEST_FILTER); // False for include or error 
  }

  /**
   * Servlet s is in 'servlets'
   * or '*' is in 'servlets'
   */
  public boolean appliesToServlet(String servletName, int type)
  {
    boolean applies = false;
    // Callers must check isMappedToServlet first, because _servlets is null when no servlet
    // mapping was added.
    for (String servlet : _servlets) {
      if ("*".equals(servlet)) {
        applies = true;
        break;
      }
      if (servletName.equals(servlet)) {
        applies = true;
        break;
      }
    }
    if (!applies) {
      return false;
    }
    return appliesTo(type);
  }
  //---------------------------------------------------

  public void initializePaths(String contextPath) {
    // Must run before appliesToPath, which reads _filterMaps without a null check.
    if (_urlPatterns != null) {
      _filterMaps  = new HashMap<String,UrlMap>(_urlPatterns.size());
      for (String urlPattern : _urlPatterns) {
        _filterMaps.put(urlPattern, new UrlMap(urlPattern, contextPath));
      }
    }
  }

  public boolean appliesToPath(String path, int type)
  {
    String originalPath = path;
    boolean endsWithSlash = false;

    // Strip trailing slashes
    while (path.charAt(path.length() - 1) == '/') {
      path = path.substring(0, path.length() - 1);
      endsWithSlash = true;
      if (path.length() == 0) return false;
    }

    int s = _filterMaps.size();
    UrlMap[] urlFilters = _filterMaps.values().toArray( new UrlMap[s] );

    boolean matchesURL =
      UrlMap.findMatch(originalPath,
                       path,
                       endsWithSlash,
                       true,
                       urlFilters) != Integer.MIN_VALUE;
    return matchesURL && appliesTo(type);
  }

  //---------------------------------------------------

  public String getFilterName() {
    return _filterName;
  }

  public String getFilterClassName() {
    return _filterClassName;
  }

  public boolean isInitialized() {
    return _filter != null;
  }

  public void setInitParameter(String name, String value) {
    if (_filterInitParams == null) _filterInitParams = new HashMap<String,String>(3);
    _filterInitParams.put(name, value);
  }

  String getInitParameter(String param) {
    return _filterInitParams == null ? null : _filterInitParams.get(param);
  }

  Enumeration getInitParameterNames() {
    if(_filterInitParams == null) {
        return Collections.enumeration(Collections.emptyList());
    } else {
        return Collections.enumeration(_filterInitParams.keySet());
    }
  }

  //----------------------------------------------------------------------

  /**
   * Support equality of filter definitions
   */
  @Override
  public boolean equals(Object obj)
  {
    if(!(obj instanceof DesignTimeFilterInfo))
        return false;
    DesignTimeFilterInfo other = (DesignTimeFilterInfo)obj;
    // Assumes the name and class name are non-null; init parameters and mappings are compared with
    // null treated as a value.
    if(!_filterName.equals(other._filterName))
        return false;
    if(!_filterClassName.equals(other._filterClassName))
        return false;
    if(!ModelUtil.areEqual(_filterInitParams, other._filterInitParams))
        return false;
    if(!ModelUtil.areEqual(_servlets, other._servlets))
        return false;
    if(!ModelUtil.areEqual(_urlPatterns, other._urlPatterns))
        return false;
    if(_appliesTo != other._appliesTo)
        return false;
    return true;
  }

  //----------------------------------------------------------------------
  // Methods to initialize, invoke, and destroy filters

  ServletContext getServletContext()
  {
    return _designTimeWebApp.getServletContext();
  }

  public void init(DesignTimeWebApp designTimeWebApp)
    throws ServletException
  {
    // Only the first init has an effect until destroy clears the web application.
    if (_designTimeWebApp != null) return;
    _designTimeWebApp = designTimeWebApp;
    _filter =
      (Filter)_designTimeWebApp.instantiateConfigurationClass("<filter>",
                                                              _filterClassName,
                                                              "javax.servlet.Filter");
    // If the class could not be instantiated, the filter stays uninitialized and doFilter passes
    // requests straight through.
    if (_filter == null) return;
    try
    {
      _init(new DesignTimeFilterConfig());
    }
    catch (ServletException se)
    {
      DesignTimeUtil.logMessage(DesignTimeMessagesArb.format(
          2, "<filter>", _filterName),
        _designTimeWebApp, se);
      
    // A failed init leaves _filter null, so the filter is bypassed and destroy is never called on
    // it.
    _filter = null;
    }
    catch (Throwable t)
    {
      DesignTimeUtil.logMessage(DesignTimeMessagesArb.format(
          2, "<filter>", _filterName),
        _designTimeWebApp,t);
      _filter = null;
    }
  }
  

  /**
   * Wraps calls to Filter.doFilter
   */
  public void doFilter(ServletRequest  request,
                       ServletResponse response,
                       FilterChain     filterChain)
    throws ServletException, IOException
  {
    // If the filter failed to init, skip it and continue the chain
    if (_filter != null)
    {
      try
      {
        _doFilter(request, response, filterChain);
      }
      catch (ServletException se)
      {
        throw se;
      }
      catch (IOException ioe)
      {
        throw ioe;
      }
      catch (Throwable t)
      {
        // Unchecked errors from the filter are wrapped, so callers only have to deal with the two
        // declared exception types.
        throw new ServletExceptionWrapper(t);
      }
    }
    else
    {
      // must activate the rest of the filters
      filterChain.doFilter(request, response);
    }
  }

  /**
   * Filters should not have their destroy called if Filter.init
   * failed.
   */
  public void destroy()
  {
    if (_filter != null)
    {
      try
      {
        _destroy();
      }
      catch (Throwable t)
      {
        DesignTimeUtil.logMessage(DesignTimeMessagesArb.format(
            10, _filter.getClass().getName(),
            "destroy"),
          _designTimeWebApp, t);
      }
    }
    // Clearing both fields lets a later init run again.
    _designTimeWebApp = null;
    _filter = null;
  }
  
  //----------------------------------------------------------------------
  private void _init(FilterConfig filterConfig)
    throws ServletException
  {
    Thread currentThread = Thread.currentThread();
    // The filter runs under the web application's loader, and the original loader is restored
    // afterwards even if the filter throws.
    currentThread.setContextClassLoader(_designTimeWebApp.getClassLoader());
    try
    {
      _filter.init(filterConfig);
    }
    finally
    {
      currentThread.setContextClassLoader(_designTimeWebApp.getOriginalContextLoader());
    }
  }
  
  private void _destroy()
      throws ServletException   // declared for completeness, no-one throws...
  {
    Thread currentThread = Thread.currentThread();
    currentThread.setContextClassLoader(_designTimeWebApp.getClassLoader());
    try
    {
      _filter.destroy();
    }
    finally
    {
      currentThread.setContextClassLoader(_designTimeWebApp.getOriginalContextLoader());
    }
  }
  
  private void _doFilter(ServletRequest  request,
                         ServletResponse response,
                         FilterChain     filterChain)
      throws ServletException, IOException
  {
    Thread currentThread = Thread.currentThread();
    currentThread.setContextClassLoader(_designTimeWebApp.getClassLoader());
    try
    {
      _filter.doFilter(request,response,filterChain);
    }
    finally
    {
      currentThread.setContextClassLoader(_designTimeWebApp.getOriginalContextLoader());
    }
  }
  //----------------------------------------------------------------------

  private class DesignTimeFilterConfig
    implements FilterConfig
  {
    public String getFilterName()
    {
      return DesignTimeFilterInfo.this.getFilterName();
    }
    
    public ServletContext getServletContext()
    {
      return DesignTimeFilterInfo.this.getServletContext();
    }
    
    public String getInitParameter(String param)
    {
      return DesignTimeFilterInfo.this.getInitParameter(param);
    }
    
    public Enumeration getInitParameterNames()
    {
      return DesignTimeFilterInfo.this.getInitParameterNames();
    }
  }
}
