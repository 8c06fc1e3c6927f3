/*
 * Implements a JSP PageContext for design-time rendering. initialize binds the servlet, request,
 * response, config and context, creates a fresh page-scope table and registers the standard
 * implicit objects in it. Attribute methods route page scope to that table and request, session
 * and application scopes to the bound objects, and session scope is rejected unless a session was
 * requested. pushBody and popBody keep a stack of reusable body contents over a base writer that
 * survives release. include writes through a dispatcher or copies the raw resource. release
 * flushes and unbinds everything so the same object can be initialized again.
 */
package oracle.jdevimpl.webapp.design.support.jsp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.el.ELContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.ErrorData;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;
import javax.servlet.jsp.tagext.BodyContent;

public final class DesignTimePageContext extends javax.servlet.jsp.PageContext 
{

  public void initialize(Servlet servlet,
                         ServletRequest request,
                         ServletResponse response,
                         String errorPageURL,
                         boolean needsSession,
                         int bufferSize,
                         boolean autoFlush)
  {
    _mServlet = servlet;
    _mRequest = request;
    _mResponse = response;
    _mErrorPageURL = errorPageURL;
    _mNeedsSession = needsSession;
    // A session is obtained only when the page asks for one; otherwise _mSession stays null and
    // every session-scope call throws IllegalArgumentException.
    if (_mNeedsSession)
        _mSession = ((HttpServletRequest)_mRequest).getSession();

    // A new table on every initialize means page attributes never carry over between uses, even
    // though release also clears the old one.
    _mNametable = new Hashtable();

    _mException = null;

    _mServletConfig = _mServlet.getServletConfig();

    _mServletContext = _mServletConfig.getServletContext();

    // -1 means no body content is pushed and output goes straight to the base writer.
    _mNestedLevel = -1; 


    // The base writer is created once and reinitialized on later uses, so the SET_NULL_WRITER
    // request attribute only takes effect on the first initialize of this object.
    if (_mBaseOut == null)
    {
      if (_mRequest.getAttribute("SET_NULL_WRITER") != null)
        _mBaseOut = new NullWriter();
      else
      _mBaseOut = new DesignTimeJspWriter(bufferSize, autoFlush, _mResponse);
    }
    else
    {
      _mBaseOut.init(bufferSize, autoFlush, _mResponse);
    }

    _mOut = _mBaseOut;

    // These implicit objects go into the page-scope table, so getAttribute and findAttribute
    // return them by their standard names.
    setAttribute("javax.servlet.jsp.jspOut", _mOut);
    setAttribute("javax.servlet.jsp.jspRequest", request);
    setAttribute("javax.servlet.jsp.jspResponse", response);
    if (_mSession != null)
      setAttribute("javax.servlet.jsp.jspSession", _mSession);
    setAttribute("javax.servlet.jsp.jspPage", servlet);
    setAttribute("javax.servlet.jsp.jspConfig", _mServletConfig);
    setAttribute("javax.servlet.jsp.jspPageContext", this);
    setAttribute("javax.servlet.jsp.jspApplication", _mServletContext);
  }


  public void release()
  {
    // Any body contents still pushed are abandoned, and the base writer is flushed before the
    // fields are cleared.
    _mOut = _mBaseOut;
    try
    {
      ((DesignTimeJspWriter)_mOut).flushBuffer();
    }
    catch (IOException ignored)
    {
    }

    _mServlet = null;
    _mServletConfig = null;
    _mServletContext = null;
    _mRequest = null;
    _mResponse = null;
    _mErrorPageURL = null;
    _mNeedsSession = false;
    _mNestedLevel = -1; 

    _mBaseOut.recycle();
    
    _mSession = null;

    _mNametable.clear();
    // Dropping the EL context makes the next getELContext build a fresh one for the next page.
    m_ELContext = null;
  }


  // Attribute management methods.

  public void setAttribute(String name, Object attribute)
  {
      if (name == null)
      {
          throw(new NullPointerException());
      }

     // A null value means removal, so the table never stores null and a null lookup result always
     // means absent.
     if (attribute == null)
        removeAttribute(name);
     else
         _mNametable.put(name, attribute);
  }


