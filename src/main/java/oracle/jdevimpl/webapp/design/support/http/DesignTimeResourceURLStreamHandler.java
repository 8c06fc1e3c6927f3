/*
 * Serves jsp.dt.servlet URLs by opening connections that fetch the resource through
 * DesignTimeResourceURLFileSystemHelper.getDtResponse and expose the response's bytes and headers.
 * Connecting is lazy. getInputStream lets a connect failure propagate, while the header accessors
 * catch it, remember it and fall back to the URLConnection defaults. A remembered failure is
 * thrown again by any later connect.
 */
package oracle.jdevimpl.webapp.design.support.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A URL Stream Handler for the jsp.dt.servlet protocol that is
 * used by the URL Connection retrieving DesignTimeResources
 * such as external JavaScript, Cascading Style Sheet and image files
 * 
 */
public class DesignTimeResourceURLStreamHandler extends URLStreamHandler {
    
    
    protected URLConnection openConnection(URL u) {
        URLConnection urlConnection = new DesignTimeResourceURLConnection(u);
        return urlConnection;
    }

    static class DesignTimeResourceURLConnection extends URLConnection {
        DesignTimeHttpServletResponse response;
        IOException connectException;
        
        DesignTimeResourceURLConnection(URL url) {
            super(url);
        }

        public void connect() throws IOException {
            if (connectException != null) {
                throw connectException;
            }
            // Each successful connect services the resource through the design-time web app; a
            // failure leaves response null and connected false.
            response = DesignTimeResourceURLFileSystemHelper.getDtResponse(getURL());
            connected = true;
        }
        public InputStream getInputStream() throws IOException {
            if (!connected) {
                connect();
            }
            // Bytes come back only when the response holds bytes; otherwise the stream is empty.
            byte[] bytes = DesignTimeResourceURLFileSystemHelper.getBytes(response);
            return new ByteArrayInputStream(bytes);
        }
        
        // We currently don't know when the resource was last modified
        public long getLastModified() {
            // Zero is the URLConnection convention for an unknown modification time.
            return 0;
        }

        public String getContentEncoding() {
            ensureConnected();
            // response stays null after a failed connect, so the superclass default for this
            // header is returned instead.
            if (response != null) {
                return response.getCharacterEncoding();
            }
            return super.getContentEncoding();
        }

        public int getContentLength() {
            ensureConnected();
            if (response != null) {
                return response.getContentLength();
            }
            return super.getContentLength();
        }

        public String getContentType() {
            ensureConnected();
            if (response != null) {
                return response.getContentType();
            }
            return super.getContentType();
        }

        public String getHeaderField(String name) {
            ensureConnected();
            if (response != null) {
                return response.getHeader(name);
            }
            return super.getHeaderField(name);
        }
        
        private void ensureConnected() {
            // The first failure is stored so that later header calls neither retry servicing the
            // resource nor throw.
            if (!connected && connectException == null) {
                try {
                    connect();
                } catch (IOException e) {
                    connectException = e;
                }
            }
        }
        
    }
    
    
}
