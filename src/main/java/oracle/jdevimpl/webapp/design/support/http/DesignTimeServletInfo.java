package oracle.jdevimpl.webapp.design.support.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;

/**
 * Holds on to a servlet definition of the web.xml (or one the design-time engine adds, such as
 * JSP_SERVLET), and initializes, invokes and destroys the servlet instance, always with the web
 * application's class loader as the thread's context loader.
 */
public class DesignTimeServletInfo
{
  private final String _servletName;
  private final String _servletClassName;
  private Map<String, String> _servletInitParams;
  private ArrayList<String> _urlPatterns;
  private Integer _loadOnStartup;

  private DesignTimeWebApp _designTimeWebApp;
  private Servlet _servlet;

  public DesignTimeServletInfo(String servletName, String servletClassName)
  {
    _servletName = servletName;
    _servletClassName = servletClassName;
  }

  public String getServletName()
  {
    return _servletName;
  }

  public String getServletClassName()
  {
    return _servletClassName;
  }

  public void addUrlPattern(String urlPattern)
  {
    if (_urlPatterns == null)
      _urlPatterns = new ArrayList<String>(3);
    _urlPatterns.add(urlPattern);
  }

  /**
   * Returns null when the servlet has no url-pattern.
   */
  public Iterator<String> getUrlPatterns()
  {
    return _urlPatterns == null ? null : _urlPatterns.iterator();
  }

  public void setLoadOnStartup(Integer loadOnStartup)
  {
    _loadOnStartup = loadOnStartup;
  }

  /**
   * The web.xml text of load-on-startup; an empty value means "any time", read as the highest
   * priority 0, and text that is not a number leaves the servlet to be loaded lazily.
   */
  public void setLoadOnStartup(String loadOnStartup)
  {
    if (loadOnStartup == null)
    {
      _loadOnStartup = null;
      return;
    }
    String value = loadOnStartup.trim();
    if (value.length() == 0)
    {
      _loadOnStartup = 0;
      return;
    }
    try
    {
      _loadOnStartup = Integer.valueOf(value);
    }
    catch (NumberFormatException e)
    {
      // Text that is not a number is treated like an absent value.
      _loadOnStartup = null;
    }
  }

  public Integer getLoadOnStartup()
  {
    return _loadOnStartup;
  }

  public void setInitParameter(String name, String value)
  {
    if (_servletInitParams == null)
      _servletInitParams = new HashMap<String, String>(3);
    _servletInitParams.put(name, value);
  }

  String getInitParameter(String name)
  {
    return _servletInitParams == null ? null : _servletInitParams.get(name);
  }

  Enumeration getInitParameterNames()
  {
    if (_servletInitParams == null)
      return Collections.enumeration(Collections.emptyList());
    return Collections.enumeration(_servletInitParams.keySet());
  }

  public boolean isInitialized()
  {
    return _servlet != null;
  }

  /**
   * The servlet instance, or null before init or after a failed init.
   */
  public Servlet getServlet()
  {
    return _servlet;
  }

