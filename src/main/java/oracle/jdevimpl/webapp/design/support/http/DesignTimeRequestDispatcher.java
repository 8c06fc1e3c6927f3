/*
 * Dispatches design-time servlet requests, includes and forwards to a servlet found from a request
 * URI or a servlet name, and runs any matching filters first. forward and include switch the
 * thread context class loader to the web app's original loader around the shared dispatch routine.
 * request handles a top-level request directly and also sets its servlet path, path info and query
 * string. dispatch wraps the request and response and serves "_ora_jdev_resource" requests to the
 * JSP servlet as raw content. For JSP includes it pushes the included view document onto the main
 * document context and pops it afterwards, so nested includes resolve against the including page.
 */
package oracle.jdevimpl.webapp.design.support.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.design.util.DebugUtil;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

/**
 * Class implementing javax.servlet.RequestDispatcher
 */
final class DesignTimeRequestDispatcher implements RequestDispatcher {
    /**
     * Constructs this RequestDispatcher.
     */
    DesignTimeRequestDispatcher(
        DesignTimeServletContainerContext context, String requestURI,
        String servletName) {
        // Only these three values are kept; every dispatch looks up the servlet info, paths and
        // filters again from the context.
        _context = context;
        _requestURI = requestURI;
        _servletName = servletName;
    }
    
    /** 
     * Interface method implemented by javax.servlet.RequestDispatcher.
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void forward(ServletRequest request, ServletResponse response)
        throws ServletException, IOException {
        
        // The caller's context class loader is saved and put back in finally, so the thread
        // regains its previous loader even when the target servlet throws; the casts below require
        // HTTP request and response objects.
        Thread currentThread = Thread.currentThread();
        ClassLoader saveClassLoader = currentThread.getContextClassLoader();
        currentThread.setContextClassLoader(
            _context.getDesignTimeWebApp().getOriginalContextLoader());
        try{
            dispatch(
                (HttpServletRequest)request, (HttpServletResponse)response,
                "forward");
        }
        finally{
            currentThread.setContextClassLoader(saveClassLoader);
        }
    }
    
    /** 
     * Interface method implemented by javax.servlet.RequestDispatcher.
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void include(ServletRequest request, ServletResponse response)
        throws ServletException, IOException {
        
        // Same save and restore of the class loader as forward; only the dispatch type differs,
        // and that type later selects the include attributes, the JSP include-document handling
        // and include mode for the wrapped response.
        Thread currentThread = Thread.currentThread();
        ClassLoader saveClassLoader = currentThread.getContextClassLoader();
        currentThread.setContextClassLoader(
            _context.getDesignTimeWebApp().getOriginalContextLoader());
        try{
            dispatch(
                (HttpServletRequest)request, (HttpServletResponse)response, 
                "include");
        }
        finally{
            currentThread.setContextClassLoader(saveClassLoader);
        }
    }
    
    /** 
     * Dispatches a top level design time request.
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    void request(DesignTimeHttpServletRequest request, 
                 DesignTimeHttpServletResponse response)
        throws ServletException, IOException {

        // No class loader switch happens here, unlike forward and include, and the request must
        // really be a DesignTimeHttpServletRequest because dispatch casts it to set the servlet
        // path fields.
        dispatch(request, response, "request");
    }

    /** 
     * Returns true if we are doing a named server dispatch.
     *
     * @return true - if we are doing a named server dispatch
     */
    private boolean isNamedDispatch(){
        
        // A dispatcher built with a servlet name skips the javax.servlet.include.* and
        // javax.servlet.forward.* attributes, as the servlet specification prescribes for named
        // dispatchers.
        return _servletName != null;
    }
    
