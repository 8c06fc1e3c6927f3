package oracle.jdevimpl.webapp.design.support.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;

/**
 * Wraps a request for design-time dispatch. Path properties and query parameters are copied at
 * wrap time and served from this object. The document context, dispatcher type and forward/include
 * attributes are held in fields, not in the wrapped request.
 */
public class WrapperRequest extends HttpServletRequestWrapper {

    protected ServletContext context = null;

    protected DesignTimeDocumentContext docContext = null;

    protected String dispatchType = null;

    protected String contextPath = null;

    protected String pathInfo = null;

    protected String queryString = null;

    protected String requestURI = null;

    protected String servletPath = null;

    protected Map parameters = new HashMap();

    /**
     * Forward and include values are set only through setAttribute on this wrapper; nothing copies
     * them from the wrapped request.
     */
    private String include_request_uri = null;

    private String include_context_path = null;

    private String include_servlet_path = null;

    private String include_path_info = null;

    private String include_query_string = null;

    private String forward_request_uri = null;

    private String forward_context_path = null;

    private String forward_servlet_path = null;

    private String forward_path_info = null;

    private String forward_query_string = null;

    public static final String DISPATCHER_TYPE = "oracle.jdev.webapp.DISPATCHER_TYPE";


    public static final String INCLUDE_REQUEST_URI =
        "javax.servlet.include.request_uri";


    public static final String INCLUDE_CONTEXT_PATH =
        "javax.servlet.include.context_path";


    public static final String INCLUDE_SERVLET_PATH =
        "javax.servlet.include.servlet_path";


    public static final String INCLUDE_PATH_INFO =
        "javax.servlet.include.path_info";


    public static final String INCLUDE_QUERY_STRING =
        "javax.servlet.include.query_string";


    public static final String FORWARD_REQUEST_URI =
        "javax.servlet.forward.request_uri";


    /**
     * The request attribute that holds the context path for a forward.
     */
    public static final String FORWARD_CONTEXT_PATH =
        "javax.servlet.forward.context_path";


    /**
     * The request attribute that holds the servlet path for a forward.
     */
    public static final String FORWARD_SERVLET_PATH =
        "javax.servlet.forward.servlet_path";


    /**
     * The request attribute that holds the path info for a forward.
     */
    public static final String FORWARD_PATH_INFO =
        "javax.servlet.forward.path_info";


    /**
     * The request attribute that holds the query string for a forward.
     */
    public static final String FORWARD_QUERY_STRING =
        "javax.servlet.forward.query_string";


    /**
     * Construct a new WrapperRequest, using the specified request.
     *
     * @param request The request to be wrapped
     * @param context The associated ServletContext
     * @param dispatchType The value used in the DISPATCHER_TYPE attribute
     */
    public WrapperRequest(HttpServletRequest request, ServletContext context,
                          String dispatchType) {

        super(request);
        this.context = context;
        // Called again after super so that the path properties, query parameters and document
        // context get copied. parameters is already set up here, because field initializers run
        // once super returns.
        setRequest(request);
        this.dispatchType = dispatchType;

    }


    /**
     * Return the attribute with the given name, if any; otherwise return
     * <code>null</code>.
     *
     * @param name
     */
    public Object getAttribute(String name) {

        // Managed names are answered from this wrapper's fields and never from the wrapped
        // request, even when it holds an attribute of that name. A null name throws
        // NullPointerException in isManagedAttribute.
        if (isManagedAttribute(name))
            return getManagedAttribute(name);
        else {
            return getRequest().getAttribute(name);
        }
    }


    /**
     * Return the names of all attributes in this request.
     */
    public Enumeration getAttributeNames() {

        // Managed names come first, and the set drops a name that is present both here and on the
        // wrapped request.
        Set names = new LinkedHashSet(10);
        names.addAll(getManagedAttributeNameList());
        names.addAll(getAttributeNameList());

        return Collections.enumeration(names);
    }


    /**
     * Remove the attribute with the given name from this request, if any.
     *
     * @param name
     */
    public void removeAttribute(String name) {

        // Removing a managed name only nulls the field here; the wrapped request keeps any
        // attribute of the same name.
        if (isManagedAttribute(name))
            removeManagedAttribute(name);
        else
            getRequest().removeAttribute(name);

    }


