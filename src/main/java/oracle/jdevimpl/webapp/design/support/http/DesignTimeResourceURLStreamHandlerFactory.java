package oracle.jdevimpl.webapp.design.support.http;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * A URLStreamHandlerFactory for the jsp-dt Protocol, which retrieve
 * DesignTimeResources such as an external JavaScript, Cascading Style Sheet 
 * and image files
 * 
 */
public class DesignTimeResourceURLStreamHandlerFactory implements URLStreamHandlerFactory{
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Prefix matching also claims any protocol that starts with this name; returning null lets
        // other handlers serve the rest.
        if (protocol != null && protocol.startsWith(DesignTimeResourceURLFileSystemHelper.PROTOCOL)) {
            return new DesignTimeResourceURLStreamHandler();
        } else {
            return null;
        }
    }
}
