/*
 * Runs a small in-process servlet container for one design-time web app. It registers servlets,
 * URL mappings, filters and listeners, then pushes rendering requests through them. Servlets are
 * kept by name in one map and by URL pattern in an ordered list of ServletMap entries.
 * findServletInfo walks that list to pick a servlet for a URI, and getServletInfo falls back to
 * the JSP_SERVLET entry. service and serviceResource build a GET request and response and dispatch
 * them through a DesignTimeRequestDispatcher that holds this object. They follow a 302 whose
 * Location brings a new query string, and on a 404 or a dispatch failure they re-dispatch to the
 * document's own URI. An inner ServletContext forwards attributes, init parameters, resources and
 * dispatchers back here. reset empties every registry for reuse, while destroy also nulls the
 * collections, so methods that use them fail afterwards.
 */
package oracle.jdevimpl.webapp.design.support.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeListener;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionListener;

import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.design.renderer.utils.DesignTimeNodeUtils;
import oracle.jdevimpl.webapp.design.support.jsp.DesignTimeJspFactory;
import oracle.jdevimpl.webapp.design.util.DebugUtil;
import oracle.jdevimpl.webapp.jsp.dtparams.DTParamsManager;
import oracle.jdevimpl.webapp.util.Debug;

/**
 * Owns all registration state for one web app. Mappings live in _servletMapList in insertion order
 * with at most one entry per pathSpec, and every entry points at a servlet info that is also held
 * in _servletNameMap under its name.
 */
public final class DesignTimeServletContainerContext
{
  //
  // Public constructor
  //
  public DesignTimeServletContainerContext(DesignTimeWebApp designTimeWebApp)
  {
    // Stored first because getContextPath, called a few lines below, delegates to the web app.
    _designTimeWebApp = designTimeWebApp;

    // Construct a new DesignTimeServletContext
    _servletContext = new DesignTimeServletContext();

    // Set tempdir context attribute to a per project temp dir.
    try
    {
      // Built from the context path, e.g. "/work/app" gives "/work/app/WEB-INF/temp" where the
      // separator is '/'.
      String temp_path = getContextPath() + File.separator + "WEB-INF" + File.separator + "temp";

      File temp_dir = new File(temp_path);
      // The boolean result of mkdirs is not checked, so an existing directory and a failed
      // creation both carry on to the attribute step.
      temp_dir.mkdirs();
      // Goes through the inner context into _attributes under the standard servlet temp-dir
      // attribute name, with the File as value.
      _servletContext.setAttribute("javax.servlet.context.tempdir", temp_dir);
    }
    catch (Exception e)
    {
      // Any failure is only logged; the object is still built, just without the temp-dir
      // attribute.
      DebugUtil.logSevereThrowable(_designTimeWebApp, "Error in DesignTimeServletContainerContext.init", e);
    }
  }

  public ServletContext getServletContext()
  {
    return _servletContext;
  }

  /**
   * Returns the DesignTimeWebApp associated with
   * this DesignTimeServletContainerContext.
   *
   * @return DesignTimeWebApp associated with this context
   */
  DesignTimeWebApp getDesignTimeWebApp()
  {
    return _designTimeWebApp;
  }

  /**
   * Shortcut for DesignTimeWebApp.getHtmlRoot()
   */
  public URL getHtmlRoot()
  {
    return _designTimeWebApp.getHtmlRoot();
  }

  /**
   * Shortcut for DesignTimeWebApp.getContextPath()
   */
  public String getContextPath()
  {
    return _designTimeWebApp.getContextPath();
  }

  //
  // Servlet Container stuff
  //
  public DesignTimeServletInfo addServlet(String pathSpec, String servletName, String servletClassName)
  {
    DesignTimeServletInfo servletInfo = getServletInfo(servletName);

    // Same name but a different class: the old servlet is torn down along with all its mappings
    // and filter bindings before the new one is created.
    if (servletInfo != null && !servletInfo.getServletClassName().equals(servletClassName))
    {
      _removeServlet(servletInfo);
      servletInfo = null;
    }

    if (servletInfo == null)
    {
      servletInfo = new DesignTimeServletInfo(servletName, servletClassName);
      _servletNameMap.put(servletInfo.getServletName(), servletInfo);
    }

    // Adds the pattern to whichever info survives; an earlier mapping with the same pathSpec, even
    // one for another servlet, is replaced.
    _addServletMap(pathSpec, servletInfo);
    return servletInfo;
  }

  public void addServlet(DesignTimeServletInfo designTimeServletInfo)
  {
    // Unlike the string overload, an existing servlet of this name is always removed, even when
    // its class is the same, so its old mappings do not survive.
    DesignTimeServletInfo servletInfo = getServletInfo(designTimeServletInfo.getServletName());

    if (servletInfo != null)
    {
      _removeServlet(servletInfo);
    }

    _servletNameMap.put(designTimeServletInfo.getServletName(), designTimeServletInfo);

    // The info may carry no patterns (null iterator); it is then reachable only by name or through
    // the JSP_SERVLET fallback.
    Iterator<String> urlPatterns = designTimeServletInfo.getUrlPatterns();
    
    if(urlPatterns != null)
    {
    	while (urlPatterns.hasNext())
        {
          _addServletMap(urlPatterns.next(),designTimeServletInfo);
        }
    }
  }

  private void _addServletMap(String pathSpec, DesignTimeServletInfo servletInfo)
  {
    // Null pattern or info is ignored silently, so a servlet without patterns can still be added.
    if (pathSpec == null || servletInfo == null)
    {
      return;
    }

    if (!pathSpec.startsWith("/") && !pathSpec.startsWith("*"))
    {
      pathSpec = "/" + pathSpec;
    }

    // Keeps one mapping per pathSpec. The old entry is removed and the new one appended at the
    // end, which matters because findMatch returns the first match in list order.
    Iterator<ServletMap> iter = _servletMapList.iterator();
    while (iter.hasNext())
    {
      ServletMap servletMap = iter.next();
      if (pathSpec.equals(servletMap.pathSpec))
      {
        iter.remove();
        break;
      }
    }
    _servletMapList.add(new ServletMap(pathSpec, servletInfo));
  }

  /**
   * Undoes a servlet's registration: every mapping that points at this exact info, its name in
   * every servlet-mapped filter, and its entry in the name map.
   */
  private void _removeServlet(DesignTimeServletInfo servletInfo)
  {
    String servletName = servletInfo.getServletName();

    Iterator<ServletMap> servletMaps = _servletMapList.iterator();

    while (servletMaps.hasNext())
    {
      ServletMap servletMap = servletMaps.next();
      // Compared by identity, so mappings of a different info that happens to share the name are
      // left alone.
      if (servletMap.servletInfo == servletInfo)
      {
        servletMaps.remove();
      }
    }

    Iterator<DesignTimeFilterInfo> servletFilters = _servletFilters.iterator();
    while (servletFilters.hasNext())
    {
      DesignTimeFilterInfo servletFilter = servletFilters.next();
      // When the filter reports true and is then mapped to no servlet, it leaves the
      // servlet-filter list. It stays in _filterNameMap and, if path-mapped, in _pathFilters.
      if (servletFilter.removeServlet(servletName))
      {
        if (!servletFilter.isMappedToServlet())
        {
          servletFilters.remove();
        }
      }
    }

    _servletNameMap.remove(servletName);
  }


