package oracle.jdevimpl.webapp.design;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlModel;
import oracle.ide.Context;
import oracle.ide.ceditor.CodeEditorController;
import oracle.ide.model.Observer;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectChangeEvent;
import oracle.ide.model.ProjectChangeListener;
import oracle.ide.model.TextNode;
import oracle.ide.model.UpdateMessage;
import oracle.javatools.util.ModelUtil;
import oracle.javatools.xml.bind.ElementList;
import oracle.jdeveloper.jsp.libraries.JspLibrary;
import oracle.jdeveloper.jsp.libraries.JspLibraryUtils;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdeveloper.xml.j2ee.Param;
import oracle.jdeveloper.xml.j2ee.war.Filter;
import oracle.jdeveloper.xml.j2ee.war.JspConfig;
import oracle.jdeveloper.xml.j2ee.war.JspPropertyGroup;
import oracle.jdeveloper.xml.j2ee.war.Listener;
import oracle.jdeveloper.xml.j2ee.war.Servlet;
import oracle.jdeveloper.xml.j2ee.war.WebApp;
import oracle.jdeveloper.xml.j2ee.war.WebAppNode;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.design.browser.WebServer;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.support.http.DesignTimeFilterInfo;
import oracle.jdevimpl.webapp.design.support.http.DesignTimeServletContainerContext;
import oracle.jdevimpl.webapp.design.support.http.DesignTimeServletInfo;
import oracle.jdevimpl.webapp.design.support.http.HttpResourceProducer;
import oracle.jdevimpl.webapp.design.util.DebugUtil;
import oracle.jdevimpl.webapp.design.util.MethodUtils;
import oracle.jdevimpl.webapp.jsp.JspVeProjectSettings;
import oracle.jdevimpl.webapp.jsp.metadata.JspProjectMetadataRegistry;
import oracle.jdevimpl.webapp.jsp.metadata.JspProjectMetadataResolver;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.model.xml.ElementNameFilter;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.util.WebAppNodeObserver;
import oracle.jdevimpl.xml.j2ee.war.WebXmlModelUtils;

import org.w3c.dom.Node;

/**
 * DesignTimeWebApp represents a running web application associated
 * to a Jar or a J2EE Project.
 *
 */
public class DesignTimeWebApp
{
  /**
   * Creates a DesignTimeWebApp instance
   *@param project
   */
  DesignTimeWebApp(Project project)
  {
    _project = project;
    // Save this thread's context classloader for later use, this assert
    // will help ensure that there are no nested calls and preserve the
    // context class loader.
    _originalContextClassLoader = Thread.currentThread().getContextClassLoader();
    // Context loaders whose class name contains DesignTime are rejected, which stops construction
    // from happening inside another design-time call. Every invokeInContext restores exactly this
    // loader.
    assert _originalContextClassLoader.getClass().getName().indexOf("DesignTime") == -1;
  }

   /** Returns the HTML root of the web application module.
   *@return the web application module HTML root
   */
  public URL getHtmlRoot()
  {
    return J2eeSettings.getInstance(_project).getHtmlRootDirectory();
  }


  /** Returns the context path under which the application is running.
   * This corresponds to the java.net.URL#getPath of the html root.
   *@return the context path under which the application is running
   */
  public String getContextPath()
  {
    return getHtmlRoot().getPath();
  }

  /**Returns the dynamic class loader associated with this web application.
   * An instance is created when none is already associated.
   *@return the dynamic class loader
   */
  public DesignTimeWebAppClassLoader getClassLoader()
  {
    synchronized(this)
    {
      if (_webAppClassLoader == null)
        _webAppClassLoader = new DesignTimeWebAppClassLoader(_project);
      return _webAppClassLoader;
    }
  }

  /**
   * Get the original context class loader for this thread at the time
   * the design-time wrapped web app was constructed.
   *
   * @return class loader
   */
  public ClassLoader getOriginalContextLoader()
  {
    return _originalContextClassLoader;
  }

  /** Returns a URL to access a given resource in the web application module.
   *@param resourcePath the resource path for which to get the URL
   *@return a URL to access a given resource in the web application module
   */
  public URL getResource(String resourcePath) throws MalformedURLException
  {
    // WebApp Root
    if ("/".equals(resourcePath))
      return getHtmlRoot();

    return getClassLoader().getResource(resourcePath);
  }

  /** Returns the servlet context associated with this web application.
   *@return the servlet context
   */
  public ServletContext getServletContext()
  {
    return _getContext().getServletContext();
  }

  /** Set an initialization paramter.
   * Initialization parameters are those inserted by <context-param> nodes
   *in the web.xml file.
   *
   *@param name the name of the parameter to set
   *@param value the value for the parameter to set
   */
  public void setInitParameter(String name, String value)
  {
    _getContext().setInitParameter(name, value);
  }

  /** Gets an initialization paramter.
   *
   *@param name the name of the parameter
   *@return the value of an initialization paramter
   */
  public String getInitParameter(String name)
  {
    return _getContext().getInitParameter(name);
  }

  /**
   * Returns true if the provided servlet has a mapping within the containing
   * web application
   * @param servletClassName
   * @return true | false
   */
  public boolean hasServletMapping(String servletClassName)
  {
    return _getContext().hasServletMapping(servletClassName);
  }

  /**
   * Returns the url-pattern associated for a given servlet class name.
   * If no mapping is found, then null is returned.
   *
   * @param servletClassName
   * @return url-pattern
   */
  public String getServletUrlPattern(String servletClassName)
  {
    return _getContext().getServletUrlPattern(servletClassName);
  }

  /** Gets the servlet context.
   *@return the servlet context
   */
  private DesignTimeServletContainerContext _getContext()
  {
    synchronized(this)
    {
      if (_context == null)
        _context = new DesignTimeServletContainerContext(this);
      return _context;
    }
  }

  /** Returns the project for which this design time web app is, or would be,
   * defined.
   *@return the project
   */
  public Project getProject()
  {
    return _project;
  }

  DesignTimeDocumentContext getDocumentContext(OViewDocument viewDocument,
                                               boolean create)
  {
    synchronized(_documentContexts)
    {
      DesignTimeDocumentContext docContext = _documentContexts.get(viewDocument);
      // Short-circuit
      if (docContext != null || !create)
        return docContext;

      JDevXmlContext xmlContext = viewDocument.getContext().getXmlContext();
      XMLSourceNode ideDocument = xmlContext.getIdeDocument();
      // The IDE document must exist. The context is created and stored while the lock is held, so
      // two threads cannot make two contexts for the same view document.
      if (ideDocument == null)
        throw new NullPointerException("TextNode should be supplied.");
      Context ideNodeContext= xmlContext.createContext();
      ideNodeContext.setProject(_project);

      // Get the workspace context for the page...
      DesignTimeWorkspaceContext workspaceContext =
        DesignTimeEngine._mINSTANCE.getDesignTimeWorkspaceContext(xmlContext, create);
      // No context is cached when there is no workspace context, so the next call tries again.
      if (workspaceContext == null)
      {
        // Workspace Context could not be obtained!
        return null;
      }
      docContext = new DesignTimeDocumentContext(this,
                                                 workspaceContext,
                                                 ideNodeContext,
                                                 (TextNode)(Object)ideDocument,
                                                 viewDocument);
      // Give IDE plugins a chance to finish initialization of the DesignTimeDocumentContext...
      DesignTimeEngine._mINSTANCE.invokeDesignTimeConfigurators(docContext);
      _documentContexts.put(viewDocument, docContext);
      return docContext;
    }
  }

  void releaseDocumentContext(OViewDocument viewDocument)
  {
    synchronized(_documentContexts)
    {
      releaseRenderContext(viewDocument);
      _documentContexts.remove(viewDocument);
    }
  }

  /**
   * @return true if the DesignTimeWebApp instance is started and the associated
   * WebApp is ready to start accept rendering.
   */
  public boolean isStarted()
  {
    return _startState.is(StartState.STARTED);
  }

  /**
   * @return true if the DesignTimeWebApp instance is starting.
   */
  public boolean isStarting()
  {
    return _startState.is(StartState.STARTING);
  }

  public boolean isRestartPending()
  {
    return DesignTimeWebAppCache.getInstance().isRestartPending(_project);
  }

  public boolean isRebuildOnRestart()
  {
    return DesignTimeWebAppCache.getInstance().isRebuildOnRestart(_project);
  }

  /**
   * Loads a class within the context of the distinct class loader created
   * for this web app.
   *
   * @param className
   * @return The Class, an instance of <code>java.lang.Class</code> that
   *         represents the loaded class
   * @throws ClassNotFoundException
   */
  public Class<?> loadClassInContext(String className)
  throws ClassNotFoundException
  {
    Thread currentThread = Thread.currentThread();
    ClassLoader classLoader = getClassLoader();
    currentThread.setContextClassLoader(classLoader);
    try {
      return classLoader.loadClass(className);
    } finally {
      // The loader saved at construction is restored, not the caller's current loader. Calling
      // this from inside another in-context call therefore resets the outer loader.
      currentThread.setContextClassLoader(_originalContextClassLoader);
    }
  }

  /**
   * Constructs a new instance of the Class
   * object referred to by the specified Class using the empty constructor
   * of the class within the context of the distinct class loader created
   * for this web app.
   *
   * @param clazz The Class object to be used to create a new instance.
   * @return The newly created instance of the class.
   * @throws InstantiationException
   * @throws IllegalAccessException
   */
  public Object newInstanceInContext(Class<?> clazz)
    throws InstantiationException, IllegalAccessException
  {
    Thread currentThread = Thread.currentThread();
    currentThread.setContextClassLoader(getClassLoader());
    try {
      return clazz.newInstance();
    } finally {
      currentThread.setContextClassLoader(_originalContextClassLoader);
    }
  }

