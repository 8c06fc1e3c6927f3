/*
 * Prepares a servlet request for design-time rendering and then renders the document context's
 * source while holding a read lock on its XmlView. render stores the project on the request, lets
 * the EL context object providers add their models, lets the engine configure the request, and
 * then calls _renderSource. When a render is an include of a document other than the main one, the
 * rendered file's long label is also recorded in the session.
 */
package oracle.jdevimpl.webapp.design.support;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.bali.xml.model.XmlView;
import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;

/**
 * Provides a number of static methods used during DesignTimeEngine.render
 */
public final class RenderSupport
{
  private RenderSupport()
  {
  }

  /**
   * Set up various attributes on the request and configuration stuff.
   */
  public static void render(DesignTimeDocumentContext docContext,
                            HttpServletRequest       request,
                            HttpServletResponse      response)
  {

    // The attribute key is the fully qualified class name of Project.
    request.setAttribute(Project.class.getName(),docContext.getProject());

    // Let the object providers (if present) add the context object models
    DesignTimeEngine._mINSTANCE.invokeELContextObjectProviders(request, 
                                                               docContext.getDesignTimeWebApp());

    DesignTimeEngine._mINSTANCE.configureRequest(docContext, request, response);
    
    _renderSource(docContext, request, response);
  }


  private static void _renderSource(DesignTimeDocumentContext docContext,
                                    HttpServletRequest       request,
                                    HttpServletResponse      response)
  {
    XmlView xmlView = docContext.getXmlView();
        
    // The read lock covers the whole render and is released in the finally block even if rendering
    // throws.
    xmlView.acquireReadLock();
    try
    {
      // The servlet include request URI attribute is present only on include renders, for example
      // on the wrapper request that renderInclude in the invocation handler builds.
      boolean                    includeJsp = request.getAttribute("javax.servlet.include.request_uri") != null;
      
      docContext.render(request, response);
      if (includeJsp)
      {
        DesignTimeDocumentContext mainDocContext =
          docContext.getMainDesignTimeDocumentContext(request);
        // Only an included document that differs from the main one is recorded, and only while the
        // main context has an active render context.
        if (mainDocContext != docContext &&
            mainDocContext.peekRenderContext() != null)
        {
          // The session list "renderedFileList" is created on first use and accumulates labels
          // across renders in that session, with no check for duplicates.
          List renderedFilesList = 
            (List)request.getSession().getAttribute("renderedFileList");
          if (renderedFilesList == null)
          {
            renderedFilesList = new ArrayList();
            request.getSession().setAttribute("renderedFileList",
                                              renderedFilesList);
          }
          renderedFilesList.add(docContext.getIdeNode().getLongLabel());
  
        }
      }
    }
    finally
    {
      xmlView.releaseReadLock();
    }
  }

}