    /** 
     * Common method used to implement dispatchers
     * @param request
     * @param response
     * @param dispatchType - one of "request" "include" or "forward"
     * @throws ServletException
     * @throws IOException
     */
    private void dispatch(
        HttpServletRequest httpServletRequest,
        HttpServletResponse httpServletResponse, String dispatchType)
        throws ServletException, IOException {
       
		DesignTimeWebApp designTimeWebApp = _context.getDesignTimeWebApp();  
	    // The servlet is resolved by URI or by name, and the servlet path and path info are then
	    // both derived from the request URI together with that resolved servlet.
	    DesignTimeServletInfo servletInfo =
	        _context.getServletInfo(_requestURI, _servletName);
	    String servletPath = _context.getServletPath(servletInfo, _requestURI);
	    String pathInfo = _context.getPathInfo( servletPath, _requestURI );
		
	    // Only a top-level request rewrites the underlying request's own path fields; for include
	    // and forward the target's paths are published through request attributes further down.
	    if ("request".equals(dispatchType)){

            // Set the "servlet" request context per the servlet spec..
	        DesignTimeHttpServletRequest designTimeServletRequest =
			    (DesignTimeHttpServletRequest)httpServletRequest;
	        designTimeServletRequest.setServletPath(servletPath);
	        designTimeServletRequest.setPathInfo(pathInfo);
	        designTimeServletRequest.setQueryString(
	            _context.getQueryString(_requestURI));
		}
	    
	    // Wrap the servlet request and response and initialize them per the spec
	    WrapperRequest request = new WrapperRequest(
	        httpServletRequest, _context.getServletContext(), dispatchType);
	    // The response wrapper is told whether this is an include; the flag is true only for the
	    // "include" type.
	    WrapperResponse response =
	        new WrapperResponse(
	            httpServletResponse, "include".equals(dispatchType));

        // A resource request to the JSP servlet is served as raw content
        if (httpServletRequest.getAttribute("_ora_jdev_resource") != null &&
			servletInfo.getServletName() == "JSP_SERVLET"){

            // Read the resource itself
            InputStream is = _context.getServletContext().getResourceAsStream(_requestURI);
            // A missing resource writes nothing but still returns, so neither filters nor the
            // servlet run for a resource request.
            if (is != null){
				try{
					// Pipe the stream
					if (_getDataType(_requestURI).startsWith("text/")){
						// Text types are copied one character at a time through a reader and
						// writer that use the platform default charset.
						BufferedReader in = new BufferedReader(new InputStreamReader(is));
						Writer out = new OutputStreamWriter(response.getOutputStream());
						int c;
						while ((c = in.read()) > 0){
							out.write(c);
						}
						// The OutputStreamWriter buffers, so without this flush the copied
						// characters could never reach the response's output stream; the writer
						// itself is left open.
						out.flush();
						in.close();
					}
					else{
						try {
							// Other types are piped in 4096-byte chunks; an IllegalStateException
							// (such as asking for the output stream after the writer was used) or
							// an IOException is logged, not thrown, so the dispatch still returns
							// normally.
							byte[] buffer = new byte[4096];
							_pipeBytes(is, response.getOutputStream(), buffer);
						}        
						catch (IllegalStateException ise){
							DebugUtil.logSevereThrowable(designTimeWebApp,
														 "Error in dispatch", ise);
						}            
						catch (IOException io){
							DebugUtil.logSevereThrowable(designTimeWebApp,
														 "Error in dispatch", io);
						}
					}
				}
				finally{
					// Closing in finally releases the resource stream even when the text copy
					// throws.
					is.close();
				}
            }
            return;
        }

        // Add the original design time document context for the specified url
        DesignTimeDocumentContext mainDocContext =
            (DesignTimeDocumentContext)httpServletRequest.getAttribute(
                "MAIN_DESIGN_TIME_DOCUMENT_CONTEXT");
	    // A top-level request seeds DESIGN_TIME_DOCUMENT_CONTEXT with the main context, which
	    // later includes read as their calling context; resource requests skip recording a
	    // physical URI.
	    if ("request".equals(dispatchType)){
            request.setAttribute(
                "DESIGN_TIME_DOCUMENT_CONTEXT", mainDocContext);
	    	if (httpServletRequest.getAttribute(
	    			"_ora_jdev_resource") == null){
				_addPhysicalURI(request, mainDocContext);
			}
        }

	    // These two locals drive the finally block: the pop happens only after a successful push,
	    // and deactivate runs whenever a view document was obtained, including the early return
	    // after activate.
	    OViewDocument includedViewDocument = null;
	    boolean pushedIncludeDocument = false;
		try{
			if (!isNamedDispatch()){
				// Set the request attributes
				if ("include".equals(dispatchType)){
					request.setAttribute(
						"javax.servlet.include.request_uri", _requestURI );
					request.setAttribute(
						"javax.servlet.include.context_path",
						httpServletRequest.getContextPath() );
					request.setAttribute(
						"javax.servlet.include.servlet_path", servletPath );
					request.setAttribute(
						"javax.servlet.include.path_info", pathInfo );
					request.setAttribute(
						"javax.servlet.include.query_string", null );
				}
				else if ("forward".equals(dispatchType)){
					request.setAttribute(
						"javax.servlet.forward.request_uri", _requestURI );
					request.setAttribute(
						"javax.servlet.forward.context_path",
						httpServletRequest.getContextPath() );
					request.setAttribute(
						"javax.servlet.forward.servlet_path", servletPath );
					request.setAttribute(
						"javax.servlet.forward.path_info", pathInfo );
					request.setAttribute(
						"javax.servlet.forward.query_string", null );
				}
			}

			if ("include".equals(dispatchType)){
                if (servletInfo.getServletName() ==
                    "JSP_SERVLET"){
					// The calling context is whatever DESIGN_TIME_DOCUMENT_CONTEXT currently
					// holds, the main page at top level or the enclosing included page when
					// includes nest, so a relative include such as "header.jsp" resolves beside
					// the page that includes it.
					DesignTimeDocumentContext callingDocContext = 
						(DesignTimeDocumentContext)httpServletRequest.getAttribute(
							"DESIGN_TIME_DOCUMENT_CONTEXT");
					URL includeFileURL =
						_getIncludeURL(designTimeWebApp, callingDocContext, _requestURI);
					// The include URL is recorded on the main context before it is known whether a
					// view document exists for it.
					mainDocContext.addIncludeURL(includeFileURL);
					includedViewDocument = 
						callingDocContext.getViewDocument(includeFileURL, _requestURI);

					DesignTimeDocumentContext includedDocContext = null;
					// If the included document is not available then just include the
					// request URI as a normal resource.
					if (includedViewDocument == null){
						// Returning here skips filters and the servlet entirely;
						// _includeRequestURI only writes content for URIs that do not look like
						// JSP, JSF or tag files.
						_includeRequestURI(response);
						return;
					}
					includedViewDocument.activate();
					includedDocContext = 
						DesignTimeEngine._mINSTANCE.getDesignTimeDocumentContext(includedViewDocument);
					if (includedDocContext == null){
						_includeRequestURI(response);
						return;
					}
					request.setAttribute(
						"DESIGN_TIME_DOCUMENT_CONTEXT", includedDocContext);
					// The physical URI is keyed by getExecutedPathInfo, which reads the include
					// path_info attribute set above when the request reports an include dispatcher
					// type.
					_addPhysicalURI(request, includedDocContext);
					// Add the include document as a possibly nested include.
					mainDocContext.pushIncludeDocument(includedViewDocument,
						includedDocContext, request);
					// Set a flag that this document was pushed.
					pushedIncludeDocument = true;
                }
	            // Each INCLUDE_NV_PARAMETERS entry becomes an attribute on the wrapper request;
	            // this runs for every include, JSP or not, and each key must be a String for the
	            // cast to succeed.
	            HashMap nvParameters = (HashMap)httpServletRequest.getAttribute( "INCLUDE_NV_PARAMETERS" );
	            if (nvParameters != null){
	                for (Iterator iter = nvParameters.entrySet().iterator(); iter.hasNext();){
	                    Map.Entry entry = (Map.Entry)iter.next();
		                request.setAttribute((String)entry.getKey(), entry.getValue());
	                }
	            }
			}
            // Servlets are initialised lazily, on the first dispatch that reaches them.
            if (!servletInfo.isInitialized()){
                servletInfo.init(designTimeWebApp);
            }


			// Get a list of the matching filters
	        List<DesignTimeFilterInfo> filters = 
	            _context.getFilters(_requestURI, servletInfo, dispatchType);
	        // If there are filters to call
	        if (filters.size() > 0){
	            // Create a filterchain for inclusion of this servlet
	            DesignTimeFilterChain chain =
	                new DesignTimeFilterChain(
	                    designTimeWebApp, filters, servletInfo);
	            // This will cause the filters and the servlet to be executed in order.
	            chain.service(request, response);
	        }
			else{
			    // No filters so just service the servlet            
			    servletInfo.service(request, response);
			}
		}
		finally{
			// Cleanup runs on both normal exit and exceptions, so the main context's include stack
			// stays balanced for later includes.
			if (pushedIncludeDocument){
				mainDocContext.popIncludeDocument();
			}
			if (includedViewDocument != null){
				includedViewDocument.deactivate();
			}
		}
	}
     