  /**
   * Constructs a new instance of Class
   * object referred to by the specified Class using the specified matching
   * argument constructor of the class within the context of the distinct 
   * class loader created for this web app.
   *
   * @param clazz The Class object to be used to create a new instance.
   * @param arg_class 
   * @param arg_value
   * @return The newly created instance of the class.
   * @throws InstantiationException
   * @throws IllegalAccessException
   */
  public Object newInstanceInContext(Class<?> clazz,
                                     Class<?> arg_class,
                                     Object arg_value)
    throws InstantiationException, IllegalAccessException,
           NoSuchMethodException, InvocationTargetException
  {
    Thread currentThread = Thread.currentThread();
    currentThread.setContextClassLoader(getClassLoader());
    try {
      return MethodUtils.newInstance(clazz, arg_class, arg_value);
    } finally {
      currentThread.setContextClassLoader(_originalContextClassLoader);
    }
  }

  public Object instantiateConfigurationClass(String classContext,
                                              String className, String restrictTo)
  {
    try {
      Class<?> clazz = loadClassInContext(className);
      // A class that fails the restrictTo check is logged and not instantiated.
      if (restrictTo != null &&
          !loadClassInContext(restrictTo).isAssignableFrom(clazz))
      {
        DesignTimeUtil.logMessage
          (DesignTimeMessagesArb.
             format(0,
                    classContext, className, restrictTo)
          );
        return null;
      }
      return newInstanceInContext(clazz);
    }
    catch (Throwable t)
    {
      DesignTimeUtil.logMessage
        (DesignTimeMessagesArb.
           format(1,
                  classContext, className),
         this, t);
      return null;
    }
  }

  /**
   * Calls the specified static method without arguments within the context
   * of the context classloader from this web app.
   *
   * @param clazz
   * @param methodName
   * @return the result of the call
   * @throws NoSuchMethodException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  public Object invokeInContext(Class<?> clazz, String methodName)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    Thread currentThread = Thread.currentThread();
    currentThread.setContextClassLoader(getClassLoader());
    try {
      return MethodUtils.invokeOnClass(clazz, methodName);
    } finally {
      currentThread.setContextClassLoader(_originalContextClassLoader);
    }
  }

  /**
   * Calls the specified static method using reflection within the context of
   * the context classloader from this web app.
   */
  public Object invokeInContext(Class<?> clazz,
                                String methodName,
                                Class<?> clazz2,
                                Object value2)
    throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
  {
    Thread currentThread = Thread.currentThread();
    currentThread.setContextClassLoader(getClassLoader());
    try {
      return MethodUtils.invokeOnClass(clazz, methodName, clazz2, value2);
    } finally {
      currentThread.setContextClassLoader(_originalContextClassLoader);
    }
  }

  public Object invokeInContext(String className,
                                String methodName,
                                Class<?> clazz,
                                Object value)
    throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException
  {
    Thread currentThread = Thread.currentThread();
    ClassLoader classLoader = getClassLoader();
    currentThread.setContextClassLoader(classLoader);
    try {
      Class<?> theClass = classLoader.loadClass(className);
      return MethodUtils.invokeOnClass(theClass, methodName, clazz, value);
    } finally {
      currentThread.setContextClassLoader(_originalContextClassLoader);
    }
  }

  /**
   * Calls the specified <code>java.lang.reflect.Method</code> 
   * within the context of the context classloader from this web app.
   * 
   * @param method
   * @param object
   * @param argument
   * @return the result of the call
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  public Object invokeInContext(Method method, Object object, Object argument)
    throws IllegalAccessException, InvocationTargetException
  {
    Thread currentThread = Thread.currentThread();
    currentThread.setContextClassLoader(getClassLoader());
    try {
      return method.invoke(object, argument);
    } finally {
      currentThread.setContextClassLoader(_originalContextClassLoader);
    }
  }

  public Object invokeInContext(Object object, String methodName)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    Thread currentThread = Thread.currentThread();
    currentThread.setContextClassLoader(getClassLoader());
    try {
      return MethodUtils.invokeOnObject(object, methodName);
    } finally {
      currentThread.setContextClassLoader(_originalContextClassLoader);
    }
  }

  public Object invokeInContext(Object object, String methodName, Class<?> clazz, Object parm)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    Thread currentThread = Thread.currentThread();
    currentThread.setContextClassLoader(getClassLoader());
    try {
      return MethodUtils.invokeOnObject(object, methodName, clazz, parm);
    } finally {
      currentThread.setContextClassLoader(_originalContextClassLoader);
    }
  }
  
  public void invokeInContext(Runnable runnable)
  {
    Thread currentThread = Thread.currentThread();
    currentThread.setContextClassLoader(getClassLoader());
    try {
      runnable.run();
    } finally {
      currentThread.setContextClassLoader(_originalContextClassLoader);
    }
  }

  public int getWebServerPort() throws IOException
  {
    return getWebServer().getPort();
  }

  void initServletContainer()
  {
    // For headless, just in order to avoid allocating a new thread
    if (!_executeImmediately())
    {
      VisualOptions.getOptions().getHideFavoriteAttribute();

      _submitToExecutionService
        (new PrioritizedFutureTask<Object>(new Runnable()
                                           {
                                             public void run()
                                             {
                                               _initServletContainer();
                                             }
                                             public String toString()
                                             {
                                               return _project.getShortLabel();
                                             }
                                           },
                                           Priority.START_SERVLET_CONTAINER));
      return;
    }

    _initServletContainer();
  }

  private void _initServletContainer()
  {
    if (_isShutdown())
      return;

    while(true)
    {
      if (_startState.is(StartState.STARTED))
        return;

      // Only the thread that wins the move from NOT_STARTED to STARTING runs the startup steps.
      // Other callers fall through to the wait below and loop until the state is STARTED, or until
      // it is NOT_STARTED and they win the race themselves.
      if (_startState.compareAndSet(StartState.NOT_STARTED, StartState.STARTING))
      {
        try
        {
          _attachListeners();
          // This will force _context to created as soon as possible and before
          // buildRenderModel() or renderViewDocument() can be called.
          _getContext();
          
          if (Debug.DEBUG_START_WEBAPP)
            DebugUtil.logWebApplication(Level.INFO, _project);

          // Shutdown is checked between every startup step so that a stop requested mid-start ends
          // the sequence early. The finally block then tears down what was built.
          if (_isShutdown())
            break;
          _initializeFromWebXml();
          if (_isShutdown())
            break;

          // add listeners from JspTagLibraries.
          // For example, Portlet -> FacesContextListener
          // Not listed in web.xml, however
          // similarly these results can be cached
          // so that they do not have to be regenerated all the time
          _loadConfigureListenersInTLDs();
          if (_isShutdown())
            break;
          _initializeConfigurators();
          if (_isShutdown())
            break;
    
          // now that we have the listeners and context attributes,
          // run the contextInitialized() method callback.
          // when a servlet gets it context, it can now get the
          // context then as well as the initParameters, etc
          _initializeContext();
          if (_isShutdown())
            break;
          _postinitializeConfigurators();
          if (_isShutdown())
            break;

          // add the default servlets in
          _addDefaultServlets();
    
          // now initialize all loadOnStartup servlets
          _initializeLoadOnStartupServlets();
        }
        catch(Throwable t)
        {
          DebugUtil.logSevereThrowable(_project, "Error in initServletContainer", t);
        }
        finally
        {
          // Even when startup throws, the state ends as STARTED unless the execution service was
          // shut down. A failed start still counts as started and is not retried.
          if (_isShutdown())
          {
            // If the DTE is shutdown, stop early.
            _stopServletContainer(false, null);
            // The teardown passes false, so it does not wait for the executor; this code may
            // itself be running on that executor's thread.
            _startState.notifyAll(StartState.NOT_STARTED);
          }
          else
          {
            _startState.notifyAll(StartState.STARTED);
          }
        }
        return;
      }
      // At this point, if the state is:
      //   - STARTED, we should never get stuck here
      //   - NOT_STARTED, we should also never get stuck here
      //   - STARTING or RESETTING, we wait until done
      try
      {
        // Since we really only want to wait for STARTED to occur,
        // we throw in NOT_STARTED to make sure that we don't wait forever.
        _startState.
          waitFor(500, StartState.STARTED, StartState.NOT_STARTED);
      }
      catch (InterruptedException e)
      {        
        DebugUtil.logSevereThrowable(this, "Problem occurred waiting to start DesignTimeWebApp " + _project.getShortLabel(), e);
        // Restores the interrupt flag after logging, so code further up the stack can still see
        // the interrupt.
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  void resetServletContainer()
  {
    if (!_executeImmediately())
    {
      _submitToExecutionService
        (new PrioritizedFutureTask<Object>(new Runnable()
                                           {
                                             public void run()
                                             {
                                               _resetServletContainer();
                                             }
                                             public String toString()
                                             {
                                               return _project.getShortLabel();
                                             }
                                           },
                                           Priority.RESET_SERVLET_CONTAINER));
      return;
    }

    _resetServletContainer();
  }

  private void _resetServletContainer()
  {
    // A container that never started has nothing to reset. A container in STARTING, STOPPING or
    // RESETTING is left alone, because the compareAndSet below only succeeds from STARTED.
    if (_startState.is(StartState.NOT_STARTED))
      return;
    if (_startState.compareAndSet(StartState.STARTED, StartState.RESETTING))
    {
      try
      {
       // _context may already have been cleared by a concurrent stop; in that case only the state
       // is restored.
       if (_context != null)
       {
         _context.reset();
         // Default servlets are added again after reset, because reset is expected to clear the
         // servlet registrations.
         _addDefaultServlets();
       }
      }
      finally
      {
        _startState.notifyAll(StartState.STARTED);
      }
      return;
    }
    // TODO: Log ERR_WEBAPP_START_IN_PROGRESS
  }

  void stopServletContainer(final Runnable onCompletion)
  {
    // This path runs when the WebApp never started. Shutdown happens on the calling thread, with
    // awaitTermination true, so any pending work is drained before onCompletion runs.
    if (_startState.compareAndSet(StartState.NOT_STARTED, StartState.STOPPING))
    {
      // The WebApp was never started: just shut down the execution service
      // so that pending tasks are drained.
      try
      {
        // Go ahead and force the shutdown to occur
        if (DEBUG_LOG_OFFTHREAD_STATUS)
          DesignTimeUtil.logMessage("Force _shutdownExecutionService() for " + _project.getShortLabel());
        _shutdownExecutionService(true);
        if (DEBUG_LOG_OFFTHREAD_STATUS)
          DesignTimeUtil.logMessage("Execution Service has been shutdown");
      }
      finally
      {
        _startState.notifyAll(StartState.NOT_STARTED);
        if (onCompletion != null)
          onCompletion.run();
      }
      return;
    }

    if (!_executeImmediately())
    {
      _submitToExecutionService
        (new PrioritizedFutureTask<Object>(new Runnable()
                                           {
                                             public void run()
                                             {
                                               _stopServletContainer(false, onCompletion);
                                             }
                                             public String toString()
                                             {
                                               return _project.getShortLabel();
                                             }
                                           },
                                           Priority.STOP_SERVLET_CONTAINER));
      return;
    }

    _stopServletContainer(false, onCompletion);
  }

  private void _stopServletContainer(boolean awaitTermination, Runnable onCompletion)
  {
    try
    {
      if (_startState.compareAndSet(StartState.NOT_STARTED, StartState.STOPPING))
      {
        try
        {
          _shutdownExecutionService(awaitTermination);
        }
        finally
        {
          _startState.notifyAll(StartState.NOT_STARTED);
        }
        return;
      }

      // If the state is not STARTED here, a start, reset or stop is already in progress. The
      // request is then dropped, but onCompletion still runs through the outer finally.
      if (!_startState.compareAndSet(StartState.STARTED, StartState.STOPPING))
      {
        // Another state change is in progress.
        // TODO: Log ERR_WEBAPP_START_IN_PROGRESS
        return;
      }

      try
      {
        // The executor is shut down first so that no queued render or build task runs against the
        // resources released below.
        _shutdownExecutionService(awaitTermination);
        clearResourceCache();
        _mActionClasses.clear();
        _mQualifiedActionName.clear();
        try
        {
          if (_server != null)
          {
            _server.cleanup();
            _server = null;
          }

          if (_webAppNodeObserver != null)
          {
            _webAppNodeObserver.detach(_listener);
            _webAppNodeObserver = null;
          }

          Project.removeProjectChangeListener(JspVeProjectSettings.DATA_KEY, _projectChangeListener);

          _destroyContext();
          _destroyConfigurators();

          // Clean up and release the dynamic class loader.
          if (_webAppClassLoader != null)
          {
            Thread currentThread = Thread.currentThread();
            ClassLoader saveClassLoader = currentThread.getContextClassLoader();
            // The web app loader is made the context loader during cleanup, so that helpers keyed
            // on the context loader find the right one. The caller's loader is restored
            // afterwards.
            currentThread.setContextClassLoader(_webAppClassLoader);
            try
            {
              DesignTimeUtil.cleanUpADFContextClassLoader(_webAppClassLoader);
              DesignTimeUtil.helpCleanUpClassLoader(_webAppClassLoader);
              ClassLoader webappParent = _webAppClassLoader.getParent();
              // The parent loader is cleaned as well as the web app loader itself.
              DesignTimeUtil.helpCleanUpClassLoader(webappParent);
            }
            finally
            {
              currentThread.setContextClassLoader(saveClassLoader);
            }

            _webAppClassLoader.release();
            _webAppClassLoader = null;
          }

          _attributes.clear();

          for (OViewDocument viewDocument : _documentContexts.keySet())
            releaseRenderContext(viewDocument);
          _documentContexts.clear();
        }
        catch(Throwable t)
        {
          DebugUtil.logSevereThrowable(_project, "Design Time Shutdown Failed", t);
        }
        finally
        {
          // _context is cleared even if teardown failed partway, so the next start builds a new
          // context.
          _context = null;
        }
        // Notifiers are told about destruction only after a real stop from STARTED, not on the
        // never-started path. A notifier that throws does not stop the others.
        Iterator<DesignTimeWebAppNotifier> notifierIterator =
          m_DesignTimeWebAppNotifiers.iterator();
        // For each notifier,
        while (notifierIterator.hasNext())
        {
          // get it :)
          DesignTimeWebAppNotifier designTimeWebAppNotifier = notifierIterator.next();
          // and give it the bad news!
          try
          {
            designTimeWebAppNotifier.designTimeWebAppDestroyed(_project);
          }
          catch (Throwable t)
          {
            t.printStackTrace();
          }
        }
      }
      finally
      {
        _startState.notifyAll(StartState.NOT_STARTED);
      }
    }
    finally
    {
      if (onCompletion != null)
        onCompletion.run();
    }
  }

  public static interface DesignTimeWebAppNotifier
  {
    public void designTimeWebAppDestroyed(Project project);
  }

  /**
   * Copy-on-write, so registration can happen concurrently with the iteration in
   * _stopServletContainer without a ConcurrentModificationException.
   */
  private static final CopyOnWriteArrayList<DesignTimeWebAppNotifier>
    m_DesignTimeWebAppNotifiers =
      new CopyOnWriteArrayList<DesignTimeWebAppNotifier>();