  /**
   * Support equality of servlet definitions
   */
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof DesignTimeServletInfo))
      return false;
    DesignTimeServletInfo other = (DesignTimeServletInfo)obj;
    // All definition fields take part, so a changed pattern, init parameter or load-on-startup
    // value compares unequal.
    return ModelUtil.areEqual(_servletName, other._servletName) &&
           ModelUtil.areEqual(_servletClassName, other._servletClassName) &&
           ModelUtil.areEqual(_servletInitParams, other._servletInitParams) &&
           ModelUtil.areEqual(_urlPatterns, other._urlPatterns) &&
           ModelUtil.areEqual(_loadOnStartup, other._loadOnStartup);
  }

  @Override
  public int hashCode()
  {
    // Uses only the name and class, which equals also compares, so equal definitions always hash
    // alike.
    return (_servletName == null ? 0 : _servletName.hashCode()) * 31 +
           (_servletClassName == null ? 0 : _servletClassName.hashCode());
  }

  //----------------------------------------------------------------------
  // Methods to initialize, invoke, and destroy the servlet

  ServletContext getServletContext()
  {
    // Valid only between init and destroy; outside that span _designTimeWebApp is null.
    return _designTimeWebApp.getServletContext();
  }

  /**
   * Instantiates the servlet class in the web application and calls Servlet.init. Only the first
   * call has an effect until destroy; a class that cannot be instantiated or a failing init is
   * logged and leaves the servlet uninitialized.
   */
  public void init(DesignTimeWebApp designTimeWebApp)
  {
    // _designTimeWebApp is set even when instantiation or init fails, so later calls return here
    // and a failed servlet is not retried until destroy.
    if (_designTimeWebApp != null)
      return;
    // Assigned before init runs, so the config's getServletContext works while the servlet
    // initializes.
    _designTimeWebApp = designTimeWebApp;
    Servlet servlet =
      (Servlet)_designTimeWebApp.instantiateConfigurationClass("<servlet>",
                                                               _servletClassName,
                                                               "javax.servlet.Servlet");
    if (servlet == null)
      return;

    Thread currentThread = Thread.currentThread();
    // Classes and resources the servlet loads through the context loader come from the web
    // application.
    currentThread.setContextClassLoader(_designTimeWebApp.getClassLoader());
    try
    {
      servlet.init(new DesignTimeServletConfig());
      // Assigned only after init returns, so a failing init leaves isInitialized false and makes
      // service a no-op.
      _servlet = servlet;
    }
    catch (Throwable t)
    {
      DesignTimeUtil.logMessage(DesignTimeMessagesArb.format(2, "<servlet>", _servletName),
                                _designTimeWebApp, t);
    }
    finally
    {
      // Restores the loader that the web app reports as original, not the one the thread held on
      // entry.
      currentThread.setContextClassLoader(_designTimeWebApp.getOriginalContextLoader());
    }
  }

  /**
   * Calls Servlet.service. An uninitialized servlet does nothing. Unchecked throwables are
   * wrapped in a ServletExceptionWrapper.
   */
  public void service(ServletRequest request, ServletResponse response)
    throws ServletException, IOException
  {
    if (_servlet == null)
      return;

    Thread currentThread = Thread.currentThread();
    currentThread.setContextClassLoader(_designTimeWebApp.getClassLoader());
    try
    {
      _servlet.service(request, response);
    }
    catch (ServletException se)
    {
      // ServletException and IOException pass through unchanged; only other throwables, Errors
      // included, are wrapped.
      throw se;
    }
    catch (IOException ioe)
    {
      throw ioe;
    }
    catch (Throwable t)
    {
      throw new ServletExceptionWrapper(t);
    }
    finally
    {
      currentThread.setContextClassLoader(_designTimeWebApp.getOriginalContextLoader());
    }
  }

  /**
   * Calls Servlet.destroy if init succeeded; afterwards init can run again.
   */
  public void destroy()
  {
    if (_servlet != null)
    {
      Thread currentThread = Thread.currentThread();
      currentThread.setContextClassLoader(_designTimeWebApp.getClassLoader());
      try
      {
        _servlet.destroy();
      }
      catch (Throwable t)
      {
        // A failing destroy is logged, not thrown, so the cleanup below always runs.
        DesignTimeUtil.logMessage(DesignTimeMessagesArb.format(10, _servlet.getClass().getName(), "destroy"),
                                  _designTimeWebApp, t);
      }
      finally
      {
        currentThread.setContextClassLoader(_designTimeWebApp.getOriginalContextLoader());
      }
    }
    // Cleared even when init had failed, so init can run again.
    _designTimeWebApp = null;
    _servlet = null;
  }

  @Override
  public String toString()
  {
    return "DesignTimeServletInfo[" + _servletName + ", " + _servletClassName + "]";
  }

  /**
   * Reads from the enclosing info on each call, so init parameters set later are visible to the
   * servlet.
   */
  private class DesignTimeServletConfig
    implements ServletConfig
  {
    public String getServletName()
    {
      return DesignTimeServletInfo.this.getServletName();
    }

    public ServletContext getServletContext()
    {
      return DesignTimeServletInfo.this.getServletContext();
    }

    public String getInitParameter(String name)
    {
      return DesignTimeServletInfo.this.getInitParameter(name);
    }

    public Enumeration getInitParameterNames()
    {
      return DesignTimeServletInfo.this.getInitParameterNames();
    }
  }
}