    /**
     * Records the physical URI for the executing path info in a map kept as the "PhysicalURIs"
     * request attribute, created on first use; the first entry for a path info wins, and a null
     * path info records nothing.
     */
    private void _addPhysicalURI(HttpServletRequest servletRequest,
    					 DesignTimeDocumentContext docContext){
        HashMap<String, String> physicalURIs =
            (HashMap)servletRequest.getAttribute("PhysicalURIs");
        if (physicalURIs == null){
            physicalURIs = new HashMap<String, String>();
            servletRequest.setAttribute("PhysicalURIs", physicalURIs);
        }
        String pathInfo = 
            getExecutedPathInfo(servletRequest);
        if (pathInfo != null && !physicalURIs.containsKey(pathInfo)){
            physicalURIs.put(pathInfo, docContext.getPhysicalURI());
        }
    }
    
    /**
     * Return the pathinfo of the executing servlet.
     * @param servletRequest the http servlet request
     * @return the executing pathInfo
     */
    public static String getExecutedPathInfo(HttpServletRequest servletRequest){
        String pathInfo;
        // For an include the request's getPathInfo still reports the original request's path info,
        // so the included servlet's own path info must come from the include attribute instead.
        String type = (String)servletRequest.getAttribute(
            "oracle.jdev.webapp.DISPATCHER_TYPE");
        
        if ("include".equals(type)){
            pathInfo =
                (String)servletRequest.getAttribute(
                    "javax.servlet.include.path_info");
        }
        else{
            pathInfo = servletRequest.getPathInfo();
        }
        return pathInfo;
    }
    