  public static void registerDesignTimeWebAppNotifier
    (final DesignTimeWebAppNotifier designTimeWebAppNotifier)
  {
    m_DesignTimeWebAppNotifiers.add(designTimeWebAppNotifier);
  }

  public void startWebServer() throws IOException
  {
    getWebServer().start();
  }
  
  void buildRenderModel(final DesignTimeDocumentContext docContext)
  {
    // Try and do it now
    if (_buildRenderModel(docContext))
      return;
      
    if (!_executeImmediately())
    {
      _submitToExecutionService
        (new PrioritizedFutureTask<Object>(new Runnable()
                                           {
                                             public void run()
                                             {
                                               _buildRenderModel(docContext);
                                             }
                                             public String toString()
                                             {
                                               return docContext.getIdeNode().getShortLabel();
                                             }
                                           },
                                           Priority.BUILD_RENDER_MODEL));
      return;
    }

    // Do not retry the build here; just invalidate the render model.
    docContext.invalidateRenderModel();
  }
  
  boolean _buildRenderModel(final DesignTimeDocumentContext docContext)
  {
    if (docContext.renderState.
          compareAndSet(RenderState.NOT_RENDERED, RenderState.UPDATING_RENDER_MODEL))
    {
      if (DEBUG_LOG_OFFTHREAD_STATUS && !_executeImmediately())
        DesignTimeUtil.logMessage("Building RenderModel, was NOT_RENDERED");
      try
      {
        docContext.buildRenderModel();
      }
      finally
      {
        // After any build the state becomes NOT_RENDERED, even if it was RENDERED before, because
        // a rebuilt model needs a fresh render.
        docContext.renderState.notifyAll(RenderState.NOT_RENDERED);
      }
      return true;
    }
    else if (docContext.renderState.
               compareAndSet(RenderState.RENDERED, RenderState.UPDATING_RENDER_MODEL))
    {
      if (DEBUG_LOG_OFFTHREAD_STATUS && !_executeImmediately())
        DesignTimeUtil.logMessage("Building RenderModel, was RENDERED");
      try
      {
        docContext.buildRenderModel();
      }
      finally
      {
        docContext.renderState.notifyAll(RenderState.NOT_RENDERED);
      }
      return true;
    }

    return false;
  }
  
  boolean updateRenderModel(final DesignTimeDocumentContext docContext,
                            final Node changeRoot)
  {
    if (docContext.renderState.
          compareAndSet(RenderState.NOT_RENDERED, RenderState.UPDATING_RENDER_MODEL))
    {
      if (DEBUG_LOG_OFFTHREAD_STATUS && !_executeImmediately())
        DesignTimeUtil.logMessage("Updating RenderModel, was NOT_RENDERED");
      try
      {
        if (changeRoot != null)
          docContext.updateRenderModel(changeRoot);
        // Clears the render root so that the next render starts from the updated model.
        docContext.clearRenderRootNode(true);
      }
      finally
      {
        docContext.renderState.notifyAll(RenderState.NOT_RENDERED);
      }
      // The NOT_RENDERED path always returns false, even after a successful partial update,
      // because there is no previous rendering to patch.
      return false;
    }
    else if (docContext.renderState.
               compareAndSet(RenderState.RENDERED, RenderState.UPDATING_RENDER_MODEL))
    {
      if (DEBUG_LOG_OFFTHREAD_STATUS && !_executeImmediately())
        DesignTimeUtil.logMessage("Updating RenderModel, was RENDERED");
      boolean partialRender = false;
      try
      {
        if (changeRoot != null)
          partialRender = docContext.updateRenderModel(changeRoot);
      }
      finally
      {
        docContext.renderState.notifyAll(RenderState.NOT_RENDERED);
      }
      return partialRender;
    }

    if (DEBUG_LOG_OFFTHREAD_STATUS && !_executeImmediately())
      DesignTimeUtil.logMessage("Updating RenderModel : Invalidate");
    // The state was busy (RENDERING or UPDATING_RENDER_MODEL), so the change cannot be applied
    // now. The model is marked invalid instead.
    docContext.invalidateRenderModel();
    return false;
  }
  
  void renderViewDocument(final DesignTimeDocumentContext docContext,
                          final DesignTimeEngine.ViewRenderer viewRenderer)
  {
    // Document the latest mapping between the IDE Document to the ViewDocument.
    final TextNode node = docContext.getIdeNode();
    final OViewDocument viewDocument = docContext.getViewDocument();
    // The mapping is recorded before queuing, so the cache has the current view document even
    // while the render task is still waiting.
    DesignTimeWebAppCache.getInstance().attachViewNode(_project, node, viewDocument);
    if (!_executeImmediately())
    {
      _submitToExecutionService(new PrioritizedFutureTask(new Runnable()
                                                          {
                                                            public void run()
                                                            {
                                                              _renderViewDocument(docContext, viewRenderer);
                                                            }
                                                            public String toString()
                                                            {
                                                              return docContext.getIdeNode().getShortLabel();
                                                            }
                                                          },
                                                          Priority.RENDER_VIEW_DOCUMENT)
                                                          {
                                                            {
                                                              // This instance initializer runs during
                                                              // construction, so the document context holds its
                                                              // render future before the task can be submitted or
                                                              // run.
                                                              docContext.setRenderFuture(this);
                                                            }
                                                          });
      return;
    }

    _renderViewDocument(docContext, viewRenderer);
  }
  