  /**
   * Initializes (calls Servlet.init) Servlets loaded during startup,
   * in loadOnStartup order.
   */
  public void initializeLoadOnStartupServlets()
  {
    // Create a set of servletInfos to process
    HashSet<DesignTimeServletInfo> servletInfoSet = new HashSet<DesignTimeServletInfo>(_servletNameMap.values());
    // Copied to an array so that _removeServlet, which edits _servletNameMap during the init
    // phase, does not disturb this iteration.
    DesignTimeServletInfo[] servletInfos = servletInfoSet.toArray(new DesignTimeServletInfo[servletInfoSet.size()]);

    // Starting at -1 means the init loop below does not run at all when no servlet has a
    // non-negative load-on-startup value.
    int maxLoadOnStartup = -1;
    HashMap<Integer,ArrayList<DesignTimeServletInfo>> initServletInfoMapSet = new HashMap<Integer,ArrayList<DesignTimeServletInfo>>();

    // Build a HashMap of load on startup servletInfos,
    // indexed by loadOnStartup Integers.  Keep track of max.
    for (int i = 0; i < servletInfos.length; i++)
    {
      // Already initialized servlets are not grouped, so calling this again does not init them
      // twice.
      if (servletInfos[i].isInitialized())
      {
        // servlet has already been initialized
      }
      else
      {
        // A null value means the servlet is not loaded at startup.
        Integer loadOnStartup = servletInfos[i].getLoadOnStartup();
        if (loadOnStartup != null)
        {
          if (loadOnStartup > maxLoadOnStartup)
            maxLoadOnStartup = loadOnStartup;

          // Servlets sharing one value are grouped in one list and initialized in the order they
          // were found in the set, which is not defined.
          ArrayList<DesignTimeServletInfo> servletInfoList = initServletInfoMapSet.get(loadOnStartup);
          if (servletInfoList == null)
            servletInfoList = new ArrayList<DesignTimeServletInfo>(1);

          servletInfoList.add(servletInfos[i]);
          initServletInfoMapSet.put(loadOnStartup, servletInfoList);
        }
      }
    }

    // Initialize the load on startup servlets according to loadOnStartup order
    for (int i = 0; i <= maxLoadOnStartup; i++)
    {
      // Visits every integer from 0 to the max. Values 0 and 5 give six lookups with four misses,
      // and groups with negative values are never reached, so those servlets are not initialized
      // here.
      ArrayList<DesignTimeServletInfo> servletInfoList = initServletInfoMapSet.get(i);
      if (servletInfoList != null)
      {
        for (DesignTimeServletInfo servletInfo : servletInfoList)
        {
          // Initialization uses the web app, e.g. for class loading; success is read back from
          // isInitialized rather than from a return value.
          servletInfo.init(_designTimeWebApp);

          // If the loadOnStartup servlet failed to initialize, then the servlet is removed
          // so it is not placed into service.
          if (!servletInfo.isInitialized())
          {
            // A failed servlet loses its mappings and name entry, so later requests fall through
            // to other mappings or JSP_SERVLET.
            _removeServlet(servletInfo);
          }
        }
      }
    }
  }

  public void addFilter(DesignTimeFilterInfo designTimeFilterInfo)
  {
    // A filter with the same name replaces the old one, which is first taken out of both dispatch
    // lists.
    DesignTimeFilterInfo oldFilter = _filterNameMap.remove(designTimeFilterInfo.getFilterName());
    if (oldFilter != null)
    {
      _servletFilters.remove(oldFilter);
      _pathFilters.remove(oldFilter);
    }

    _filterNameMap.put(designTimeFilterInfo.getFilterName(), designTimeFilterInfo);

    // A filter can sit in both lists when it is mapped to servlet names and to URL patterns.
    if (designTimeFilterInfo.isMappedToServlet())
    {
      _servletFilters.add(designTimeFilterInfo);
    }

    if (designTimeFilterInfo.isMappedToPath())
    {
      _pathFilters.add(designTimeFilterInfo);

      // Tell DesignTimeFilterInfo to match up exact filter paths
      String contextPath = _designTimeWebApp.getContextPath();
      // Path matching needs the context path, so path-mapped filters are set up here once, at
      // registration.
      designTimeFilterInfo.initializePaths(contextPath);
    }
  }

  public List<DesignTimeFilterInfo> getFilters(String requestURI,
                                               DesignTimeServletInfo servletInfo,
                                               String dispatchType)
  {
    // Path-mapped filters come first in registration order, then servlet-mapped ones, which gives
    // the chain order.
    LinkedList<DesignTimeFilterInfo> filters = new LinkedList<DesignTimeFilterInfo>();
    // The dispatch type string becomes the int code that appliesToPath and appliesToServlet
    // compare against.
    int type = DesignTimeFilterInfo.type(dispatchType);

    // A null URI skips path filters, and a null servlet skips name filters, so named dispatches
    // can still run servlet-bound filters.
    if (requestURI != null)
    {
      for (DesignTimeFilterInfo filterInfo : _pathFilters)
      {
        if (filterInfo.appliesToPath(requestURI, type))
        {
          filters.add(filterInfo);
        }
      }
    }

    if (servletInfo != null)
    {
      String servletName = servletInfo.getServletName();

      for (DesignTimeFilterInfo filterInfo : _servletFilters)
      {
        if (filterInfo.appliesToServlet(servletName, type))
        {
          filters.add(filterInfo);
        }
      }
    }

    return filters;
  }


  /**
   * Returns whether requestURI is dynamic resource or static resource/file.
   */
  public boolean isDynamicResource(String requestURI)
  {
    // Only the URL mappings decide this; the JSP_SERVLET fallback in getServletInfo is not used. A
    // "/" default mapping makes every non-empty URI count as dynamic.
    DesignTimeServletInfo sInfo = findServletInfo(requestURI);
    return (sInfo != null);
  }

    private DesignTimeServletInfo findServletInfo(String requestURI)
  {
    // Null or zero-length URIs are rejected here, which also protects the charAt call below from
    // an empty string.
    if (!ModelUtil.hasLength(requestURI))
    {
      return null;
    }
    
    boolean endsWithSlash = false;
    String path;
    
    String originalPath = requestURI;
    
    // strip off trailing "/"
    path = requestURI;
    // Trailing slashes are stripped and remembered, e.g. "/docs//" becomes "/docs" with
    // endsWithSlash true, and "/" becomes "" before the loop breaks.
    while (path.charAt(path.length()-1) == '/')
    {
      path = path.substring(0, path.length()-1);
      endsWithSlash = true;
      // possible that someone passes in '/'??
      if (path.length() == 0)
      {
        break;
      }
    }

    // This flag indicates whether the resulting pathInfo from context dispatches
    // should be compliant with the servlet 1.3 spec.
    boolean USE_CTS_PATH_INFO = true;
    // Both forms are passed because exact matching accepts a length match on either the stripped
    // or the original path.
    ServletMap servletMap = ServletMap.findMatch(originalPath, path, endsWithSlash, USE_CTS_PATH_INFO, _servletMapList);
    if (servletMap == null)
    {
      return null;
    }

    return servletMap.servletInfo;
  }