  public void setAttribute(String name, Object attribute, int scope)
  {
      if (name == null)
      {
          throw(new NullPointerException());
      }

      switch (scope)
      {
      case PageContext.PAGE_SCOPE:
        // Page scope delegates to the two-argument setAttribute so the null-name and null-value
        // rules stay in one place.
        if (attribute == null)
            removeAttribute(name);
        else
            setAttribute(name,attribute);
        break;
      case PageContext.REQUEST_SCOPE:
        if (attribute == null)
            _mRequest.removeAttribute(name);
        else
            _mRequest.setAttribute(name,attribute);
        break;
      case PageContext.SESSION_SCOPE:
        if (_mNeedsSession)
        {
            if (attribute == null)
                _mSession.removeAttribute(name);
            else
                _mSession.setAttribute(name,attribute);
        }
        else
            throw(new IllegalArgumentException("Invalid scope - Page does not participate in a _mSession"));
        break;
      case PageContext.APPLICATION_SCOPE:
        if (attribute == null)
            _mServletContext.removeAttribute(name);
        else
            _mServletContext.setAttribute(name,attribute);
        break;
      default :
          throw(new IllegalArgumentException("Invalid scope"));
      }
  }

  public Object getAttribute(String name)
  {
      // Unlike the scoped overload, which returns null for a null name, this one throws
      // IllegalArgumentException.
      if (name == null)
        throw(new IllegalArgumentException());

      return _mNametable.get(name);
  }

    public Object getAttribute(String name, int scope)
    {
        Object      obj=null;

        if (name == null) {
            return null;
        }

        switch (scope)
        {
        case PageContext.PAGE_SCOPE:
            obj = getAttribute(name);
            break;
        case PageContext.REQUEST_SCOPE:
            obj = _mRequest.getAttribute(name);
            break;
        case PageContext.SESSION_SCOPE:
            if (_mNeedsSession)
                obj = _mSession.getAttribute(name);
            else
                throw(new IllegalArgumentException("Invalid scope - Page does not participate in a _mSession"));
            break;
        case PageContext.APPLICATION_SCOPE:
            obj = _mServletContext.getAttribute(name);
            break;
        default:
            throw(new IllegalArgumentException("Invalid scope"));
        }
        return(obj);
    }


  public Object findAttribute( String name )
  {
      Object      obj=null;

      // Scopes are searched narrowest first, page, request, session (only if the page uses one),
      // then application, and the first non-null value wins; if none holds the name the result is
      // null.
      if((obj=getAttribute(name,PAGE_SCOPE))!=null){
          return(obj);
      }
      if((obj=getAttribute(name,REQUEST_SCOPE))!=null){
          return(obj);
      }
      if(_mNeedsSession){
          if((obj=getAttribute(name,SESSION_SCOPE))!=null){
              return(obj);
          }
      }
      if((obj=getAttribute(name,APPLICATION_SCOPE))!=null){
          return(obj);
      }

      return(obj);
  }

  public void removeAttribute(String name)
  {
      // Only the page-scope table is touched; attributes of the same name in other scopes stay.
      _mNametable.remove(name);
  }


  public void removeAttribute(String name, int scope)
  {
      switch (scope)
      {
          case PageContext.PAGE_SCOPE:
              removeAttribute(name);
              break;
          case PageContext.REQUEST_SCOPE:
              _mRequest.removeAttribute(name);
              break;
          case PageContext.SESSION_SCOPE:
              if (_mNeedsSession)
                _mSession.removeAttribute(name);
              else
                  throw (new IllegalArgumentException("Invalid Scope - Page does not participate in an HTTP session"));

              break;
          case PageContext.APPLICATION_SCOPE:
              _mServletContext.removeAttribute(name);
              break;
          default: 
              throw(new IllegalArgumentException("Invalid Scope"));
      }
  }


  public int getAttributesScope(String name)
  {
    // Stays 0 when no scope holds the name, which matches none of the PageContext scope constants.
    int       scope=0;

    // the widest scope holding the attribute wins

    scope = (getAttribute(name, PageContext.PAGE_SCOPE) != null)? PageContext.PAGE_SCOPE : scope;
    // Each later check overwrites the earlier one, so a name held in both page and application
    // scope reports APPLICATION_SCOPE.
    scope = (getAttribute(name, PageContext.REQUEST_SCOPE) != null) ? PageContext.REQUEST_SCOPE : scope;

    if (_mNeedsSession)
      scope = (getAttribute(name, PageContext.SESSION_SCOPE) != null) ? PageContext.SESSION_SCOPE : scope;

    scope = (getAttribute(name, PageContext.APPLICATION_SCOPE) != null) ? PageContext.APPLICATION_SCOPE : scope;


    return(scope);
  }