  private void _renderViewDocument(DesignTimeDocumentContext docContext,
                                   DesignTimeEngine.ViewRenderer viewRenderer)
  {
    while(true)
    {
      // Checked on every loop pass, so a render that another thread finishes while this one waits
      // is reported as SKIPPED rather than being done twice.
      if (docContext.isRendered())
      {
        // Since the document has already been rendered, we short-circuit
        // To minimize unnecessary work...
        viewRenderer.doneRender(DesignTimeEngine.ViewRenderer.Status.SKIPPED);
        return;
      }

      if (docContext.isRenderCancelled())
      {
        viewRenderer.doneRender(DesignTimeEngine.ViewRenderer.Status.CANCELLED);
        return;
      }

      if (docContext.renderState.
            compareAndSet(RenderState.NOT_RENDERED, RenderState.RENDERING))
      {
        try
        {
          if (DEBUG_LOG_OFFTHREAD_STATUS && !_executeImmediately())
            DesignTimeUtil.logMessage("RENDER_VIEW_DOCUMENT : begin rendering");
          // Reset the "DesignTimeContext" attributes
          DesignTimeEngine._mINSTANCE.getContext().resetAttributes();
          // Let the engine configure rendering for this document context.
          DesignTimeEngine._mINSTANCE.configureRender(docContext);
          // Assumes the class loader exists; startup creates it through _getContext and class
          // loading. Resource bundles are released so the page sees current bundle contents.
          _webAppClassLoader.releaseResourceBundlesCache();
          _getContext().service(docContext, docContext.getCharset(), viewRenderer);
        }
        catch (ServletException se)
        {
          DesignTimeUtil.logMessage(DesignTimeMessagesArb.getString(4),
                                    this, se);
        }
        catch (IOException ioe)
        {
          DesignTimeUtil.logMessage(DesignTimeMessagesArb.getString(4),
                                    this, ioe);
        }
        catch(Throwable t)
        {
          DebugUtil.logSevereThrowable(this, "Error executing the page.", t);
        }
        finally
        {
          // Runs in every outcome, including failures, so that per-render state held by the loader
          // does not leak into the next render.
          DesignTimeUtil.cleanUpADFContextClassLoader(_webAppClassLoader);
          if (docContext.isRenderCancelled())
          {
            viewRenderer.doneRender(DesignTimeEngine.ViewRenderer.Status.CANCELLED);
            if (DEBUG_LOG_OFFTHREAD_STATUS && !_executeImmediately())
              DesignTimeUtil.logMessage("RENDER_VIEW_DOCUMENT : rendering canceled");
            docContext.postRenderCleanup();
            // A cancelled render goes back to NOT_RENDERED, so a later request renders again
            // instead of skipping.
            docContext.renderState.notifyAll(RenderState.NOT_RENDERED);
          }
          else
          {
            viewRenderer.doneRender(DesignTimeEngine.ViewRenderer.Status.RENDERED);
            if (DEBUG_LOG_OFFTHREAD_STATUS && !_executeImmediately())
              DesignTimeUtil.logMessage("RENDER_VIEW_DOCUMENT : done rendering");
            docContext.postRenderCleanup();
            docContext.renderState.notifyAll(RenderState.RENDERED);
          }
        }
        return;
      }

      try
      {
        // Since we really only want to wait for RENDERED to occur,
        // we throw in NOT_RENDERED to make sure that we don't wait forever.
        docContext.renderState.
          waitFor(500, RenderState.RENDERED, RenderState.NOT_RENDERED);
      }
      catch (InterruptedException e)
      {
        DebugUtil.logSevereThrowable(this, "Problem occurred waiting to render page " + docContext.getURL().toExternalForm(), e);
        Thread.currentThread().interrupt();
        viewRenderer.doneRender(DesignTimeEngine.ViewRenderer.Status.CANCELLED);
        return;
      }
    }
  }

  /**
   * Work runs on the calling thread when headless or when background
   * execution is disabled.
   */
  private static boolean _executeImmediately()
  {
    // Headless runs, or runs with background execution turned off, do all work on the calling
    // thread and never create an executor.
    return GraphicsEnvironment.isHeadless() || !Debug.DTE_BACKGROUND_EXECUTION;
  }

  void cancelRenderViewDocument(DesignTimeDocumentContext docContext)
  {
    docContext.cancelRender();
  }

  boolean isRenderViewDocumentCancelled(DesignTimeDocumentContext docContext)
  {
    // Once the executor is gone, every pending render is treated as cancelled.
    if (_isShutdown())
      return true;
    return docContext.isRenderCancelled();
  }

  void waitForRenderViewDocumentDone(DesignTimeDocumentContext docContext)
    throws InterruptedException, ExecutionException
  {
    docContext.waitForRenderDone();
  }

  public ServletResponse serviceResource(String docRequestURI,
                                         String resourceURI,
                                         String charset)
    throws IOException, ServletException
  {
    return _getContext().serviceResource(docRequestURI, resourceURI, charset);
  }
  
  /**
   * Returns the value of the object bound with the specified name
   * in this web application.
   *
   * @param attrName the attribute name
   * @return the attribute value
   */
  public Object getAttribute(String attrName)
  {
    synchronized(_attributes)
    {
      return _attributes.get(attrName);
    }
  }

  /**
   * Binds an object to a given attribute name in this web application.
   *
   * @param attrName the attribute name
   * @param attrValue the attribute value
   */
  public void setAttribute(String attrName, Object attrValue)
  {
    if (attrName == null)
      throw new IllegalArgumentException("Attribute name cannot be null");
    if (attrValue==null)
      removeAttribute(attrName);
    else
    {
      synchronized(_attributes)
      {
        _attributes.put(attrName, attrValue);
      }
    }
  }

  /**
   * Removes the object bound with the specified name from this web application
   *
   * @param attrName the attribute name
   */
  public void removeAttribute(String attrName)
  {
    synchronized(_attributes)
    {
      _attributes.remove(attrName);
    }
  }

  public ResourceProducer getResourceProducer(DesignTimeDocumentContext docContext,
                                              String resourcePath)
  {
    return _getResourceProducer(docContext.getBaseURL(),docContext.getIdeNode().getURL(), docContext.getCharset(), resourcePath);
  }

  public ResourceProducer getResourceProducer(URL baseURL, String charset, String resourcePath)
  {
    return _getResourceProducer(baseURL, baseURL, charset, resourcePath);
  }
  
  private ResourceProducer _getResourceProducer(URL baseURL, URL requestPathKey, String charset, String resourcePath)
  {
    // Absolute paths are cached per path, and a new producer replaces an expired one. Relative
    // paths are not cached: each call builds a producer that resolves against the request path
    // stored as an attribute under the document URL. This HashMap is not synchronized.
    if (resourcePath != null && resourcePath.startsWith("/"))
    {
      HttpResourceProducer producer = _resourceProducers.get(resourcePath);
      if (producer == null || producer.isExpired())
      {
        producer = new HttpResourceProducer(baseURL, null, this, charset, resourcePath);
        _resourceProducers.put(resourcePath, producer);
      }
      return producer;
    }
    else
    {
      String externalForm = requestPathKey.toExternalForm();
      String requestPath = (String)getAttribute(externalForm);
      return new HttpResourceProducer(baseURL, requestPath, this, charset, resourcePath);
    }
  }

  public void clearResourceCache()
  {
    // Dynamic resources are expired before the map is cleared, so producers already handed out
    // stop serving stale content.
    for (HttpResourceProducer resourceProducer : _resourceProducers.values())
    {
      // Expire any dynamic resource associated to the resource producer
      // before throwing the resource producer away.
      resourceProducer.expireDynamicResource();
    }
    _resourceProducers.clear();
  }
  
  public boolean isDynamicResource(String uri)
  {
    return _getContext().isDynamicResource(uri);
  }

  private final ProjectChangeListener _projectChangeListener = new ProjectChangeListener()
  {
    public void projectPropertiesChanged(ProjectChangeEvent event)
    {
      Project project = event.getProject();
      // Reacts only to this project's events, and only while started. A restart requested during
      // STARTING is ignored.
      if (_project == project)
        // Only restart the WebApp if it is currently running
        if (isStarted())
          // Just blindly restart the WebApp on any properties change...
          DesignTimeUtil.restartWebApp(_project);
    }
  };
  
  private static class PrioritizedFutureTask<T> extends FutureTask<T>
  {
    private final Runnable runnable;
    private final Priority priority;
    
    public PrioritizedFutureTask(Runnable runnable, Priority priority)
    {
      super(runnable, null);
      this.runnable = runnable;
      this.priority = priority;
    }
    
    public PrioritizedFutureTask(Runnable runnable, T value, Priority priority)
    {
      super(runnable, value);
      this.runnable = runnable;
      this.priority = priority;
    }
    
    public Priority getPriority()
    {
      return priority;
    }

    private static long NEXTID = 1L;
    /**
     * NEXTID is incremented without synchronization, so two tasks created concurrently may get the
     * same id. The id is used only in toString.
     */
    private final long id = NEXTID++;

    public String toString()
    {
      return priority + " for " + runnable.toString() + " -- ( " + id + " )";
    }
  }

  private Future<?> _submitToExecutionService(PrioritizedFutureTask runnable)
  {
    ExecutorService service;
    synchronized(this)
    {
      service = _executionService;
      if (service == null)
      {
        // The executor is created lazily under this lock. Submitting after a shutdown creates a
        // new executor.
        service = new DesignTimeWebAppExecutionService(_executionServiceThreadFactory);
        _executionService = service;
      }
    }

    if (DEBUG_LOG_OFFTHREAD_STATUS)
      DesignTimeUtil.logMessage("Submitting " + runnable.toString());
    return service.submit(runnable);
  }