    /**
     * Set the attribute with the given name to the given value.
     *
     * @param name
     * @param value
     */
    public void setAttribute(String name, Object value) {

        // Managed values are cast on assignment, so a value of the wrong type throws
        // ClassCastException.
        if (isManagedAttribute(name))
            setManagedAttribute(name, value);
        else
            getRequest().setAttribute(name, value);

    }


    /**
     * Return a RequestDispatcher that wraps the resource at the specified
     * path, which may be interpreted as relative to the current request path.
     *
     * @param path The path to the desired resource
     */
    public RequestDispatcher getRequestDispatcher(String path) {

        // Without a context there is nothing to build a dispatcher from.
        if (context == null)
            return (null);

        // Validate the path argument
        if (path == null)
            return (null);

        // Absolute paths skip resolution and go straight to the context.
        if (path.startsWith("/"))
            return (context.getRequestDispatcher(path));

        // Translate the relative path
        String servletPath = (String) getAttribute(INCLUDE_SERVLET_PATH);
        if (servletPath == null)
            servletPath = getServletPath();

        String pathInfo = getPathInfo();
        String requestPath = null;
        // The base is the servlet path when there is no path info, the servlet path followed by the
        // path info when the path info holds a '/', and an empty string otherwise.
        if (pathInfo == null) {
            requestPath = servletPath;
        } else if (pathInfo.indexOf('/') != -1) {
            requestPath = servletPath + pathInfo;
        } else {
            requestPath = "";
        }

        // Everything after the last '/' is replaced by path. Servlet path "/pages/a.jsp" with path
        // "b.jsp" gives "/pages/b.jsp", and servlet path "/s" with path info "/x/y" and "z" gives
        // "/s/x/z". With no '/', path is appended to the base as is.
        int pos = requestPath.lastIndexOf('/');
        String relative = null;
        if (pos >= 0) {
            relative =
                    RequestUtil.normalize(requestPath.substring(0, pos + 1) +
                                          path);
        } else {
            relative = RequestUtil.normalize(requestPath + path);
        }

        return (context.getRequestDispatcher(relative));
    }


    // -------------------------------------------------------- Request Methods


    /**
     * Return the portion of the request URI used to select the context of the
     * request.
     */
    public String getContextPath() {

        return (contextPath);
    }


    /**
     * Return the first value for the specified parameter.  If there is
     * not at least one value for the specified parameter, return
     * <code>null</code>.
     *
     * @param name Name of the parameter to return
     */
    public String getParameter(String name) {

        Object value = parameters.get(name);
        if (value == null)
            return (null);
        if (value instanceof String[])
            return ((String[]) value)[0];
        else if (value instanceof String)
            return ((String) value);
        else
            return (value.toString());

    }


    /**
     * Return a Map of the parameters of this request.  Each key in the map
     * will be the parameter name, while the value will be the associated
     * value taken from the query string.
     */
    public Map getParameterMap() {

        // This returns the live map, not a copy. Changes made through it are seen by getParameter
        // and the other readers, which is why those accept values other than String and String[].
        return (parameters);
    }


    /**
     * Return an Enumeration of the defined parameter names for this request.
     */
    public Enumeration getParameterNames() {

        return (Collections.enumeration(parameters.keySet()));
    }


    /**
     * Return an array of the parameter values associated with the
     * specified parameter name.  If there is no such parameter, return
     * <code>null</code>.
     *
     * @param name Name of the parameter for which values are requested
     */
    public String[] getParameterValues(String name) {

        Object value = parameters.get(name);
        if (value == null)
            return ((String[]) null);
        else if (value instanceof String[])
            return ((String[]) value);
        else if (value instanceof String) {
            // A new one-element array is built on each call, so callers can change it without
            // touching the map.
            String values[] = new String[1];
            values[0] = (String) value;
            return (values);
        } else {
            String values[] = new String[1];
            values[0] = value.toString();
            return (values);
        }

    }


    /**
     * Return any extra path information associated with this URI.  If there
     * is no extra path, return <code>null</code>.
     */
    public String getPathInfo() {

        return (this.pathInfo);
    }


    /**
     * Return the query string associated with this request.
     */
    public String getQueryString() {

        return (this.queryString);
    }


    /**
     * Return the URI of this request.
     */
    public String getRequestURI() {

        return (this.requestURI);
    }


    /**
     * Return the servlet path for this request.
     */
    public String getServletPath() {

        return (this.servletPath);
    }


    // --------------------------------------------------------- Public Methods

    /**
     * Return the HTTP session associated with this request.
     */
    public HttpSession getSession() {

        // Same as getSession(true), which creates a session when none exists.
        return (this.getSession(true));

    }