  public DesignTimeServletInfo getServletInfo(String requestURI, String servletName)
  {
    DesignTimeServletInfo servletInfo;

    // A servlet name takes priority; the URI is only consulted when no name is given.
    if (servletName == null)
    {
      servletInfo = findServletInfo(requestURI);
    }
    else
    {
      servletInfo = getServletInfo(servletName);
    }

    // Falls back to the servlet registered as JSP_SERVLET, which may itself be absent, so null can
    // still be returned.
    if (servletInfo == null)
    {
      // get the default servlet for JSPs
      servletInfo = getServletInfo(JSP_SERVLET);
    }

    return servletInfo;
  }

  public void addEventListener(String listenerClassName)
  {
    // Listeners are cached by class name, so the same class name is instantiated only once per
    // registration cycle.
    EventListener listener = _listeners.get(listenerClassName);

    if (listener == null)
    {
      // Create a listener by instantiating the class
      listener = (EventListener)_designTimeWebApp.instantiateConfigurationClass("<listener>",
                                                                                listenerClassName,
                                                                                "java.util.EventListener");
      if (listener == null)
      {
        return;
      }

      // Registered before it is stored, because the overload returns early when the class name is
      // already a key in _listeners.
      addEventListener(listener);
      _listeners.put(listenerClassName, listener);
    }
  }

  public void addEventListener(EventListener listener)
  {
    // A class already registered through the string overload is ignored, which stops duplicate
    // dispatch entries.
    if (_listeners.containsKey(listener.getClass().getName()))
    {
      return;
    }

    // A listener implementing several interfaces goes into every matching list. Each list is
    // created on first use, so a list stays null until a listener of that kind arrives.
    if (listener instanceof ServletContextListener)
    {
      if (_contextListeners == null)
      {
        _contextListeners = new ArrayList<DesignTimeServletContextListenerInfo>();
      }
      // Context listeners are wrapped with the web app so the wrapper can run their callbacks in
      // the app's setting.
      _contextListeners.add(new DesignTimeServletContextListenerInfo(_designTimeWebApp,
                                                                     (ServletContextListener)listener));
    }

    if (listener instanceof ServletContextAttributeListener)
    {
      if (_contextAttributeListeners == null)
      {
        _contextAttributeListeners = new ArrayList();
      }
      _contextAttributeListeners.add(listener);
    }

    if (listener instanceof HttpSessionActivationListener)
    {
      if (_httpSessionActivationListeners == null)
      {
        _httpSessionActivationListeners = new ArrayList();
      }
      _httpSessionActivationListeners.add(listener);
    }

    if (listener instanceof HttpSessionAttributeListener)
    {
      if (_httpSessionAttributeListeners == null)
      {
        _httpSessionAttributeListeners = new ArrayList();
      }
      _httpSessionAttributeListeners.add(listener);
    }

    if (listener instanceof HttpSessionBindingListener)
    {
      if (_httpSessionBindingListeners == null)
      {
        _httpSessionBindingListeners = new ArrayList();
      }
      _httpSessionBindingListeners.add(listener);
    }

    if (listener instanceof HttpSessionListener)
    {
      if (_httpSessionListeners == null)
      {
        _httpSessionListeners = new ArrayList();
      }
      _httpSessionListeners.add(listener);
    }
  }

  //
  // Servlet Lifecycle
  //
  public void destroy()
  {
    // Context listeners hear the shutdown before servlets and filters are destroyed, matching the
    // usual container teardown order.
    try
    {
      contextDestroyed();
      destroyServlets();
      destroyFilters();
    }
    finally
    {
      // Runs even when a teardown step throws. With no catch clause, that exception still
      // propagates to the caller after everything is released.
      _designTimeWebApp = null;

      _servletNameMap = null;
      // The list is emptied before being dropped, so anything else that still holds it sees no
      // stale mappings.
      _servletMapList.clear();
      _servletMapList = null;
      _filterNameMap = null;
      _pathFilters = null;
      _servletFilters = null;

      if (_servletContext != null)
      {
        // The JSP factory is told to release anything it keeps for this context before the
        // reference is dropped.
        DesignTimeJspFactory.getDefaultFactory().releaseServletContext(_servletContext);
        _servletContext = null;
      }

      _attributes = null;
      _parameters = null;
      _mimeTable = null;

      _contextListeners = null;
      _contextAttributeListeners = null;
      _httpSessionActivationListeners = null;
      _httpSessionAttributeListeners = null;
      _httpSessionBindingListeners = null;
      _httpSessionListeners = null;
    }
  }

  public void reset()
  {
    // The same teardown as destroy, but any Throwable is logged instead of thrown, and collections
    // are emptied rather than nulled so the object can be registered again.
    try
    {
      contextDestroyed();
      destroyServlets();
      destroyFilters();
    }
    catch (Throwable t)
    {
      DebugUtil.logSevereThrowable(_designTimeWebApp, "Error in DesignTimeServletContainerContext.reset", t);
    }
    finally
    {
      // Runs whether or not teardown failed, so a half-destroyed servlet never stays registered.
      _servletNameMap.clear();
      _servletMapList.clear();
      _filterNameMap.clear();
      _pathFilters.clear();
      _servletFilters.clear();
      _attributes.clear();
      _parameters.clear();
      _mimeTable.clear();
      _listeners.clear();

      // The per-kind listener lists are created lazily and may still be null.
      if (_contextListeners != null)
        _contextListeners.clear();

      if (_contextAttributeListeners != null)
        _contextAttributeListeners.clear();

      if (_httpSessionActivationListeners != null)
        _httpSessionActivationListeners.clear();

      if (_httpSessionAttributeListeners != null)
        _httpSessionAttributeListeners.clear();

      if (_httpSessionBindingListeners != null)
        _httpSessionBindingListeners.clear();

      if (_httpSessionListeners != null)
        _httpSessionListeners.clear();
    }
  }

  //
  // Servlet Config
  //

  public DesignTimeServletInfo getServletInfo(String servletName)
  {
    // Returns null for an unknown name.
    return _servletNameMap.get(servletName);
  }
  