  public Enumeration getAttributeNamesInScope(int scope)
  {
    switch(scope)
    {
      case PageContext.PAGE_SCOPE :
        // Keys of the page table, including the implicit objects stored by initialize.
        return _mNametable.keys();
    
      case PageContext.REQUEST_SCOPE :
        return _mRequest.getAttributeNames();
    
      case PageContext.SESSION_SCOPE :
        if(!_mNeedsSession)
          throw (new IllegalArgumentException("Invalid scope - Page does not participate in a session"));

        return _mSession.getAttributeNames();
    
      case PageContext.APPLICATION_SCOPE :
        return _mServletContext.getAttributeNames();
    
      default:
          throw (new IllegalArgumentException("Invalid scope"));
    }
  }

  public javax.servlet.jsp.JspWriter getOut()
  {
      return _mOut;
  }

  public javax.servlet.http.HttpSession getSession()
  {
      return _mSession;
  }

  public Object getPage()
  {
      return _mServlet;
  }

  public javax.servlet.ServletRequest getRequest()
  {
      return _mRequest;
  }

  public javax.servlet.ServletResponse getResponse()
  {
      return _mResponse;
  }

  public Exception getException()
  {
      return _mException;
  }

  public javax.servlet.ServletConfig getServletConfig()
  {
      return _mServletConfig;
  }

  public javax.servlet.ServletContext getServletContext()
  {
      return _mServletContext;
  }

  /**
   * Forwarding is not performed at design time; this does nothing.
   */
  public void forward (String relativeURLPath) throws ServletException, IOException 
  {
  }

  /**
   * Include with flushing; see include(String, boolean).
   */
  public void include(String relativeURLPath) throws ServletException, IOException 
  {
    include(relativeURLPath, true);
  }    