    /**
     * Return the HTTP session associated with this request.
     */
    public HttpSession getSession(boolean create) {

        return super.getSession(create);

    }

    /**
     * Release all object references held by this object.
     */
    public void recycle() {

        // Do nothing
    }


    /**
     * Return descriptive information about this HttpServletRequest
     * implementation.
     */
    public String getInfo() {

        return ("Design Time Wrapper Request");

    }


    // ------------------------------------------------ Package-private Methods


    /**
     * Set the context path for this request.
     *
     * @param contextPath The new context path
     */
    void setContextPath(String contextPath) {

        this.contextPath = contextPath;

    }


    /**
     * Set the extra path information for this request.
     *
     * @param pathInfo The new path info string
     */
    void setPathInfo(String pathInfo) {

        this.pathInfo = pathInfo;

    }


    /**
     * Set the query string for this request.
     *
     * @param queryString The new query string (without the leading '?')
     *  taken from the given url.
     */
    void setQueryString(String queryString) {

        // The raw string is stored before parsing. Parsed pairs are merged into parameters, which
        // is never cleared, so a later call adds to or overwrites earlier names. Null or empty
        // input leaves the map unchanged.
        this.queryString = queryString;
        if (queryString == null || queryString.length() == 0)
            return;
        // Only '&' separates pairs, and a '+' decodes as a space, so "a=1+2" gives a="1 2". Empty
        // tokens such as the one between "&&" are skipped. Names and values are URL decoded, as
        // getParameter answers them by the servlet API.
        StringTokenizer st = new StringTokenizer(queryString, "&");

        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // The split is at the first '=', so "a=b=c" gives name "a" and value "b=c", and "a="
            // gives an empty value. A repeated name keeps only its last value, so "a=1&a=2" reads
            // back as "2".
            int indexEq = token.indexOf('=');
            if (indexEq != -1) {
                String name = token.substring(0, indexEq);
                String value = token.substring(indexEq + 1);
                parameters.put(DesignTimeHttpServletRequest._decode(name, "UTF-8"),
                               DesignTimeHttpServletRequest._decode(value, "UTF-8"));
            } else {
                // A token with no '=' is logged and dropped; it never becomes a parameter.
                DesignTimeUtil.logMessage(DesignTimeMessagesArb.format(3,
                                                                       token));
            }
        }
    }


    /**
     * Set the actual HttpServletRequest we are wrapping.
     *
     * @param request The new request instance to wrap
     */
    void setRequest(HttpServletRequest request) {

        super.setRequest(request);

        // We grab the doc context here at wrap time
        docContext =
                (DesignTimeDocumentContext)request.getAttribute("DESIGN_TIME_DOCUMENT_CONTEXT");
        
        // Copy the corresponding properties
        contextPath = request.getContextPath();
        // These are snapshots; the setters in this class change only the copies.
        pathInfo = request.getPathInfo();
        // This both stores the query string and fills parameters. The getParameter methods read
        // only that map, so posted form data on the wrapped request cannot be seen through this
        // wrapper.
        setQueryString(request.getQueryString());
        requestURI = request.getRequestURI();
        servletPath = request.getServletPath();

    }


    /**
     * Set the Request URI of this request.
     *
     * @param requestURI The new request URI
     */
    void setRequestURI(String requestURI) {

        this.requestURI = requestURI;

    }


    /**
     * Set the servlet path for this request.
     *
     * @param servletPath The new servlet path
     */
    void setServletPath(String servletPath) {

        this.servletPath = servletPath;

    }


    // ------------------------------------------------------ Private Methods

    private boolean isManagedAttribute(String name) {

        // Keep this list in step with getManagedAttribute, setManagedAttribute and
        // getManagedAttributeNameList. A name added here alone reads null and stores nothing.
        return name.equals("DESIGN_TIME_DOCUMENT_CONTEXT") ||
                name.equals(DISPATCHER_TYPE) ||
                name.equals(FORWARD_REQUEST_URI) ||
                name.equals(FORWARD_CONTEXT_PATH) ||
                name.equals(FORWARD_SERVLET_PATH) ||
                name.equals(FORWARD_PATH_INFO) ||
                name.equals(FORWARD_QUERY_STRING) ||
                name.equals(INCLUDE_REQUEST_URI) ||
                name.equals(INCLUDE_CONTEXT_PATH) ||
                name.equals(INCLUDE_SERVLET_PATH) ||
                name.equals(INCLUDE_PATH_INFO) ||
                name.equals(INCLUDE_QUERY_STRING);
    }


    private Object getManagedAttribute(String name) {

        if (name.equals("DESIGN_TIME_DOCUMENT_CONTEXT"))
            return docContext;
        else if (name.equals(DISPATCHER_TYPE))
            return dispatchType;
        else if (name.equals(FORWARD_REQUEST_URI))
            return forward_request_uri;
        else if (name.equals(FORWARD_CONTEXT_PATH))
            return forward_context_path;
        else if (name.equals(FORWARD_SERVLET_PATH))
            return forward_servlet_path;
        else if (name.equals(FORWARD_PATH_INFO))
            return forward_path_info;
        else if (name.equals(FORWARD_QUERY_STRING))
            return forward_query_string;
        else if (name.equals(INCLUDE_REQUEST_URI))
            return include_request_uri;
        else if (name.equals(INCLUDE_CONTEXT_PATH))
            return include_context_path;
        else if (name.equals(INCLUDE_SERVLET_PATH))
            return include_servlet_path;
        else if (name.equals(INCLUDE_PATH_INFO))
            return include_path_info;
        else if (name.equals(INCLUDE_QUERY_STRING))
            return include_query_string;
        else
            return null;
    }


    private void setManagedAttribute(String name, Object value) {

        if (name.equals("DESIGN_TIME_DOCUMENT_CONTEXT")) {
            docContext = (DesignTimeDocumentContext)value;
        }
        else if (name.equals(DISPATCHER_TYPE)) {
            dispatchType = (String)value;
        }
        else if (name.equals(FORWARD_REQUEST_URI))
            forward_request_uri = (String)value;
        else if (name.equals(FORWARD_CONTEXT_PATH))
            forward_context_path = (String)value;
        else if (name.equals(FORWARD_SERVLET_PATH))
            forward_servlet_path = (String)value;
        else if (name.equals(FORWARD_PATH_INFO))
            forward_path_info = (String)value;
        else if (name.equals(FORWARD_QUERY_STRING))
            forward_query_string = (String)value;
        else if (name.equals(INCLUDE_REQUEST_URI))
            include_request_uri = (String)value;
        else if (name.equals(INCLUDE_CONTEXT_PATH))
            include_context_path = (String)value;
        else if (name.equals(INCLUDE_SERVLET_PATH))
            include_servlet_path = (String)value;
        else if (name.equals(INCLUDE_PATH_INFO))
            include_path_info = (String)value;
        else if (name.equals(INCLUDE_QUERY_STRING))
            include_query_string = (String)value;
    }


    private void removeManagedAttribute(String name) {

        // A null field is left out of getManagedAttributeNameList, so a removed name also
        // disappears from getAttributeNames.
        setManagedAttribute(name, null);
    }


    private List getAttributeNameList() {

        return Collections.list(getRequest().getAttributeNames());
    }


    /**
     * Only names whose field is non-null are listed, and always in this order.
     */
    private List getManagedAttributeNameList() {

        ArrayList managedAttributeNameList = new ArrayList();

        if (docContext != null)
            managedAttributeNameList.add("DESIGN_TIME_DOCUMENT_CONTEXT");

        if (dispatchType != null)
            managedAttributeNameList.add(DISPATCHER_TYPE);

        if (forward_request_uri != null)
            managedAttributeNameList.add(FORWARD_REQUEST_URI);

        if (forward_context_path != null)
            managedAttributeNameList.add(FORWARD_CONTEXT_PATH);

        if (forward_servlet_path != null)
            managedAttributeNameList.add(FORWARD_SERVLET_PATH);

        if (forward_path_info != null)
            managedAttributeNameList.add(FORWARD_PATH_INFO);

        if (forward_query_string != null)
            managedAttributeNameList.add(FORWARD_QUERY_STRING);

        if (include_request_uri != null)
            managedAttributeNameList.add(INCLUDE_REQUEST_URI);

        if (include_context_path != null)
            managedAttributeNameList.add(INCLUDE_CONTEXT_PATH);

        if (include_servlet_path != null)
            managedAttributeNameList.add(INCLUDE_SERVLET_PATH);

        if (include_path_info != null)
            managedAttributeNameList.add(INCLUDE_PATH_INFO);

        if (include_query_string != null)
            managedAttributeNameList.add(INCLUDE_QUERY_STRING);

        return managedAttributeNameList;
    }

}