	/**
	 * Resolves an include path: "" and "/" give null; a leading slash resolves against the HTML
	 * root with the slash stripped, so "/inc/h.jsp" with a root of file:/app/public_html/ gives
	 * file:/app/public_html/inc/h.jsp; anything else resolves against the calling document's node
	 * URL. A malformed URL is logged and also gives null.
	 */
	private URL _getIncludeURL(DesignTimeWebApp designTimeWebApp,
							   DesignTimeDocumentContext callingDocContext,
	                           String relativeURL){

		try{
			int length = relativeURL.length();
			if (length == 0){
				return null;
			}
			URL baseURL = designTimeWebApp.getHtmlRoot();
			if (relativeURL.indexOf("/") == 0){
				if (length == 1){
					return null;
				}
				relativeURL = relativeURL.substring(1);
			}
			else{
				baseURL = callingDocContext.getIdeNode().getURL();
			}
			return new URL(baseURL, relativeURL);
		}
		catch (MalformedURLException e){
			DebugUtil.logSevereThrowable(designTimeWebApp,
										 "Error in _getIncludeURL", e);
			return null;
		}
    }


    private void _includeRequestURI(WrapperResponse response) throws IOException{
		// A match anywhere in the URI counts, so "/a.jspx" or "/x.tagx" is also skipped, and such
		// page source is not copied into the output here.
		if ((_requestURI.indexOf(".jsp") != -1) || 
			(_requestURI.indexOf(".jsf") != -1) ||
			(_requestURI.indexOf(".tag") != -1)){
			return;
		}
		InputStream is = _context.getServletContext().getResourceAsStream(_requestURI);
		if (is != null){
			try{
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				// Unlike the resource path in dispatch, this copy goes through the response
				// writer, reading with the platform default charset.
				PrintWriter out = response.getWriter();
				int c;
				while ((c = in.read()) > 0){
					out.write(c); 
				}
				in.close();
			}
			finally{
				is.close();
			}
		}
    }
    
