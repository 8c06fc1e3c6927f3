/*
 * Routes render and renderInclude calls, made either directly through RenderInterface or
 * reflectively through a dynamic proxy's invoke, to RenderSupport with the thread's context class
 * loader switched. Both methods read the main DesignTimeDocumentContext from the request attribute
 * "MAIN_DESIGN_TIME_DOCUMENT_CONTEXT", so the request must already carry it. renderInclude wraps
 * the request and response and sets the servlet include attributes. It then resolves the included
 * view document and its context, pushes them on the main context's include stack and renders.
 * Afterwards it pops the stack and deactivates the document in reverse order.
 */
package oracle.jdevimpl.webapp.design.support;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.design.support.http.WrapperRequest;
import oracle.jdevimpl.webapp.design.support.http.WrapperResponse;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

// Dispatches render and renderInclude calls, either directly or through a proxy.
public final class RenderSupportInvocationHandler 
  implements InvocationHandler, RenderInterfaceManager.RenderInterface
{
  /**
   * Dispatches by method name alone and casts args by position to match the RenderInterface
   * signatures. The result is always null because both methods are void, and any other method name
   * is ignored.
   */
  public Object invoke(Object proxy, Method method, Object[] args)
  {
    if ("render".equals(method.getName()))
    {
      HttpServletRequest httpServletRequest = (HttpServletRequest)args[0];
      HttpServletResponse httpServletResponse = (HttpServletResponse)args[1];
      URL source = (URL)args[2];
              
      render(httpServletRequest, httpServletResponse, source);
    }
    else if ("renderInclude".equals(method.getName()))
    {
      HttpServletRequest httpServletRequest = (HttpServletRequest)args[0];
      HttpServletResponse httpServletResponse = (HttpServletResponse)args[1];
      URL includeURL = (URL)args[2];
      String includeURI = (String)args[3];
            
      renderInclude(httpServletRequest, httpServletResponse, includeURL, includeURI);
    }
    return null;
  }
  

  // RequestDispatcher methods

  public void render(HttpServletRequest  httpServletRequest,
               HttpServletResponse httpServletResponse,
               URL                 source)
  {
    DesignTimeDocumentContext mainDocContext = 
      (DesignTimeDocumentContext)httpServletRequest.getAttribute(
                                                       "MAIN_DESIGN_TIME_DOCUMENT_CONTEXT");
    DesignTimeWebApp designTimeWebApp =
      mainDocContext.getDesignTimeWebApp();
    Thread currentThread = Thread.currentThread();
    
    // Rendering runs under the web app's original context loader. The finally block sets the
    // loader to the web app's class loader, not to whatever loader was current on entry.
    currentThread.setContextClassLoader(designTimeWebApp.getOriginalContextLoader());
    try
    {
          RenderSupport.render(mainDocContext,httpServletRequest, httpServletResponse);
    }
    finally
    {
      currentThread.setContextClassLoader(designTimeWebApp.getClassLoader());
    }
  }

  public void renderInclude(HttpServletRequest  httpServletRequest,
                            HttpServletResponse httpServletResponse,
                            URL                 includeURL,
                            String              includeURI)
  {
    DesignTimeDocumentContext mainDocContext =
      (DesignTimeDocumentContext)httpServletRequest.getAttribute("MAIN_DESIGN_TIME_DOCUMENT_CONTEXT");
    
    DesignTimeWebApp designTimeWebApp =
      mainDocContext.getDesignTimeWebApp();
    Thread currentThread = Thread.currentThread();
    
    currentThread.setContextClassLoader(designTimeWebApp.getOriginalContextLoader());
    try
    {
      // The request wrapper is tagged with the "include" dispatch kind and the design-time servlet
      // context.
      WrapperRequest httpServletRequestWrapper =
        new WrapperRequest(httpServletRequest, 
                           designTimeWebApp.getServletContext(), 
                           "include");
      WrapperResponse httpServletResponseWrapper =
        new WrapperResponse(httpServletResponse, true);
      
      // The context of the page doing the include resolves the included document, and for nested
      // includes it can differ from the main context.
      DesignTimeDocumentContext callingDocContext =
        (DesignTimeDocumentContext)httpServletRequest.getAttribute("DESIGN_TIME_DOCUMENT_CONTEXT");
      
      OViewDocument includedViewDocument = null;
      boolean pushedIncludeDocument = false;
      DesignTimeDocumentContext includedDocContext = null;
      try
      {
        // These standard include attributes let the included page see its own URI. Setting
        // request_uri also makes RenderSupport treat this render as an include. servlet_path is
        // left empty and path_info repeats the include URI.
        httpServletRequestWrapper.setAttribute("javax.servlet.include.request_uri", includeURI);
        httpServletRequestWrapper.setAttribute("javax.servlet.include.context_path", 
                                               httpServletRequest.getContextPath());
        httpServletRequestWrapper.setAttribute("javax.servlet.include.servlet_path", "");
        httpServletRequestWrapper.setAttribute("javax.servlet.include.path_info", includeURI);
        httpServletRequestWrapper.setAttribute("javax.servlet.include.query_string", null);

        // The include URL is registered with the main context before resolution, so it is recorded
        // even when no view document is found.
        mainDocContext.addIncludeURL(includeURL);
            
        includedViewDocument = 
            callingDocContext.getViewDocument(includeURL,
                                              includeURI);
        // A missing document or context returns quietly, and the finally blocks still deactivate
        // what was activated and reset the loader.
        if (includedViewDocument == null)
        {
          return;
        }
        includedViewDocument.activate();

            // Need to put the new included document info on the include
            // stack in the main document context so the included document
            // can find its source attrs.
        includedDocContext = 
            DesignTimeEngine._mINSTANCE.getDesignTimeDocumentContext(includedViewDocument);
        if (includedDocContext == null)
        {
          return;
        }
        // The wrapper now points DESIGN_TIME_DOCUMENT_CONTEXT at the included context, so includes
        // nested inside it resolve against that context.
        httpServletRequestWrapper.setAttribute("DESIGN_TIME_DOCUMENT_CONTEXT",
                                               includedDocContext);
        mainDocContext.pushIncludeDocument(includedViewDocument,
                                           includedDocContext,
                                           httpServletRequestWrapper);
        // The flag is set only after a successful push, so the finally block pops only what was
        // pushed.
        pushedIncludeDocument = true;
        RenderSupport.render(includedDocContext,
                              httpServletRequestWrapper,
                              httpServletResponseWrapper);
      }
      finally
      {
        // The pop comes before deactivate, reversing the activate-then-push order.
        if (pushedIncludeDocument)
        {
          mainDocContext.popIncludeDocument();
        }
        if (includedViewDocument != null)
        {
          includedViewDocument.deactivate();
        }
      }
    }
    finally
    {
      currentThread.setContextClassLoader(designTimeWebApp.getClassLoader());
    }
  }
}
