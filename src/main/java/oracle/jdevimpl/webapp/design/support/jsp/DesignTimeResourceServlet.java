/*
 * Serves resources found on the class path over HTTP. The part of the request path after this
 * servlet's mapping has one leading slash removed and is looked up through the class loader that
 * loaded this servlet. The bytes are then streamed back with content type, length and
 * last-modified time taken from the resource's URL connection. getResourceURI builds relative URIs
 * under the same prefix the servlet is mapped to. The generic service method casts to the HTTP
 * types and hands off to the HTTP overload, which answers 404 when the loader finds nothing.
 */
package oracle.jdevimpl.webapp.design.support.jsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DesignTimeResourceServlet extends GenericServlet {
        public static final String SERVLET_NAME = "_ora_dte_resource_";
        public static final String SERVLET_URL_PATTERN = "/" + SERVLET_NAME + "/*";

        /**
         * Same prefix as SERVLET_URL_PATTERN but without the wildcard, so URIs built here fall
         * inside the servlet's mapping.
         */
        private static final String SERVLET_PATH = "/" + SERVLET_NAME + "/";
        
        /**
         * Returns a StringBuilder, not a String, holding the prefix followed by the path with one
         * leading slash dropped. For example, "/img/a.png" and "img/a.png" both give
         * "/_ora_dte_resource_/img/a.png". A null path throws NullPointerException.
         */
        public static Object getResourceURI(String resourcePath) {
            StringBuilder sb = new StringBuilder(SERVLET_PATH);
            if (resourcePath.startsWith("/")) {
                return sb.append(resourcePath.substring(1));
            } else {
                return sb.append(resourcePath);
            }
        }
    public DesignTimeResourceServlet() {
        super();
    }

    public void service(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException,
                                                                                               IOException {

        HttpServletRequest request;
        HttpServletResponse response;
        try {
            // The casts are the only check that the request is HTTP; a failed cast becomes a
            // ServletException instead of escaping as a runtime exception.
            request = (HttpServletRequest) servletRequest;
            response = (HttpServletResponse) servletResponse;
        }
        catch (ClassCastException e) {
            throw new ServletException("non-HTTP request or response");
        }

        service(request, response);
    }

    /**
     * Process the given HttpServletRequest, producing the corresponding
     * HttpServletResponse.
     *
     * @param servletRequest The servlet request we are processing
     * @param servletResponse The servlet response we are creating
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
    public void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException,
                                                                                                       IOException {
        // Path info is what follows "/_ora_dte_resource_". Its leading slash is stripped because
        // ClassLoader.getResource expects names without one, so "/img/a.png" is looked up as
        // "img/a.png".
        String resourcePath = servletRequest.getPathInfo();
        if (resourcePath.startsWith("/")) {
            resourcePath = resourcePath.substring(1);
        }
        // Only resources visible to this servlet's own loader can be served, not those of the
        // thread's context loader.
        ClassLoader loader = DesignTimeResourceServlet.class.getClassLoader();
        URL url = loader.getResource(resourcePath);
        if (url == null) {
            servletResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        URLConnection connection = url.openConnection();
        // Headers are copied before the output stream is fetched and written, because the response
        // must not yet be committed when they are set.
        _setHeaders(connection, servletResponse);

        InputStream in = connection.getInputStream();
        OutputStream out = servletResponse.getOutputStream();

        // One buffer is reused for every read, so memory use stays fixed whatever the resource
        // size.
        byte[] buffer = new byte[2048];
        try {
            _pipeBytes(in, out, buffer);
        } finally {
            // The nested finally closes the response stream even if closing the input stream
            // throws.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    private void _setHeaders(URLConnection connection, HttpServletResponse response) {
        // get the content type.
        String contentType = connection.getContentType();
        response.setContentType(contentType);

        int contentLength = connection.getContentLength();
        // URLConnection reports -1 when the length is unknown; in that case no Content-Length
        // header is sent.
        if (contentLength >= 0)
            response.setContentLength(contentLength);

        long lastModified = connection.getLastModified();
        // The value is in milliseconds since the epoch and is written as an HTTP date header.
        if (lastModified >= 0)
            response.setDateHeader("Last-Modified", lastModified);
    }

    // copy the bytes from the InputStream to the OutputStream using
    // the given byte buffer
    private static void _pipeBytes(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int length;
        // read returns -1 only at end of stream. Each pass writes exactly the count just read, so
        // a short or zero-length read copies no stale buffer bytes.
        while ((length = in.read(buffer)) >= 0) {
            out.write(buffer, 0, length);
        }
    }

    // by default, use buffers of this size.
    private static final int _BUFFER_SIZE = 2048;
}