  private void _shutdownExecutionService(boolean awaitTermination)
  {
    ExecutorService service;
    synchronized(this)
    {
      service = _executionService;
      // The field is cleared before shutdownNow, so _isShutdown reports true from this point on.
      _executionService = null;
    }
    if (service != null)
    {
      // shutdownNow interrupts the running task and returns queued tasks without running them;
      // their futures never complete.
      List<Runnable> aborted = service.shutdownNow();
      if (DEBUG_LOG_OFFTHREAD_STATUS)
      {
        for (Runnable r : aborted)
          DesignTimeUtil.logMessage("Drained " + r.toString());
      }
      if (awaitTermination)
      {
        try
        {
          // Waits at most 60 seconds. If the wait is interrupted, the interrupt is only logged and
          // the interrupt flag is not restored.
          service.awaitTermination(60, TimeUnit.SECONDS);
        }
        catch (InterruptedException ie)
        {
          Debug.logSevereThrowable("Interrupted while shutting down WebApp!", ie);
        }
      }
    }
  }

  private boolean _isShutdown()
  {
    // In immediate mode there is no executor, so the container is never considered shut down.
    if (_executeImmediately())
      return false;
    synchronized(this)
    {
      // A null executor counts as shut down. So before any task has been submitted,
      // background-mode startup also sees itself as shut down.
      if (_executionService == null || _executionService.isShutdown())
        return true;
      return false;
    }
  }

  private void _attachListeners()
  {
    _webAppNodeObserver = WebAppNodeObserver.getObserver(_project);
    _webAppNodeObserver.attach(_listener);
    Project.addProjectChangeListener(JspVeProjectSettings.DATA_KEY, _projectChangeListener);
  }
      
  /**
   * Enumeration of operations to perform when acting on a DocumentContext.
   */
  static enum Priority
  {
    /**
     * The order of the constants is the execution order in the queue. Moving a constant changes
     * which queued work runs first.
     */
    STOP_SERVLET_CONTAINER,
    START_SERVLET_CONTAINER,
    RESET_SERVLET_CONTAINER,
    BUILD_RENDER_MODEL,
    RENDER_VIEW_DOCUMENT
  }

  static enum StartState
  {
    NOT_STARTED, STARTING, RESETTING, STOPPING, STARTED;
  }

  static enum RenderState
  {
    NOT_RENDERED, RENDERING, UPDATING_RENDER_MODEL, RENDERED;
  }

  static class AtomicState<V> extends AtomicReference<V>
  {
    public AtomicState(V startState)
    {
      super(startState);
    }

    public void notifyAll(V state)
    {
      synchronized(this)
      {
        set(state);
        notifyAll();
      }
    }

    public boolean is(V state)
    {
      return get() == state;
    }
    
    public void waitFor(long timeout, V... states) throws InterruptedException
    {
      if (DEBUG_LOG_OFFTHREAD_STATUS && !_executeImmediately())
      {
        StringBuilder sb = new StringBuilder("waiting for [ ");
        for (V state : states)
          sb.append(state).append(" ");
        sb.append("].  Is: ").append(get());
        DesignTimeUtil.logMessage(sb.toString());
      }
      synchronized(this)
      {
        // Waits at most once; callers re-check the state after returning.
        wait(timeout);
        for (V state : states)
        {
          if (is(state))
            break;
        }
      }
    }
  }

  private static int EXECUTION_SERVICE_THREAD_PRIORITY = Thread.MIN_PRIORITY;

  private static final Comparator<Runnable> _priorityComparator =
    new Comparator<Runnable>()
    {
      @SuppressWarnings("unchecked")
      public int compare(Runnable o1, Runnable o2)
      {
        PrioritizedFutureTask p1 = (PrioritizedFutureTask)o1;
        PrioritizedFutureTask p2 = (PrioritizedFutureTask)o2;
        // Orders by the declaration order of Priority, so a lower ordinal runs first. Every queued
        // task must be a PrioritizedFutureTask or this cast fails; newTaskFor wraps plain
        // Runnables to keep that rule.
        return p1.getPriority().compareTo(p2.getPriority());
      }
    };

  private final WeakHashMap<Node, WeakReference<RenderContext>> _renderContexts =
    new WeakHashMap<Node, WeakReference<RenderContext>>();

  private final Project _project;

  // The context ClassLoader for the Thread upon construction
  // When calls requiring context ClassLoader are made, all are assumed to be
  // nested calls, so we can simply return back to this context ClassLoader
  private final ClassLoader _originalContextClassLoader;

  private final HashMap<OViewDocument, DesignTimeDocumentContext> _documentContexts =
    new HashMap<OViewDocument, DesignTimeDocumentContext>();

  private final AtomicState<StartState> _startState =
    new AtomicState<StartState>(StartState.NOT_STARTED);

  private final ThreadFactory _executionServiceThreadFactory = new ThreadFactory()
  {
    public Thread newThread(Runnable r)
    {
      Thread t = new Thread(r, "VE DTE Execution Thread for " + 
                                getProject().getURL().toExternalForm());
      // We only override the Thread priority if it is not set to -1.
      if (EXECUTION_SERVICE_THREAD_PRIORITY != -1)
        t.setPriority(EXECUTION_SERVICE_THREAD_PRIORITY);
      return t;
    }
  };
  
  private static final class DesignTimeWebAppExecutionService extends ThreadPoolExecutor
  {
    public DesignTimeWebAppExecutionService(ThreadFactory executionServiceThreadFactory)
    {
      // One core thread and one max thread, so queued tasks run one at a time. The
      // PriorityBlockingQueue orders them by Priority ordinal, so a queued STOP_SERVLET_CONTAINER
      // runs before START, RESET, BUILD_RENDER_MODEL and RENDER_VIEW_DOCUMENT. Tasks of equal
      // priority have no defined order among themselves.
      super(1, 1, 0, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>(11, _priorityComparator),
            executionServiceThreadFactory);
    }

    protected void beforeExecute(Thread t, Runnable r)
    {
      if (DEBUG_LOG_OFFTHREAD_STATUS)
        DesignTimeUtil.logMessage("Processing " + r.toString());
    }