    /**
     * Only five extensions are recognised, case-insensitively; anything else, for example
     * "style.css" or "app.js", falls to text/html, and dispatch then copies it as characters.
     */
    private String _getDataType(String _requestURI)
    {
        if (_requestURI.toLowerCase().endsWith(".gif")){
            return "image/gif";
        }
        if (_requestURI.toLowerCase().endsWith(".jpg")){
            return "image/jpg";
        }
        if (_requestURI.toLowerCase().endsWith(".class")){
            return "application/x-java-applet";
        }
        if (_requestURI.toLowerCase().endsWith(".zip")){
            return "application/zip";
        }
        if (_requestURI.toLowerCase().endsWith(".txt")){
            return "text/plain";
        }
        return "text/html"; // default
    }
    
    /**
     * Copies until read returns -1; the output is neither flushed nor closed here, which is left
     * to the caller.
     */
    private static void _pipeBytes(
    	InputStream in, OutputStream out, byte[] buffer)
        throws IOException{
        
        int length;
        while ((length = in.read(buffer)) >= 0){
            out.write(buffer, 0, length);
        }
    }

	/**
	 * Class implementing javax.servlet.FilterChain
	 */
	private static class DesignTimeFilterChain implements FilterChain{
	    /**
	     * Creates a DesignTimeFilterChain.
	     * @param designTimeWebApp
	     * @param filters
	     * @param servletInfo
	     */    
	    DesignTimeFilterChain(DesignTimeWebApp designTimeWebApp,
	        List<DesignTimeFilterInfo> filters, DesignTimeServletInfo servletInfo){
	    
	        // _filter starts at zero and only ever advances, so each chain instance walks its
	        // filter list once.
	        _designTimeWebApp = designTimeWebApp;
	        _chainFilters = filters;
	        _servletInfo = servletInfo;
	    }
	    
	    /**
	     * Runs the chain and then restores the original context class loader.
	     * @param request
	     * @param response
	     * @throws IOException
	     * @throws ServletException
	     */
	    public void service(ServletRequest request, ServletResponse response)
	        throws IOException, ServletException{
	    
	        // Each doFilter level leaves the app class loader set on its way out, so service puts
	        // the original loader back once the whole chain has finished.
	        try{
	           doFilter(request, response);
	        }finally{
	           Thread.currentThread().setContextClassLoader(
	               _designTimeWebApp.getOriginalContextLoader());
	        }
	    }
	    
	    /**
	     * Loops through the filters as they fire filter.doFilter() and nests
	     * the chain inside the doFilter() call.
	     * @param request
	     * @param response
	     * @throws IOException
	     * @throws ServletException
	     */
	    public void doFilter(ServletRequest request, ServletResponse response)
	        throws IOException, ServletException{
	        
	        Thread currentThread = Thread.currentThread();
	        currentThread.setContextClassLoader(
	            _designTimeWebApp.getOriginalContextLoader());
	        try {
	            // Each call consumes the next filter and passes this chain to it, so a filter
	            // calling chain.doFilter recurses back here. With two filters the path is
	            // doFilter, filter 0, doFilter, filter 1, doFilter, servlet; a filter that never
	            // calls the chain stops the servlet from running.
	            if (_filter < _chainFilters.size()) {
	                DesignTimeFilterInfo filterInfo =
	                    (_chainFilters.get(_filter++));
	                if (!filterInfo.isInitialized()) {
	                    filterInfo.init(_designTimeWebApp);
	                }
	                filterInfo.doFilter(request, response, this);
	            } else {
	                if (_servletInfo != null){
	                    _servletInfo.service(request, response);
	                }
	            }
	        }
	        finally{
	            // The original loader is in place while the filter or servlet runs; on return from
	            // every level the web app's class loader is set instead.
	            currentThread.setContextClassLoader(
	                _designTimeWebApp.getClassLoader());
	        }
	    }
	    
	    int _filter = 0;
	    DesignTimeWebApp _designTimeWebApp;
	    List<DesignTimeFilterInfo> _chainFilters;
	    DesignTimeServletInfo _servletInfo;
	}

    private DesignTimeServletContainerContext _context = null;
    private String _servletName = null;
    private String _requestURI = null;
}
