package oracle.jdevimpl.webapp.design.support.jsp;

import java.util.HashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * Implementation of JspFactory class, used for WebApp Design Support
 * framework.  This class has factory methods for PageContext and
 * JspApplicationContext instances used during Design Time JSP View
 * rendering.
 */

public class DesignTimeJspFactory extends JspFactory { 

  /**
   * Constructor.
   */

  private DesignTimeJspFactory(){}

  /**
   * Get the engine info for this factory.
   *
   * @return JspEngineInfo
   */

  public JspEngineInfo getEngineInfo() {
    return _ENGINE_INSTANCE;
  }

  /**
   * Returns the default factory.
   *
   * @return the default JspFactory for this servlet engine
   */

  public static DesignTimeJspFactory getDefaultFactory() {
    return _INSTANCE;
  }

  /**
   * Method intended to be used by the implementation to get a valid and 
   * initialized PageContext instance.  
   * 
   * @param _servlet - the  requesting  servlet.
   * @param _request - the current request pending on the servlet
   * @param _response - the response pending the request.
   * @param _errorPageURL -  the url of the error page, if any.  
   * @param _needsSession - true if session is required, false if not.
   * @param _bufferSize - the size of the buffer in bytes to allocate to
   *        the JspWriter.  
   * @param _autoFlush - if true then the buffer should be flushed  
   *        automatically...if false an exception will be thrown when buffer
   *        is full. 
   * @return the initialized PageContext, or null if initialization failed
   */

  public PageContext getPageContext(Servlet       _servlet, 
                                    ServletRequest  _request, 
                                    ServletResponse _response, 
                                    String          _errorPageURL, 
                                    boolean         _needsSession, 
                                    int             _bufferSize, 
                                    boolean         _autoFlush) {
    DesignTimePageContext pagecontext = new DesignTimePageContext();
    // Initialization failure is swallowed and null returned; callers must check for null.
    try {
      pagecontext.initialize(_servlet, _request, _response, 
        _errorPageURL, _needsSession, _bufferSize, _autoFlush);
    } catch (Exception exc) {
      pagecontext = null;
    }
    return pagecontext;
  }

  /**
   * Release the resources held by a PageContext instance.
   * 
   * @param _pagecontext - the PageContext to release.
   */

  public void releasePageContext(PageContext _pagecontext) { 
    // Throws NullPointerException if given null, e.g. a failed getPageContext result.
    _pagecontext.release();
  }


    /*
     *  Method intended to be used by the container to get a valid and 
     *  initialized JspApplicationContext instance.
     *  
     * @param context - This containers ServletContext for the current 
     *  runtimes
     * 
     * @return  JspApplicationContext - An application level JspApplication 
     *          Context instance.
     */
    public JspApplicationContext getJspApplicationContext(ServletContext context) {
      // the getJspApplicationContext implementation (uniquely)  associates
      // an instance of a JspApplicationContext with this particular
      // ServletContext that is passed into the call.
      JspApplicationContext newAppContext = 
          m_ServletContextToJspApplicationContextMap.get(context);
      // Lazily creates one application context per ServletContext key; the map is unsynchronized,
      // so concurrent first calls may each create one.
      if (null == newAppContext){
        newAppContext = new DesignTimeJspApplicationContext();
        m_ServletContextToJspApplicationContextMap.put(context, newAppContext);
      }
      return newAppContext;
    }

    /*
     *  Method intended to be used by the container to release resources for
     *  initialized JspApplicationContext 
     *  
     * @param context - This containers ServletContext for the current 
     */
    public void releaseServletContext(ServletContext context){
        // Afterwards the next lookup for this context builds a new, empty application context with
        // no resolvers or listeners.
        m_ServletContextToJspApplicationContextMap.remove(context);
    }    

    /**
     * Both are initialised before any call can reach getDefaultFactory, so getEngineInfo never
     * returns null.
     */
    private static DesignTimeJspFactory _INSTANCE = new DesignTimeJspFactory();
    private static DesignTimeJspEngineInfo _ENGINE_INSTANCE = new DesignTimeJspEngineInfo();

    private HashMap<ServletContext, JspApplicationContext> m_ServletContextToJspApplicationContextMap = new HashMap<ServletContext, JspApplicationContext>();

}