  public void include(String relativeURLPath, boolean flush) throws ServletException, IOException 
  {
    if (relativeURLPath == null )
    {
        // A null path is rejected before any output is flushed.
        throw new ServletException("NULL url");
    }

    // Flushing is skipped while a body content is current, because that content is buffered for
    // its tag rather than written out.
    if (flush)
    if (!(_mOut instanceof BodyContent))
      {
        _mOut.flush();
      }

    //get the dispatcher for the resource
    String resourcePath = getContextRelativePath(_mRequest, relativeURLPath);

    // A relative path such as "inc.jsp" is first made context-relative; see
    // getContextRelativePath.
    RequestDispatcher rd=_mRequest.getRequestDispatcher(resourcePath);

    if (rd == null)
    {
      /* Use servlet context to obtain input stream */
      InputStream is = _mServletContext.getResourceAsStream(relativeURLPath);
      if (is == null)
        throw new ServletException("Unable to obtain include resource " +
                                   relativeURLPath);
      try
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        int c;
        // Copies one character at a time to the current writer while read() yields a positive
        // value.
        while ((c = in.read()) > 0)
        {
          _mOut.write(c);
        }
        in.close();
      }
      finally
      {
        is.close();
      }
    }
    else
    {

      // When the request asks for a null writer, the included output is discarded; otherwise it
      // goes to the current writer, which may be a body content.
      if (_mRequest.getAttribute("SET_NULL_WRITER") != null)
      {
        rd.include(_mRequest, new ServletResponseWrapperInclude(_mResponse, new NullWriter()));
      }
      else
      {
        rd.include(_mRequest, new ServletResponseWrapperInclude(_mResponse, _mOut));
      }
    }
  } // include

  

  /**
   * decodePath() -
   *
   *  @return the path, relative to the current servlet path unless it
   *          already starts with "/".
   */
  private String decodePath(String relativeURLPath)
  {
    /* If relative URL Path is an absolute URL, then use it directly.
       Otherwise build a relative path by adding the relative path to the
       path of the current request.
    */
    String path;

    // Example: with servlet path "/dir/page.jsp", "inc.jsp" becomes "/dir" + "/" + "inc.jsp" =
    // "/dir/inc.jsp", while "/top.jsp" is returned unchanged.
    if(relativeURLPath.startsWith("/")){
      path = relativeURLPath;
    }
    else
    {
      /* get the relative path of the request */
      path = ((HttpServletRequest)_mRequest).
        getServletPath();
      path = path.substring(0, path.lastIndexOf("/"));
      /* put the pieces together */
      path = path + "/" + relativeURLPath;
    }

    return(path);
  }

  public void handlePageException(Throwable e)
    throws ServletException, IOException
  {
    // A non-empty error page URL only stores the exception in request scope and calls forward,
    // which does nothing here, so no exception is raised in that case.
    if (!_mErrorPageURL.equals("") )
    {
      
      setAttribute(EXCEPTION, e, PageContext.REQUEST_SCOPE);
      
      forward(_mErrorPageURL);

    } else {
      System.out.println("Unhandled Page Exception:");
      e.printStackTrace();
       // With no error page, the trace is printed to standard output and a ServletException is
       // thrown; an error page URL of null makes the equals call throw NullPointerException first.
       throw(new ServletException("An unhandled Page Exception occurred"));
    }

  }

  /* overloaded method to take the other exceptions thrown:
     e.g. JSPException, MalformedUrlException */
  public void handlePageException(Exception e)
    throws ServletException, IOException
  {
    if (!_mErrorPageURL.equals("") )
    {

      // Same handling as the Throwable overload, for callers holding an Exception.
      setAttribute(EXCEPTION, e, PageContext.REQUEST_SCOPE);;
      
      forward(_mErrorPageURL);


    } else {
      System.out.println("Unhandled Page Exception:");
      e.printStackTrace();
      throw(new ServletException("An unhandled Page Exception occurred"));
    }

  }

  /**
   * Equivalent to calling pushBody(null). See pushBody(java.io.Writer).
   */
  public BodyContent pushBody()
  {
    return (BodyContent) pushBody(null);
  }
  

  /**
   * Makes the body content of the next nesting level the current writer,
   * pointed at the given writer. Body contents are reused per level.
   * @see PageContext#pushBody(java.io.Writer)
   */
  public JspWriter pushBody(Writer writer)
  {
    // Example: the first push moves the level from -1 to 0; the array has length 0, so it grows to
    // length 1 and its new body content wraps the base writer.
    _mNestedLevel++;

    // The array grows by one slot only when a deeper level is reached, so each body content is
    // created once and reused by later pushes at the same depth.
    if (_mNestedLevel >= _mBodyContents.length)
    {
      DesignTimeBodyContent newBodyContents[] = 
        new DesignTimeBodyContent[_mNestedLevel+1];
      for (int i=0;i<_mBodyContents.length;i++)
        newBodyContents[i] = _mBodyContents[i];
      // The new body content encloses whatever writer was current at this first push; reused
      // entries keep that enclosing writer.
      newBodyContents[_mNestedLevel] = new DesignTimeBodyContent(_mOut);
      _mBodyContents = newBodyContents;
    }

    _mBodyContents[_mNestedLevel].setWriter(writer);
    _mOut = _mBodyContents[_mNestedLevel];
    
    // Keeps the out attribute in the page table in step with getOut.
    setAttribute(OUT, _mOut);

    return _mBodyContents[_mNestedLevel];

  }


  public JspWriter popBody()
  {
    _mNestedLevel--;
    // Popping back to level -1 returns output to the base writer; the body contents stay in the
    // array for reuse.
    if (_mNestedLevel >= 0)
    {
      _mOut = _mBodyContents[_mNestedLevel];
    }
    else
    {
      _mOut = _mBaseOut;
    }

    setAttribute(OUT, _mOut);

    return _mOut;
  }

  @Deprecated
  public VariableResolver getVariableResolver()
  {
    // No legacy resolver or evaluator is provided; callers get null and must use getELContext.
    return null;
  }

  @Deprecated
  public ExpressionEvaluator getExpressionEvaluator()
  {
    return null;
  }

  public ErrorData getErrorData()
  {
    return null;
  }
  
  public ELContext getELContext() 
  {
    // Created lazily once per initialize/release cycle and registered under JspContext so EL
    // resolvers can reach this page context.
    if (m_ELContext == null)
    {
      m_ELContext = createELContext();
      m_ELContext.putContext(JspContext.class, this);
    }
    return m_ELContext;
  }
  
  private ELContext createELContext()                       
  {
    // Assumes the default JspFactory hands back a DesignTimeJspApplicationContext; any other type
    // fails with a ClassCastException.
    DesignTimeJspApplicationContext jspAppCtx = 
      (DesignTimeJspApplicationContext)JspFactory.getDefaultFactory()
        .getJspApplicationContext(_mServletContext);
    return jspAppCtx.createELContext();    
  }

  public static String getContextRelativePath(
    ServletRequest request, String relativePath)
  {
    // Paths starting with "/" are already context-relative, and non-HTTP requests have no path to
    // resolve against, so both are returned unchanged.
    if (relativePath.startsWith("/"))
      return relativePath;
    
    if (!(request instanceof HttpServletRequest))
      return relativePath;

    HttpServletRequest hrequest = (HttpServletRequest) request;
    String uri =
      (String) request
          .getAttribute("javax.servlet.include.servlet_path");
    // Inside an include the included servlet path is the base; its last segment is cut only when
    // there is no include path info.
    if (uri != null)
    {
      String pathInfo = (String)
        request.getAttribute("javax.servlet.include.path_info");
      if (pathInfo == null && uri.lastIndexOf('/') >= 0)
        uri = uri.substring(0, uri.lastIndexOf('/'));
    }
    else
    {
      // Otherwise the request's path info is the base. Example: path info "/x/y" and "foo.jsp"
      // give "/x" + "/" + "foo.jsp" = "/x/foo.jsp"; with no path info the result is "/foo.jsp".
      uri = hrequest.getPathInfo();
      if (uri == null)
          uri = "";
      else if (uri.lastIndexOf('/') >= 0)
          uri = uri.substring(0, uri.lastIndexOf('/'));
    }
    return uri + '/' + relativePath;    
  }

  public String toString()
  {
    return "PageContext";
  }
  private Servlet _mServlet;           
  private ServletRequest _mRequest;
  private ServletResponse _mResponse;

  private String _mErrorPageURL;        
  private boolean _mNeedsSession;       
  private HttpSession _mSession;        
  private ServletConfig _mServletConfig; 
  private ServletContext _mServletContext; 

  private Hashtable _mNametable;

  private JspWriter _mOut;// jsp writer - may be the _mBaseOut or the BodyContent
  private DesignTimeJspWriter _mBaseOut;

  /**
   * One body content per nesting depth; index _mNestedLevel holds the current one, so the array
   * length is the deepest level reached so far plus one.
   */
  private DesignTimeBodyContent[] _mBodyContents = new DesignTimeBodyContent[0];
  private int _mNestedLevel = -1;

  private Exception _mException;

  private ELContext m_ELContext;
  
  /**
   * Gives the dispatched resource a PrintWriter over the page's JspWriter, so included text lands
   * in the current page output.
   */
  private static class ServletResponseWrapperInclude extends 
    HttpServletResponseWrapper
  {
    public ServletResponseWrapperInclude(
      ServletResponse response, JspWriter jspWriter)
    {
      // The cast requires an HTTP response; any other response type fails here.
      super ((HttpServletResponse)response);
      this.printWriter = new PrintWriter(jspWriter);
      this.jspWriter = jspWriter;
    }

    public PrintWriter getWriter() throws IOException
    {
      return this.printWriter;
    }

    public ServletOutputStream getOutputStream() throws IOException
    {
      return super.getOutputStream();
    }

    /**
     * Clearing the response buffer clears the JspWriter's buffer instead; an IOException from it
     * is ignored.
     */
    public void resetBuffer ()
    {
      try {
        jspWriter.clearBuffer();
      }
      catch (IOException ignored) { }
    }

    private PrintWriter printWriter;
    private JspWriter jspWriter;
  }
  
    /**
     * An inner class because its constructor passes the enclosing page's response; every print,
     * write and flush call discards its input.
     */
    class NullWriter extends DesignTimeJspWriter {
        NullWriter()
        {
            // A one-character buffer with auto-flush, since nothing is ever kept.
            super(1, true, _mResponse);
        }
   public  void newLine() { }
   public  void print( boolean b ) { }

   public  void print( char c ){};

   public  void print( int i ) {}

   public  void print( long l ) {}

   public  void print( float f ) {}

   public  void print( double d ) {}

   public  void print( char[] s ) {}

   public  void print( String s ) {}

   public  void print( Object obj ) {}

   public  void println() {}

   public  void println( boolean x ) {}

   public  void println( char x ) {}

   public  void println( int x ) {}

   public  void println( long x ) {}

   public  void println( float x ) {}

   public  void println( double x ) {}

   public  void println( char x[] ) {}

   public  void println( String x ) {}

   public  void println( Object x ) {}

   public  void clear() {}

   public  void clearBuffer() {}

   public  void flush() {}

   public  void close() {}

   /**
    * Reports no buffer and no remaining space, since output is never held.
    */
   public  int getBufferSize() { return 0; }
   public  int getRemaining() { return 0; }
        public void write(char[] cbuf, int off, int len) throws IOException { } 
        public void write(int b) throws IOException { }
    }
}