  /**
   * Check if there is one servlet info available for given servletClassName
   * @param servletClassName
   * @return flag for servletMapping available
   */
  public boolean hasServletMapping(String servletClassName)
  {
    // True when any registered servlet has this class, whether or not it has a URL mapping.
    // servletClassName must not be null.
    Iterator<DesignTimeServletInfo> iterator = _servletNameMap.values().iterator();
    while (iterator.hasNext())
    {
      DesignTimeServletInfo servletInfo = iterator.next();

      if(servletClassName.equals(servletInfo.getServletClassName()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Get url pattern of servlet info for given servletClassName
   * @param servletClassName
   * @return the url pattern, or null if there is no mapping
   */
  public String getServletUrlPattern(String servletClassName)
  {
    for (ServletMap map : _servletMapList) 
    {
      if(servletClassName.equals(map.servletInfo.getServletClassName()))
      {
        return map.urlPattern;
      }
    }
    return null;
  }  

  public DesignTimeFilterInfo getFilterInfo(String filterName)
  {
    return _filterNameMap.get(filterName);
  }

  //
  // Servlet Context
  //

  public Set getResourcePaths(String name)
  {
    // Returns the entries of a directory resource as absolute URL strings, not context-relative
    // paths. Null names, missing resources, plain files, empty directories and any exception all
    // yield the shared immutable empty set.
    try
    {
      if (name == null)
      {
        return Collections.EMPTY_SET;
      }

      URL resource = getResource(name);
      if (resource == null)
      {
        return Collections.EMPTY_SET;
      }

      // The URL's path part is used as a file-system path, so this only lists resources that
      // resolve to file URLs.
      File aFile = new File(resource.getFile());
      if (aFile.isDirectory())
      {
        String[] aFiles = aFile.list();
        if (aFiles == null || aFiles.length == 0)
        {
          return Collections.EMPTY_SET;
        }

        // Capacity is twice the entry count so the set does not rehash while filling.
        HashSet set = new HashSet(aFiles.length * 2);
        for (int i = 0; i < aFiles.length; i++)
        {
          // Each entry name is resolved against the resource URL using java.net.URL relative
          // resolution.
          URL url = new URL(resource, aFiles[i]);
          set.add(url.toString());
        }
        return set;
      }
    }
    catch (Exception e)
    {
      DebugUtil.logSevereThrowable(_designTimeWebApp, "Error in getResourcePaths", e);
    }

    return Collections.EMPTY_SET;
  }

  public URL getResource(String path) throws MalformedURLException
  {
    // Resolution is left to the web app, which knows the web root.
    return _designTimeWebApp.getResource(path);
  }


  public InputStream getResourceAsStream(String path)
  {
    // Resolved through the web app's class loader, so the path is class-path relative rather than
    // web-root relative. A null loader gives null.
    ClassLoader loader = _designTimeWebApp.getClassLoader();
    if (loader != null)
    {
      return loader.getResourceAsStream(path);
    }

    return null;
  }

  //
  // Run the servlet
  //
  public DesignTimeHttpServletResponse service(DesignTimeDocumentContext docContext,
                                               String charset,
                                               DesignTimeEngine.ViewRenderer viewRenderer)
    throws IOException, ServletException
  {
    // The document URI is "/" plus the node's short label, e.g. label "index.jsp" gives
    // "/index.jsp". It is the fallback target when the main URI is not found.
    String requestURI = docContext.getRequestURI();
    String docRequestURI = "/" + docContext.getIdeNode().getShortLabel();

    // The query string comes from the design-time parameters stored for this project and node URL.
    // No session exists yet, and the request is neither a browser nor a resource request.
    DesignTimeHttpServletResponse response = _service(docContext,
                                                      viewRenderer,
                                                      docRequestURI,
                                                      requestURI,
                                                      DTParamsManager.getDTParamsManager().getQueryString(
                                                        docContext.getProject(), docContext.getIdeNode().getURL()),
                                                      charset,
                                                      null,   // httpSession
                                                      false,  // not browser
                                                      false); // not resource

    return response;
  }

  /**
   * Returns a ServletResponse for the specified resourceURI, using
   * docRequestURI as fallback if the resourceURI returns a 404,
   * with the given charset.
   */
  public ServletResponse serviceResource(String docRequestURI,
                                         String resourceURI,
                                         String charset)
    throws IOException, ServletException
  {
    // No document context or renderer: the response content type gets no charset, and failures are
    // logged with the resource message.
    return _service(null,
                    null,
                    docRequestURI,
                    resourceURI,
                    null,   // query string
                    charset,
                    null,   // httpSession
                    false,  // not browser
                    true);  // resource
  }

  private DesignTimeHttpServletResponse _service(DesignTimeDocumentContext docContext,
                                                 DesignTimeEngine.ViewRenderer viewRenderer,
                                                 String docRequestURI,
                                                 String requestURI,
                                                 String queryString,
                                                 String charset,
                                                 DesignTimeHttpSession httpSession,
                                                 boolean browser,
                                                 boolean resource)
    throws IOException, ServletException
  {
    // The request and response are built fresh for each call, including each redirect and retry.
    DesignTimeHttpServletRequest request = _createServletRequest(docContext, requestURI, queryString, charset, httpSession, browser, resource);
    DesignTimeHttpServletResponse response = _createServletResponse(requestURI, charset, resource);

    try
    {
      // Each dispatch creates a new dispatcher that holds this container, so it sees current
      // mappings and filters.
      getRequestDispatcher(requestURI).request(request, response);

      // Handle redirect
      switch (response.getStatus())
      {
        case HttpServletResponse.SC_MOVED_TEMPORARILY:
          {
            String location = response.getHeader("Location");
            // With query "a=1" and Location "/p.jsp?b=2", the new query is "b=2" and the same
            // requestURI is serviced again; the path part of Location is not used.
            String newQueryString = (queryString == null) ? "" : queryString;
            int paramIndex = location.indexOf("?");
            if (paramIndex != -1)
            {
              newQueryString = location.substring(paramIndex + 1);
            }

            // If Location has no "?" and the query was null, "" differs from null, so one extra
            // pass runs with "". That pass then sees "" equal "" and stops.
            if (!newQueryString.equals(queryString))
            {
              // The session created during the first pass, if any, is passed on so state set
              // before the redirect survives.
              return _service(docContext,
                              viewRenderer,
                              docRequestURI,
                              requestURI,
                              newQueryString,
                              charset,
                              (DesignTimeHttpSession)request.getSession(false),
                              browser,
                              resource);
            }
          }
          // Returning here skips the doneRequest call at the end; when a nested call was made,
          // that call has already invoked it.
          return response;

        // Only a 404 for a URI other than the document's own triggers the fallback; a 404 on the
        // document URI is returned as is.
        case HttpServletResponse.SC_NOT_FOUND:
          if (!requestURI.equals(docRequestURI))
          {
            // If not found, try again with docRequestURI file
            response = _fallback(docContext,
                                 docRequestURI,
                                 requestURI,
                                 charset,
                                 browser,
                                 resource,
                                 request,
                                 response,
                                 null);
          }
      }
    }
    catch (ServletException se)
    {
      // Dispatch exceptions are not passed to the caller; the fallback logs them and renders the
      // document URI, though the fallback itself may still throw.
      response = _fallback(docContext,
                           docRequestURI,
                           requestURI,
                           charset,
                           browser,
                           resource,
                           request,
                           response,
                           se);
    }
    catch (IOException ioe)
    {
      response = _fallback(docContext,
                           docRequestURI,
                           requestURI,
                           charset,
                           browser,
                           resource,
                           request,
                           response,
                           ioe);
    }

    // The renderer sees the final request and response, including one produced by the fallback.
    if (viewRenderer != null)
    {
      viewRenderer.doneRequest(request, response);
    }

    return response;
  }


  /**
   * Logs the failure and returns a response to a fallback document.
   */
  private DesignTimeHttpServletResponse _fallback(DesignTimeDocumentContext docContext,
                                                  String docRequestURI,
                                                  String requestURI,
                                                  String charset,
                                                  boolean browser,
                                                  boolean resource,
                                                  DesignTimeHttpServletRequest request,
                                                  DesignTimeHttpServletResponse response,
                                                  Exception e)
    throws IOException, ServletException
  {
    // Log the exception as either a resource log message or a
    // generic view request log message.
    if (resource)
    {
      // Resource failures log message 36 with the URI and the response's message text; view
      // failures log message 5. The exception is attached only when there is one.
      if (e == null)
        DesignTimeUtil.logMessage(DesignTimeMessagesArb.format(36,
                                                               requestURI,
                                                               response.getMessage()));
      else
        DesignTimeUtil.logMessage(DesignTimeMessagesArb.format(36,
                                                               requestURI,
                                                               response.getMessage()),
                                  _designTimeWebApp, e);
    }
    else
    {
      if (e == null)
      {
        DesignTimeUtil.logMessage(DesignTimeMessagesArb.getString(5));
      }
      else
      {
        DesignTimeUtil.logMessage(DesignTimeMessagesArb.getString(5),
                                  _designTimeWebApp, e);
      }
    }

    // Try to get the fallback document.
    if (docContext != null)
    {
      // Read from the failed request, so the node id must be stored before the request is cleared
      // below.
      String renderErrorNodeId = DesignTimeNodeUtils.getRenderErrorNodeId(request);

      // The error-node retry runs only for thrown failures, not for a plain 404.
      if (renderErrorNodeId != null && e != null)
      {
        try
        {
          // Cleans up the failed render before marking the error node and re-rendering the same
          // requestURI.
          docContext.postRenderCleanup();
          docContext.setRenderErrorNodeId(renderErrorNodeId);

          // Remove all request stuff
          request.removeAttributes();

          _initServletRequest(request, docContext, browser, resource);
          response = _createServletResponse(requestURI, charset, resource);

          getRequestDispatcher(requestURI).request(request, response);

          // A successful error-node render is returned without dispatching the fallback document.
          return response;
        }
        catch (Throwable t)
        {
          // Couldn't render the requested document with the error node,
          // so fall through to the fallback document.
          e = null;
        }
      }

      // Runs whenever there is a document context, so cleanup happens before the fallback render
      // even after a failed retry.
      docContext.postRenderCleanup();
    }

    // Remove all request stuff
    request.removeAttributes();
    _initServletRequest(request, docContext, browser, resource);
    response = _createServletResponse(requestURI, charset, resource);
    // The fallback dispatch goes to the document URI; any exception it throws goes to the caller.
    getRequestDispatcher(docRequestURI).request(request, response);

    return response;
  }

  //
  // Request Dispatcher
  //

  /**
   * Return a Request Dispatcher for the specified relative path.
   */
  private DesignTimeRequestDispatcher getRequestDispatcher(String requestURI)
  {
    // A path-based dispatcher; the null third argument marks it as not named.
    return new DesignTimeRequestDispatcher(this, requestURI, null);
  }

  /**
   * Return a Named Request Dispatcher for the specified servlet name.
   */
  private DesignTimeRequestDispatcher getNamedDispatcher(String servletName)
  {
    // Null for a null name, as ServletContext.getNamedDispatcher allows.
    if (servletName == null)
    {
      return null;
    }

    return new DesignTimeRequestDispatcher(this, null, servletName);
  }

  private String getRealPath(String path)
  {
    // Null and "/" both map to the context path itself.
    if (path == null) path = "";
    if (path.equals("/")) path = "";

    // Normalize backslashes to forward slashes
    if (path.indexOf('\\')!= -1)
     path= path.replace('\\','/');

    File f = new File(getContextPath() + path);

    // If the context path is relative, the absolute path is resolved against the process working
    // directory.
    return f.getAbsolutePath();
  }

  //
  // Parameter Collection
  //
  public void setInitParameter(String name, String value)
  {
    // A duplicate name overwrites the earlier value.
    _parameters.put(name, value);
  }

  public String getInitParameter(String name)
  {
    // In content-debug mode this one parameter name always reads "true", whatever value was
    // stored.
    if (Debug.DEBUG_CONTENT && name != null && name.equals("org.apache.myfaces.trinidadinternal.DISABLE_CONTENT_COMPRESSION"))
    {
      return "true";
    }

    // Null when the name was never set.
    return (String)_parameters.get(name);
  }

  public Enumeration getInitParameterNames()
  {
    // Backed by the live key set, so changing parameters while enumerating can throw
    // ConcurrentModificationException.
    return Collections.enumeration(_parameters.keySet());
  }

  public void clearInitParameters()
  {
    _parameters.clear();
  }

  //
  // Attribute Collection
  //
  public Object getAttribute(String name)
  {
    return _attributes.get(name);
  }

  public Enumeration getAttributeNames()
  {
    return Collections.enumeration(_attributes.keySet());
  }

  public void setAttribute(String name, Object value)
  {
    // A null name is rejected, and a null value removes the attribute, so values are never stored
    // as null.
    if (name == null)
    {
      throw new IllegalArgumentException("Attribute name cannot be null");
    }

    if (value == null)
    {
      removeAttribute(name);
      return;
    }

    _attributes.put(name, value);
  }

  public void removeAttribute(String name)
  {
    _attributes.remove(name);
  }

  //
  // Listener Support
  //

  // ServletContextListener support

  public void contextInitialized()
  {
    // Listeners run in registration order with one shared event wrapping the inner context; an
    // exception from one stops the rest and propagates.
    if (_contextListeners != null)
    {
      try
      {
        ServletContextEvent event = new ServletContextEvent(getServletContext());
        for (DesignTimeServletContextListenerInfo servletContextListener : _contextListeners)
        {
          servletContextListener.contextInitialized(event);
        }
      }
      finally
      {
      }
    }
  }

  private void contextDestroyed()
  {
    // Nothing happens when no context listener was ever registered or the list was cleared by
    // reset.
    if (_contextListeners == null || _contextListeners.isEmpty())
    {
      return;
    }

    ServletContextEvent event = new ServletContextEvent(getServletContext());
    try
    {
      for (DesignTimeServletContextListenerInfo servletContextListener : _contextListeners)
      {
        // Runs in the same registration order as initialization; an exception here propagates to
        // destroy, or is logged by reset.
        servletContextListener.contextDestroyed(event);
      }
    }
    finally
    {
    }
  }


  //
  // Internal API
  //

  /**
   * Destroy all the distinct Servlets currently being managed
   * by this DesignTimeServletContainerContext.
   */
  private void destroyServlets()
  {
    // An empty registry returns early.
    if (_servletNameMap.size() == 0)
    {
      return;
    }

    // Destroy the servlets in a HashSet.
    HashSet<DesignTimeServletInfo> servletInfoSet = new HashSet<DesignTimeServletInfo>(_servletNameMap.values());
    for (DesignTimeServletInfo servletInfo : servletInfoSet)
    {
      servletInfo.destroy();
    }
  }

  /**
   * Destroy all the distinct Filters currently being managed
   * by this DesignTimeServletContainerContext.
   */
  private void destroyFilters()
  {
    // Returns early when no filter is registered.
    if (_filterNameMap.size() == 0)
    {
      return;
    }

    // Destroy the filters in a HashSet.
    HashSet<DesignTimeFilterInfo> filterInfoSet = new HashSet<DesignTimeFilterInfo>(_filterNameMap.values());
    for (DesignTimeFilterInfo filterInfo : filterInfoSet)
    {
      filterInfo.destroy();
    }
  }

  /**
   * Returns the servlet path for the requestURI, the value of
   * HttpServletRequest.getServletPath.
   */
  String getServletPath(DesignTimeServletInfo servletInfo, String requestURI)
  {
    String servletPath = "";
    for (ServletMap servletMap : _servletMapList)
    {
      if (servletMap.servletInfo != servletInfo) continue;

      String urlPattern = servletMap.pathSpec;
      int length = urlPattern.length();

      if (urlPattern.equals("/*"))
      {
          // we don't want to reassign servletPath.  If there is one valid and we add
          // a servletMapping that is of this type, then we do NOT want to override.
          break;
      }
      else if (urlPattern.endsWith("/*"))
      {
        // The path mapping's prefix is recorded even if the URI does not match; a later match can
        // overwrite it, otherwise it stays.
        servletPath = urlPattern.substring(0, length - 2);
        // A path mapping has to be applied to the request
        if (requestURI.startsWith(urlPattern.substring(0, length - 1)))
        {
          // We found the servlet path for the requestURI
          break;
        }
      }
      else if (urlPattern.startsWith("*."))
      {
        // A extension mapping has to be applied to the request
        if (requestURI.endsWith(urlPattern.substring(1)))
        {
          // We found the servlet path for the requestURI
          servletPath = requestURI;
        }
        // The first extension mapping ends the search whether or not the URI has that extension.
        break;
      }
      else
      {
        if (!urlPattern.equals("/"))
        {
          // We found an exact mapping
          servletPath = urlPattern;
        }
        // An exact mapping is returned as is without comparing it to the URI; "/" leaves the
        // servlet path empty.
        break;
      }
    }
    return servletPath;
  }

  /**
   * Returns the path info for the requestURI, the value of
   * HttpServletRequest.getPathInfo.
   */
  String getPathInfo(String servletPath, String requestURI)
  {
    // With servletPath "/faces" and URI "/faces/a.jsp?x=1" the result is "/a.jsp". A URI equal to
    // the servlet path gives null, and a URI without that prefix is returned whole.
    int length = servletPath.length();
    // Try to derive the path info from the servlet path
    if (requestURI.startsWith(servletPath))
    {
      // Make sure we just don't have the servlet path as the request URI
      if (requestURI.length() == length) return null;

      // Consider query string...
      int queryStringPos = requestURI.indexOf('?', length);
      // The query search starts after the servlet path, so a '?' inside it is not seen.
      if (queryStringPos == -1)
        return requestURI.substring(length);

      return requestURI.substring(length, queryStringPos);
    }
    return requestURI;
  }


  String getQueryString(String requestURI)
  {
    // Takes everything after the first '?', e.g. "/a.jsp?x=1&y=2" gives "x=1&y=2". A trailing "?"
    // gives "", and no '?' gives null.
    int queryStringPos = requestURI.indexOf("?");
    if (queryStringPos != -1)
    {
      return requestURI.substring(queryStringPos + 1);
    }
    return null;
  }


  //
  // Private Methods
  //

  /**
   * Create and initialize a DesignTimeHttpServletRequest object.
   */
  private DesignTimeHttpServletRequest _createServletRequest(DesignTimeDocumentContext docContext,
                                                             String requestURI,
                                                             String queryString,
                                                             String charset,
                                                             DesignTimeHttpSession httpSession,
                                                             boolean browser,
                                                             boolean resource)
  {
    DesignTimeHttpServletRequest request = new DesignTimeHttpServletRequest(getServletContext());

    // The User-Agent header is set only when there is an editor; resource requests get none.
    if ((docContext != null) && (docContext.getEditor() != null))
    {
      // Try to preserve the user agent
      String userAgent = docContext.getEditor().getEditorContext().getStringState("user_agent");

      // If not set, then set to a default
      if (userAgent == null)
        userAgent = DEFAULT_DESKTOP_USER_AGENT;

      if (userAgent != null)
        request.addHeader("User-Agent", userAgent);
    }

    // May be null; the request then has no session until one is created, and _service reads it
    // back with getSession(false) when following a redirect.
    request.setSession(httpSession);
    request.setMethod("GET");
    // Matches the inner context's "" context path, so the request URI needs no context prefix.
    request.setContextPath("");
    request.setQueryString(queryString);
    request.setRequestURI(requestURI);

    try
    {
      // A charset the request rejects is only logged; the request is still used with its default
      // encoding.
      request.setCharacterEncoding(charset);
    }
    catch(Exception e)
    {
      DebugUtil.logSevereThrowable(_designTimeWebApp, "Error calling request.setCharacterEncoding", e);
    }

    // Shared with the fallback path, which must put these attributes back after clearing them.
    _initServletRequest(request, docContext, browser, resource);

    return request;
  }


  /**
   * Initialize an existing DesignTimeHttpServletRequest object with
   * the browser and resource request attributes and the
   * DesignTimeDocumentContext attribute.
   */
  private void _initServletRequest(DesignTimeHttpServletRequest request,
                                   DesignTimeDocumentContext docContext,
                                   boolean browser,
                                   boolean resource)
  {
    // Set the current DesignTimeDocumentContext as a per-request attribute.
    request.setAttribute("MAIN_DESIGN_TIME_DOCUMENT_CONTEXT", docContext);

    // Mark the request if it is accessing web content from the browser
    if (browser)
    {
      // Marks the request as coming from the browser.
      request.setAttribute("_browser_", "true");
    }

    // Mark the request if it is for a resource
    if (resource)
    {
      // Resource requests are marked so code further down can tell them apart from document
      // renders.
      request.setAttribute("_ora_jdev_resource", "true");
    }
  }


  /**
   * Create and initialize a DesignTimeHttpServletResponse object.
   */
  private DesignTimeHttpServletResponse _createServletResponse(String requestURI,
                                                               String charset,
                                                               boolean resource)
  {
    DesignTimeHttpServletResponse response = new DesignTimeHttpServletResponse();
    // Separate from creation so the content type is derived from the request URI in one place.
    _initServletResponse(response, requestURI, charset, resource);
    return response;
  }


  /**
   * Initialize an existing DesignTimeHttpServletResponse object.
   */
  private void _initServletResponse(DesignTimeHttpServletResponse response,
                                    String requestURI,
                                    String charset,
                                    boolean resource)
  {
    // Chosen from the URI extension, e.g. "/img/logo.PNG" gives "image/png", and with charset
    // "UTF-8" a non-resource response gets "image/png;charset=UTF-8".
    String contentType = getDataType(requestURI);

    // If a resource, then just set the content type. Don't set the charset or encoding.
    if (resource)
    {
      response.setContentType(contentType);
    }
    else // not a resource, then set the content type, charset and encoding
    {
      response.setContentType(contentType + ";charset=" + charset);

      // This ensures that setCharacterEncoding overrides the charset set by setContentType
      response.setCharacterEncoding(charset);
    }
  }


  /**
   * Returns the MIME type of the given requestURI, based on its extension.
   */
  private String getDataType(String requestURI)
  {
    // Lower-casing makes the check case-insensitive. A URI with a query string, such as
    // "/s.css?v=2", falls through to the "text/html" default.
    if (requestURI.toLowerCase().endsWith(".gif"))
    {
      return "image/gif";
    }

    if (requestURI.toLowerCase().endsWith(".jpg"))
    {
      return "image/jpg";
    }

    if (requestURI.toLowerCase().endsWith(".png"))
    {
      return "image/png";
    }

    if (requestURI.toLowerCase().endsWith(".class"))
    {
      return "application/x-java-applet";
    }

    if (requestURI.toLowerCase().endsWith(".zip"))
    {
      return "application/zip";
    }

    if (requestURI.toLowerCase().endsWith(".txt"))
    {
      return "text/plain";
    }

    if (requestURI.toLowerCase().endsWith(".css"))
    {
      return "text/css";
    }

    // default for .htm, .html, .jsp, .jspx, .jsf, .jsff, .jspf
    return "text/html";
  }
  
  // Private inner class implementation of ServletContext
  private class DesignTimeServletContext implements ServletContext
  {
    /**
     * Holds no state; every call goes to the enclosing container's maps and methods.
     */
    public DesignTimeServletContext()
    {
    }

    public String getContextPath()
    {
      // An empty context path, matching the request's context path.
      return "";
    }

    public ServletContext getContext(String uripath)
    {
      // Every uripath returns this same context, so cross-context lookups never reach another app.
      return DesignTimeServletContainerContext.this.getServletContext();
    }

    public int getMajorVersion()
    {
      // Reports version 1.0 together with getMinorVersion.
      return 1;
    }

    public int getMinorVersion()
    {
      return 0;
    }

    public String getMimeType(String file)
    {
      // "a/b.css" gives key "css". A name without a dot is looked up whole, and an unknown key
      // yields "text/plain", independently of getDataType.
      int index = file.lastIndexOf(".") + 1;
      String extension;
      if (index > 0)
      {
        extension = file.substring(index);
      }
      else
      {
        extension = file;
      }

      String mimeType = (String)_mimeTable.get(extension);
      if (mimeType == null)
      {
        mimeType = "text/plain";
      }

      return mimeType;
    }

    public Set getResourcePaths(String name)
    {
      return DesignTimeServletContainerContext.this.getResourcePaths(name);
    }

    public URL getResource(String path) throws MalformedURLException
    {
      return DesignTimeServletContainerContext.this.getResource(path);
    }

    public InputStream getResourceAsStream(String path)
    {
      return DesignTimeServletContainerContext.this.getResourceAsStream(path);
    }

    public RequestDispatcher getRequestDispatcher(String path)
    {
      return DesignTimeServletContainerContext.this.getRequestDispatcher(path);
    }

    public RequestDispatcher getNamedDispatcher(String name)
    {
      return DesignTimeServletContainerContext.this.getNamedDispatcher(name);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public Servlet getServlet(String name) throws ServletException
    {
      // Deprecated servlet lookups expose nothing: null here and empty enumerations below.
      return null;
    }

    /**
     * @deprecated
     */
    @Deprecated
    public Enumeration getServlets()
    {
      return Collections.enumeration(Collections.emptyList());
    }

    /**
     * @deprecated
     */
    @Deprecated
    public Enumeration getServletNames()
    {
      return Collections.enumeration(Collections.emptyList());
    }

    public void log(String m)
    {
      // Context logging goes to the design-time log, with the web app attached when a throwable is
      // given.
      DesignTimeUtil.logMessage(m);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void log(Exception e, String m)
    {
      DesignTimeUtil.logMessage(m, _designTimeWebApp, e);
    }

    public void log(String m, Throwable t)
    {
      DesignTimeUtil.logMessage(m, _designTimeWebApp, t);
    }

    public String getRealPath(String path)
    {
      // Goes through the container's conversion, so "/" and null both resolve to the context
      // directory.
      return DesignTimeServletContainerContext.this.getRealPath(path);
    }

    public String getServerInfo()
    {
      // A fixed server name, like the fixed context name below.
      return "Design Time Servlet Engine";
    }

    public String getInitParameter(String name)
    {
      return DesignTimeServletContainerContext.this.getInitParameter(name);
    }

    public Enumeration getInitParameterNames()
    {
      return DesignTimeServletContainerContext.this.getInitParameterNames();
    }

    public Object getAttribute(String name)
    {
      return DesignTimeServletContainerContext.this.getAttribute(name);
    }

    public Enumeration getAttributeNames()
    {
      return DesignTimeServletContainerContext.this.getAttributeNames();
    }

    public void setAttribute(String name, Object value)
    {
      DesignTimeServletContainerContext.this.setAttribute(name, value);
    }

    public void removeAttribute(String name)
    {
      DesignTimeServletContainerContext.this.removeAttribute(name);
    }

    public String getServletContextName()
    {
      return "Design Time Engine Servlet Context";
    }
  }

  /**
   * One URL pattern bound to one servlet info, parsed once into a type, prefix and suffix so
   * findMatch can test paths with startsWith and endsWith.
   */
  private static class ServletMap
  {
    /**
     * Types: EXACT is a literal path, PATH a prefix ending in "*", EXTENSION a "*.ext" pattern,
     * WILDCARD a prefix and suffix around "*".
     */
    private static final int EXACT = 0;
    private static final int PATH = 1;
    private static final int EXTENSION = 2;
    private static final int WILDCARD = 3;

    /**
     * The spec as registered, after _addServletMap's normalization; it is also the key for
     * replacing mappings.
     */
    String pathSpec;
    DesignTimeServletInfo servletInfo;

    /**
     * The spec after initPattern's normalization; it is what getServletUrlPattern reports.
     */
    private String urlPattern;
    private int type;

    /**
     * The prefix is null for "/" and for extension mappings, and suffix is null for path mappings.
     */
    private String prefix;
    private String suffix;
    private boolean isDirectory;

    ServletMap(String pathSpec, DesignTimeServletInfo servletInfo)
    {
      this.pathSpec = pathSpec;
      this.servletInfo = servletInfo;
      initPattern(pathSpec);
    }

    private void initPattern(String pattern)
    {
      if (pattern.startsWith("/*."))
      {
        pattern = pattern.substring(1);
      }
      else if (!pattern.startsWith("/") && !pattern.startsWith("*."))
      {
        // Normally already handled by _addServletMap; kept so the constructor also accepts raw
        // specs such as "foo".
        pattern = "/".concat(pattern);
      }

      urlPattern = pattern;

      // "/" leaves type at its default EXACT value with a null prefix; findMatch reads that
      // combination as the default servlet.
      if (urlPattern.equals("/"))
      {
        return;
      }

      if (urlPattern.equals("/*"))
      {
        type = PATH;
        prefix = "";
        // really a tautology; anything startsWith "/"
        return;
      }

      pattern = urlPattern;
      
      
      int starIndex = pattern.indexOf('*');

      // No star means an exact mapping. "/dir/" becomes prefix "/dir" with isDirectory set, so
      // only a path with a trailing slash matches.
      if (starIndex < 0)
      {
        type = EXACT;
        // If the pattern ends with a "/", then remove it
        // for the sake of a fast startsWith check
        if (pattern.endsWith("/"))
        {
          isDirectory = true;
          if (pattern.length() > 1)
          {
            pattern = pattern.substring(0, pattern.length()-1);
          }
        }

        prefix = pattern;
        suffix = "";
        return;
      }

      // A leading star means an extension mapping: "*.jsp" gives suffix ".jsp" and a null prefix.
      if (starIndex == 0)
      {
        // This must be an extension mapping
        type = EXTENSION;
        suffix = pattern.substring(starIndex + 1, pattern.length());
        return;
      }

      if (starIndex < pattern.length() - 1)
      {
        type = WILDCARD;
        prefix = pattern.substring(0, starIndex);
        suffix = pattern.substring(starIndex + 1, pattern.length());
        return;
      }

      // This is a path mapping ending with *
      type = PATH;
      if (pattern.endsWith("/*"))
      {
        isDirectory = true;
        pattern = pattern.substring(0, pattern.length()-2);
      }
      else if (pattern.length() > 1)
      {
        pattern = pattern.substring(0, pattern.length()-1);
      }
      
      
      prefix = pattern;
      suffix = null;
    }

    public static ServletMap findMatch(String originalPath, String path, boolean endsWithSlash,
                                       boolean servlet13CompliantPathInfo, List<ServletMap> mappings)
    {
      // Returns the first matching mapping in list order rather than the longest match. The "/"
      // default is remembered and returned only when nothing else matches.
      ServletMap defaultMapping = null;
      for (ServletMap mapping : mappings)
      {
        // The default servlet's "/" serves only what no other mapping takes.
        if (mapping.prefix == null && mapping.type == EXACT)
        {
          defaultMapping = mapping;
          continue;
        }
        // note starts with "*" scenario
        if (mapping.prefix != null && !path.startsWith(mapping.prefix))
        {
          continue;
        }

        // For prefix "/a.jsp", the path "/a.jspx" passes the prefix test but fails here because
        // both lengths differ.
        if (mapping.type == EXACT)
        {
          // The path has to match exactly
          if (path.length() != mapping.prefix.length() &&
              originalPath.length() != mapping.prefix.length())
          {
            continue;
          }

          // A directory exact mapping hit without a trailing slash ends the whole search with
          // null, so even the default mapping is not used.
          if (mapping.isDirectory && !endsWithSlash)
          {
            return null;
          }
          if (!mapping.isDirectory && endsWithSlash)
          {
            continue;
          }
        }

        // now its either a suffix, wildcard or path mapping.
        else if (mapping.type == EXTENSION)
        {
          // Extension mappings never match a path that ended in "/", e.g. "/x.jsp/" is not a JSP
          // match.
          if (endsWithSlash ||
              (mapping.suffix != null && !path.endsWith(mapping.suffix)))
          {
            continue;
          }
        }

        // wildcard mappings have a suffix to match
        else if (mapping.suffix != null &&
            !path.endsWith(mapping.suffix))
        {
          continue;
        }
        // directory path mapping (e.g. /foo/bar/*)
        else if (mapping.type == PATH && mapping.isDirectory)
        {
          // prefix = the part before the /* in the pathSpec (e.g. /foo/bar/*)
          if (mapping.prefix.length() == path.length())
          {
            // findServletInfo always passes true, so the exact-prefix case falls through to a
            // match.
            if (servlet13CompliantPathInfo) // Servlet 1.3 compliant
            {
              // Path info now becomes null, path becomes path minus req context = mapping prefix
              // (probably with a trailing "/" on it.).
              // OK for path > mapping.prefix length
            }
            else  /* Servlet 1.2 compliant */
            {
              return null;

            }
          }
          // the path must be of the form "/foo/bar/..."
          else if (path.charAt(mapping.prefix.length()) != '/')
          {
            continue;
          }
        }

        return mapping;
      }
      return defaultMapping;
    }
  }


  //
  // Private Data
  //
  // The DesignTimeWebApp associated with this DesignTimeServletContainerContext
  private DesignTimeWebApp _designTimeWebApp;

  /**
   * Servlet name to info; the source for lookup by name, teardown and load-on-startup.
   */
  private Map<String,DesignTimeServletInfo> _servletNameMap = new HashMap<String,DesignTimeServletInfo>();
  /**
   * URL mappings in registration order, which findMatch and getServletPath depend on.
   */
  private ArrayList<ServletMap> _servletMapList = new ArrayList<ServletMap>();

  private ServletContext _servletContext;

  /**
   * Filter name to info; it keeps filters that have dropped out of the servlet list so
   * destroyFilters still reaches them.
   */
  private Map<String,DesignTimeFilterInfo> _filterNameMap = new HashMap<String,DesignTimeFilterInfo>();
  /**
   * Filters matched by URL pattern, searched first when building a chain.
   */
  private ArrayList<DesignTimeFilterInfo> _pathFilters = new ArrayList<DesignTimeFilterInfo>();
  /**
   * Filters matched by servlet name, appended after the path filters in a chain.
   */
  private ArrayList<DesignTimeFilterInfo> _servletFilters = new ArrayList<DesignTimeFilterInfo>();

  /**
   * Context attributes, shared with the inner ServletContext; values are never null.
   */
  private HashMap _attributes = new HashMap();
  /**
   * Context init parameters, read by the inner context's getInitParameter.
   */
  private HashMap _parameters = new HashMap();

  /**
   * Extension to MIME type, read by the inner context's getMimeType.
   */
  private HashMap _mimeTable = new HashMap();

  /**
   * Listeners created from class names, keyed by class name.
   */
  private HashMap<String,EventListener> _listeners = new HashMap<String,EventListener>();

  /**
   * Created on the first context listener and emptied by reset. It is notified on
   * contextInitialized and on teardown.
   */
  private ArrayList<DesignTimeServletContextListenerInfo> _contextListeners;

  private ArrayList _contextAttributeListeners;
  private ArrayList _httpSessionActivationListeners;
  private ArrayList _httpSessionAttributeListeners;
  private ArrayList _httpSessionBindingListeners;
  private ArrayList _httpSessionListeners;

  // Name of the default servlet used when no other servlet matches a request
  public static final String JSP_SERVLET = "JSP_SERVLET";

  public static final String INCLUDE_NV_PARAMETERS = "INCLUDE_NV_PARAMETERS";
  public static final String SET_NULL_WRITER = "SET_NULL_WRITER";

  // Constant default desktop user agent
  private static final String DEFAULT_DESKTOP_USER_AGENT =
    Boolean.getBoolean("javascript-enabled") ?
    "Mozilla/4.0 (compatible; MSIE 7.0; Oracle JDeveloper JS Enabled/11.1.0)" :
    "Mozilla/4.0 (compatible; MSIE 7.0; Oracle JDeveloper/11.1.0)";

}