    protected void afterExecute(Runnable r, Throwable t)
    {
      if (DEBUG_LOG_OFFTHREAD_STATUS)
        DesignTimeUtil.logMessage("Done " + r.toString());
    }
    
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value)
    {
      if (runnable instanceof PrioritizedFutureTask)
        return (PrioritizedFutureTask)runnable;
      // Plain Runnables that reach submit are given the lowest priority, RENDER_VIEW_DOCUMENT, so
      // that the comparator's cast always succeeds.
      return new PrioritizedFutureTask(runnable, value, Priority.RENDER_VIEW_DOCUMENT);
    }
  }

  private ExecutorService _executionService;

  // Logs the state of the off-thread execution when true
  private static boolean DEBUG_LOG_OFFTHREAD_STATUS = false;

  /** the server used load resources from the file system
   */
  private WebServer _server;

  // This maps a resource to a URI entry...
  private final HashMap _attributes = new HashMap();

  private final HashMap<String, HttpResourceProducer> _resourceProducers =
    new HashMap<String, HttpResourceProducer>();

  private final HashMap<String, Map> _mQualifiedActionName =
    new HashMap<String, Map>();
  private final HashMap<String, Class> _mActionClasses =
    new HashMap<String, Class>();
  
  /** the dynamic class loader
   */
  private DesignTimeWebAppClassLoader _webAppClassLoader = null;
  
  private DesignTimeServletContainerContext _context = null;

  private WebAppNodeObserver _webAppNodeObserver = null;

  private final InternalListener _listener = new InternalListener();

  private class InternalListener implements Observer
  {
    public void update(Object observed, UpdateMessage message)
    {
      int messageID = message.getMessageID();
      // Creation of an XML context is ignored. An undo wrapper is treated as a structure change.
      if (observed instanceof WebAppNodeObserver && messageID != XMLSourceNode.XML_CONTEXT_CREATED)
      {
        if (messageID == CodeEditorController.UNDO_WRAPPER_MSG)
          messageID = UpdateMessage.STRUCTURE_CHANGED;
        if (messageID == UpdateMessage.PROPERTY_SET       ||
            messageID == UpdateMessage.OBJECT_RELOADED    ||
            messageID == UpdateMessage.OBJECT_OPENED      ||
            messageID == UpdateMessage.OBJECT_CLOSED      ||
            messageID == UpdateMessage.OBJECT_CLOSING     ||
            messageID == UpdateMessage.OBJECT_RENAMED)
        {
          return;
        }
        if (messageID == UpdateMessage.STRUCTURE_CHANGED)
        {
          if (_designTimeWebAppInfo == null)
            return;
          // web.xml is re-read and compared with the snapshot taken at startup. Only a difference,
          // or a failure to read, triggers a restart, so edits that do not matter avoid one.
          DesignTimeWebAppInfo otherDesignTimeWebAppInfo =
            _getDesignTimeWebAppInfo(_project, _designTimeWebAppInfo);
          if (otherDesignTimeWebAppInfo == null)
          {
            // There is something noteworthy in the WebApp related files that
            // has changed, so lets restart the WebApp
            _designTimeWebAppInfo = null;
            DesignTimeUtil.restartWebApp(_project);
          }
        }
      }
    }
  }

  /**
   * Simple class that houses just the pertinent WebApp related data for 
   * determining if the ContextListeners should be restarted.  This is an
   * optimization around terminating / restarting a VE connection whenever 
   * a structure changed occurs in the DocumentModel.
   */
  private static class DesignTimeWebAppInfo
  {
    private final HashMap<String, String> contextParams =
      new HashMap<String, String>();
    private final ArrayList<String> listeners =
      new ArrayList<String>();
    private final ArrayList<DesignTimeServletInfo> servlets =
      new ArrayList<DesignTimeServletInfo>();
    private final ArrayList<DesignTimeFilterInfo> filters =
      new ArrayList<DesignTimeFilterInfo>();
    private final ArrayList<String> jspUrlPatterns =
      new ArrayList<String>();

    public HashMap<String, String> getContextParams()
    {
      return contextParams;
    }

    public ArrayList<String> getListeners()
    {
      return listeners;
    }

    public ArrayList<DesignTimeServletInfo> getServlets()
    {
      return servlets;
    }

    public ArrayList<DesignTimeFilterInfo> getFilters()
    {
      return filters;
    }

    public ArrayList<String> getJspUrlPatterns()
    {
      return jspUrlPatterns;
    }
  }

  /**
   * Returns a new DesignTimeWebAppInfo instance or null if none could be built
   * or it didn't match a previous instance if it was provided.
   * 
   * @param project can not be null
   * @param checkDifferences can be null
   * @return
   */
  private static DesignTimeWebAppInfo _getDesignTimeWebAppInfo
    (Project project, DesignTimeWebAppInfo checkDifferences)
  {
    try
    {
      WebAppNode node = WebAppNodeObserver.getObserver(project).getWebAppNode();
      if (node == null)
        return null;
      WebApp webApp = node.getWebApp();
      if (webApp == null)
        return null;

      DesignTimeEngine dte = DesignTimeEngine.getInstance();
      JspVeProjectSettings jspVePSet = JspVeProjectSettings.getInstance(project);

      DesignTimeWebAppInfo designTimeWebAppInfo = new DesignTimeWebAppInfo();
  
      // 1. contextParams
      Iterator contextParamsIterator = webApp.getContextParams().iterator();
      // For each context-param,
      while (contextParamsIterator.hasNext())
      {
        Param param = (Param)contextParamsIterator.next();
        // store its name and value.
        designTimeWebAppInfo.contextParams.put(param.getParamName(), param.getParamValue());
      }
      // Each section is compared as soon as it is built, so the method returns null at the first
      // difference without building the rest.
      if (checkDifferences != null)
      {
        if (!designTimeWebAppInfo.contextParams.equals(checkDifferences.contextParams))
          return null;
      }

      // 2. listeners
      Iterator listenersIter = webApp.getListeners().iterator();
      // For each declared listener
      while (listenersIter.hasNext())
      {
        // get its class name
        String listenerClassName = ((Listener)listenersIter.next()).getListenerClass();
        // (but ignore them if they are on the user's exclude list)
        if (!_executeListenerByClassNameOrTagLibUri(dte, jspVePSet, listenerClassName, null))
          continue;
        designTimeWebAppInfo.listeners.add(listenerClassName);
      }
      if (checkDifferences != null)
      {
        if (!designTimeWebAppInfo.listeners.equals(checkDifferences.listeners))
          return null;
      }

      // 3. servlets
      XmlModel webAppModel = XMLSourceNode.getXmlContext(new Context(node)).getModel();
      Iterator servletsIter = webApp.getServlets().iterator();
      if (servletsIter.hasNext())
      {
        // Use the raw mappings in the DesignTimeWebAppInfo so that it can be
        // checked for differences ...
        HashMap<String, LinkedHashSet<String>> servletsMappings = _getServletsMappings(webAppModel);
        do
        {
          Servlet servlet = (Servlet)servletsIter.next();
          String servletName = servlet.getServletName();
          String servletClassName = servlet.getServletClass();
          // Servlets the engine or project settings do not execute are left out, so changing them
          // does not count as a difference.
          if (!_executeServletByNameOrClassName(dte, jspVePSet, servletName, servletClassName))
            continue;
          // When no class is declared, the servlet name is used as the class name.
          if (servletClassName == null)
            servletClassName = servletName;
          if (ModelUtil.hasLength(servletName))
          {
            LinkedHashSet<String> urlPatterns = servletsMappings.get(servletName);
            // Servlets without any servlet-mapping are left out of the snapshot, and so never
            // registered.
            if (urlPatterns != null)
            {
              DesignTimeServletInfo servletInfo =
                new DesignTimeServletInfo(servletName, servletClassName);
              designTimeWebAppInfo.servlets.add(servletInfo);
              servletInfo.setLoadOnStartup(servlet.getLoadOnStartup());
              ElementList servletInitParams = servlet.getInitParams();
              Iterator servletInitParamsIter = servletInitParams.iterator();
              // For each init parameter of the servlet,
              while (servletInitParamsIter.hasNext())
              {
                Param servletInitParam = (Param)servletInitParamsIter.next();
                servletInfo.setInitParameter(servletInitParam.getParamName(),
                                             servletInitParam.getParamValue());
              }
              for (String urlPattern : urlPatterns)
              {
                servletInfo.addUrlPattern(urlPattern);
              }
            }
          }
        }
        while (servletsIter.hasNext());
      }
      if (checkDifferences != null)
      {
        if (!designTimeWebAppInfo.servlets.equals(checkDifferences.servlets))
          return null;
      }
      
      // 3.1. jsp-config
      JspConfig jspConfig = webApp.getJspConfig();
      if (jspConfig != null)
      {
        // Only care about the URL Patterns
        for (Iterator jspPropertyGroupsIter = jspConfig.getJspPropertyGroups().iterator();
             jspPropertyGroupsIter.hasNext(); )
        {
          JspPropertyGroup jspPropertyGroup = (JspPropertyGroup)jspPropertyGroupsIter.next();
          for (Iterator urlPatternsIter = jspPropertyGroup.getUrlPatterns().iterator();
               urlPatternsIter.hasNext(); )
          {
            String urlPattern = (String)urlPatternsIter.next();
            designTimeWebAppInfo.jspUrlPatterns.add(urlPattern);
          }
        }
      }
      if (checkDifferences != null)
      {
        if (!designTimeWebAppInfo.jspUrlPatterns.equals(checkDifferences.jspUrlPatterns))
          return null;
      }
      
      // 4. filters
      // (security constraints not needed)
      Iterator filterIter = webApp.getFilters().iterator();
      if (filterIter.hasNext())
      {
        // Use the raw mappings in the DesignTimeWebAppInfo so that it can be
        // checked for differences ...
        HashMap<String, FilterMappings> filtersMappings = _getFiltersMappings(webAppModel);
        do
        {
          Filter filter = (Filter)filterIter.next();
          String filterName = filter.getFilterName();
          String filterClassName = filter.getFilterClass();
          if (!_executeFilterByNameOrClassName(dte, jspVePSet, filterName, filterClassName))
            continue;
          if (filterClassName == null)
            filterClassName = filterName;
          if (ModelUtil.hasLength(filterName))
          {
            FilterMappings filterMappings = filtersMappings.get(filterName);
            if (filterMappings != null && filterMappings.mappings != null)
            {
              DesignTimeFilterInfo filterInfo =
                new DesignTimeFilterInfo(filterName, filterClassName);
              designTimeWebAppInfo.filters.add(filterInfo);
              ElementList filterInitParams = filter.getInitParams();
              Iterator filterInitParamsIter = filterInitParams.iterator();
              // For each init parameter of the filter,
              while (filterInitParamsIter.hasNext())
              {
                Param filterInitParam = (Param)filterInitParamsIter.next();
                filterInfo.setInitParameter(filterInitParam.getParamName(),
                                            filterInitParam.getParamValue());
              }
              for (FilterMapping filterMapping : filterMappings.mappings)
              {
                String servletName = filterMapping.servletName;
                String urlPattern = filterMapping.urlPattern;
                if (servletName != null)
                {
                  filterInfo.addServlet(servletName);
                }
                else if (urlPattern != null)
                {
                  filterInfo.addUrlPattern(urlPattern);
                  // Add in the "hidden" JSP document URL patterns
                  if (urlPattern.equals("/*.jsp") || urlPattern.equals("/*.jspx"))
                  {
                    filterInfo.addUrlPattern("/*.jjt");
                    filterInfo.addUrlPattern("/*.jxt");
                  }
                }
              }
              if (filterMappings.dispatchers != null)
              {
                for (String dispatcher : filterMappings.dispatchers)
                  filterInfo.addAppliesTo(dispatcher);
              }
            }
          }
        }
        while (filterIter.hasNext());
      }
      if (checkDifferences != null)
      {
        if (!designTimeWebAppInfo.filters.equals(checkDifferences.filters))
          return null;
      }

      return designTimeWebAppInfo;
    }
    catch (Throwable t)
    {
      DebugUtil.logSevereThrowable(project, "Error in _getDesignTimeWebAppInfo", t);
    }
    return null;
  }

  /** initialize the context from the web.xml info
   */
  private void _initializeFromWebXml()
  {
    try
    {
      // DISCUSS: the added parts invalidates our lazy loading of webapps
      // it now basically requires the webapp to be brought in before
      // we can run a page.
      _designTimeWebAppInfo = _getDesignTimeWebAppInfo(_project, null);
      if (_designTimeWebAppInfo != null)
      {
        // 1. contextParams
        Iterator<Map.Entry<String, String>> contextParamsIterator =
          _designTimeWebAppInfo.getContextParams().entrySet().iterator();
        // For each context-param,
        while (contextParamsIterator.hasNext())
        {
          Map.Entry<String, String> contextParam = contextParamsIterator.next();
          // add it to the WebApp context init parameters.
          _context.setInitParameter(contextParam.getKey(), contextParam.getValue());
        }

        // 2. listeners
        Iterator<String> listenersIterator =
          _designTimeWebAppInfo.getListeners().iterator();
        // For each declared listener
        while (listenersIterator.hasNext())
        {
          // get its class name and add it to the _context declared listeners
          String listener = listenersIterator.next();
          _context.addEventListener(listener);
        }

        // 3. servlets
        Iterator<DesignTimeServletInfo> servletsIterator =
          _designTimeWebAppInfo.getServlets().iterator();
        while (servletsIterator.hasNext())
        {
          DesignTimeServletInfo servlet = servletsIterator.next();
          _context.addServlet(servlet);
        }
        
        // 3.1. jsp-config
        for (Iterator<String> jspUrlPatternsIter =
                            _designTimeWebAppInfo.getJspUrlPatterns().iterator();
             jspUrlPatternsIter.hasNext(); )
        {
          String jspUrlPattern = jspUrlPatternsIter.next();
          _context.addServlet(jspUrlPattern,
                              "JSP_SERVLET",
                              "oracle.jdevimpl.webapp.design.support.jsp.DesignTimeJspServlet");
        }
        // 4. filters
        // (security constraints not needed)
        Iterator<DesignTimeFilterInfo> filtersIterator =
          _designTimeWebAppInfo.getFilters().iterator();
        while (filtersIterator.hasNext())
        {
          DesignTimeFilterInfo filter = filtersIterator.next();
          _context.addFilter(filter);
        }
      }
    }
    catch(Throwable t)
    {
      DebugUtil.logSevereThrowable(_project, "Error in initializeFromWebXml", t);
    }
  }

  /** should VE execute this servlet, given the servlet name or class name
   *      @param servletName
   *      @param servletClassName
   *      @return truth value
   */
  private static boolean _executeServletByNameOrClassName
    (DesignTimeEngine dte,
     JspVeProjectSettings jspVePSet,
     String servletName,
     String servletClassName)
  {
    // Precedence runs from explicit execute by name, to ignore by name, to execute by class, to
    // the class-name ignore check, to project settings; the default is false. The class-name
    // ignore check calls servletByNameIgnored with the class name.
    if (dte.servletByNameExecuted(servletName))
      return true;
    if (dte.servletByNameIgnored(servletName))
      return false;
    if (dte.servletByClassNameExecuted(servletClassName))
      return true;
    if (dte.servletByNameIgnored(servletClassName))
      return false;
    if (jspVePSet.checkExecuteServlet(servletName))
      return true;
    // Default to not executing the servlet
    return false;
  }

  /** should VE execute this filter, given the filter name or class name
   *      @param filterName
   *      @param filterClassName
   *      @return true or false
   */
  private static boolean _executeFilterByNameOrClassName
    (DesignTimeEngine dte,
     JspVeProjectSettings jspVePSet,
     String filterName,
     String filterClassName)
  {
    if (dte.filterByNameExecuted(filterName))
      return true;
    if (dte.filterByNameIgnored(filterName))
      return false;
    if (dte.filterByClassNameExecuted(filterClassName))
      return true;
    // As with servlets, the class-name ignore check calls filterByNameIgnored with the class name.
    if (dte.filterByNameIgnored(filterClassName))
      return false;
    if (jspVePSet.checkExecuteFilter(filterName))
      return true;
    // Default to not executing the filter
    return false;
  }

  /** should VE execute this ServletContextListener, sessionListener, or requestListener
   *      given the class name or Tag Lib URI.
   *      @param listenerClassName
   *      @param tagLibUri
   *      @return truth value
   */
  private static boolean _executeListenerByClassNameOrTagLibUri
    (DesignTimeEngine dte,
     JspVeProjectSettings jspVePSet,
     String listenerClassName,
     String tagLibUri)
  {
    if (dte.listenerByClassNameExecuted(listenerClassName))
      return true;
    if (dte.listenerByClassNameIgnored(listenerClassName))
      return false;
    if (tagLibUri != null)
    {
      if (dte.listenersByTagLibUriExecuted(tagLibUri))
        return true;
      if (dte.listenersByTagLibUriIgnored(tagLibUri))
        return false;
    }
    if (jspVePSet.checkExecuteServletListener(listenerClassName))
      return true;
    // Project Settings can also explicitly exclude servlet listeners
    if (jspVePSet.checkDoNotExecuteServletListener(listenerClassName))
      return false;
    // A system property of the form jdev.webapp.enable:<class> turns on a web.xml listener that
    // nothing else enabled. Listeners found in TLDs run by default.
    if (System.getProperty ("jdev.webapp.enable:" + listenerClassName)!=null)
      return true;
    // Default to executing the listener if it was found in a TLD
    return tagLibUri != null;
  }

  private static HashMap<String, LinkedHashSet<String>> _getServletsMappings
    (XmlModel webAppModel)
  {
    webAppModel.acquireReadLock();
    try
    {
      String descriptorVersion = WebXmlModelUtils.getDescriptorVersion(webAppModel);
      String namespace = WebXmlModelUtils.getNameSpace(descriptorVersion);
      HashMap<String, LinkedHashSet<String>> mappings =
        new HashMap<String, LinkedHashSet<String>>();
      for (Iterator<Node> servletMappingIterator =
            XmlDomUtils.findNodes(webAppModel,
                                  webAppModel.getDocument(),
                                  new ElementNameFilter(namespace, "servlet-mapping"));
           servletMappingIterator.hasNext(); )
      {
        Node servletMapping = servletMappingIterator.next();
        LinkedHashSet<String> urlPatterns = new LinkedHashSet<String>();

        for (Node child = servletMapping.getFirstChild(); child != null; child = child.getNextSibling())
        {
          String nodeName = child.getNodeName();
          if ("servlet-name".equals(nodeName))
          {
            String nodeValue = child.getTextContent();
            if (nodeValue != null)
            {
              nodeValue = nodeValue.trim();
              // Make sure there isn't already entries for the servlet
              LinkedHashSet<String> patterns = mappings.get(nodeValue);
              // When a servlet-name appears more than once, patterns already collected for this
              // mapping are merged into the existing set, and the rest of the element is added
              // there. Mappings whose url-pattern comes after servlet-name are added to the
              // registered set directly.
              if (patterns != null)
              {
                // The LinkedHashSet keeps declaration order and drops duplicate patterns.
                patterns.addAll(urlPatterns);
                urlPatterns = patterns;
              }
              else
              {
                mappings.put(nodeValue, urlPatterns);
              }
            }
          }
          else if ("url-pattern".equals(nodeName))
          {
            String nodeValue = child.getTextContent();
            if (nodeValue != null)
            {
              nodeValue = nodeValue.trim();
              urlPatterns.add(nodeValue);
            }
          }
        }
      }
      return mappings;
    }
    finally
    {
      webAppModel.releaseReadLock();
    }
  }

  private static class FilterMappings
  {
    ArrayList<FilterMapping> mappings;
    ArrayList<String> dispatchers;

    public void add(FilterMappings filterMappings)
    {
      if (filterMappings.mappings != null)
      {
        if (this.mappings == null)
          this.mappings = filterMappings.mappings;
        else
          this.mappings.addAll(filterMappings.mappings);
      }
      if (filterMappings.dispatchers != null)
      {
        if (this.dispatchers == null)
          this.dispatchers = filterMappings.dispatchers;
        else
          this.dispatchers.addAll(filterMappings.dispatchers);
      }
    }

    public void add(FilterMapping filterMapping)
    {
      if (mappings == null)
        mappings = new ArrayList<FilterMapping>();
      mappings.add(filterMapping);
    }
    
    public void addDispatcher(String dispatcher)
    {
      if (dispatchers == null)
        dispatchers = new ArrayList<String>();
      dispatchers.add(dispatcher);
    }
  }

  private static class FilterMapping
  {
    final String servletName;
    final String urlPattern;

    public FilterMapping(String servletName, String urlPattern)
    {
      this.servletName = servletName;
      this.urlPattern = urlPattern;
    }
  }

  private static HashMap<String, FilterMappings> _getFiltersMappings
    (XmlModel webAppModel)
  {
    webAppModel.acquireReadLock();
    try
    {
      String descriptorVersion = WebXmlModelUtils.getDescriptorVersion(webAppModel);
      String namespace = WebXmlModelUtils.getNameSpace(descriptorVersion);
      HashMap<String, FilterMappings> filtersMappings =
        new HashMap<String, FilterMappings>();
      for (Iterator<Node> filterMappingIterator =
            XmlDomUtils.findNodes(webAppModel,
                                  webAppModel.getDocument(),
                                  new ElementNameFilter(namespace, "filter-mapping"));
           filterMappingIterator.hasNext(); )
      {
        Node filterMapping = filterMappingIterator.next();
        FilterMappings filterMappings = new FilterMappings();

        for (Node child = filterMapping.getFirstChild(); child != null; child = child.getNextSibling())
        {
          String nodeName = child.getNodeName();
          if ("filter-name".equals(nodeName))
          {
            String nodeValue = child.getTextContent();
            if (nodeValue != null)
            {
              nodeValue = nodeValue.trim();
              FilterMappings existingFilterMappings = filtersMappings.get(nodeValue);
              // Earlier mappings for the same filter are pulled into the new object, which then
              // replaces the map entry. Children after filter-name are added to that object, so
              // all mapping elements accumulate under one key.
              if (existingFilterMappings != null)
                filterMappings.add(existingFilterMappings);
              filtersMappings.put(nodeValue, filterMappings);
            }
          }
          else if ("url-pattern".equals(nodeName))
          {
            String nodeValue = child.getTextContent();
            if (nodeValue != null)
            {
              String urlPattern = nodeValue.trim();
              // Patterns that start with neither / nor * get a leading slash; for example
              // "faces/x" becomes "/faces/x".
              if (!urlPattern.startsWith("/") && !urlPattern.startsWith("*"))
                urlPattern = "/"+urlPattern;
              filterMappings.add(new FilterMapping(null, urlPattern));
            }
          }
          else if ("servlet-name".equals(nodeName))
          {
            String nodeValue = child.getTextContent();
            if (nodeValue != null)
            {
              String servletName = nodeValue.trim();
              filterMappings.add(new FilterMapping(servletName, null));
            }
          }
          else if ("dispatcher".equals(nodeName))
          {
            String nodeValue = child.getTextContent();
            if (nodeValue != null)
            {
              String dispatcher = nodeValue.trim();
              filterMappings.addDispatcher(dispatcher);
            }
          }
        }
      }
      return filtersMappings;
    }
    finally
    {
      webAppModel.releaseReadLock();
    }
  }

  /** load listeners defined in TagLibraries and add them to the servletContext
   * add listeners from JspTagLibraries
   * For example, Portlet -> FacesContextListener
   * Not listed in web.xml, however
   * similarly these results can be cached
   * so that they do not have to be regenerated all the time
   */
  @SuppressWarnings("unchecked")
  private void _loadConfigureListenersInTLDs()
  {
    DesignTimeEngine dte = DesignTimeEngine.getInstance();
    JspProjectMetadataResolver jspProjectMetadata =
      JspProjectMetadataRegistry.getRegistry().getJspProjectMetadataResolver(_project,
                                                                             "JSP");
    List<JspLibrary> tldLibraries = JspLibraryUtils.getTldLibraries(_project);
    JspVeProjectSettings jspVePSet = JspVeProjectSettings.getInstance(_project);
    // For each TLD,
    for (JspLibrary lib : tldLibraries)
    {
      // Only libraries marked to run in the editor contribute listeners.
      if (!lib.getRunInEditor())
        continue;
      // get the tag lib URI
      String listenersTagLibUri = lib.getURI();
      // and find its ServletContextListeners
      List listenersList =
        jspProjectMetadata.getJspTagLibraryListeners(listenersTagLibUri);
      // For each declared listener
      Iterator listenersIter = listenersList.iterator();
      while (listenersIter.hasNext())
      {
        // get its class name
        String listenerClassName = (String)listenersIter.next();
        if (!_executeListenerByClassNameOrTagLibUri
              (dte, jspVePSet, listenerClassName, listenersTagLibUri))
          continue;
        _context.addEventListener(listenerClassName);
      }
    }
  }

  /** initialize the sessionContext
   */
  private void _initializeContext()
  {
    _context.contextInitialized();
  }
  
  /** destroy the sessionContext
   */
  private void _destroyContext()
  {
    if (_context != null)
    {
      _context.destroy();
      _context = null;
    }
  }

  /**
   * Plug-ins can provide DesignTimeWebAppConfigurator implementations.
   * These classes are loaded and initialized at start up of a DTE based
   * WebApp.  To facilitate clean up, they are also notified when the
   * WebApp is about to be shutdown.
   */
  private void _initializeConfigurators()
  {
    _configurators = DesignTimeEngine._mINSTANCE.getDesignTimeWebAppConfigurators();
    for (DesignTimeWebAppConfigurator configurator : _configurators)
    {
      try
      {
        configurator.configure(this);
      }
      catch (Throwable t)
      {
        Debug.
          logSevereThrowable("Problem with DesignTimeWebAppConfigurator " +
                             configurator.getClass().getName(), t);
      }
    }
  }
  
  /**
   * Plug-ins can add logic to be performed after all services and
   * filters have been added.
   */
  private void _postinitializeConfigurators()
  {
    // Assumes _initializeConfigurators has already set _configurators; calling it first would
    // throw.
    for (DesignTimeWebAppConfigurator configurator : _configurators)
    {
      try
      {
        configurator.postinitialize(this);
      }
      catch (Throwable t)
      {
        Debug.
          logSevereThrowable("Problem with DesignTimeWebAppConfigurator " +
                             configurator.getClass().getName(), t);
      }
    }
  }
  
  private void _destroyConfigurators()
  {
    if (_configurators != null)
    {
      for (DesignTimeWebAppConfigurator configurator : _configurators)
      {
        try
        {
          configurator.destroy(this);
        }
        catch (Throwable t)
        {
          Debug.
            logSevereThrowable("Problem with DesignTimeWebAppConfigurator " +
                               configurator.getClass().getName(), t);
        }
      }
      _configurators = null;
    }
  }
  
  private void _addDefaultServlets()
  {
    // add the default servlets
    // Add for all *.jsp files
    _context.addServlet("*.jsp",
                        "JSP_SERVLET",
                        "oracle.jdevimpl.webapp.design.support.jsp.DesignTimeJspServlet");
    // Add for all *.jspx files
    _context.addServlet("*.jspx",
                        "JSP_SERVLET",
                        "oracle.jdevimpl.webapp.design.support.jsp.DesignTimeJspServlet");
    // for /_ora_dte_resource_/* ->
    _context.addServlet("/_ora_dte_resource_/*",
                        "_ora_dte_resource_",
                        "oracle.jdevimpl.webapp.design.support.jsp.DesignTimeResourceServlet");
    // always have the default JSP servlet, DesignTimeJspServlet, to load on startup
    _context.getServletInfo("JSP_SERVLET").setLoadOnStartup(0);
  }
  
  /**
   * Initialize the load on startup servlets, i.e., those declared
   * in the web.xml as having to be started at the beginning.
   *
   * @exception Throwable if a load on startup servlet fails to initialize
   */
  private void _initializeLoadOnStartupServlets() throws Throwable
  {
    _context.initializeLoadOnStartupServlets();
  }
  
  /**
   * Gets the web server from which resources can be loaded.
   *@return the web server
   */
  private WebServer getWebServer() throws IOException
  {
    synchronized(this)
    {
      // If the server is not yet, create it
      if (_server == null)
      {
        // Try successive ports until a server can be created on one of them.
        int START_PORT = 5001;
        int END_PORT   = 49151;

        int i=START_PORT;
        while(i<=END_PORT)
        {
          try
          {
            // If we were able to create a server on _port, then use it
            _server = new WebServer(i, this);
            break;
          }
          catch(IOException ioe)
          {
            if (i==END_PORT)
              throw ioe;
            i++;
          }
        }
      }
      return _server;
    }
  }
  

  /**
   * Returns the fully qualified action name or null if no
   * such mapping exists.
   *
   * @param taglibNamespace
   * @param actionName
   * @return Qualified Action or Tag name
   */
  public String getQualifiedActionName(String taglibNamespace, String actionName)
  {
    Map map = _mQualifiedActionName.get(taglibNamespace);
    return map == null ? null : (String)map.get(actionName);
  }

  /**
   * Adds the fully qualified name for an action in a tag library namespace.
   *
   * @param taglibNamespace
   * @param actionName
   * @param qualifiedName
   */
  public void addQualifiedActionName(String taglibNamespace, String actionName, String qualifiedName)
  {
    if (taglibNamespace == null)
      throw new IllegalArgumentException("Foreign source node's namespace cannot be null.");
    if (actionName == null)
      throw new IllegalArgumentException("Foreign source node cannot be null.");
    Map map = _mQualifiedActionName.get(taglibNamespace);
    if (map == null)
    {
      map = new HashMap<String, String>();
      _mQualifiedActionName.put(taglibNamespace, map);
    }
    map.put(actionName, qualifiedName);
  }

  /**
   * Removes the fully qualified name for an action in a tag library namespace.
   *
   * @param taglibNamespace
   * @param actionName
   */
  public void removeQualifiedActionName(String taglibNamespace, String actionName)
  {
    Map map = _mQualifiedActionName.get(taglibNamespace);
    if (map != null)
    {
      map.remove(actionName);
      if (map.isEmpty())
        _mQualifiedActionName.remove(taglibNamespace);
    }
  }

  /**
   * Gets the Action / Tag handler from the ActionToClassNameMap for the
   * passed in Action or Tag name.
   *
   * @param name String Action or Tag name (fully qualified)
   * @return Class Action or Tag handler
   * @see #addActionClass
   * @see #removeActionClass
   * @see #isMissingActionClass
   */
  Class getActionClass(String name)
  {
    return _mActionClasses.get(name);
  }


  /**
   * Adds the Action / Tag handler entry in the ActionHandlerMap for the
   * passed in Action or Tag name.<p>
   *
   * The Action Class can be passed in as <code>null</code> when the
   * handler class could not be obtained.
   *
   * @see #removeActionClass
   * @see #getActionClass
   * @see #isMissingActionClass
   * @param name Action or Tag name (fully qualified)
   * @param actionClass Class Action or Tag HandlerClass
   */
  void addActionClass(String name, Class actionClass)
    throws IllegalArgumentException
  {
    if (name == null)
      throw new IllegalArgumentException("Action / Tag name cannot be null.");
    // Stored handler classes are expected to come from this web app's loader chain or from the
    // bootstrap loader, so stop can drop them along with that loader.
    assert actionClass == null || isClassLoadedByUs(actionClass);
    _mActionClasses.put(name, actionClass);
  }

  private boolean isClassLoadedByUs(Class actionClass)
  {
    ClassLoader classLoader = actionClass.getClassLoader();
    // Always assume system classes are loaded by us...
    if (classLoader == null)
      return true;
    // Only check the DTE class loader for now
    ClassLoader stepClassLoader = getClassLoader();
    while(stepClassLoader != null)
    {
      if (classLoader == stepClassLoader)
        return true;
      stepClassLoader = stepClassLoader.getParent();
    }
    return false;
  }
    
  /**
   * Removes the Action handler in the ActionToClassNameMap for the
   * passed in Action or Tag name.
   *
   * @see getActionClass
   * @see addActionClass
   * @see isMissingActionClass
   * @param name Action or Tag name (fully qualified)
   */
  void removeActionClass(String name)
  {
    _mActionClasses.remove(name);
  }

  /**
   * Returns <code>true</code>, if the
   * Action name is locatable, but the Class could not be found.
   * @see getActionClass
   * @see addActionClass
   * @see removeActionClass
   * @param name Action or Tag name (fully qualified)
   * @return <code>true</code> if the Class is impossible to locate
   */
  boolean isMissingActionClass(String name)
  {
    // A key mapped to null records a handler class that could not be found, which is different
    // from a name that was never looked up.
    Class aClass = _mActionClasses.get(name);
    if (aClass != null)
      return false;
    else
      return _mActionClasses.containsKey(name);
  }
  
  RenderContext getRenderContext(OViewDocument viewDocument)
  {
    return (RenderContext)viewDocument.getProperties().getProperty(RenderContext.class);
  }
  
  void registerRenderContext(OViewDocument viewDocument, RenderContext renderContext)
  {
    viewDocument.getProperties().setProperty(RenderContext.class, renderContext);
  }
  
  void releaseRenderContext(OViewDocument viewDocument)
  {
    viewDocument.getProperties().setProperty(RenderContext.class, null);
  }
  
  RenderContext getRenderContext(Node jspNode)
  {
    WeakReference<RenderContext> ref = _renderContexts.get(jspNode);
    if (ref == null)
      return null;
    return ref.get();
  }
  
  void registerRenderContext(Node jspNode, RenderContext renderContext)
  {
    _renderContexts.put(jspNode, new WeakReference<RenderContext>(renderContext));
  }

  private DesignTimeWebAppInfo _designTimeWebAppInfo = null;
  private List<DesignTimeWebAppConfigurator> _configurators = null;

  // ID counter so we can uniquely identify this guy

  private static int _idCounter = 0;
  /**
   * The counter is not synchronized, so concurrent construction can repeat an id. It is used only
   * in toString.
   */
  private final int _id = ++_idCounter;

  public String toString()
  {
    return getClass().getName() + " : " + _id + " for project " + _project;
  }
}
