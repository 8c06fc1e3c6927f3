package oracle.jdevimpl.webapp.design.support.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.servlet.ServletResponse;

import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFileSystemHelper;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;

/**
 * The URLFileSystemHelper for the jsp-dt Servlet protocol
 * (ie, jsp.dt.servlet).
 */
public class DesignTimeResourceURLFileSystemHelper
             extends URLFileSystemHelper {
    public static final String PROTOCOL = "jsp.dt.servlet";
    
    /**
     * Create a resource URL that can be used to serve resources from the
     * The DesignTimeWebApp of the webApp.
     * 
     * The resource URL is a jsp.dt.servlet protocol URL; the host is the
     * URL of the Project that web app belongs to.
     * 
     * @param webApp the DesignTimeWebApp to be used
     * @param docURL the document accessing the resource
     * @param resourcePath the path of the resource to access (relative to the
     * context path, as specified in the servlet specification)
     * @return the Resource URL
     */
    public static URL createResourceURL(DesignTimeWebApp webApp, URL docURL, String resourcePath) {
        // the URL of the Project in which we live
        URL projectURL = webApp.getProject().getURL();        
        
        // The result keeps the project URL as host, the document URL as path and the resource path
        // as fragment; getDtResponse takes the three apart again.
        String newProtocol = PROTOCOL;
        URL dtResourceURL = URLFactory.replaceProtocolPart(projectURL, newProtocol);
        dtResourceURL = URLFactory.replaceHostPart(dtResourceURL, projectURL.toExternalForm());
        dtResourceURL = URLFactory.replacePathPart(dtResourceURL, docURL.toExternalForm());
        dtResourceURL = URLFactory.replaceRefPart(dtResourceURL, resourcePath);
        return dtResourceURL;
    }
    
    /**
     * The whole resource is produced in memory by running the design time web app before the
     * stream is returned.
     */
    public InputStream openInputStream(URL url) throws IOException {
        byte[] bytes = getBytes(url);
        return new ByteArrayInputStream(bytes);
    }

    public OutputStream openOutputStream(URL url) throws IOException {
        // The returned stream starts out holding the current bytes and is not connected to any
        // store, so what is written to it is not saved.
        byte[] bytes = getBytes(url);
        ByteArrayOutputStream bytesIO = new ByteArrayOutputStream(bytes.length);
        bytesIO.write(bytes);
        bytesIO.flush();
        return bytesIO;
    }
    
    /**
     * Is the resource served by the Design Time web app? 
     * 
     * @param url of the resource
     * @return true if the URL resource can be retrieved, false otherwise
     */
    public boolean exists(URL url) {      
        Project project = getProject(url);
        DesignTimeWebApp webApp = DesignTimeUtil.getDesignTimeWebApp(project);
        // Existence depends only on the web app having started, not on the resource itself.
        if (webApp != null && webApp.isStarted()) {
            return true; // it's supposed to be available if started in design time
        }
        return false;
    }
    public boolean canRead(URL url) {      
        return true;
    }
    
    public boolean canDelete(URL url) {
        return false;
    }

    public boolean canCreate(URL url) {
        return false;
    }

    public boolean canWrite (URL url) {
        return false;
    }

    public boolean isReadOnly(URL url) {
        return true;
    }


    public boolean isRegularFile(URL url) {
        return false;
    }
    
    public boolean isValid(URL url) {      
        return false;
    }

    static byte[] getBytes(URL url) throws IOException {
        DesignTimeHttpServletResponse response = getDtResponse(url);
        return getBytes(response);
    }
    
    static byte[] getBytes(DesignTimeHttpServletResponse response) throws IOException {
        try {
            if (response.isBytes()) {
                response.flushBuffer();
                return response.getBytes();
            }
            // A response holding no byte content yields an empty array, not null.
            return new byte[0];
        } catch (Exception is) {
            IOException io = new IOException(is.getMessage());
            io.initCause(is);
            throw io;
        }
    }
    
    static Project getProject(URL dtResourceURL) {
        // The host part holds a whole project URL, as placed there by createResourceURL.
        URL projectURL = URLFactory.newURL(dtResourceURL.getHost());
        return (Project) NodeFactory.find(projectURL);
    }
    static DesignTimeHttpServletResponse getDtResponse(URL dtResourceURL) throws IOException {
        String docPath = dtResourceURL.getPath();
        // get the URL of the document that accesses the resource
        URL docURL = URLFactory.newURL(docPath);
        String resourcePath = dtResourceURL.getRef();

        Project project = getProject(dtResourceURL);
        
        DesignTimeWebApp webApp = DesignTimeUtil.getDesignTimeWebApp(project);
        if (webApp != null && webApp.isStarted()) { // it's supposed to be available if started in design time
            // Resource requests are always serviced with this fixed charset.
            String charset = "windows-1252";
            try {
                return getDtResponse(webApp, docURL, resourcePath, charset);
            } catch (Exception is) {
                IOException io = new IOException(is.getMessage());
                io.initCause(is);
                throw io;
            }
        } else {
            throw new IOException("Jsp-dt servlet not started for resource URL: " + dtResourceURL);
        }
    }
    static DesignTimeHttpServletResponse getDtResponse(DesignTimeWebApp webApp, URL baseResourceURL, String resourcePath, String charset) throws Exception {
        ServletResponse response = getResponse(webApp, baseResourceURL, resourcePath, charset);
        return (DesignTimeHttpServletResponse) response;
            }
    static ServletResponse getResponse(DesignTimeWebApp webApp, URL baseResourceURL, String resourcePath, String charset) throws Exception {
        // Only the document's file name is kept, so for a document ".../web/page.jsp" the request
        // URI becomes "/page.jsp".
        String docRequestURI = "/" +URLFileSystem.getFileName(baseResourceURL);
        ServletResponse response = 
            webApp.serviceResource(docRequestURI, resourcePath, charset);
        return response;
    }
}
