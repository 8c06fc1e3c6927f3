/*
 * Wraps one JSP tag handler, either a classic Tag or a SimpleTag, and runs each of its lifecycle
 * callbacks through _invokeInWebAppContext. That helper sets the current thread's context class
 * loader to the design-time web app's loader for the call and, in a finally block, sets it to the
 * web app's original context loader. Any throwable other than JspException leaves the helper
 * wrapped in a JspExceptionWrapper. initialize supplies the page context and parent before the
 * other callbacks run. With debug tracing on, a static indent string grows on initialize and is
 * put back on release, so it is shared by all instances.
 */
package oracle.jdevimpl.webapp.design.support.jsp;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.IterationTag;
import javax.servlet.jsp.tagext.JspIdConsumer;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.Tag;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.util.Debug;

public final class DesignTimeJspTagInfo 
{

  /**
   * Any handler that is not a classic Tag is cast to SimpleTag, so exactly one of the two fields
   * is set for a non-null handler, and any other JspTag fails here with a ClassCastException.
   */
  public DesignTimeJspTagInfo(DesignTimeDocumentContext designTimeDocContext, 
    JspTag jspTag) 
  {
    _designTimeDocContext = designTimeDocContext;
    if (jspTag instanceof Tag)
      _tag = (Tag) jspTag;
    else
      _simpleTag = (SimpleTag) jspTag;
  }
  public JspTag getJspTag()
  {
    if (_tag != null) 
      return _tag;
    else
      return _simpleTag;
  }
  public boolean isSimpleTag()
  {
    return _simpleTag != null;
  }
  public boolean isBodyTag()
  {
    // The body, iteration and id-consumer checks test only the classic handler, so they are false
    // for simple tags, while isDynamicAttributes tests whichever handler is held.
    return _tag instanceof BodyTag;
  }
  public boolean isIterationTag()
  {
    return _tag instanceof IterationTag;
  }
  public boolean isJspIdConsumer()
  {
    return _tag instanceof JspIdConsumer;
  }
  public boolean isDynamicAttributes()
  {
    return getJspTag() instanceof DynamicAttributes;
  }
  /**
   * Static debug state shared by every instance; the indent string is only touched when
   * DEBUG_TAG_INVOCATION is true.
   */
  static boolean DEBUG_TAG_INVOCATION = false;
  static boolean DEBUG_FULL_TAG_INVOCATION = false;
  static String NEXT_TAG_INDENT = "";
  private String tagIndent=null;
  /**
   * Call the Tag's setPageContext and setParent methods.
   */
  public void initialize(final PageContext pageContext, final Tag parentTag)
  {
    if(DEBUG_TAG_INVOCATION){
      // Remembers the indent in force for this tag and widens it by two spaces for tags
      // initialized after it; release puts this saved value back.
      tagIndent=NEXT_TAG_INDENT;
      NEXT_TAG_INDENT=NEXT_TAG_INDENT+"  ";
    }
    try 
    {
      _invokeInWebAppContext(new Invoker() {
        public Object invoke()
        {
          if (_tag != null)
          {
            _tag.setPageContext(pageContext);
            _tag.setParent(parentTag);
          }
          else
          {
            _simpleTag.setJspContext(pageContext);
            _simpleTag.setParent(parentTag);
          }
          return null;
        }
      });
    }
    catch (JspException jspe)
    {
      // runtime exceptions and errors arrive wrapped; rethrow them unwrapped
      if (jspe instanceof JspExceptionWrapper)
      {
        if (jspe.getCause()  instanceof RuntimeException) 
          throw (RuntimeException)jspe.getCause();
        else if (jspe.getCause()  instanceof Error) 
          throw (Error)jspe.getCause();
      }
      // Any other JspException, and a wrapper whose cause is a checked exception, is logged
      // instead of being thrown to the caller.
      Debug.logSevereThrowable("Unexpected Problem!", jspe);
    }
  }
  public void setJspId(final String jspId) throws JspException
  {
    _invokeInWebAppContext(new Invoker() {
      public Object invoke()
      {
        ((JspIdConsumer)getJspTag()).setJspId(jspId);
        return null;
      }
    });
  }
  public void setDynamicAttribute(final String attrName, 
    final Object attrValue) 
    throws JspException
  {
    _invokeInWebAppContext(new Invoker() {
      public Object invoke() throws JspException
      {
        ((DynamicAttributes)getJspTag()).setDynamicAttribute(null,attrName, attrValue);
        return null;
      }
    });
  }
  public void doTag() throws JspException
  {
    _invokeInWebAppContext(new Invoker() {
      public Object invoke() throws JspException, IOException
      {
        _simpleTag.doTag();
        return null;
      }
    });
  }
  public int doStartTag() throws JspException
  {
    // The handler's int result is boxed to an Integer to pass through Invoker's Object return and
    // is unboxed here; the same applies to doAfterBody and doEndTag.
    return ((Integer)_invokeInWebAppContext(new Invoker() {
      public Object invoke() throws JspException
      {
        return _tag.doStartTag();
      }
    })).intValue();
  }
  public void initBody(final BodyContent bodyContent) throws JspException
  {
    _invokeInWebAppContext(new Invoker() {
      public Object invoke() throws JspException
      {
        BodyTag bodyTag = (BodyTag)_tag;
        bodyTag.setBodyContent(bodyContent);
        bodyTag.doInitBody();
        return null;
      }
    });
  }
  public int doAfterBody() throws JspException
  {
    return ((Integer)_invokeInWebAppContext(new Invoker() {
      public Object invoke() throws JspException
      {
        IterationTag iterationTag = (IterationTag)_tag;
        return iterationTag.doAfterBody();
      }
    })).intValue();
  }
  public int doEndTag() throws JspException
  {
    return ((Integer)_invokeInWebAppContext(new Invoker() {
      public Object invoke() throws JspException
      {
        return _tag.doEndTag();
      }
    })).intValue();
  }
  public void release() throws JspException
  {
    if(DEBUG_TAG_INVOCATION)
      NEXT_TAG_INDENT=tagIndent;
    
    _invokeInWebAppContext(new Invoker() {
      public Object invoke() {
        _tag.release();
        return null;
      }
    });
  }
  // Runs the invoker with the web app's class loader as the context loader;
  // throwables other than JspException are wrapped in a JspExceptionWrapper.
  private Object _invokeInWebAppContext(Invoker invoker)
    throws JspException 
  {
    DesignTimeWebApp designTimeWebApp = 
      _designTimeDocContext.getDesignTimeWebApp();
    Thread currentThread = Thread.currentThread();

    // The loader is switched before the callback so that class and resource lookups made by the
    // tag code resolve against the web app.
    currentThread.setContextClassLoader(designTimeWebApp.getClassLoader());

    try
    {
      return invoker.invoke();
    }
    catch (JspException jspe)
    {    
      // JspExceptions are rethrown as they are, so only other throwables get wrapped below.
      throw jspe;
    }
    catch (Throwable t)
    {
      throw new JspExceptionWrapper(t);
    }
    finally
    {
      // Runs on success and on failure alike, so the thread does not keep the web app loader after
      // the call.
      currentThread.setContextClassLoader(
        designTimeWebApp.getOriginalContextLoader());
    }    
  }                

  /**
   * Lets each lifecycle call be passed as an anonymous class; invoke may throw any Exception, and
   * the helper converts it.
   */
  private static interface Invoker
  {
    public Object invoke() throws Exception;
  }
  private DesignTimeDocumentContext _designTimeDocContext;
  private Tag _tag;
  private SimpleTag _simpleTag;        
}
